// Stand-in for the host platform's API: a business error shown to the user.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(ErrorCode errorCode, Object... args) {
        super(args.length > 0 ? String.valueOf(args[0]) : errorCode.getMessage());
    }

    public KDBizException(String message) {
        this(new ErrorCode("bizError", message), message);
    }
}
