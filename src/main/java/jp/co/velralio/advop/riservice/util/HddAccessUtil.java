/*
 * Chooses and caches a storage root, either the HDD mount or the RAM disk mount, and brackets HDD
 * work with a power-mode lock. Availability is asked for by ordered broadcasts. A private receiver
 * catches each broadcast's final result extras, and the calling thread blocks on that receiver's
 * monitor until onReceive stores the reply and notifies, or until the wait limit runs out.
 * getExternalStragePath queries the HDD first and the RAM disk only as a fallback, then stores the
 * chosen root in path so later calls skip the broadcasts.
 */
package jp.co.velralio.advop.riservice.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class HddAccessUtil{

	/**
	 * Cached storage root. It is null until getExternalStragePath first succeeds; after that, this
	 * value is returned without querying again.
	 */
	private String path = null;
	private final static String logPrefix = "[HddAccessUtil] ";

	public final static String CHEETAH_RAMDISK_ROOT = "/mnt/ramdisk";
	public final static String CHEETAH_HDD_ROOT = "/mnt/hdd";

	public final static String ACTION_RIS_RES_HDD_AVAILAVLE_RESULT
		= "jp.co.velralio.advop.monitorservice.GET_CTL_HDD_AVAILABILITY";
	public final static String ACTION_RIS_RES_RAM_AVAILAVLE_RESULT
		= "jp.co.velralio.advop.monitorservice.GET_CTL_RAMDISK_AVAILABILITY";
	// HDD状態取得用receiver
	private static class HddManagerReceiver extends BroadcastReceiver {

		private Object lockObj = new Object();
		private Bundle bundle;
		/**
		 * Blocks for up to 200 waits of 500 ms, about 100 s, until onReceive fills bundle; a
		 * notify ends the current wait early. Returns null on timeout or interrupt, and restores
		 * the interrupt flag before returning.
		 */
		public Bundle getResult() {
			synchronized (lockObj) {
				for (int i = 0; i < 200; i++) {
					if (bundle != null) {
						return bundle;
					}
					try {
						lockObj.wait(500);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return null;
					}
				}
				return null;
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("RIS:Srv:ApkInstaller", "HddManagerReceiver：onReceive intent:" + intent.toString());
			synchronized (lockObj) {
				// getResultExtras(true) returns the ordered broadcast's final result extras,
				// creating an empty Bundle if there are none, so bundle always becomes non-null
				// here and the waiter is released.
				bundle = getResultExtras(true);
				lockObj.notifyAll();
			}
		}
	}
	// Ramdisk状態取得用receiver
	private static class RamdiskManagerReceiver extends BroadcastReceiver {

		private Boolean result = null;
		private Object lockObj = new Object();

		/**
		 * Same wait pattern as HddManagerReceiver, but with up to 600 waits of 500 ms, about 300
		 * s. A timeout or interrupt gives false rather than null.
		 */
		public Boolean getResult() {
			synchronized (lockObj) {
				for (int i = 0; i < 600; i++) {

					if (result != null) {
						return result;
					}
					try {
						lockObj.wait(500);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return false;
					}
				}
				return false;
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("RIS:Srv:ApkInstaller", "RamdiskManagerReceiver：onReceive intent:" + intent.toString());
			synchronized (lockObj) {
				Bundle bundle = getResultExtras(true);
				result = (Boolean) bundle.get("is_available");
				lockObj.notifyAll();
			}
		}
	}

	/**
	 * Holder idiom: the instance is built when getInstance first touches InstanceHolder, and class
	 * initialization runs only once, so every caller gets the same object.
	 */
	private static class InstanceHolder {
		public static final HddAccessUtil instance = new HddAccessUtil();
	}

	public final static HddAccessUtil getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * Sends the HDD power-on notice, then tries the power-mode lock once. On failure it retries up
	 * to five more times, with a 3 s sleep after each failed retry; if all fail, that is six
	 * attempts plus 15 s of sleep on top of each attempt's own wait. An interrupt during a sleep
	 * returns false.
	 */
	public boolean lock(Context context){
		HddPrePowerModeManager.getInstatnce().setPowerOn(context);
		boolean isLocking = PowerLockModeManager.getInstatnce().lockPowerMode(context);
		Log.d(logPrefix, "lockPowerMode:" + isLocking);
		if (!isLocking) {// retry
			for (int i = 0; i < 5; i++) {
				isLocking = PowerLockModeManager.getInstatnce().lockPowerMode(context);
				Log.d(logPrefix, "lockPowerMode:" + isLocking);
				if (isLocking) {
					break;
				}
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		return isLocking;
	}

	public boolean unlock(Context context){
		PowerLockModeManager.getInstatnce().unlockPowerMode(context);
		return true;
	}

	public Bundle getAvailabilityHdd(Context context) {

		HddManagerReceiver receiver = new HddManagerReceiver();

		Intent intent = new Intent();
		intent.setAction(ACTION_RIS_RES_HDD_AVAILAVLE_RESULT);
		Bundle bundle = new Bundle();
		// The receiver is passed as the ordered broadcast's result receiver, so it needs no
		// registration, runs last and sees whatever extras earlier receivers put into the initial
		// empty Bundle.
		context.sendOrderedBroadcast(intent, null, receiver, null, 0, null, bundle);
		return receiver.getResult();
	}

	public boolean getAvailabilityRamdisk(Context context) {

		RamdiskManagerReceiver receiver = new RamdiskManagerReceiver();
		Intent intent = new Intent();
		intent.setAction(ACTION_RIS_RES_RAM_AVAILAVLE_RESULT);
		Bundle bundle = new Bundle();
		context.sendOrderedBroadcast(intent, null, receiver, null, 0, null, bundle);
		return receiver.getResult();
	}

	/**
	 * synchronized so concurrent callers cannot both run the queries and overwrite path.
	 */
	public synchronized String getExternalStragePath(Context context) throws ExternalStrageException {
		if(this.getPath()==null){

			Bundle bundle = getAvailabilityHdd(context);
			if(bundle == null){
				// The HDD query timed out or was interrupted; path stays null.
				throw new ExternalStrageException("ExtraStragePath can't get. request timeout.");
			}
			// The reply must carry is_available as a Boolean, and may carry storage as an Integer.
			boolean isHddAvailable = (Boolean) bundle.get("is_available");
			Log.d(logPrefix, "isHddAvailable:" + isHddAvailable);
			// -99 only marks "not read"; the decision tests isGetStrgType, not this value.
			int strg_type = -99;
			boolean isGetStrgType = false;

			if(bundle.containsKey("storage")){
				strg_type = (Integer) bundle.get("storage");
				isGetStrgType = true;
			}
			Log.d(logPrefix, "strg_type = " + String.valueOf(strg_type));
			// HDDが利用可能な場合
			//  ・strg_type(STORAGE_CONTROLLER)が取得でき、0(HDD)の場合HDDを使用
			//  ・strg_type(STORAGE_CONTROLLER)が取得できない場合もHDDを使用
			if (isHddAvailable && isGetStrgType && strg_type == 0 ||
					isHddAvailable && !isGetStrgType) {
				// Example: is_available true with storage 1 skips this branch and goes on to the
				// RAM disk query.
				this.setPath(CHEETAH_HDD_ROOT);
			}
			// HDDが利用不可でRAMディスクが利用可能な場合はRAMディスクパスをセット
			else {
				boolean isRamdiskAvailable = getAvailabilityRamdisk(context);
				Log.d(logPrefix, "isRamdiskAvailable:" + isRamdiskAvailable);
				if (isRamdiskAvailable) {
					this.setPath(CHEETAH_RAMDISK_ROOT);
				} else {
					// Neither root is usable, so path stays null and the next call queries both
					// again.
					throw new ExternalStrageException("ExtraStragePath can't get.");
				}
			}
		}
		Log.d(logPrefix, "rtn_path:" + this.getPath());
		return this.getPath();
	}

	public String getPath(){
		return this.path;
	}

	public void setPath(String _path){
		this.path = _path;
	}

}
