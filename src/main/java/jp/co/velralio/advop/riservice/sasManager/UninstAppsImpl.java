/*
 * Handles one POST request that removes an installed APK by product id. processRequest first takes
 * the server reboot lock, gathers the request parameters and reads the X-Apk-Request header, then
 * dispatches on cmd. Both uninstall and delete check that the package exists and call
 * sendApkUninstallRequest; they differ only in the lock flag passed on, false for uninstall and
 * true for delete through apkUninstall. Failures from the lock or the installer surface as
 * SasManagerException and are written out by SasManagerUtil.printErr, and the reboot lock is
 * released in finally only if it was granted.
 */
package jp.co.velralio.advop.riservice.sasManager;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.velralio.advop.riservice.apkinstaller.ApkInstallerAccessor;
import jp.co.velralio.advop.riservice.apkinstaller.util.ApkInstallerUtil;
import jp.co.velralio.advop.riservice.util.LockServerRebootManager;

public class UninstAppsImpl {
	private boolean isSsl;
	public Context context =  null;
	/**
	 * Captured from the JVM default in the constructor and used only when printing an error
	 * response.
	 */
	private Locale locale = null;

	public UninstAppsImpl(boolean isSsl, Context context) {
		locale = Locale.getDefault();
		this.isSsl = isSsl;
		this.context = context;
	}

	private int uninstallResult = SasManagerException.UNINSTALL_OK;

	/**
	 * Delete path: always forwards lockFlg true to the installer.
	 */
	private void apkUninstall(String productId, String entryId) throws SasManagerException
	{
		boolean lockFlg = true;
		sendApkUninstallRequest(productId, entryId, lockFlg);
	}
	private boolean isApkInstalled(String productId) {

		// Looks productId up in the application list the installer accessor returns for this
		// context; a false result makes both commands return early.
		boolean ret = ApkInstallerUtil.checkExistanceCheetahApp(productId,
				ApkInstallerAccessor.getInstance().getApkApplicationList(context));
		SasManagerUtil.putDebugLog("isApkInstalled(), productId=" + productId + ", ret=" + ret);
		return ret;
	}

	/**
	 * Writes a bare 200 with the Server header and flushes so the status is committed; an
	 * IOException on flush is only printed.
	 */
	private void printSuccessUninstallApli(HttpServletResponse resp, Object obj){
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setHeader("Server", "DSDK Type-2");

        try {
            resp.flushBuffer();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d("RIS:Srv:SasMrg", " uninstall OK");
        Log.i("RIS:Srv:SasMrg", " uninstall OK. result="+uninstallResult);
    }

	protected void processRequest(HttpServletRequest req, HttpServletResponse resp) {
		Object cmdObj = null;
		boolean isEnableApkRequest = false;
		LockServerRebootManager.AccessResult lockRes = null;
		try {
			// If the lock call returns null or a false result, the exception below jumps to the
			// error response, and finally then skips the unlock because no lock was granted.
			lockRes = LockServerRebootManager.getInstatnce().lockServerReboot(context, 3, 3000);
			if (lockRes == null || (lockRes != null && !lockRes.getResult()) ) {
				throw new SasManagerException(SasManagerException.UNINSTALL_ERROR_EXCEPTION_OCCUR, "Unable to lock server reboot operation.");
			}

			// Copies every non-null parameter name into cmdMap with its value; the later lookups
			// of cmd and productid read from this map.
			Enumeration enu = req.getParameterNames();
			Map<Object, Object> cmdMap = new HashMap<Object, Object>();

			while (enu.hasMoreElements()) {
				Object obj = enu.nextElement();
				if (obj != null) {
					cmdMap.put(obj, req.getParameter((String) obj));
					Log.d("RIS:Srv:SasMrg", " getParameter() name="+obj+",value="+req.getParameter((String) obj));
				}
			}
			String entryid = "0";
			cmdObj = cmdMap.get("cmd");
			SasManagerUtil.putInfoLog("cmd->"+cmdObj);

			String xapkRequest = req.getHeader("X-Apk-Request");
			SasManagerUtil.putInfoLog("X-Apk-Request->"+xapkRequest);
			// Only a header equal to enable, in any case, turns on the APK path and reads entryid;
			// e.g. header ENABLE with no entryid parameter leaves entryid as 0.
			if ("enable".equalsIgnoreCase(xapkRequest)) {
				isEnableApkRequest = true;
				entryid = req.getParameter("entryid");
				if(entryid == null){
					entryid = "0";
				}
				SasManagerUtil.putInfoLog("entryid->"+entryid);
			}

			if (cmdObj == null) {
				try {
					Log.d("RIS:Srv:SasMrg", " cmd parameter is not specified.");
					resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "cmd parameter is not specified.");
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				return;
			}
			else if (cmdObj.equals("uninstall")) {
				Log.d("RIS:Srv:SasMrg", " uninstall");
				// Without the enable header, or when the package is absent, the method returns
				// without writing any status or body itself.
				if (!isEnableApkRequest) {
					return;
				}
				String productId = (String) cmdMap.get("productid");
				SasManagerUtil.putInfoLog("productid->"+productId);
				if(!isApkInstalled(productId)){
					return;
				}
				sendApkUninstallRequest(productId, entryid, false);
				printSuccessUninstallApli(resp, productId);
				return;
			}
			else if (cmdObj.equals("delete")) {
				Log.d("RIS:Srv:SasMrg", " delete");
				if (!isEnableApkRequest) {
					return;
				}
				String productId = (String) cmdMap.get("productid");
				if(!isApkInstalled(productId)){
					return;
				}
				apkUninstall(productId, entryid);
				printSuccessUninstallApli(resp, productId);
				return;
			}
			else {
				try {
					Log.d("RIS:Srv:SasMrg", " cmd parameter is wrong.");
					resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "cmd parameter is wrong.");
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				return;
			}
		}
		catch (SasManagerException e) {
			// Turns the exception's number and message into an error response in the stored
			// locale.
			SasManagerUtil.printErr(resp, e.getErrNo(), e.getErrMsg(), locale);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally{
			// Unlocks only when the lock was actually granted, matching the check at the top.
			if (lockRes != null && lockRes.getResult()) {
				LockServerRebootManager.getInstatnce().unlockServerReboot(context);
			}
		}
	}

	/**
	 * Passes the call to the installer accessor and turns any result code other than SUCCESS into
	 * the matching SasManagerException, so callers see either a normal return or an exception.
	 */
	public void sendApkUninstallRequest(String productId, String entryId, boolean lockFlg) throws SasManagerException{
		SasManagerUtil.putInfoLog("sendApkUninstallRequest, productId="+productId+", entryId="+entryId+", lockFlg="+lockFlg);

		long result = ApkInstallerAccessor.getInstance().uninstall(context, productId, entryId, lockFlg).getResultCode();
		if(result != ApkInstallerAccessor.AccessResult.SUCCESS){
			SasManagerUtil.putInfoLog("sendApkInstallRequest uninsntall error , result="+ result);
			throw SasManagerUtil.resultCodeToSasManagerException(result);
		}
	}
}
