package com.evvivik.v2015.pay;

/**
 * Part of the billing stand-in (see RecoveryClient): a response code and its message.
 */
public class PayResult {
    public static final int OK = 0;

    private final int code;
    private final String message;

    public PayResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public boolean isValid() {
        return code == OK;
    }

    public boolean isFailed() {
        return !isValid();
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
