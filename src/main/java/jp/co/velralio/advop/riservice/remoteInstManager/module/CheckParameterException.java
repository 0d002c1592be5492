/*
 * Carries only an error code into AgentCommonException, so its message stays null and errInfo
 * stays unset.
 */
package jp.co.velralio.advop.riservice.remoteInstManager.module;

/**
 * RemoteInstallManager 運用上に起因する例外を表す.
 */
public class CheckParameterException extends AgentCommonException {
	private static final long serialVersionUID = 1L;

	/**
	 *  コンストラクタ.
	 * @param i エラーコード
	 */
	public CheckParameterException(int i) {
		super(i);
	}
}
