// Stand-in for the host platform's API: the platform's error codes.
package kd.bos.exception;

public final class BosErrorCode {
    public static final ErrorCode paramError = new ErrorCode("paramError", "parameter error");

    private BosErrorCode() {
    }
}
