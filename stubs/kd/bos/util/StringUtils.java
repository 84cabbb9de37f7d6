// Stand-in for the host platform's API: string tests.
package kd.bos.util;

public final class StringUtils {
    private StringUtils() {
    }

    /** Whether the text is null or has no characters. */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }
}
