// Stand-in for the host platform's API: localized texts (the stand-in returns the given text).
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public final class ResManager {
    private ResManager() {
    }

    /** The given text; with arguments, {0}, {1}, ... in it are replaced by them. */
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return MessageFormat.format(text.replace("'", "''"), args);
    }
}
