/*
 * Unchecked exception whose constructors pass message and cause unchanged to RuntimeException, so
 * throwing methods need not declare it.
 */
package com.garteno.driver;

public class UsbSerialRuntimeException extends RuntimeException {

    /**
     * Message and cause stay null.
     */
    public UsbSerialRuntimeException() {
    }

    public UsbSerialRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public UsbSerialRuntimeException(String message) {
        super(message);
    }

    public UsbSerialRuntimeException(Throwable cause) {
        super(cause);
    }

}
