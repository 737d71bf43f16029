package kd.bos.exception;

/**
 * Stand-in for the platform's error code: the message template that KDException fills.
 */
public class ErrorCode {

    private final String message;

    public ErrorCode(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
