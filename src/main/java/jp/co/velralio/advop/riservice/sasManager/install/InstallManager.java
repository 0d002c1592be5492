/*
 * Runs one APK install at a time in the background and lets callers poll for its outcome.
 * reqInstall, under the instance monitor, refuses while status is not IDLE; otherwise it stores
 * the request and context, sets INSTALL and starts a thread running install. install records END
 * with an error code and message through setResult. getResult hands that snapshot to a poller
 * whose product id and source match, then resets the fields to IDLE. If nobody has collected the
 * result by the end of install's wait, install resets the fields itself.
 */
package jp.co.velralio.advop.riservice.sasManager.install;

import android.content.Context;

import jp.co.velralio.advop.riservice.apkinstaller.util.ApkInstallerTemporaryStorage;
import jp.co.velralio.advop.riservice.dalp.DalpInfo;
import jp.co.velralio.advop.riservice.sasManager.SasManagerException;
import jp.co.velralio.advop.riservice.sasManager.SasManagerUtil;
import jp.co.velralio.advop.riservice.util.LockServerRebootManager;
import jp.co.velralio.advop.riservice.util.PanelStateManager;

public class InstallManager{

	private static final InstallManager instance = new InstallManager();

	/**
	 * TRIGGER is the idle placeholder; these fields and lockRes are reset together in install and
	 * in getResult.
	 */
	private InstallReq req = InstallReq.TRIGGER;
	private String status = InstallState.STATE_IDLE;
	private int errorCode = -1;
	private String errorMessage = "";
	private Context context;
	private LockServerRebootManager.AccessResult lockRes = null;

	private InstallManager() {
	}

	public static InstallManager getInstance() {
		return instance;
	}

	private void install() {
		// A fresh object per run serves as the panel lock token, and the same token is passed to
		// unlockPanelState in finally.
		Object objLock = new Object();
		try {
			if (!PanelStateManager.getInstatnce().lockPanelState(context, objLock)) {
				setResult(InstallState.STATE_END, SasManagerException.INSTALL_ERROR_EXCEPTION_OCCUR, "Panel Lock failed.");
				return;
			}

			if (req == null) {
				setResult(InstallState.STATE_END, SasManagerException.INSTALL_ERROR_EXCEPTION_OCCUR, "dalpinfo not found.");
				return;
			}

			if (req.getDalpInfo() == null) {
				setResult(InstallState.STATE_END, SasManagerException.INSTALL_ERROR_EXCEPTION_OCCUR, "dalpinfo not found.");
				return;
			}
			DalpInfo info = req.getDalpInfo();
			// Any extra resources in the DALP info make the request unsupported; only
			// resource-free packages go on.
			if (info.resources.size() > 0) {
				setResult(InstallState.STATE_END, SasManagerException.INSTALL_ERROR_UNSUPPORTED_APP, "Unsupported Application.");
				return;
			}

			try {
				ApkInstallerTemporaryStorage.getInstance().storeApkComponent(context,info.product_id, req.getFilename());
			} catch (Throwable e) {
				e.printStackTrace();
				setResult(InstallState.STATE_END, SasManagerException.MLP_ERROR_TEMPFIME_STORE_ERROR, e.getMessage());
				return;
			}

			try {
				lockRes = LockServerRebootManager.getInstatnce().lockServerReboot(context, 3, 3000);
				// The install request is sent only when the reboot lock was granted; otherwise END
				// is set with a lock error.
				if (lockRes != null
						&& (lockRes == null || lockRes.getResult())) {
					SasManagerUtil.sendApkInstallRequest(context,
							req.getDalpInfo().product_id, req.getEntryId(),
							req.isLockFlg());
					setResult(InstallState.STATE_END, 0, "");
				} else {
					setResult(InstallState.STATE_END, SasManagerException.INSTALL_ERROR_EXCEPTION_OCCUR,"Unable to lock server reboot operation.");
				}
			} catch (SasManagerException e) {
				e.printStackTrace();
				setResult(InstallState.STATE_END, e.getErrNo(), e.getErrMsg());
				return;
			}
		} finally {
			PanelStateManager.getInstatnce().unlockPanelState(context, objLock);
			// Waits up to 5000 ms while releasing the monitor, giving getResult a chance to
			// collect the END result; if status is still END afterwards, this thread releases a
			// granted reboot lock and resets the fields itself.
			synchronized(this){
				try {
					wait(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(InstallState.STATE_END.endsWith(status)){
					SasManagerUtil.putInfoLog("install() state init");
					if (lockRes != null && lockRes.getResult()) {
						LockServerRebootManager.getInstatnce().unlockServerReboot(context);
					}
					req = InstallReq.TRIGGER;
					status = InstallState.STATE_IDLE;
					errorCode = -1;
					errorMessage = "";
					lockRes = null;
				}else{
					SasManagerUtil.putInfoLog("install() already state init");
				}
			}
		}
	}


	private synchronized void setResult(String state, int errCode, String msg) {
		this.status = state;
		this.errorCode = errCode;
		this.errorMessage = msg;
	}

	private synchronized void setStatus(String state) {
		this.status = state;
	}

	public synchronized InstallState getResult(String productId, String source) {
		InstallState res = null;
		// While busy, only a poller whose product id and source match the running request gets a
		// state, and others get null; the IDLE test comes first because the idle TRIGGER has no
		// DALP info.
		if (InstallState.STATE_IDLE.endsWith(status)
				|| (req.getDalpInfo().product_id.equals(productId) && req
						.getSource().equals(source))) {
			res = new InstallState();
			res.setState(status);
			res.setErrorCode(errorCode);
			res.setErrorMessage(errorMessage);
			res.setReq(req);
			if(lockRes != null){
				res.setLockServerReboot(lockRes.getResult());
			}
			SasManagerUtil.putInfoLog("state[" + res.getState() + "] errorCode[" +
					res.getErrorCode() + "] errorMessage[" +
					res.getErrorMessage() + "]");
			// Reading an END result consumes it, so the next call sees IDLE and a new install can
			// be requested.
			if (InstallState.STATE_END.endsWith(status)) {
				req = InstallReq.TRIGGER;
				status = InstallState.STATE_IDLE;
				errorCode = -1;
				errorMessage = "";
				lockRes = null;
			}
		}
		return res;
	}

	public synchronized boolean isAppLocked() {
		return !InstallState.STATE_IDLE.equals(status);
	}

	public synchronized void reqInstall(InstallReq req, Context context)
			throws SasManagerException {
		if (isAppLocked()) {
			throw new SasManagerException(SasManagerException.INSTALL_ERROR_APP_LOCKED,
					"install failed");
		}
		this.req = req;
		this.context = context;
		// Status is set before the thread starts, so a second reqInstall arriving at once is
		// already refused.
		setStatus(InstallState.STATE_INSTALL);

		// 別のthreadでパネルをロックしインストール
		new Thread(new Runnable() {
			@Override
			public void run() {
				install();
			}
		}, "akpInstallThread").start();
	}
}
