/*
 * Checked exception that RisStatusManager throws when a status request gets no reply in time; each
 * constructor passes straight to Exception.
 */
package jp.co.velralio.advop.riservice.status;

/**
 * RIS の状態を操作した際に発生する例外
 * 
 *
 */
@SuppressWarnings("serial")
public class RisStatusManagerExcepton extends Exception {

    public RisStatusManagerExcepton() {
        super();
    }

    public RisStatusManagerExcepton(String message) {
        super(message);
    }

    public RisStatusManagerExcepton(Throwable cause) {
        super(cause);
    }

}
