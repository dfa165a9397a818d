// Stand-in for Google Mobile Ads, which is not served here: only the members the app calls. It never has an ad.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }
}
