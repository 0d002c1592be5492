/*
 * Checked exception that DeviceConfigManager throws, through the no-argument constructor, when an
 * invalid-response reply carries the system-busy id with the device-configuration-busy message.
 */
package jp.co.velralio.advop.riservice.util;

/**
 * DeviceConfigManagerでdevice_configuration_busyが発生したときの例外
 *
 */
@SuppressWarnings("serial")
public class DeviceConfigSystemBusyExcepton extends Exception {
    public DeviceConfigSystemBusyExcepton() {
        super();
    }

    public DeviceConfigSystemBusyExcepton(String message) {
        super(message);
    }

    public DeviceConfigSystemBusyExcepton(Throwable cause) {
        super(cause);
    }
}
