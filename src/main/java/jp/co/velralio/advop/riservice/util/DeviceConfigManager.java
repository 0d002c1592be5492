/*
 * Fetches the device configuration from the service in one broadcast round trip. A one-shot
 * receiver is registered for the response action, the request is broadcast, and the caller blocks
 * for up to 600 waits of 100 ms. The reply's EXCEPTION extra picks the outcome. If it is absent,
 * the ten named extras are copied into a new DeviceConfiguration. If it is
 * "InvalidResponseException", the busy or the generic exception is thrown depending on MESSAGE_ID
 * and MESSAGE. Any other value is an unknown error. No reply at all raises DeviceConfigExcepton.
 */
package jp.co.velralio.advop.riservice.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * 機器情報取得の要求と結果の取得を行うDeviceConfigManagerクラス
 * 
 *
 */
public class DeviceConfigManager {
    private static final String TAG = "RIS:Srv:DeviceConfigManager";
    private Context context;

    /**
     * コンストラクタ
     * @param ctx Context Context
     */
    public DeviceConfigManager(Context ctx) {
        this.context = ctx;
    }

    private static final String ACTION_RISERVICE_REQ_DEVICE_CONF = "jp.co.velralio.advop.riservice.REQ_DEVICE_CONF";

    private static final String ACTION_RISERVICE_RES_DEVICE_CONF = "jp.co.velralio.advop.riservice.RES_DEVICE_CONF";
    private static final String ACTION_RISERVICE_RES_DEVICE_CONF_PARAM_EX = "EXCEPTION";
    private static final String ACTION_RISERVICE_RES_DEVICE_CONF_PARAM_MSG = "MESSAGE";
    private static final String ACTION_RISERVICE_RES_DEVICE_CONF_PARAM_MSG_ID = "MESSAGE_ID";
    private static final String ACTION_RISERVICE_RES_REQUEST = "REQUEST";

    /**
     * Both must match for a reply to count as busy: the message id against the first, the message
     * against the second.
     */
    private static final String ACTION_RISERVICE_RES_AUTH_PARAM_ERR_SYS_BUSY = "error.system_busy";
    private static final String ACTION_RISERVICE_RES_AUTH_PARAM_ERR_DEVICE_CONFIG_BUSY = "device_configuration_busy";

    /** レスポンスにはIntentに機器情報の値を設定するキーの値が定義されている */
    private static final String SERIAL_NUMBER = "SERIAL_NUMBER";
    private static final String DESTINATION   = "DESTINATION";
    private static final String LOCATION      = "LOCATION";
    private static final String DESCRIPTION   = "DESCRIPTION";
    private static final String VENDOR_NAME   = "VENDOR_NAME";
    private static final String MODEL_NAME    = "MODEL_NAME";
    private static final String DEVICE_UUID   = "DEVICE_UUID";
    private static final String MODEL_NUMBER  = "MODEL_NUMBER";
    private static final String DISPLAY_KIND  = "DISPLAY_KIND";
    private static final String DISPLAY_SIZE  = "DISPLAY_SIZE";

    /**
     * Same wait/notify handoff as the status receiver, with a longer limit; one instance serves
     * one request.
     */
    private static class DeviceConfigReceiver extends BroadcastReceiver {

        private Object lockObj = new Object();
        private Intent intent;

        /**
         * Returns a reply that already arrived at once, otherwise rechecks after every wakeup. An
         * interrupt is swallowed and ends only that wait. Null means no reply within the limit.
         */
        public Intent getResultIntent() {
            synchronized (lockObj) {
                for (int i = 0; i < 600; ++i) { // 60秒待つ
                    if (intent != null) {
                        return intent;
                    }
                    try {
                        lockObj.wait(100);
                    } catch (InterruptedException e) {
                    }
                }
                return null;
            }
        }

        /**
         * Stores the reply and wakes the waiter. Because this runs on the broadcast-delivery
         * thread, getDeviceConfiguration must not be called on that thread, or the reply could not
         * be stored before the timeout.
         */
        @Override
        public void onReceive(Context arg0, Intent intent) {
            Log.d(TAG, "onReceive intent:" + intent.toString());
            synchronized (lockObj) {
                this.intent = intent;
                lockObj.notifyAll();
            }
        }
    };

    /**
     * 機器情報の取得
     * @return 機器情報
     * @throws DeviceConfigExcepton
     * @throws DeviceConfigSystemBusyExcepton
     */
    public DeviceConfiguration getDeviceConfiguration() throws DeviceConfigSystemBusyExcepton, DeviceConfigExcepton {
        Log.d(TAG, "getDeviceConfiguration()");
        DeviceConfigReceiver receiver = new DeviceConfigReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_RISERVICE_RES_DEVICE_CONF);
        // Registering before the request is sent ensures a fast reply is not lost.
        context.getApplicationContext().registerReceiver(receiver, filter);

        // Transmit request
        Intent intent = new Intent();
        intent.setAction(ACTION_RISERVICE_REQ_DEVICE_CONF);
        context.sendBroadcast(intent);

        intent = receiver.getResultIntent();
        // The receiver is removed on every path, timeout included, before the reply is inspected.
        context.getApplicationContext().unregisterReceiver(receiver);
        if (intent == null) {
            Log.e(TAG, "request timeout.");
            throw new DeviceConfigExcepton("request timeout.");
        }

        // Receive response
        String exception = intent.getStringExtra(ACTION_RISERVICE_RES_DEVICE_CONF_PARAM_EX);
        // A reply with no EXCEPTION extra is the success case.
        if(exception == null){
            Log.d(TAG, "exception == null");

            // A key missing from the reply sets that field to null, replacing the placeholder
            // default DeviceConfiguration starts with.
            DeviceConfiguration deviceConfiguration = new DeviceConfiguration();
            deviceConfiguration.setSerialNumber(intent.getStringExtra(SERIAL_NUMBER));
            deviceConfiguration.setDestination(intent.getStringExtra(DESTINATION));
            deviceConfiguration.setLocation(intent.getStringExtra(LOCATION));
            deviceConfiguration.setDescription(intent.getStringExtra(DESCRIPTION));
            deviceConfiguration.setModelName(intent.getStringExtra(MODEL_NAME));
            deviceConfiguration.setVendorName(intent.getStringExtra(VENDOR_NAME));
            deviceConfiguration.setDeviceUUID(intent.getStringExtra(DEVICE_UUID));
            deviceConfiguration.setModelNumber(intent.getStringExtra(MODEL_NUMBER));
            deviceConfiguration.setDisplayKind(intent.getStringExtra(DISPLAY_KIND));
            deviceConfiguration.setDisplaySize(intent.getStringExtra(DISPLAY_SIZE));

            Log.d(TAG, "onReceive " + SERIAL_NUMBER    + ":" + intent.getStringExtra(SERIAL_NUMBER));
            Log.d(TAG, "onReceive " + DESTINATION      + ":" + intent.getStringExtra(DESTINATION));
            Log.d(TAG, "onReceive " + LOCATION         + ":" + intent.getStringExtra(LOCATION));
            Log.d(TAG, "onReceive " + DESCRIPTION      + ":" + intent.getStringExtra(DESCRIPTION));
            Log.d(TAG, "onReceive " + MODEL_NAME       + ":" + intent.getStringExtra(MODEL_NAME));
            Log.d(TAG, "onReceive " + VENDOR_NAME      + ":" + intent.getStringExtra(VENDOR_NAME));
            Log.d(TAG, "onReceive " + DEVICE_UUID      + ":" + intent.getStringExtra(DEVICE_UUID));
            Log.d(TAG, "onReceive " + MODEL_NUMBER     + ":" + intent.getStringExtra(MODEL_NUMBER));
            Log.d(TAG, "onReceive " + DISPLAY_KIND     + ":" + intent.getStringExtra(DISPLAY_KIND));
            Log.d(TAG, "onReceive " + DISPLAY_SIZE     + ":" + intent.getStringExtra(DISPLAY_SIZE));

            return deviceConfiguration;
        } else if(exception.equals("InvalidResponseException")){

            // This branch requires the reply to carry both MESSAGE_ID and MESSAGE, since both are
            // compared with equals below.
            String message_id = intent.getStringExtra(ACTION_RISERVICE_RES_DEVICE_CONF_PARAM_MSG_ID);
            String message    = intent.getStringExtra(ACTION_RISERVICE_RES_DEVICE_CONF_PARAM_MSG);
            Log.d(TAG, "error request :" + intent.getStringExtra(ACTION_RISERVICE_RES_REQUEST));

            // Example: MESSAGE_ID "error.system_busy" with MESSAGE "device_configuration_busy"
            // gives DeviceConfigSystemBusyExcepton, so callers can catch a busy service
            // separately. The same id with any other message gives the generic exception.
            if(message_id.equals(ACTION_RISERVICE_RES_AUTH_PARAM_ERR_SYS_BUSY) && (message.equals(ACTION_RISERVICE_RES_AUTH_PARAM_ERR_DEVICE_CONFIG_BUSY))){
                throw new DeviceConfigSystemBusyExcepton();
            } else {
                throw new DeviceConfigExcepton("InvalidResponseException");
            }

        } else {
            // The REQUEST extra is only logged; the unrecognised exception name is not put into
            // the thrown message.
            Log.d(TAG, "error request :" + intent.getStringExtra(ACTION_RISERVICE_RES_REQUEST));
            throw new DeviceConfigExcepton("unknown err");
        }

    }
}
