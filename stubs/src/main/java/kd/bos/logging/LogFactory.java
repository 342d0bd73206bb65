/*
 * Stand-in for the host platform: hands out loggers.
 */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> owner) {
        return new Log();
    }
}
