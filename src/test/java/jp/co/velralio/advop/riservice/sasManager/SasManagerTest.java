/*
 * Tests the SAS servlets, which accept a request carrying the SAS User-Agent without Basic auth.
 * Before each test, a zip with two DALPs is written at a fixed device path. Tests list it as
 * installable, ask for an install by product id, then poll InstResultReqServlet, with
 * IJettyHost.idle between polls, until the status reads completed. Installed state is checked
 * through the Web rule's DeviceStandIn, and panel reboots through ShadowLog. SasManagerUtil's
 * codebase resolution and file copy are called directly.
 */
package jp.co.velralio.advop.riservice.sasManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.velralio.advop.riservice.Web;
import jp.co.velralio.advop.riservice.dalp.DalpInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import standin.DeviceStandIn;
import standin.IJettyHost;

@RunWith(RobolectricTestRunner.class)
public class SasManagerTest {
    /**
     * With this User-Agent, requests pass without an Authorization header, as
     * onlyTheServiceAgentSkipsBasicAuth shows.
     */
    private static final String SAS = "SDK Application Service/1.0";
    private static final String APK = "<apk href=\"app.apk\"/>";
    private static final String OPTION = "<option-jar href=\"lib/opt.jar\" version=\"1.2\"/>";
    private static final String ZIP = "/mnt/hdd/sas-apps.zip";
    @Rule
    public Web web = new Web();

    @Before
    public void putZipOnTheDevice() throws Exception {
        // The result of mkdirs is ignored; if /mnt/hdd still is missing, Files.write throws.
        new File(ZIP).getParentFile().mkdirs();
        // Product 11111111 has only an apk and needs no reboot. Product 22222222 also has an
        // option jar in lib and needs a reboot.
        Files.write(new File(ZIP).toPath(), Web.zip(Web.dalp("11111111", APK, false), Web.dalp("22222222", APK + OPTION, true)));
    }

    private Web.Response sas(String servlet, String form) throws Exception {
        // No Authorization header is sent; the SAS User-Agent takes its place, and X-Apk-Request
        // goes with every such request.
        return web.post("/dsdk/" + servlet, null, form, "User-Agent", SAS, "X-Apk-Request", "enable");
    }

    private String listInstallable() throws Exception {
        // Each test that installs calls this first, with the zip's path as filename.
        return sas("ListAppsServlet", "cmd=list&status=installable&filename=" + ZIP).body;
    }

    /** Asks for the install, then polls its result until it completes; it may complete before the first poll. */
    private String install(String productId) throws Exception {
        String form = "productid=" + productId + "&source=zip";
        // The request's reply echoes the product id, and the very first result poll must already
        // show installing or completed.
        assertTrue(sas("InstAppsReqServlet", form).body.contains("<productid>" + productId + "</productid>"));
        String result = sas("InstResultReqServlet", form).body;
        assertTrue(result, result.contains("<status>installing</status>") || result.contains("<status>completed</status>"));
        return awaitResult(form, result);
    }

    private String awaitResult(String form, String result) throws Exception {
        // At most 500 polls, each after one idle step. The last reply is returned even if it never
        // showed completed, so callers assert on it.
        for (int i = 0; i < 500 && !result.contains("completed"); i++) {
            IJettyHost.idle();
            result = sas("InstResultReqServlet", form).body;
        }
        return result;
    }

    private boolean panelRebootRequested() throws Exception {
        for (int i = 0; i < 100; i++) {
            IJettyHost.idle();
        }
        // A hundred IJettyHost.idle calls run before the log is read. DeviceStandIn logs every
        // reboot request but replies only to TYPE=system, so a panel reboot shows only in the log.
        return ShadowLog.getLogsForTag(DeviceStandIn.TAG).stream().anyMatch(log -> log.msg.endsWith("TYPE=panel"));
    }

    @Test
    public void listsTheInstallableAppsOfAZip() throws Exception {
        String list = listInstallable();
        Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(list.getBytes(StandardCharsets.UTF_8)));
        // Product ids come in the zip's entry order. The only file element is the option jar's
        // name, opt.jar, without its lib folder.
        NodeList ids = xml.getElementsByTagName("productid");
        assertEquals(2, ids.getLength());
        assertEquals("11111111", ids.item(0).getTextContent());
        assertEquals("22222222", ids.item(1).getTextContent());
        assertEquals("opt.jar", xml.getElementsByTagName("file").item(0).getTextContent());
    }

    @Test
    public void installsAnAppFromTheListedZip() throws Exception {
        listInstallable();
        String result = install("11111111");
        assertTrue(result, result.contains("<status>completed</status>"));
        assertTrue(result, result.contains("<code>0</code>"));
        assertTrue(web.device.isInstalled("11111111"));
        assertFalse(panelRebootRequested());
    }

    @Test
    public void requestsAPanelRebootWhenTheAppNeedsIt() throws Exception {
        listInstallable();
        assertTrue(install("22222222").contains("<code>0</code>"));
        assertTrue(web.device.isInstalled("22222222"));
        // Installing 22222222 leaves 11111111 uninstalled, because DeviceStandIn adds only the
        // DALP whose product-id matches the request.
        assertFalse(web.device.isInstalled("11111111"));
        assertTrue(panelRebootRequested());
    }

    @Test
    public void listsInstalledAppsAndTheirDetail() throws Exception {
        listInstallable();
        install("11111111");
        assertTrue(sas("ListAppsServlet", "cmd=list&status=installed").body.contains("<productid>11111111</productid>"));
        String detail = sas("ListAppsServlet", "cmd=getdetail&productid=11111111").body;
        // Counts occurrences of application: split gives one more piece than there are
        // occurrences, so one occurrence inside the text makes two pieces, and 2 - 1 = 1.
        assertEquals(1, detail.split("<application>").length - 1);
    }

    @Test
    public void uninstallsAnApp() throws Exception {
        listInstallable();
        install("11111111");
        // The uninstall reply is checked only for HTTP 200; the device state and the installed
        // list must then both lack the product.
        assertEquals(200, sas("UninstAppsServlet", "cmd=uninstall&productid=11111111").code);
        assertFalse(web.device.isInstalled("11111111"));
        assertFalse(sas("ListAppsServlet", "cmd=list&status=installed").body.contains("11111111"));
    }

    @Test
    public void cancelIsNeverAccepted() throws Exception {
        // Sent with no list or install before it.
        assertTrue(sas("InstCancelReqServlet", "productid=11111111&source=zip").body.contains("<accept>false</accept>"));
    }

    @Test
    public void onlyTheServiceAgentSkipsBasicAuth() throws Exception {
        // Neither the SAS agent nor credentials gives 401 with a challenge, while admin Basic
        // credentials get 200 for the same list.
        Web.Response anonymous = web.post("/dsdk/ListAppsServlet", null, "cmd=list&status=installed");
        assertEquals(401, anonymous.code);
        assertNotNull(anonymous.challenge);
        assertEquals(200, web.post("/dsdk/ListAppsServlet", Web.ADMIN, "cmd=list&status=installed").code);
        // A GET from the agent (null body) and an agent POST with an empty form both give 400, so
        // skipping auth still needs a valid command.
        assertEquals(400, web.send("/dsdk/ListAppsServlet", null, null, null, "User-Agent", SAS).code);
        assertEquals(400, sas("ListAppsServlet", "").code);
    }

    @Test
    public void rejectsAnotherSourceAndAnUnknownProduct() throws Exception {
        listInstallable();
        // source=sd is refused with errno 244 in the reply body.
        assertTrue(sas("InstAppsReqServlet", "productid=11111111&source=sd").body.contains("<errno>244</errno>"));

        sas("InstAppsReqServlet", "productid=11111111&source=zip");
        // While 11111111 is installing, asking for another product's result gives HTTP 301. Once
        // the install completes, the same request reports idle, and getdetail lists no application
        // for that product.
        assertEquals(301, sas("InstResultReqServlet", "productid=99999999&source=zip").code);
        // Starting from an empty result forces at least one poll.
        assertTrue(awaitResult("productid=11111111&source=zip", "").contains("<code>0</code>"));
        assertTrue(sas("InstResultReqServlet", "productid=99999999&source=zip").body.contains("<status>idle</status>"));
        assertFalse(sas("ListAppsServlet", "cmd=getdetail&productid=99999999").body.contains("<application>"));
    }

    @Test
    public void resolvesAResourceAgainstTheCodebase() throws Exception {
        DalpInfo dalp = new DalpInfo(new URL("file:/mnt/hdd/app/app.dalp"));
        dalp.codebase = "lib";
        // The resource is resolved under the DALP's folder plus the codebase: file:/mnt/hdd/app/,
        // then lib/, then opt.jar gives file:/mnt/hdd/app/lib/opt.jar.
        assertEquals("file:/mnt/hdd/app/lib/opt.jar", SasManagerUtil.getResourceURL("opt.jar", "codebase", dalp).toString());
    }

    @Test
    public void copyFileTellsWhetherItCopied() throws Exception {
        File copy = File.createTempFile("copy", ".zip");
        // A missing source gives false. An existing one gives true and a copy of the same length;
        // the temp file already exists, so the copy writes over it.
        assertFalse(SasManagerUtil.copyFile(ZIP + ".missing", copy.getPath()));
        assertTrue(SasManagerUtil.copyFile(ZIP, copy.getPath()));
        assertEquals(new File(ZIP).length(), copy.length());
    }
}
