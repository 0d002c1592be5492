package jp.co.velralio.advop.riservice.remoteInstManager.module;

/**
 * RemoteInstallManager 運用上に起因する例外を表す.
 */
public class AgentCommonException extends Exception {
	private static final long serialVersionUID = 1L;

	/** エラーコード. */
	private int error_code = AgentConstant.RES_ERROR;

	/** エラー情報（プロパティ文字列）. */
	private String errInfo = null;

	/**
	 * エラーコードを設定する.
	 * @param i エラーコード
	 */
	public AgentCommonException(int i) {
		// Any int is accepted. Nothing checks that it is one of the AgentConstant codes.
		error_code = i;
	}

	/**
	 *  コンストラクタ.
	 * @param i エラーコード AgentConstantに定義されたエラーコード
	 * @param s エラーメッセージ
	 */
	public AgentCommonException(int i, String s) {
		super(s);
		error_code = i;
	}

	/**
	 *  コンストラクタ.
	 * 例外のメッセージを引き継ぐ。
	 * @param e Exception
	 */
	public AgentCommonException(Exception e) {
		// Only the message text is kept, not the cause. The error code stays at the default
		// RES_ERROR (9000).
		super(e.getMessage());
	}

	/**
	 *  コンストラクタ.
	 * @param e Exception
	 * @param i エラーコード
	 */
	public AgentCommonException(Exception e, int i) {
		// This works like the message-only form, but sets an explicit code instead of the 9000
		// default.
		super(e.getMessage());
		error_code = i;
	}

	/**
	 *  コンストラクタ.
	 * @param s エラーメッセージ
	 */
	public AgentCommonException(String s) {
		// The error code stays at RES_ERROR (9000).
		super(s);
	}


	/**
	 * エラー情報（プロパティ文字列）を取得します.
	 * @return エラー情報（プロパティ文字列）
	 */
	public final String getErrInfo() {
		// This is null until setErrInfo is called, because no constructor sets it.
		return errInfo;
	}
	
	
	/**
	 * エラーコードを取得します.
	 * @return エラーコード AgentConstantに定義されたエラーコード
	 */
	public int getErrorCode() {
		return error_code;
	}

	/**
	 * エラー情報（プロパティ文字列）を設定します.
	 * 
	 * @param errInfo エラー情報（プロパティ文字列）
	 */
	public final void setErrInfo(String errInfo) {
		this.errInfo = errInfo;
	}

	/**
	 * ErrInfoContstansクラス.
	 * <p>
	 * エラー情報（プロパティ文字列）を格納するクラス。
	 * プロパティ文字列ではなく、ErrInfoContstansのフィールドから
	 * 該当の定数を抽出する
	 * 
	 */
	public static class ErrInfoContstans {
		
		/**
		 * インストール対象ファイル名誤り.
		 */
		public static final String INFO_001 = "INFO_001";
		
		/**
		 * パラメータが不正エラー.
		 */
		public static final String INFO_002 = "INFO_002";
		
		/**
		 * 識別子またはアプリ種別が異なる.
		 */
		public static final String INFO_003 = "INFO_003";
		
		/**
		 * インストール済みのアプリケーションである。アプリケーション管理プログラムでアプリケーションを削除してください.
		 */
		public static final String INFO_011 = "INFO_011";
		
		/**
		 * インストール対象のアプリケーションはより新しいバージョンのものが存在するので,退避できません.
		 */
		public static final String INFO_012 = "INFO_012";
		
		/**
		 * 退避できないインストール対象であることを表す（インストール対象が退避対象の場合エラー）.
		 */
		public static final String INFO_013 = "INFO_013";

	}

}
