// Stand-in for the Mobile Ads SDK class of the same name; not the real library.
package com.google.android.gms.ads;

/**
 * The error every load reports here, since no ad is ever served.
 */
public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }

    /**
     * Code 3 is "no fill": the request was fine but there was no ad to return.
     */
    public static LoadAdError noFill() {
        return new LoadAdError(3, "No fill: no ad is served in this build.", "com.google.android.gms.ads");
    }
}
