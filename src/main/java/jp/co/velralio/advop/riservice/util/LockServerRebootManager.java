/*
 * Requests and releases a server-reboot lock by broadcast round trips through an eagerly created
 * singleton. Each lock or unlock call registers a fresh receiver on the application context for
 * the matching response action and sends the request tagged with this package's name. It then
 * blocks until a matching reply arrives or about 30 seconds pass, and unregisters the receiver in
 * finally. The reply becomes an AccessResult holding a success flag and a reason code; the
 * retrying overload repeats the lock call with a pause between failures.
 */
package jp.co.velralio.advop.riservice.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * サーバ再起動ロック通知取得管理クラス。
 */
public class LockServerRebootManager {
    private static final String LOG_TAG = "RIS:Srv:LockServerRebootManager";

    /**
     * Sent as PACKAGE_NAME in every request and compared in onReceive, so replies for other
     * packages are ignored.
     */
    private static final String packageName = "jp.co.velralio.advop.riservice";

    public static final String ACTION_REQ_LOCK_SERVER_REBOOT
        = "jp.co.velralio.advop.serverservice.REQ_LOCK_SERVER_REBOOT";

    public static final String ACTION_RES_LOCK_SERVER_REBOOT
        = "jp.co.velralio.advop.serverservice.RES_LOCK_SERVER_REBOOT";

    public static final String ACTION_REQ_UNLOCK_SERVER_REBOOT
        = "jp.co.velralio.advop.serverservice.REQ_UNLOCK_SERVER_REBOOT";

    public static final String ACTION_RES_UNLOCK_SERVER_REBOOT
        = "jp.co.velralio.advop.serverservice.RES_UNLOCK_SERVER_REBOOT";

    private static LockServerRebootManager lockServerRebootManager
        = new LockServerRebootManager();

    /**
     * Constructor
     */
    private LockServerRebootManager() {
        super();
    }

    /**
     * インスタンスの取得。
     * @return インスタンス
     */
    public static LockServerRebootManager getInstatnce(){
        return LockServerRebootManager.lockServerRebootManager;
    }

  /**
   * サーバ再起動ロック結果を受け取るReceiver。
   */
    private static class LockServerRebootReceiver extends BroadcastReceiver {

        private AccessResult result = null;
        private Object waitObj = new Object();
        /**
         * Number of 1 s waits before giving up.
         */
        private int waitSecond = 30;

        /**
         * 応答を待って結果を取得する。
         */
        public AccessResult getResult () {
            synchronized (waitObj) {

                // With no reply, i runs from 0 to 29 with a 1 s wait each time; at i == 30 a
                // TIME_OUT result is made, so the whole wait is about 30 s. An interrupt ends only
                // the current wait and the loop keeps counting, so result is never null on return.
                for ( int i = 0 ; i <= waitSecond ; i++ ) {

                    if ( null != result ) {
                        break;
                    }

                    if ( i == waitSecond ) {
                        // 30秒で応答受信を諦める。
                        result = new AccessResult(false, AccessResult.TIME_OUT);
                        break;
                    }

                    try {
                        waitObj.wait(1000);
                    } catch (InterruptedException e) {
                        // nop
                    }
                }

                Log.d(LOG_TAG, "getResult() resultCode :" + result);
                return result;
            }
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "onReceive intent:" + intent.toString());
          synchronized (waitObj) {

            // Only replies that name this package are taken; any other reply leaves result null,
            // and the waiter keeps waiting.
            if (packageName.equals(intent
                .getStringExtra("PACKAGE_NAME"))) {

                boolean flag = intent.getBooleanExtra("RESULT", false);
                // A reply without REASON is recorded as UNKNOWN_ERROR, and one without RESULT
                // counts as a failure.
                int resultCode = intent.getIntExtra("REASON",
                        AccessResult.UNKNOWN_ERROR);
                Log.i(LOG_TAG, "onReceive res : " + flag
                        + ", reason :" + resultCode);

                result =  new AccessResult(flag, resultCode);

                synchronized (waitObj) {
                    waitObj.notifyAll();
                }

            }
          }
        }
    }


    /**
     * サーバ再起動ロック(排他)を取得する。
     * @param context ApplicationContext
     * @return 取得結果
     */
    public AccessResult lockServerReboot(Context context) {

        Log.i(LOG_TAG, "lockServerReboot()");

        LockServerRebootManager.LockServerRebootReceiver receiver = new LockServerRebootManager.LockServerRebootReceiver();

        try {

            // レシーバー登録
            IntentFilter filter = new IntentFilter();
            filter.addAction(LockServerRebootManager.ACTION_RES_LOCK_SERVER_REBOOT);
            // Registered before the request is sent, so a fast reply cannot arrive while nothing
            // is listening.
            context.getApplicationContext().registerReceiver(receiver, filter);

            // サーバ再起動ロック(排他)取得要求インテント送信
            Intent intent = new Intent();
            intent.setAction(LockServerRebootManager.ACTION_REQ_LOCK_SERVER_REBOOT);
            intent.putExtra("PACKAGE_NAME", packageName);
            context.sendBroadcast(intent);

            // Blocks the calling thread for up to about 30 s; the finally block then unregisters
            // the receiver whether this returns normally or the send throws.
            return receiver.getResult();

        } finally {

            // レシーバー登録解除
            context.getApplicationContext().unregisterReceiver(receiver);

        }
    }

    /**
     * サーバ再起動ロックのリトライメソッド。
     * Service内で実行すること
     * @param context ApplicationContext
     * @param reTryCnt リトライ回数
     * @param reTryInterval インターバル
     * @return 取得結果
     */
    public AccessResult lockServerReboot(
    		Context context,
    		int reTryCnt,
    		int reTryInterval) {

    	// Stays null if reTryCnt is 0 or negative, because the loop body never runs.
    	AccessResult result = null;

    	// Each pass is one full lock round trip. Example: reTryCnt 3 and interval 1000 with every
    	// reply failing gives three requests and three 1000 ms pauses, since a pause also follows
    	// the last failure, and the last failed result is returned.
    	for(int i=0;i<reTryCnt;i++){
    		result = lockServerReboot(context);
			if(result != null && result.getResult()){
				// 取得できた
				break;
			}else{
				// wait needs the singleton's monitor. It acts only as a pause of reTryInterval ms;
				// an interrupt is printed and the next attempt runs.
				synchronized (this) {
					try {
						this.wait(reTryInterval);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
    	}

    	return result;
    }
    /**
     * サーバ再起動ロック(排他)開放する。
     * @param context ApplicationContext
     * @return 解放結果
     */
    public AccessResult unlockServerReboot(Context context) {

        Log.i(LOG_TAG, "unlockServerReboot()");

        // Same round trip as lockServerReboot, but with the unlock actions; the reply is awaited,
        // so the caller gets its result or TIME_OUT.
        LockServerRebootManager.LockServerRebootReceiver receiver = new LockServerRebootManager.LockServerRebootReceiver();

        try {

            // レシーバー登録
            IntentFilter filter = new IntentFilter();
            filter.addAction(LockServerRebootManager.ACTION_RES_UNLOCK_SERVER_REBOOT);
            context.getApplicationContext().registerReceiver(receiver, filter);

            // サーバ再起動ロック(排他)開放要求インテント送信
            Intent intent = new Intent();
            intent.setAction(LockServerRebootManager.ACTION_REQ_UNLOCK_SERVER_REBOOT);
            intent.putExtra("PACKAGE_NAME", packageName);
            context.sendBroadcast(intent);

            return receiver.getResult();

        } finally {

            // レシーバー登録解除
            context.getApplicationContext().unregisterReceiver(receiver);

        }
    }

    public static class AccessResult {

        /**
         * TIME_OUT is set locally by the receiver when no reply comes in time; otherwise the
         * reason comes from the reply's REASON extra.
         */
        public final static int TIME_OUT = -1;
        public final static int REQUEST_FAILED = -2;

        public final static int SUCCESS = 0;
        public final static int PARAMETER_ERROR = 1;
        public final static int UNLOCKED_PACKAGE_ERROR = 2;
        public final static int CAN_NOT_KOCK_ERROR = 2;
        public final static int UNKNOWN_ERROR = 99;

        final int reason;
        final boolean result;


        /**
         * Package-private constructor, so only code in this package builds results.
         */
        AccessResult(boolean _result, int _reason) {
            result = _result;
            reason = _reason;
        }

        public boolean getResult() {
            return result;
        }

        public int getReason() {
            return reason;
        }


    }
}
