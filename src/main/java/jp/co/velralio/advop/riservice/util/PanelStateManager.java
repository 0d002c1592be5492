/*
 * Takes and releases a panel-screen lock by broadcast, keyed by the hash code of a caller-supplied
 * object. lockPanelState registers a receiver for the response action, sends the request with KEY,
 * waits up to about 300 s for a RESULT reply and then unregisters. unlockPanelState sends the
 * release with a KEY built the same way and waits for nothing.
 */
package jp.co.velralio.advop.riservice.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class PanelStateManager {

	public static final String ACTION_WEBAPP_REQ_LOCK_PANEL_STATE = "jp.co.velralio.advop.riservice.PanelState.LOCK_PANEL_STATE";
	public static final String ACTION_WEBAPP_RES_LOCK_PANEL_STATE = "jp.co.velralio.advop.riservice.PanelState.RES_LOCK_PANEL_STATE";
	public static final String ACTION_WEBAPP_REQ_UNLOCK_PANEL_STATE = "jp.co.velralio.advop.riservice.PanelState.UNLOCK_PANEL_STATE";

	private static PanelStateManager panelStateManager = new PanelStateManager();

	private static final String TAG = "RIS:Srv:PnlStMng";

	private PanelStateManager(){
		super();
	}

	public static PanelStateManager getInstatnce(){
		return PanelStateManager.panelStateManager;
	}

	/**
	 * パネル画面操作の排他ロックを行う。
	 *
	 * @param context コンテキスト
	 * @param obj 他のアプリパネルロックのキーになるオブジェクト
	 * @return 結果
	 */
	public Boolean lockPanelState(Context context, Object obj) {

		Log.d(TAG, "lockPanelState()");

		PanelStateLockResultReceiver receiver = new PanelStateLockResultReceiver();

		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_WEBAPP_RES_LOCK_PANEL_STATE);
		context.getApplicationContext().registerReceiver(
				receiver, filter);

		Intent intent = new Intent();
		intent.setAction(ACTION_WEBAPP_REQ_LOCK_PANEL_STATE);
		// KEY is the object's hashCode as decimal text, so a hash of 12345 becomes "12345". Unlock
		// must be given an object with the same hashCode for the keys to match.
		intent.putExtra("KEY", String.valueOf(obj.hashCode()));
		context.sendBroadcast(intent);

		// Blocks for up to 3000 waits of 100 ms; a timeout yields false, never null.
		boolean rtn = receiver.getResult();
		context.getApplicationContext().unregisterReceiver(receiver);

		return rtn;
	}

	/**
	 * パネル画面操作の排他を解除する。
	 *
	 * 戻り値に意味はない。
	 *
	 * @param context コンテキスト
	 * @param obj 他のアプリパネルロックのキーになるオブジェクト
	 * @return 結果
	 */
	public Boolean unlockPanelState(Context context, Object obj) {

		Log.d(TAG, "unlockPanelState()");

		Intent intent = new Intent();
		intent.setAction(ACTION_WEBAPP_REQ_UNLOCK_PANEL_STATE);
		intent.putExtra("KEY", String.valueOf(obj.hashCode()));

		context.sendBroadcast(intent);

		// Always true, because nothing is awaited after the release is sent.
		return true;
	}

	/**
	 * PanelStateManagerからの結果を受け取るReceiver。
	 */
	private static class PanelStateLockResultReceiver extends
			BroadcastReceiver {

		private Boolean result = null;
		private Object lockObj = new Object();

		/**
		 * 送信した要求の結果を取得する。
		 *
		 * @return 結果
		 */
		public Boolean getResult() {
			synchronized (lockObj) {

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
			Log.d(TAG, "onReceive intent:" + intent.toString());
			synchronized (lockObj) {

				result = intent.getBooleanExtra("RESULT", false);

				lockObj.notifyAll();
			}
		}
	}

}
