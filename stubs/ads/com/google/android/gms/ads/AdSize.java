// Stand-in for the Google Mobile Ads SDK (not served here): a banner's size.
package com.google.android.gms.ads;

public class AdSize {

    /**
     * Fixed at 50 dp here, whereas the SDK's smart banner changes its height with the screen size.
     */
    public static final AdSize SMART_BANNER = new AdSize(50);

    final int heightDp;

    AdSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
