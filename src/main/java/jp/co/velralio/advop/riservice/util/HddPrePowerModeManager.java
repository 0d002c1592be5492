/*
 * Sends a one-way HDD power-on notice broadcast through an eagerly created singleton and waits for
 * no reply.
 */
package jp.co.velralio.advop.riservice.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class HddPrePowerModeManager{

	//=======================================
	//  電源種別変更予告系
	//=======================================

	// HDD電源ON予告
	// 要求インテント(ByBroadCast)
	//  [String] ACTION_REQ_POWER_ON
	// 応答インテント(ByBroadCast)
	//  なし

	public final static String ACTION_REQ_POWER_ON
		= "jp.co.velralio.advop.riservice.HddPrePowerMode.POWER_ON_HDD";
	private static HddPrePowerModeManager hddPrePowerModeManager
		= new HddPrePowerModeManager();

	private static final String LOG_TAG = "HddPrePowerModeManager";

	private HddPrePowerModeManager(){
		super();
	}

	public static HddPrePowerModeManager getInstatnce(){
		return HddPrePowerModeManager.hddPrePowerModeManager;
	}

	public void setPowerOn(Context context){
		Log.d(LOG_TAG, "setPowerOn()");

		Intent intent = new Intent();
		intent.setAction(ACTION_REQ_POWER_ON);

		// Returns as soon as the broadcast is handed off, so callers such as HddAccessUtil.lock
		// cannot tell whether the notice took effect.
		context.sendBroadcast(intent);
	}


}
