/*
 * A checked exception, so callers must catch or declare it; it is built from either a message or a
 * wrapped cause.
 */
package com.garlavo.iptv.web.util.http;

/**
 * The server answered 404.
 */
public class NotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public NotFoundException(String message) {
        super(message);
    }

    public NotFoundException(Throwable cause) {
        super(cause);
    }
}
