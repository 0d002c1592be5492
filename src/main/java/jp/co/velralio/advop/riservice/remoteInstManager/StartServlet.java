/*
 * Handles the server agent's start request under the servlet's lock. It validates parameters and,
 * while holding the HDD access lock, records the Time parameter as the access time through
 * AgAccessInfo and stores it. It answers with the update status, the last access time and the
 * agent version, and on success it also takes RemoteInstallUtil.lockObj. Any failure sets status
 * false with an error code, and writeResponse runs on both paths.
 */
package jp.co.velralio.advop.riservice.remoteInstManager;

import android.util.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.velralio.advop.riservice.remoteInstManager.module.AgAccessInfo;
import jp.co.velralio.advop.riservice.remoteInstManager.module.AgentCommonException;
import jp.co.velralio.advop.riservice.remoteInstManager.module.AgentConstant;
import jp.co.velralio.advop.riservice.remoteInstManager.module.CheckParameterException;
import jp.co.velralio.advop.riservice.remoteInstManager.module.ParameterChecker;
import jp.co.velralio.advop.riservice.remoteInstManager.module.UpdateStatus;
import jp.co.velralio.advop.riservice.util.HddAccessUtil;

/**
 * サーバエージェント開始
 */
public class StartServlet extends BaseServletEx {

	/**
	 * ログタグ
	 */
	private static final String logPrefix = "[StartServlet] ";

	/**
	 * シリアルID
	 */
	static final long serialVersionUID = -6849794470754667710L;

	@Override
	public void doPostApp(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		String			errMsg		= "";
		int				errCd		= 0;
		boolean			status		= true;
		String			message		= "";

		synchronized (lock) {
			Log.i("RIS:Srv:RemInstMrg", "StartServlet");

			try {

				// リクエストパラメータチェック
				new ParameterChecker().checkParam(this.getClass(), req);

				// unlock is called even when lock returned false; the exception that follows is
				// caught below and reported as RES_ERROR.
				if (!HddAccessUtil.getInstance().lock(context)) {
					HddAccessUtil.getInstance().unlock(context);
					throw new AgentCommonException("can not access Hdd");
				}

				AgAccessInfo accessInfo = new AgAccessInfo(context);
				accessInfo.updateAccessTime(req.getParameter("Time"));
				accessInfo.store();

				HddAccessUtil.getInstance().unlock(context);

				String lastAccessTime = accessInfo.getLastAccessTime();

				// The message is comma-joined; for example status "0", time "T" and version "V"
				// give "0,T,V".
				message = UpdateStatus.getStatus() + "," + lastAccessTime + "," + RemoteInstallUtil.getAgentVersion();

				// destroy()で解放するまでロックを保持する
				lock(RemoteInstallUtil.lockObj);

			} catch (CheckParameterException cpe) {
				// This catch must stay before the generic one so that the checker's own error code
				// is reported.
				status = false;
				Log.e(logPrefix, "Exception:" + cpe.getMessage() + ".");
				errCd = cpe.getErrorCode();
				errMsg = cpe.getMessage();
			} catch (Exception ex) {
				status = false;
				Log.e(logPrefix, "Exception:" + ex.getMessage() + ".");
				errCd = AgentConstant.RES_ERROR;
				errMsg = ex.getMessage();
				ex.printStackTrace();
			} 

			// レスポンスのデータを作成
			writeResponse(resp, status, errCd, errMsg, message);
		}

		return;
	}

	@Override
	public void destroy() {
		super.destroy();
		// This releases the monitor that doPostApp takes after a successful start.
		unlock(RemoteInstallUtil.lockObj);
	}
}
