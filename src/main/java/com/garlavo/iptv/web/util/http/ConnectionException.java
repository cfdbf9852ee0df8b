package com.garlavo.iptv.web.util.http;

/**
 * The request failed, or the server answered a code of 300 or more other than 404.
 */
public class ConnectionException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(Throwable cause) {
        super(cause);
    }
}
