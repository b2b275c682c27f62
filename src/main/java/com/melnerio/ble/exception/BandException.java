package com.melnerio.ble.exception;

public class BandException extends Exception {

    public enum ErrorCode {
        GD_CMD_EXCEPTION_DEVICE_DISCONNECTED,
        GD_CMD_EXCEPTION_LAST_SSC_LOST,
        GD_CMD_EXCEPTION_CMD_ERROR
    }

    public BandException(ErrorCode code) {
        super(code.name());
    }

    /**
     * detail is the reply's status bytes in hex, e.g. "6A82".
     */
    public BandException(ErrorCode code, String detail) {
        super(code.name() + ":" + detail);
    }
}
