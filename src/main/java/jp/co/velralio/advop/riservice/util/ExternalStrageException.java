/*
 * Checked exception for external storage operations that carries an int error code alongside the
 * message.
 */
package jp.co.velralio.advop.riservice.util;

/**
 * 外部ストレージ操作時の例外
 */
public class ExternalStrageException extends Exception {

    // 戻り値定義
    private static final int RES_ERROR = 9000;             // エラー
    private static final long serialVersionUID = 1L;

    /**
     * Defaults to 9000, so the constructors taking only a message or an Exception report 9000 from
     * getErrorCode.
     */
    private int error_code = RES_ERROR;
    private String errInfo = null;

    /**
     * コンストラクタ
     */
    public ExternalStrageException(int error_code) {
        super();
        this.error_code = error_code;
    }

    /**
     * コンストラクタ
     */
    public ExternalStrageException(String message) {
        super(message);
    }

    /**
     * コンストラクタ
     */
    public ExternalStrageException(Exception e) {
        // Only the wrapped exception's message is kept; the exception itself is not attached as
        // the cause.
        super(e.getMessage());
    }

    /**
     * コンストラクタ
     */
    public ExternalStrageException(int error_code, String message) {
        super(message);
        this.error_code = error_code;
    }

    /**
     * コンストラクタ
     */
    public ExternalStrageException(Exception e, int error_code) {
        super(e.getMessage());
        this.error_code = error_code;
    }

    /** エラーコードを取得します。
     * @return エラーコード。取得出来ない場合は RES_ERROR
     */
    public int getErrorCode(){
        return this.error_code;
    }
}
