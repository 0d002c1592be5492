/*
 * Checked exception that DeviceConfigManager throws on a timeout, on an invalid-response reply
 * that is not the busy case, or on an unknown error kind.
 */
package jp.co.velralio.advop.riservice.util;

/**
 * デフォルトの機器情報取得時に発生する例外
 *
 */
@SuppressWarnings("serial")
public  class DeviceConfigExcepton extends Exception {
    public DeviceConfigExcepton() {
        super();
    }

    public DeviceConfigExcepton(String message) {
        super(message);
    }

    public DeviceConfigExcepton(Throwable cause) {
        super(cause);
    }
}
