/*
 * Stand-in for the terminal maker's comm-helper library, which can't be had here: written from the
 * calls that this library makes.
 */
package com.pax.gl.commhelper.exception;

public class CommException extends Exception {

    public static final int ERR_CONNECT = 1;
    public static final int ERR_SEND = 2;
    public static final int ERR_RECV = 3;
    public static final int ERR_DISCONNECT = 4;

    private final int errCode;

    public CommException(int errCode, String errMsg) {
        super(errMsg);
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return getMessage();
    }
}
