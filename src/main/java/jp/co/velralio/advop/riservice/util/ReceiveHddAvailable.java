/*
 * Asks another component over broadcasts whether the HDD is available and blocks the caller until
 * a reply arrives or the wait runs out. getHddAvailable registers a one-shot receiver for the
 * reply action, broadcasts the request, waits on the receiver's lock for the result, then
 * unregisters the receiver. onReceive stores the reply's RESULT extra and wakes the waiting
 * thread.
 */
package jp.co.velralio.advop.riservice.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class ReceiveHddAvailable {
    public static final String ACTION_WEBAPP_RES_HDD_AVAILABLE_STATE = "jp.co.velralio.advop.riservice.ReceiveHddAvailable.HDD_AVAILABLE_STATE";
    private static final String LOG_TAG = "ReceiveHddAvailable";
    public static final String REQ_CTL_HDD_AVAILABILITY = "jp.co.velralio.advop.riservice.HddManager.REQ_CTL_HDD_AVAILABILITY";
    private static ReceiveHddAvailable receiveHddAvailable = new ReceiveHddAvailable();
    private ReceiveHddAvailable() {
    }
    public static ReceiveHddAvailable getInstatnce() {
        return receiveHddAvailable;
    }
    /**
     * get hdd available.
     * @param context the context used to send and receive the broadcasts
     * @return true if the HDD is available, false otherwise or on timeout
     */
    public boolean getHddAvailable(Context context) {
        Log.d(LOG_TAG, "getHddAvailable()");
        HddAvailableResultReceiver receiver = new HddAvailableResultReceiver();
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction(ACTION_WEBAPP_RES_HDD_AVAILABLE_STATE);
        // The receiver is registered before the request is sent so that a fast reply is not
        // missed.
        context.getApplicationContext().registerReceiver(receiver, intentFilter);
        Intent reqInIntent = new Intent();
        reqInIntent.setAction(REQ_CTL_HDD_AVAILABILITY);
        context.sendBroadcast(reqInIntent);
        // Blocks the calling thread until a reply arrives, or returns false after about 300
        // seconds.
        Boolean result = receiver.getResult();
        context.getApplicationContext().unregisterReceiver(receiver);
        return result;

    }
    private static class HddAvailableResultReceiver extends BroadcastReceiver {
        /**
         * Stays null until a reply arrives; getResult keeps waiting while it is null.
         */
        private Boolean result = null;
        private Object lockObj = new Object();

        public Boolean getResult() {
            synchronized(lockObj) {
                // 3000 waits of 100 ms give a ceiling of roughly 300 seconds. An interrupt is
                // swallowed and only ends the current wait early.
                for(int i = 0; i < 3000; i++) {
                    if(this.result != null) {
                        return this.result;
                    }
                    try {
                        lockObj.wait(100);
                    }
                    catch(InterruptedException iex) {
                    }
                }
            }
            return false;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(LOG_TAG, "onReceive intent:" + intent.toString());

            synchronized(lockObj) {
                // A reply without the RESULT extra counts as false. notifyAll wakes getResult
                // before its 100 ms wait ends.
                this.result = intent.getBooleanExtra("RESULT", false);
                Log.d(LOG_TAG, "result:" + this.result);
                lockObj.notifyAll();
            }
        }
    }

}
