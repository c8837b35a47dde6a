package com.obsalia.library.util;

/**
 * Outcome of a native call, sent across the bridge as its toString() text.
 */
public class Result {
    protected boolean success;
    protected int code;
    protected String message;

    public Result(boolean success, int code, String message) {
        this.success = success;
        this.code = code;
        this.message = message;
    }

    /**
     * "1" or "0", then the code and the message, joined by '§', e.g. "0§3§Billing unavailable".
     */
    @Override
    public String toString() {
        return (success ? "1" : "0") + "\u00a7" + code + "\u00a7" + message;
    }
}
