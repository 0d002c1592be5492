/*
 * Stand-in for the device's services, which the webapp reaches only through broadcasts: receivers
 * on the application Context answer each request that the webapp sends. Logins, locks, storage,
 * device configuration and reboots are answered from settings; the installer keeps the set of
 * installed products, each read from the .dalp in the installed zip whose product-id the request
 * names. Each ordered request action has a receiver object of its own, because Robolectric keeps an
 * ordered broadcast's pending result on the receiver object, and a plain broadcast to that same
 * object would replace it.
 * Settings: -Ddevice.user, -Ddevice.password (admin credentials, default admin / admin),
 * -Ddevice.serial, -Ddevice.modelName, -Ddevice.modelNumber, -Ddevice.displayKind,
 * -Ddevice.displaySize.
 */
package standin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jp.co.velralio.advop.riservice.dalp.DALPParser;
import jp.co.velralio.advop.riservice.dalp.DalpInfo;

import org.kxml2.io.KXmlSerializer;

public class DeviceStandIn extends BroadcastReceiver {
    public static final String TAG = "DeviceStandIn";
    private static final String P = "jp.co.velralio.advop.";
    private static final String[] ACTIONS = {
        P + "riservice.REQ_AUTH", P + "riservice.PanelState.LOCK_PANEL_STATE",
        P + "riservice.PowerMode.LOCK_POWER_MODE",
        P + "serverservice.REQ_LOCK_SERVER_REBOOT", P + "serverservice.REQ_UNLOCK_SERVER_REBOOT",
        P + "riservice.REQ_DEVICE_CONF", P + "riservice.REQ_REBOOT",
    };
    private static final String[] ORDERED_ACTIONS = {
        P + "monitorservice.GET_CTL_HDD_AVAILABILITY",
        P + "installer.REMOTE_INSTALL", P + "installer.REMOTE_UNINSTALL", P + "installer.REMOTE_GETLIST",
    };

    /** Installed products by product id, each with its list-file fields; one set for all receivers. */
    private final Map<String, Map<String, String>> installed;

    private DeviceStandIn(Map<String, Map<String, String>> installed) {
        this.installed = installed;
    }

    public static DeviceStandIn register(Context context) {
        DeviceStandIn device = new DeviceStandIn(new LinkedHashMap<>());
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(action);
        }
        context.registerReceiver(device, filter);
        for (String action : ORDERED_ACTIONS) {
            context.registerReceiver(new DeviceStandIn(device.installed), new IntentFilter(action));
        }
        return device;
    }

    public boolean isInstalled(String productId) {
        synchronized (installed) {
            return installed.containsKey(productId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction().substring(P.length());
        Intent reply = new Intent();
        switch (action) {
        case "riservice.REQ_AUTH":
            ArrayList<String> roles = new ArrayList<>();
            roles.add("user");
            if (System.getProperty("device.user", "admin").equals(intent.getStringExtra("USER_ID"))
                    && System.getProperty("device.password", "admin").equals(intent.getStringExtra("PASSWORD"))) {
                roles.add("machine_administrator");
            }
            reply.setAction(P + "riservice.RES_AUTH").putStringArrayListExtra("ROLE_TYPE", roles);
            break;
        case "riservice.PanelState.LOCK_PANEL_STATE":
            reply.setAction(P + "riservice.PanelState.RES_LOCK_PANEL_STATE").putExtra("RESULT", true);
            break;
        case "riservice.PowerMode.LOCK_POWER_MODE":
            reply.setAction(P + "riservice.PowerMode.POWER_MODE").putExtra("RESULT", true);
            break;
        case "monitorservice.GET_CTL_HDD_AVAILABILITY":
            Bundle extras = getResultExtras(true);
            extras.putBoolean("is_available", true);
            extras.putInt("storage", 0);
            setResultExtras(extras);
            return;
        case "serverservice.REQ_LOCK_SERVER_REBOOT":
        case "serverservice.REQ_UNLOCK_SERVER_REBOOT":
            reply.setAction(P + action.replace("REQ_", "RES_"))
                    .putExtra("PACKAGE_NAME", intent.getStringExtra("PACKAGE_NAME"))
                    .putExtra("RESULT", true).putExtra("REASON", 0);
            break;
        case "riservice.REQ_DEVICE_CONF":
            reply.setAction(P + "riservice.RES_DEVICE_CONF")
                    .putExtra("SERIAL_NUMBER", System.getProperty("device.serial", "SN0001"))
                    .putExtra("MODEL_NAME", System.getProperty("device.modelName", "Office Device"))
                    .putExtra("MODEL_NUMBER", System.getProperty("device.modelNumber", "MD00123"))
                    .putExtra("DISPLAY_KIND", System.getProperty("device.displayKind", "MLPanelG2"))
                    .putExtra("DISPLAY_SIZE", System.getProperty("device.displaySize", "WSVGA"));
            break;
        case "riservice.REQ_REBOOT":
            String type = intent.getStringExtra("TYPE");
            Log.i(TAG, "reboot requested: TYPE=" + type);
            if (!"system".equals(type)) {
                return;
            }
            reply.setAction(P + "riservice.RES_REBOOT").putExtra("RETURN", 0).putExtra("TYPE", type);
            break;
        default:
            int id = intent.getIntExtra("id", -1);
            int result;
            synchronized (installed) {
                result = installer(action, intent);
            }
            reply.setAction(intent.getAction() + "_RESULT").putExtra("id", id).putExtra("result", result);
        }
        context.sendBroadcast(reply);
    }

    /** Carries out an installer request and returns its result code: 0 done, negative an error. */
    private int installer(String action, Intent intent) {
        String productId = intent.getStringExtra("product_id");
        try {
            switch (action) {
            case "installer.REMOTE_INSTALL":
                File zip = new File(intent.getStringExtra("path"));
                DalpInfo dalp = findDalp(zip, productId);
                if (dalp == null) {
                    return -3;
                }
                Map<String, String> entry = new LinkedHashMap<>();
                entry.put("productId", dalp.product_id);
                entry.put("title", dalp.title);
                entry.put("version", dalp.version);
                entry.put("name", dalp.vendor);
                entry.put("fileSize", String.valueOf(zip.length()));
                entry.put("licenseType", "");
                entry.put("limitUninstall", "false");
                installed.put(dalp.product_id, entry);
                return 0;
            case "installer.REMOTE_UNINSTALL":
                return installed.remove(productId) != null ? 0 : -3;
            default:
                writeList(intent.getStringExtra("path"));
                return 0;
            }
        } catch (Exception e) {
            Log.e(TAG, action, e);
            return -15;
        }
    }

    /** The zip's DALP whose product-id is the given one, or null when it holds none. */
    private static DalpInfo findDalp(File file, String productId) throws Exception {
        try (ZipFile zip = new ZipFile(file)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                if (entry.getName().endsWith(".dalp")) {
                    DalpInfo dalp = new DALPParser().parse(new InputStreamReader(zip.getInputStream(entry)),
                            file.toURI().toURL());
                    if (productId.equals(dalp.product_id)) {
                        return dalp;
                    }
                }
            }
        }
        return null;
    }

    private void writeList(String path) throws IOException {
        try (Writer out = new FileWriter(path)) {
            KXmlSerializer xml = new KXmlSerializer();
            xml.setOutput(out);
            xml.startTag(null, "root");
            for (Map<String, String> product : installed.values()) {
                xml.startTag(null, "entry");
                for (Map.Entry<String, String> field : product.entrySet()) {
                    xml.startTag(null, field.getKey());
                    xml.text(field.getValue() == null ? "" : field.getValue());
                    xml.endTag(null, field.getKey());
                }
                xml.endTag(null, "entry");
            }
            xml.endTag(null, "root");
            xml.flush();
        }
    }
}
