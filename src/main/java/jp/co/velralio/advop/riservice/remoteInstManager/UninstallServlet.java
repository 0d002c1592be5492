/*
 * Handles uninstall requests for apps known to the APK installer. Under the servlet lock it takes
 * the server-reboot lock, validates parameters, and checks the Pid parameter against the
 * installer's application list. With the header X-Apk-Request set to "enable" and a matching app,
 * it sends the uninstall and replies success immediately; without that header, a matching app is
 * rejected. Installer result codes become AgentCommonException codes 5100 to 5108, and every
 * exception becomes a failed response. The reboot lock is released in finally only when it was
 * acquired.
 */
package jp.co.velralio.advop.riservice.remoteInstManager;

import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.velralio.advop.riservice.apkinstaller.ApkInstallerAccessor;
import jp.co.velralio.advop.riservice.apkinstaller.util.ApkInstallerUtil;
import jp.co.velralio.advop.riservice.remoteInstManager.module.AgentCommonException;
import jp.co.velralio.advop.riservice.remoteInstManager.module.AgentConstant;
import jp.co.velralio.advop.riservice.remoteInstManager.module.CheckParameterException;
import jp.co.velralio.advop.riservice.remoteInstManager.module.ParameterChecker;
import jp.co.velralio.advop.riservice.util.LockServerRebootManager;

/**
 * アプリアンインストール
 */
public class UninstallServlet extends BaseServletEx {

	/**
	 * シリアルID
	 */
	static final long serialVersionUID = -6849794470754667710L;

	/**
	 * Maps a non-success installer code to an error code and message; for example
	 * NOT_UNINSTALLABLE gives 5108. Any code not listed falls to 5100, the same number used for
	 * INTERNAL_ERROR.
	 */
	private AgentCommonException resultCodeToAgentCommonException(long resultCode){
		if(resultCode == ApkInstallerAccessor.AccessResult.INTERNAL_ERROR){
			return new AgentCommonException(5100, "ApkInstaller internal error.");
		}
		else if(resultCode == ApkInstallerAccessor.AccessResult.APPLICATION_COMPONENT_ERROR){
			return new AgentCommonException(5106, "Apk component error.");
		}else if(resultCode == ApkInstallerAccessor.AccessResult.MLP_PREPARATION){
			return new AgentCommonException(5103, "Mlp preparation. (Maybe recconect.)");
		}else if(resultCode == ApkInstallerAccessor.AccessResult.DEVICE_MODE_SETTING_ERROR){
			return new AgentCommonException(5101,"Device version up lock mode.");
		}else if(resultCode == ApkInstallerAccessor.AccessResult.NO_SPACE_LEFT_ON_MLP){
			return new AgentCommonException(5104, "No space left on mlp device.");
		}else if(resultCode == ApkInstallerAccessor.AccessResult.DEVICE_BUSY){
			return new AgentCommonException(5102, "Operateion busy.");
		}else if(resultCode == ApkInstallerAccessor.AccessResult.MLP_STOP_FAILED){
			return new AgentCommonException(5107, "Mlp app stop failed.");
		}else if(resultCode == ApkInstallerAccessor.AccessResult.NOT_UNINSTALLABLE){
			return new AgentCommonException(5108, "Target app is not uninstallable.");
		}else {
			return new AgentCommonException(5100, "ApkInstaller unknown error.");
		}
	}

	private void sendApkUninstallRequest(String productId, boolean isSystemLockMode) throws AgentCommonException{
		// The returned exception is thrown, and doPostApp's AgentCommonException branch reports
		// its code and message.
		long resultCode = ApkInstallerAccessor.getInstance().uninstall(context, productId, isSystemLockMode).getResultCode();
		if(resultCode != ApkInstallerAccessor.AccessResult.SUCCESS){
			throw resultCodeToAgentCommonException(resultCode);
		}

		return;
	}

	@Override
	public void doPostApp(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// These defaults reach writeResponse unchanged when no branch below writes a response or
		// throws.
		boolean			status		= true;
		String			message		= "";
		String			errMsg		= "";
		int				errCd		= 0;

		synchronized (lock) {
			Log.i("RIS:Srv:RemInstMrg", "Uninstall -start");

			LockServerRebootManager.AccessResult accessResult = null;
			//--------------------------------------------------
			//		LockServerReboot
			//--------------------------------------------------
			try {
				String	pid					= null;

				//--------------------------------------------------
				//		LockServerRebootのロックを取りに行く
				//--------------------------------------------------
				//ロックかけに行く最大試行回数
				int tryCount = 3;
				int interval= 3000;
				accessResult = LockServerRebootManager.getInstatnce().lockServerReboot(this.context, tryCount, interval);
				// A null result and a false result are handled the same way: nothing is unlocked
				// in finally, and the request fails before any parameter check.
				if (accessResult==null || accessResult.getResult()==false) {
					throw new AgentCommonException(AgentConstant.RES_UNINST_ERR, "Unable to lock server reboot operation.");
				}

				//--------------------------------------------------
				//		入力チェック
				//--------------------------------------------------
				new ParameterChecker().checkParam(this.getClass(), req);

				pid	= req.getParameter("Pid");


				// When Pid is null, the block is skipped and the default success values are
				// written.
				if(pid != null){
					String opsHeaderVal = req.getHeader("X-Apk-Request");
					// equalsIgnoreCase with a null header gives false, so a missing header takes
					// the else branch, while "ENABLE" matches.
					if("enable".equalsIgnoreCase(opsHeaderVal)){
						// X-Apk-Request: enableでは、アンインストールを含むAPKインストーラのリクエストはＧＣＣメインのCheetahのみ対象にする
						String xExclusiveLockControlHeader = req.getHeader("X-Exclusive-Lock-Control");
						boolean isSystemLock = true;
						// Only "client" in any case clears the flag; a missing header or any other
						// value keeps system lock mode true.
						if("client".equalsIgnoreCase(xExclusiveLockControlHeader)){
							isSystemLock = false; // 指定が無い場合はサーバを対象とする。
						}
						List installItemList = ApkInstallerAccessor.getInstance().getApkApplicationList(context);
						// The installer list is fetched fresh for each request, and an uninstall
						// is sent only when the check finds pid in it.
						if(ApkInstallerUtil.checkExistanceCheetahApp(pid, installItemList)){
							sendApkUninstallRequest(pid, isSystemLock);
							System.out.println("RIS:Srv:RemInstMrg uninstall only apk plugin");

							// Returning here still runs finally, so the reboot lock is released
							// after this response is written, and the closing log line is skipped.
							writeResponse(resp, true, 0, "", "");
							System.out.println("RIS:Srv:RemInstMrgUninstall -end");
							return;
						}
					} else { // APKのアプリケーションとして実行中にpidが指定された場合、Cheetahアプリは処理できない。
						List installItemList = ApkInstallerAccessor.getInstance().getApkApplicationList(context);
						if(ApkInstallerUtil.checkExistanceCheetahApp(pid, installItemList)){
							// This rejection reports RES_INST_ERR, not an uninstall error code.
							throw new AgentCommonException(AgentConstant.RES_INST_ERR, "This I/F can not operate target application specified.");
						}
					}
				}
			}
			//--------------------------------------------------
			//		Error
			//--------------------------------------------------
			catch(CheckParameterException cpe) {
				status = false;
				Log.e("RIS:Srv:RemInstMrg", "Exception:" + cpe.getMessage() + ".");
				cpe.printStackTrace();
				errCd = cpe.getErrorCode();
				errMsg = cpe.getMessage();
			}
			catch(AgentCommonException ace){
				// This branch receives the reboot-lock failure, the mapped installer errors and
				// the rejection of a matching app when the header is not "enable", each with its
				// own error code.
				status = false;
				Log.e("RIS:Srv:RemInstMrg", "Exception:" + ace.getMessage() + ".");
				ace.printStackTrace();
				errCd = ace.getErrorCode();
				errMsg = ace.getMessage();
			}
			catch (Exception ex) {
				status = false;
				Log.e("RIS:Srv:RemInstMrg", "Exception:" + ex.getMessage() + ".");
				ex.printStackTrace();
				errCd = AgentConstant.RES_ERROR;
				errMsg = ex.getMessage();
			}
			finally{
				//--------------------------------------------------
				//		LockServerReboot
				//--------------------------------------------------
		    	if(accessResult != null && accessResult.getResult()==true) {
		    		LockServerRebootManager.getInstatnce().unlockServerReboot(this.context);
		    	}
			}

			// On this path finally has already run, so the reboot lock is released before the
			// response is written.
			writeResponse(resp, status, errCd, errMsg, message);
			Log.i("RIS:Srv:RemInstMrg", "Uninstall -end");
		}
	}
}
