// Stand-in for the host platform: loggers handed to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        Logger logger = Logger.getLogger(clazz.getName());
        return new Log() {
            @Override
            public void info(String message) {
                logger.info(message);
            }

            @Override
            public void info(String message, Object... args) {
                StringBuilder text = new StringBuilder();
                int from = 0;
                for (Object arg : args) {
                    int at = message.indexOf("{}", from);
                    if (at < 0) {
                        break;
                    }
                    text.append(message, from, at).append(arg);
                    from = at + 2;
                }
                logger.info(text.append(message.substring(from)).toString());
            }

            @Override
            public void error(String message) {
                logger.severe(message);
            }

            @Override
            public void error(Throwable t) {
                logger.log(Level.SEVERE, String.valueOf(t.getMessage()), t);
            }
        };
    }
}
