// Stand-in for the Mobile Ads SDK class of the same name; not the real library.
package com.google.android.gms.ads;

/**
 * Callbacks for a full-screen ad; all do nothing unless overridden.
 */
public class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
