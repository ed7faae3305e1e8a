// Stand-in for the Mobile Ads SDK class of the same name; not the real library.
package com.google.android.gms.ads;

/**
 * An error code, message and domain, as passed to the ad callbacks.
 */
public class AdError {
    private final int code;
    private final String message;
    private final String domain;

    public AdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDomain() {
        return domain;
    }
}
