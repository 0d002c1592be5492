/*
 * Takes and releases an offline-mode lock by broadcast through an eagerly created singleton.
 * lockOfflineMode registers a one-shot receiver for the response action, sends the lock request
 * and blocks until a RESULT reply arrives or the wait limit passes. It then unregisters the
 * receiver and returns the flag. unlockOfflineMode only sends the release request and waits for
 * nothing.
 */
package jp.co.velralio.advop.riservice.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * オフラインモードマネージャクラス。
 */
public class OfflineManager {

    private static final String LOG_TAG = "OfflineManager";

    public final static String ACTION_REQ_LOCK_OFFLINE
        = "jp.co.velralio.advop.riservice.Offline.LOCK_OFFLINE";

    public final static String ACTION_WEBAPP_RES_LOCK_OFFLINE
        = "jp.co.velralio.advop.riservice.Offline.RES_LOCK_OFFLINE";

    public final static String ACTION_REQ_UNLOCK_OFFLINE
        = "jp.co.velralio.advop.riservice.Offline.UNLOCK_OFFLINE";

    private static OfflineManager offlineManager
        = new OfflineManager();

    private OfflineManager(){
        super();
    }

    public static OfflineManager getInstatnce(){
        return OfflineManager.offlineManager;
    }


  /**
   * オフラインモードロック要求の結果を受け取るReceiver。
   */
    private static class OfflineResultReceiver extends BroadcastReceiver {

        private Boolean result = null;
        private Object lockObj = new Object();

        /**
         * 送信した要求の結果を取得する。
         * @return 結果
         */
        public Boolean getResult () {
            synchronized (lockObj) {

                // 3000 waits of 100 ms cap the block at about 300 s, and a reply's notify ends the
                // current wait at once. An interrupt ends only that one wait. A timeout gives
                // false, so this method never returns null.
                for ( int i = 0 ; i < 3000 ; i++ ) {
                    if ( null != result ) {
                        return result;
                    }
                    try {
                        lockObj.wait(100);
                    } catch (InterruptedException e) {
                        // nop
                    }
                }

                return false;
            }
        }

        /*
         * (非 Javadoc)
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "onReceive intent:" + intent.toString());
          synchronized (lockObj) {

            // Any broadcast on the response action is accepted without a sender check, and an
            // absent RESULT extra counts as false.
            result = intent.getBooleanExtra("RESULT", false);

            synchronized (lockObj) {
                lockObj.notifyAll();
            }
          }
        }
    }


    /**
     * オフラインモードの排他ロックを行う。
     * @param context コンテキスト
     * @return 結果
     */
    public Boolean lockOfflineMode(Context context) {

        Log.d(LOG_TAG, "lockOfflineMode()");

        OfflineManager.OfflineResultReceiver receiver = new OfflineManager.OfflineResultReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(OfflineManager.ACTION_WEBAPP_RES_LOCK_OFFLINE);
        // Registered on the application context before the request is sent, so the reply is not
        // lost; it is unregistered right after the wait.
        context.getApplicationContext().registerReceiver(
                receiver, filter);

        Intent intent = new Intent();
        intent.setAction(OfflineManager.ACTION_REQ_LOCK_OFFLINE);
        context.sendBroadcast(intent);

        // getResult never returns null, so unboxing into rtn cannot throw.
        boolean rtn = receiver.getResult();
        context.getApplicationContext().unregisterReceiver(receiver);

        return rtn;
    }


    /**
     * オフラインモードの排他を解除する。
     * ブロードキャスト送信する
     * @param context コンテキスト
     * @return 結果
     * 【備考】戻り値としているが結果が返ってくることはありません。
     */
    public Boolean unlockOfflineMode(Context context) {

        Log.d(LOG_TAG, "unlockOfflineMode()");

        Intent intent = new Intent();
        intent.setAction(OfflineManager.ACTION_REQ_UNLOCK_OFFLINE);

        context.sendBroadcast(intent,null);

        // Always true, because no reply is awaited for the release.
        return true;
    }

}
