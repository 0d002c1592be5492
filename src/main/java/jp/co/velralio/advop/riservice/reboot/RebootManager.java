/*
 * Sends reboot requests as broadcast intents through a process-wide singleton. Its Context must be
 * set with setContext before any request. panelRebootRequest broadcasts TYPE panel and returns
 * without waiting. systemRebootRequest registers a one-shot receiver for the reply action and
 * broadcasts TYPE system. It then blocks for the reply and maps its RETURN code and TYPE to a
 * normal return or an exception.
 */
package jp.co.velralio.advop.riservice.reboot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class RebootManager {
	private final static String TAG = "RIS:Srv:RebootMng";
	private static final String ACTION_RISERVICE_REQ_REBOOT = "jp.co.velralio.advop.riservice.REQ_REBOOT";
	private static final String ACTION_RISERVICE_RES_REBOOT = "jp.co.velralio.advop.riservice.RES_REBOOT";
	private static RebootManager rebootManager = new RebootManager();
	private Context context;

	private RebootManager() {
	}

	public static RebootManager getInstance() {
		return rebootManager;
	}

	public synchronized void setContext(Context context) {
		this.context = context;
	}

	public synchronized void panelRebootRequest() {
		Log.d(TAG, "panelRebootRequest()");
		// Panel リブート要求を行う
		Intent req_reboot_intent = new Intent(ACTION_RISERVICE_REQ_REBOOT);
		req_reboot_intent.putExtra("TYPE", "panel");
		context.sendBroadcast(req_reboot_intent);
	}

	public synchronized void systemRebootRequest() throws AplOfflineRequestException, AplOfflineParamCompleteException {
		Log.d(TAG, "systemRebootRequest()");

		RebootResultReceiver receiver = new RebootResultReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_RISERVICE_RES_REBOOT);
		// The receiver is registered before the request goes out, so a reply that arrives at once
		// is not missed.
		context.getApplicationContext().registerReceiver(receiver, filter);

		Intent req_reboot_intent = new Intent();
		req_reboot_intent.setAction(ACTION_RISERVICE_REQ_REBOOT);
		req_reboot_intent.putExtra("TYPE", "system");
		context.sendBroadcast(req_reboot_intent);
		// Blocks this thread for up to about 60 seconds; because the method is synchronized, other
		// requests on this manager wait too.
		Intent intent = receiver.getIntent();
		context.getApplicationContext().unregisterReceiver(receiver);
		if(intent == null) {
			throw new RuntimeException("request time out.");		
		}
		// Code 0 returns normally, and a reply without RETURN counts as 1. Positive codes, and
		// negative codes whose TYPE is neither known value, reach the unknown err
		// RuntimeException.
		int errorCode = intent.getIntExtra("RETURN", 0x0001);
		String type = intent.getStringExtra("TYPE");

		Log.d(TAG, "systemRebootRequest() ret = " + errorCode);

		if (errorCode == 0x0000) {
			return;
		} else if (errorCode < 0x0000){
			if (type.equals("apliOffline2")) {
				throw new AplOfflineRequestException("ret=" + errorCode);
			} else if (type.equals("apliOfflineParamComplete")) {
				throw new AplOfflineParamCompleteException("ret=" + errorCode);
			}
		}
		throw new RuntimeException("unknown err");
	}

	private static class RebootResultReceiver extends BroadcastReceiver {
		private Intent intent;

		private Object lockObj = new Object();

		public Intent getIntent() {
			synchronized (lockObj) {
				// Each pass checks first, then waits up to 100 ms. The notifyAll in onReceive ends
				// a wait early, and an interrupt is ignored and just uses up one pass.
				for(int i = 0; i < 600; ++i) { // time out = 100msec * 600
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

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onReceive intent:" + intent.toString());
			synchronized (lockObj) {
				this.intent = intent;
				lockObj.notifyAll();
			}
		}
	}

}
