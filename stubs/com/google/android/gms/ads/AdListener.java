// Stand-in for Google Mobile Ads' AdListener: the callbacks the app overrides. No stand-in ad
// loads or closes, so none of them is ever called.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
