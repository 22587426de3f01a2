package com.draradex.android.sdk;

/**
 * Thrown by the public SDK calls. It carries the status code of the failure, 500 for a wrapped
 * exception.
 */
public class DraradexSdkRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int code;

    public DraradexSdkRuntimeException(int code, String message) {
        super(message);
        this.code = code;
    }

    public DraradexSdkRuntimeException(Exception cause) {
        super(cause);
        this.code = 500;
    }

    /**
     * @return the status code
     */
    public int getCode() {
        return code;
    }
}
