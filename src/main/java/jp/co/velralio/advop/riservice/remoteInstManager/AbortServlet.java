/*
 * Handles an abort request under the shared servlet lock. It validates the parameters, resets the
 * install status and releases the panel lock held under RemoteInstallUtil.lockObj. It then writes
 * the Result/ErrorCode/message reply. A CheckParameterException reports its own error code; any
 * other exception reports AgentConstant.RES_ERROR.
 */
package jp.co.velralio.advop.riservice.remoteInstManager;

import android.util.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.velralio.advop.riservice.remoteInstManager.module.AgentConstant;
import jp.co.velralio.advop.riservice.remoteInstManager.module.CheckParameterException;
import jp.co.velralio.advop.riservice.remoteInstManager.module.ParameterChecker;
import jp.co.velralio.advop.riservice.remoteInstManager.module.UpdateStatus;

/**
 * 強制終了バッチ振り分けクラス
 */
public class AbortServlet extends BaseServletEx{

	static final long serialVersionUID = -6849794470754667710L;
	private static final String logPrefix = "[AbortServlet] ";

	@Override
	public void doPostApp(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		boolean result = false;
		int error_code = 0;
		String message = "";

		// 処理の同期排他
		synchronized (lock) {
			// This thread already holds lock when it gets here, because BaseServletEx.doPost and
			// BaseServlet.doPost both synchronize on it; Java monitors are reentrant, so this does
			// not block.
			Log.i("RIS:Srv:RemInstMrg","AbortServlet");
			try{
				// 入力チェックのみを行う

				new ParameterChecker().checkParam(this.getClass(), req);

				// ステータス初期化
				UpdateStatus.initStatus();
				// Goes through BaseServletEx.unlock(Object) with this servlet's Context, and runs
				// only after the check and the status reset succeed.
				unlock(RemoteInstallUtil.lockObj);
				result = true;
			} catch (CheckParameterException cPEx){
				Log.e(logPrefix, "Exception:" + cPEx.getMessage() + ".");
				error_code = cPEx.getErrorCode();
				message = cPEx.getMessage();
				result = false;
			} catch (Exception e){
				e.printStackTrace();
				Log.e(logPrefix, "Exception:" + e.getMessage() + ".");
				message = e.getMessage();
				e.printStackTrace();
				result = false;
				error_code = AgentConstant.RES_ERROR;
			}
			// 戻り値用文字列の生成
			writeResponse(resp, result, error_code, message,"");
		}
	}
}
