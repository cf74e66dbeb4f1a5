/*
 * Keeps one interstitial ad, requested as soon as the manager is built, and runs a caller's
 * follow-up either after that ad is closed or straight away. startAdIfReady calls the follow-up at
 * once when canShowAds is false or no ad has loaded yet; otherwise it shows the ad, and on close
 * it calls the follow-up and requests a new ad on the same object for the next time.
 */
package com.o16i.languagereadingbooks.managers;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.o16i.languagereadingbooks.LRBApp;
import com.o16i.languagereadingbooks.R;

public class AdsManager {

    private InterstitialAd interstitialAd;
    public Boolean canShowAds = true;

    public AdsManager() {
        loadInterstitialAd();
    }

    public void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(LRBApp.getInstance());
        interstitialAd.setAdUnitId(LRBApp.getInstance().getResources().getString(R.string.admobInterstitialAdUnitId));
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    private void reloadInterstitial() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public void startAdIfReady(final AdsFinishedBlock finishedBlock) {

        if (!canShowAds) {
            finishedBlock.doAfterAdsJob();
            return;
        }

        if (interstitialAd.isLoaded()) {

            // Each shown ad gets a new listener, so only the latest follow-up runs on close.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdClosed() {
                    finishedBlock.doAfterAdsJob();
                    reloadInterstitial();
                }
            });

            interstitialAd.show();
        } else {
            finishedBlock.doAfterAdsJob();
        }
    }

    public interface AdsFinishedBlock {
        void doAfterAdsJob();
    }
}
