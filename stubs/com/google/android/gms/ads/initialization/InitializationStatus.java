// Stand-in for the Mobile Ads SDK class of the same name; not the real library.
package com.google.android.gms.ads.initialization;

/**
 * Passed to OnInitializationCompleteListener; it holds nothing.
 */
public class InitializationStatus {
}
