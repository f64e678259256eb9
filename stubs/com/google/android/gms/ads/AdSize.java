// Stand-in for the ads library's AdSize: only the banner size that MainActivity names.
package com.google.android.gms.ads;

public final class AdSize {

    /**
     * Carries no width or height here, unlike the library's 320 by 50 banner.
     */
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
