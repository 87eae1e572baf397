// Stand-in for the host platform: a logger.
package kd.bos.logging;

public interface Log {

    void info(String message);

    /** message 中的 {} 依次替换为 args */
    void info(String message, Object... args);

    void error(String message);

    void error(Throwable t);
}
