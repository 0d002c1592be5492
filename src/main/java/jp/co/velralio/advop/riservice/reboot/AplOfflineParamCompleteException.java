/*
 * Checked exception that RebootManager.systemRebootRequest throws for a negative reply of type
 * apliOfflineParamComplete; getResult always returns 0, since nothing sets result.
 */
package jp.co.velralio.advop.riservice.reboot;

public class AplOfflineParamCompleteException extends Exception {
	private static final long serialVersionUID = 1L;
	private int result = 0;

	public AplOfflineParamCompleteException() {
		super();
	}

	public AplOfflineParamCompleteException(String message) {
		super(message);
	}

	public AplOfflineParamCompleteException(Throwable cause) {
		super(cause);
	}

	public int getResult() {
		return result;
	}
}
