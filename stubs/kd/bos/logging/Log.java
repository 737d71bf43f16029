package kd.bos.logging;

import org.slf4j.Logger;

/**
 * Stand-in for the platform's log: hands each call on to SLF4J.
 */
public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void error(Throwable t) {
        logger.error(t.getMessage(), t);
    }

    public void warn(String format, Object... args) {
        logger.warn(format, args);
    }

    public void debug(String msg) {
        logger.debug(msg);
    }
}
