/*
 * Runs request/response exchanges with the status service over broadcasts. Each call registers a
 * fresh one-shot receiver for the response action, broadcasts the request, and blocks the calling
 * thread for up to 300 waits of 100 ms (about 30 seconds); it then unregisters the receiver.
 * getStatus copies the boot_restored extra into a new RisStatus, while setStatus sends one
 * key/value extra and only requires that some reply arrives. A missing reply becomes
 * RisStatusManagerExcepton.
 */
package jp.co.velralio.advop.riservice.status;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * RIS の各種ステータスを操作するRisStatusManagerクラス
 *
 */
public class RisStatusManager {

    private static final String TAG = "RIS:Srv:StatusManager";

    private static final String ACTION_REQ_GET_RIS_STATUS = "jp.co.velralio.advop.riservice.Status.REQ_GET_STATUS";
    private static final String ACTION_RES_GET_RIS_STATUS = "jp.co.velralio.advop.riservice.Status.RES_GET_STATUS";
    private static final String ACTION_REQ_SET_RIS_STATUS = "jp.co.velralio.advop.riservice.Status.REQ_SET_STATUS";
    private static final String ACTION_RES_SET_RIS_STATUS = "jp.co.velralio.advop.riservice.Status.RES_SET_STATUS";

    private Context context;

    public RisStatusManager(Context ctx) {
        this.context = ctx;
    }

    // Receive response
    private static class StatusManagerReceiver extends BroadcastReceiver {

        /**
         * The monitor guards intent and is the object onReceive notifies, so a waiting
         * getResultIntent wakes as soon as the reply is stored.
         */
        private Object lockObj = new Object();
        private Intent intent;

        /**
         * The loop checks before each wait, so a reply that arrived before this call returns at
         * once. Each wait releases lockObj so onReceive can store the reply, and an interrupt only
         * ends that one wait. It returns null after 300 rounds.
         */
        public Intent getResultIntent() {
            synchronized (lockObj) {
                for (int i = 0; i < 300; ++i) {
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
         * Only the latest reply is kept; a second broadcast with the same action overwrites the
         * first. This runs on the thread that delivers broadcasts (the main thread by default), so
         * the request methods must not block that thread.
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
     * RIS のステータスを取得
     * @return RisStatusオブジェクト
     * @throws RisStatusManagerExcepton
     */
    public RisStatus getStatus() throws RisStatusManagerExcepton {
        Log.d(TAG, "getStatus()");
        // Each call gets its own receiver and slot, but every registered receiver for the action
        // sees every reply.
        StatusManagerReceiver receiver = new StatusManagerReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_RES_GET_RIS_STATUS);
        // Registering before sending the request means a fast reply cannot be missed.
        context.getApplicationContext().registerReceiver(receiver, filter);

        // Transmit request
        Intent intent = new Intent();
        intent.setAction(ACTION_REQ_GET_RIS_STATUS);
        context.sendBroadcast(intent);

        intent = receiver.getResultIntent();
        // The receiver is removed on both the reply and the timeout path, before the null check.
        context.getApplicationContext().unregisterReceiver(receiver);
        if (intent == null) {
            Log.e(TAG, "request timeout.");
            throw new RisStatusManagerExcepton("request timeout.");
        }

        // RIS Status の値を RisStatus オブジェクトにセット
        RisStatus serviceStatus = new RisStatus();
        Log.i(TAG, "BootRestored =" + intent.getStringExtra(RisStatus.BOOT_RESTORED));
        // A reply without the boot_restored extra stores null, which isBootRestore treats as not
        // complete.
        serviceStatus.setBootRestored(intent.getStringExtra(RisStatus.BOOT_RESTORED));
        return serviceStatus;
    }

    /**
     * RIS のステータスをセット
     * @param key   セットしたいRIS のステータス名(RisStatus.BOOT_RESTOREDの文字列: "boot_restored")
     * @param value セットしたい値(RisStatus.BOOT_RESTOREDの場合 "BOOT_RESTORED" または "BOOT_COMP")
     * @throws RisStatusManagerExcepton
     */
    public void setStatus(String key, String value) throws RisStatusManagerExcepton {
        Log.i(TAG, "setStatus() value=" + value);
        Intent intent = new Intent();
        // The extra name is taken from key as given, e.g. key "boot_restored" with value
        // "BOOT_COMP". The action is added by the private overload.
        intent.putExtra(key, value);
        setStatus(intent);
    }

    /**
     * Same one-shot exchange as getStatus, but the reply's content is never read; only its arrival
     * within the limit matters.
     */
    private void setStatus(Intent intent) throws RisStatusManagerExcepton {

        // Receive response
        StatusManagerReceiver receiver = new StatusManagerReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_RES_SET_RIS_STATUS);
        context.getApplicationContext().registerReceiver(receiver, filter);

        // Transmit request
        intent.setAction(ACTION_REQ_SET_RIS_STATUS);
        context.sendBroadcast(intent);

        intent = receiver.getResultIntent();
        context.getApplicationContext().unregisterReceiver(receiver);
        if (intent == null) {
            Log.e(TAG, "request timeout.");
            throw new RisStatusManagerExcepton("request timeout.");
        }
    }

}
