/*
 * Takes and releases a power-mode lock by broadcast through an eagerly created singleton.
 * lockPowerMode registers a receiver for the response action on the application context, sends the
 * lock request and blocks until a RESULT reply arrives or about 300 s pass. It then unregisters
 * the receiver and returns the flag; HddAccessUtil.lock calls it with retries. unlockPowerMode
 * sends the release and returns true without waiting.
 */
package jp.co.velralio.advop.riservice.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class PowerLockModeManager{

	//=======================================
	//  電源種別変更禁止系
	//=======================================

	// 電力モードロック
	// 要求インテント(ByBroadCast)
	//  [String] ACTION_REQ_LOCK_POWER_MODE
	// 応答インテント(ByBroadCast)
	//  [String]ACTION_WEBAPP_RES_POWER_MODE
	public final static String ACTION_REQ_LOCK_POWER_MODE
		= "jp.co.velralio.advop.riservice.PowerMode.LOCK_POWER_MODE";
	public final static String ACTION_WEBAPP_RES_POWER_MODE
		= "jp.co.velralio.advop.riservice.PowerMode.POWER_MODE";
	public final static String ACTION_REQ_UNLOCK_POWER_MODE
		= "jp.co.velralio.advop.riservice.PowerMode.UNLOCK_POWER_MODE";
	
	private static PowerLockModeManager powerLockModeManager
		= new PowerLockModeManager();
	
	private static final String LOG_TAG = "PowerLockModeManager";
	
	private PowerLockModeManager(){
		super();
	}
	
	public static PowerLockModeManager getInstatnce(){
		return PowerLockModeManager.powerLockModeManager;
	}
	
	public boolean lockPowerMode(Context context){
		Log.d(LOG_TAG, "lockPowerMode()");
		HddAvailableResultReceiver receiver = new HddAvailableResultReceiver();

		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_WEBAPP_RES_POWER_MODE);
		context.getApplicationContext().registerReceiver(
				receiver, filter);
		
		Intent intent = new Intent();
		intent.setAction(ACTION_REQ_LOCK_POWER_MODE);
		context.sendBroadcast(intent);

		// Never null, because a timeout yields false, so unboxing here cannot throw; the caller
		// cannot tell a timeout from a refusal.
		boolean rtn = receiver.getResult();
		context.getApplicationContext().unregisterReceiver(receiver);
		
		return rtn;
	}
	
	/**
	 * 電力モードのロックを解除する。
	 * ブロードキャスト送信する。
	 * @param context
	 * @return
	 */
	public Boolean unlockPowerMode(Context context) {
		
		Log.d(LOG_TAG, "unlockPowerMode()");

		Intent intent = new Intent();
		intent.setAction(ACTION_REQ_UNLOCK_POWER_MODE);

		context.sendBroadcast(intent,null);

		return true;
	}
	
	
	/**
	 * 電力モード結果取得Receiver。
	 */
	private static class HddAvailableResultReceiver
		extends BroadcastReceiver{
		
		private Boolean result = null;
		private Object lockObj = new Object();
		
		public Boolean getResult(){
			synchronized(lockObj) {
	            // Up to 3000 waits of 100 ms, about 300 s. onReceive's notifyAll ends the current
	            // wait early, and an interrupt ends only that wait.
	            for (int i = 0; i < 3000; i++) {
	                if (null != result) {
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

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(LOG_TAG, "onReceive intent:" + intent.toString());
			synchronized(lockObj){
				// Any broadcast on the response action is taken, and an absent RESULT extra counts
				// as false.
				result = intent.getBooleanExtra("RESULT", false);
				
				synchronized (lockObj) {
					lockObj.notifyAll();
				}
			}
		}
	}
}
