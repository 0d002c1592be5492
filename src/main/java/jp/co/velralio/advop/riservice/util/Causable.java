/*
 * Defines two nested exception types. Inside Causable, and wherever they are imported, the simple
 * names Exception and RuntimeException mean these types and not java.lang's.
 */
package jp.co.velralio.advop.riservice.util;

/**
 * Holds the checked and unchecked exceptions that carry a message and a cause.
 */
public class Causable {
    public static class Exception extends java.lang.Exception {
        private static final long serialVersionUID = 1L;

        public Exception(String msg) {
            super(msg);
        }

        public Exception(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

    public static class RuntimeException extends java.lang.RuntimeException {
        private static final long serialVersionUID = 1L;

        /**
         * The message becomes cause.toString(), or null when cause is null, as in Throwable's own
         * constructor.
         */
        public RuntimeException(Throwable cause) {
            super(cause);
        }

        public RuntimeException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }
}
