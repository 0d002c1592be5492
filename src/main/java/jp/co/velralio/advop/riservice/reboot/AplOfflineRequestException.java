/*
 * Checked exception that RebootManager.systemRebootRequest throws for a negative reply of type
 * apliOffline2; getResult always returns 0, since nothing sets result.
 */
package jp.co.velralio.advop.riservice.reboot;

public class AplOfflineRequestException extends Exception {
	private static final long serialVersionUID = 1L;
	private int result = 0;

	public AplOfflineRequestException() {
		super();
	}

	public AplOfflineRequestException(String message) {
		super(message);
	}

	public AplOfflineRequestException(Throwable cause) {
		super(cause);
	}

	public int getResult() {
		return result;
	}
}
