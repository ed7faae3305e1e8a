// Stand-in for the Mobile Ads SDK class of the same name; not the real library.
package com.google.android.gms.ads;

/**
 * An empty ad request; it carries nothing because nothing is ever requested.
 */
public class AdRequest {
    private AdRequest() {}

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
