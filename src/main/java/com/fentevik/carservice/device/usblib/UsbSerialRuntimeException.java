/*
 * Gives USB serial code an unchecked exception type; each constructor hands its message and cause,
 * when given, to the matching RuntimeException constructor.
 */
package com.fentevik.carservice.device.usblib;

/**
 * A {@link RuntimeException} for USB serial errors.
 */

public class UsbSerialRuntimeException extends RuntimeException {

    public UsbSerialRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public UsbSerialRuntimeException(String message) {
        super(message);
    }

    public UsbSerialRuntimeException(Throwable cause) {
        super(cause);
    }

    public UsbSerialRuntimeException() {
    }

}
