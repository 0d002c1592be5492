/*
 * Tracks whether the application is offline and switches between online and offline through
 * AppliOfflineUtil. The constructor registers two broadcast receivers, which refuse power-mode and
 * panel-state changes while any caller holds a block tag. requestAppliOffline runs a task on a new
 * thread. Tasks run one at a time on the manager's monitor, retry the request, update the mode and
 * report to the listener. After an accepted switch to offline, a timer sends go_on every minute;
 * terminate requests online and unregisters the receivers.
 */
package jp.co.velralio.advop.riservice.zoo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MachineStateManager {
    private static final String TAG = "RIS:Srv:MachinMng";

    /**
     * Milliseconds; used as both the first delay and the period of the go_on timer.
     */
    private static final int GO_ON_INTERVAL = 60000;

    private final Context mContext;
    private BroadcastReceiver mPowerModeAskReceiver = null;
    private BroadcastReceiver mPanelStateAskReceiver = null;
    private Timer mAppliOfflineTimer = null;
    private AppliOfflineResultListener mAppliOfflineResultListener = null;
    /**
     * Tags are not unique: List.remove drops one occurrence, so each blockPowerModeTransition
     * needs its own cancel. Access is guarded by the list's own monitor, in the receivers too.
     */
    private List<String> mPowerModeRejectList = new ArrayList<String>();
    /**
     * Changed only by setOffline and by an accepted request in AppliOfflineTask.
     */
    private OfflineMode mOfflineMode = OfflineMode.ONLINE;

    public enum OfflineMode {
        ONLINE,
        OFFLINE;
    }

    public interface AppliOfflineResultListener {
        /**
         * オフライン遷移処理終了時にコールされる。<br>
         *
         * @param result true:成功、false:失敗
         */
        void onCompleteAppliOffline(boolean result);
    }

    public MachineStateManager(Context context) {
        Log.i(TAG, "init");
        // The receivers are registered on the application context and stay registered until
        // terminate removes them.
        mContext = context.getApplicationContext();
        registerReceivers();
    }

    /**
     * A cancelled Timer cannot schedule again, so the field is cleared and startOfflineTimer
     * creates a new one.
     */
    private void cancelOfflineTimer() {
        Log.i(TAG, "cancelOfflineTimer");
        if (mAppliOfflineTimer != null) {
            mAppliOfflineTimer.cancel();
            mAppliOfflineTimer.purge();
            mAppliOfflineTimer = null;
        }
    }

    private void registerReceivers() {
        IntentFilter powerModeAskFilter = new IntentFilter();
        powerModeAskFilter.addAction(PowerModeAskReceiver.ACTION_POWER_MODE_ASK);
        mPowerModeAskReceiver = new PowerModeAskReceiver();
        mContext.registerReceiver(mPowerModeAskReceiver, powerModeAskFilter);

        IntentFilter panelStateAskFilter = new IntentFilter();
        panelStateAskFilter.addAction(PanelStateAskReceiver.ACTION_PANEL_STATE_ASK);
        mPanelStateAskReceiver = new PanelStateAskReceiver();
        mContext.registerReceiver(mPanelStateAskReceiver, panelStateAskFilter);
    }

    private void startOfflineTimer() {
        Log.i(TAG, "startOfflineTimer");
        if (mAppliOfflineTimer != null) {
            cancelOfflineTimer();
        }
        // The first go_on runs after 60 s and then every 60 s on the Timer's own thread, until
        // cancelOfflineTimer.
        mAppliOfflineTimer = new Timer();
        mAppliOfflineTimer.schedule(new OfflineTimerTask(),
                GO_ON_INTERVAL, GO_ON_INTERVAL);
    }

    /**
     * Each field is cleared after unregistering, so a second call does nothing.
     */
    private void unregisterReceivers() {
        if (mPowerModeAskReceiver != null) {
            mContext.unregisterReceiver(mPowerModeAskReceiver);
            mPowerModeAskReceiver = null;
        }
        if (mPanelStateAskReceiver != null) {
            mContext.unregisterReceiver(mPanelStateAskReceiver);
            mPanelStateAskReceiver = null;
        }
    }

    public void blockPowerModeTransition(String tag) {
        Log.i(TAG, "blockPowerModeTransition tag:" + tag);
        synchronized (mPowerModeRejectList) {
            mPowerModeRejectList.add(tag);
        }
    }

    public void cancelPowerModeTransitionBlock(String tag) {
        Log.i(TAG, "cancelPowerModeTransitionBlock tag:" + tag);
        synchronized (mPowerModeRejectList) {
            mPowerModeRejectList.remove(tag);
        }
    }

    public boolean isOffline() {
        return OfflineMode.OFFLINE.equals(mOfflineMode);
    }

    /**
     * A stored non-null listener marks a request as running, and a call made meanwhile gets false
     * at once and starts nothing. A null listener stores nothing, so later calls are not held back
     * here, and their tasks wait on the monitor instead.
     */
    public void requestAppliOffline(OfflineMode offlineMode,
            AppliOfflineResultListener listener) {
        Log.i(TAG, "requestAppliOffline: " + offlineMode);
        if (mAppliOfflineResultListener != null) {
            Log.w(TAG, "requestAppliOffline fail: continuous call");
            if (listener != null) {
                listener.onCompleteAppliOffline(false);
            }
        } else {
            mAppliOfflineResultListener = listener;
            new Thread(new AppliOfflineTask(offlineMode)).start();
        }
    }

    /**
     * Changes only the recorded mode, so a later request for the same mode completes with true
     * without contacting the client.
     */
    public void setOffline(OfflineMode offlineMode) {
        mOfflineMode = offlineMode;
    }

    /**
     * The switch back to online runs on its own thread, after any request still in progress, and
     * receivers are removed without waiting for it.
     */
    public void terminate() {
        Log.i(TAG, "terminate");
        // Started even when already online; the task then reports success without a request.
        new Thread(new AppliOfflineTask(OfflineMode.ONLINE)).start();
        unregisterReceivers();
    }

    /**
     * Its result is only logged; the stored mode is not changed.
     */
    private static class OfflineTimerTask extends TimerTask {
        @Override
        public void run() {
            int res = AppliOfflineUtil.doApliOffline2(AppliOfflineUtil.MODE_GO_ON);
            Log.i(TAG, "go_on ret:" + res);
        }
    }

    private class AppliOfflineTask implements Runnable {
        /**
         * Up to 5 attempts with a 1000 ms pause after each refused one, the last included. A
         * request refused every time therefore ends after about 5 s of sleeping plus the five
         * calls.
         */
        private static final int RETRY_MAX_COUNT = 5;
        private static final int RETRY_INTERVAL = 1000;

        private OfflineMode mRequestOfflineMode = OfflineMode.ONLINE;

        AppliOfflineTask(OfflineMode requestOfflineMode) {
            mRequestOfflineMode = requestOfflineMode;
        }

        private void notifyCompleteAppliOffline(boolean result) {
            // Clearing the listener is what lets the next requestAppliOffline through, from the
            // listener itself too.
            AppliOfflineResultListener listener = mAppliOfflineResultListener;
            if (listener != null) {
                mAppliOfflineResultListener = null;
                listener.onCompleteAppliOffline(result);
            }
        }

        @Override
        public void run() {
            // Requests run one after another, so a request made from the listener or by
            // terminate starts only after this one has set its mode and go_on timer.
            synchronized (MachineStateManager.this) {
                // Asking for the current mode sends no request and leaves the go_on timer as it
                // is.
                if (mOfflineMode.equals(mRequestOfflineMode)) {
                    Log.w(TAG, "need not to change offline mode: " + mRequestOfflineMode);
                    notifyCompleteAppliOffline(true);
                } else {
                    // The timer stops before any attempt, so a switch to online ends go_on and a
                    // failed switch to offline leaves no timer running.
                    cancelOfflineTimer();

                    String mode = null;
                    int res = AppliOfflineUtil.RET_OFFLINE_REQUEST_REJECTED;
                    if (OfflineMode.OFFLINE.equals(mRequestOfflineMode))
                        mode = AppliOfflineUtil.MODE_EX_OFFLINE;
                    else
                        mode = AppliOfflineUtil.MODE_ONLINE;

                    for (int i = 0; i < RETRY_MAX_COUNT; i++) {
                        res = AppliOfflineUtil.doApliOffline2(mode);
                        if (res == AppliOfflineUtil.RET_OFFLINE_REQUEST_ACCEPTED) {
                            // Only an accepted result changes the mode; after five refusals it
                            // stays as before.
                            mOfflineMode = mRequestOfflineMode;
                            break;
                        }
                        try {
                            // An interrupt is logged and the retries continue.
                            Thread.sleep(RETRY_INTERVAL);
                        } catch (InterruptedException e) {
                            Log.e(TAG, "<InterruptedException>", e);
                        }
                    }
                    Log.i(TAG, "OfflineTask res:" + res);
                    notifyCompleteAppliOffline(res == AppliOfflineUtil.RET_OFFLINE_REQUEST_ACCEPTED);

                    // go_on is sent only after a switch to offline was accepted.
                    if (OfflineMode.OFFLINE.equals(mRequestOfflineMode)
                            && res == AppliOfflineUtil.RET_OFFLINE_REQUEST_ACCEPTED) {
                        startOfflineTimer();
                    }
                }
            }
        }
    }

    /**
     * パワーモード OFF 要求ブロードキャストを受けて パワーモード OFF 処理の可否を回答する。
     */
    private class PowerModeAskReceiver extends BroadcastReceiver {

        private static final String ACTION_POWER_MODE_ASK
                = "jp.co.velralio.advop.monitorservice.POWER_MODE_ASK";

        private static final String KEY_RESPONSE_APPLI_NAME
                = "RESPONCE_APPLI_NAME";

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive:" + intent.getAction());

            // While any tag is held, the receiver puts this package's name in the result extras
            // and aborts the ordered broadcast, so receivers later in the order do not get it.
            synchronized(mPowerModeRejectList) {
                if (!mPowerModeRejectList.isEmpty()) {
                    Log.i(TAG, "rejectPowerModeTransition");
                    getResultExtras(true).putString(
                            KEY_RESPONSE_APPLI_NAME,
                            mContext.getPackageName());
                    abortBroadcast();
                }
            }

        }
    }

    /**
     * パネル状態変化要求ブロードキャストを受けてパネル状態変化処理の可否を回答する。
     */
    private class PanelStateAskReceiver extends BroadcastReceiver {

        private static final String ACTION_PANEL_STATE_ASK
                = "jp.co.velralio.advop.monitorservice.PANEL_STATE_ASK";

        private static final String KEY_RESPONSE_APPLI_NAME
                = "RESPONCE_APPLI_NAME";

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive:" + intent.getAction());

            // Panel-state changes are refused by the same block list as power-mode changes.
            synchronized(mPowerModeRejectList) {
                if (!mPowerModeRejectList.isEmpty()) {
                    Log.i(TAG, "rejectPanelStateTransition");
                    getResultExtras(true).putString(
                            KEY_RESPONSE_APPLI_NAME,
                            mContext.getPackageName());
                    abortBroadcast();
                }
            }

        }
    }
}
