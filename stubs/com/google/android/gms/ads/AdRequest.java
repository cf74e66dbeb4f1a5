// Stand-in for Google Mobile Ads' AdRequest (no ad service is served here): a request that no
// stand-in ad ever fills.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
