/*
 * Stand-in for the terminal maker's protocol library, which can't be had here: written from the calls
 * that this library makes.
 */
package pax.comm.protocol.exception;

public class EcrProtocolException extends Exception {

    private final int exceptionCode;

    public EcrProtocolException(int exceptionCode, String message) {
        super(message);
        this.exceptionCode = exceptionCode;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
