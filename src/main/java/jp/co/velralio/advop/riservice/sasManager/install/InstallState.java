/*
 * Snapshot of an install's progress that InstallManager.getResult fills from its own fields and
 * returns to the poller. It holds the state string, the error code and message, the request and
 * whether the reboot lock was granted.
 */
package jp.co.velralio.advop.riservice.sasManager.install;

public class InstallState{
	final public static String STATE_IDLE = "IDLE";
	final public static String STATE_INSTALL = "INSTALL";
	final public static String STATE_END = "END";
	final public static String STATE_CANCEL = "CANCEL";

	/**
	 * Defaults match the idle state: IDLE, errorCode -1 and the TRIGGER request.
	 */
	private String state = STATE_IDLE;
	private int errorCode = -1;
	private String errorMessage = null;
	private InstallReq req = InstallReq.TRIGGER;
	/**
	 * Set by getResult only when a reboot lock result exists; otherwise it stays false.
	 */
	private boolean isLockServerReboot = false;

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public InstallReq getReq() {
		return req;
	}

	public String getState() {
		return state;
	}

	public boolean isLockServerReboot() {
		return isLockServerReboot;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setLockServerReboot(boolean isLockServerReboot) {
		this.isLockServerReboot = isLockServerReboot;
	}

	public void setReq(InstallReq req) {
		this.req = req;
	}

	public void setState(String state) {
		this.state = state;
	}

}
