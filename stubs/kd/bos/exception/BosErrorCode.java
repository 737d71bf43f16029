package kd.bos.exception;

/**
 * Stand-in for the platform's error codes: only the one this SDK throws.
 */
public class BosErrorCode {

    public static final ErrorCode fileserviceException = new ErrorCode("%s");
}
