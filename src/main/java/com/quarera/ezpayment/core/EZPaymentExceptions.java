/*
 * Groups the SDK's checked exceptions as nested classes on the shared EZPException base, so
 * callers can catch either the base type or one specific failure. The base keeps its own copy of
 * the message and returns it from toString without the class name. Its printStackTrace passes the
 * message to logError instead of printing a trace.
 */
package com.quarera.ezpayment.core;

public class EZPaymentExceptions extends CoreUtils{
    public static class EZPExceptionConfigError extends EZPException {
        public EZPExceptionConfigError(String message) {
        super(message);
    }
    }
    public static class EZPExceptionDataPrepareFailed extends EZPException{
        public EZPExceptionDataPrepareFailed(String message) {
            super(message);
        }
    }

    public static class EZPExceptionInitFailed extends EZPException {
        public int errorCode;
        public String errorReason;
        public EZPExceptionInitFailed(String message) {
            super(message);
        }
    }

    public static class EZPExceptionNetworkTimeout extends EZPException{
        public EZPExceptionNetworkTimeout(String message) {
            super(message);
        }
    }

    public static class EZPException extends Exception {
        private String message;
        public EZPException(String message){this.message = message;}

        @Override
        public String toString() {
            return message;
        }
        @Override
        public void printStackTrace() {
            logError(message);
        }
    }


}
