/*
 * Holds ad unit identifier constants; InitApp's app open ad loader reads AD_UNIT_ID_APP_OPEN.
 */
package com.oh1000.limitedvolume;

public class AdUnitIds {
    public static final String AD_UNIT_ID_PRIMARY = "YOUR_PRIMARY_AD_UNIT_ID";
    public static final String AD_UNIT_ID_APP_OPEN = "YOUR_APP_OPEN_AD_UNIT_ID";
}
