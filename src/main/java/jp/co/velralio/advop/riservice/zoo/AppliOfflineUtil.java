/*
 * Static wrappers around two CatsClient requests that turn the outcome into an int code. Each call
 * builds its own client with the read timeout below and logs the request. It returns the
 * response's result, -10 on ConnectException, or a default when the response is null or another
 * IOException occurs.
 */
package jp.co.velralio.advop.riservice.zoo;

import android.util.Log;

import java.io.IOException;
import java.net.ConnectException;

import jp.co.velralio.advop.cats.CatsClient;
import jp.co.velralio.advop.cats.resources.AppliOffline2Execute;
import jp.co.velralio.advop.cats.resources.AppliOfflineParamCompleteExecute;

public class AppliOfflineUtil {
	/**
	 * Passed to every CatsClient this class creates: 30 * 1000 = 30000.
	 */
	private static final int CATS_CLIENT_READ_TIMEOUT = 30 * 1000;
	private static final String TAG = "RIS:Srv:AplOfflineUtil";

    private static final String SC_CONTROL_FALSE = "false";
    private static final String SUBMODE_NORMAL = "0";
    private static final String SUBMODE_REBOOT = "1";

	// aplioffline mode param
	public static final String MODE_EX_OFFLINE = "ex_offline";
	public static final String MODE_ONLINE = "online";
	public static final String MODE_GO_ON = "go_on";

	// offlineParamComplete result param
	public static final String GW_SYS_OFFLINE_PARAM_COMPLETE_NORMAL = "0";
	public static final String GW_SYS_OFFLINE_PARAM_COMPLETE_REBOOT = "1";
	public static final String GW_SYS_OFFLINE_PARAM_COMPLETE_REBOOT_CTRL_CHEETAH = "2";

	// cats api result
	public static final int RET_OFFLINE_REQUEST_ACCEPTED = 0;
	public static final int RET_OFFLINE_REQUEST_REJECTED = -1;
	public static final int RET_OFFLINE_TRANSITION_REFUSED = -2;
	public static final int RET_OFFLINE_ILLEGAL_PARAMETER = -3;
	public static final int RET_OFFLINE_CATS_TRANSITION_REFUSED = -4;
	public static final int RET_OFFLINE_REQUEST_REJECTED_SC_CONTROL = -5;

	public static final int RET_OFFLINE_PARAM_COMPLETE_REJECTED = 0;
	public static final int RET_OFFLINE_PARAM_COMPLETE_ACCEPTED = 1;

	// service defined result
	public static final int RET_ILLEGAL_MODE = -100;

	public static final int RET_OFFLINE_CONNECT_EXCEPTION = -10;

    /**
     * mode must not be null. ex_offline and go_on are sent with submode "1" and online with "0";
     * any other mode returns -100 without a request. sc_control is always "false".
     */
    public static int doApliOffline2(final String mode) {
		int ret = RET_OFFLINE_REQUEST_REJECTED;
		String submode;
		CatsClient client = new CatsClient(CATS_CLIENT_READ_TIMEOUT);
		if (mode.equals(MODE_EX_OFFLINE) || mode.equals(MODE_GO_ON)) {
			submode = SUBMODE_REBOOT;
		} else if (mode.equals(MODE_ONLINE)) {
			submode = SUBMODE_NORMAL;
		} else {
			ret = RET_ILLEGAL_MODE;
			Log.i(TAG, "doOffline illegal_mode: " + mode);
			return ret;
		}

		Log.i(TAG, "doOffline mode:" + mode + " sc_control:" + SC_CONTROL_FALSE + " submode:" + submode);

		// ConnectException is a subclass of IOException, so its catch must come first to be
		// reached. Other IOExceptions keep the default -1.
		try {

			AppliOffline2Execute result = client.doAplioffline2(mode, SC_CONTROL_FALSE, submode);
			if (result != null) {
				ret = result.getResult();
				Log.i(TAG, "doOffline ret:" + ret);
			}

		} catch (ConnectException e) {
			ret = RET_OFFLINE_CONNECT_EXCEPTION;
		} catch (IOException e) {
			Log.e(TAG, "<IOException>", e);
		}

		return ret;
    }

    /**
     * result is passed on unchanged; the GW_SYS_OFFLINE_PARAM_COMPLETE constants are the values
     * defined for it. A null response or an IOException returns 0, the rejected code, and a
     * ConnectException returns -10.
     */
    public static int doApliOfflineParamComplete(String result) {
		int ret = RET_OFFLINE_PARAM_COMPLETE_REJECTED;
		CatsClient client = new CatsClient(CATS_CLIENT_READ_TIMEOUT);
		Log.i(TAG, "doOfflineParamComp result:" + result);

		try {
			AppliOfflineParamCompleteExecute paramCompResult = client.doApliofflineParamComplete(result);
			if (paramCompResult != null) {
				ret = paramCompResult.getResult();
				Log.i(TAG, "doOfflineParamComp ret:" + ret);
			}
		} catch (ConnectException e) {
			ret = RET_OFFLINE_CONNECT_EXCEPTION;
		} catch (IOException e) {
			Log.e(TAG, "<IOException>", e);
		}

		return ret;
    }
}
