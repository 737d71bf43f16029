package kd.bos.exception;

/**
 * Stand-in for the platform's unchecked exception: its message is the error code's template filled
 * with the arguments.
 */
public class KDException extends RuntimeException {

    public KDException(ErrorCode errorCode, Object... args) {
        super(String.format(errorCode.getMessage(), args));
    }
}
