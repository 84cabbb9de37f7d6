// Stand-in for the host platform's API: logs through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            // Info messages are logged at FINE, which the default java.util.logging settings do
            // not print.
            public void info(String msg) {
                logger.fine(msg);
            }

            public void info(String msg, Throwable t) {
                logger.log(Level.FINE, msg, t);
            }

            public void error(String msg) {
                logger.severe(msg);
            }

            public void error(String msg, Throwable t) {
                logger.log(Level.SEVERE, msg, t);
            }
        };
    }
}
