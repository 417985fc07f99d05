package com.company.product.socket.log;

/**
 * Log messages may be i18n keys, as used by the socket handlers.
 */
public interface SocketCallLogger {
    /**
     * Log at warn level
     */
    void warn(String message, Object ... arguments);

    /**
     * Log at error level
     */
    void error(String message, Object ... arguments);

    /**
     * Log at info level
     */
    void info(String message, Object ... arguments);

    void errorException(Throwable t);

}
