// Stand-in for the ads SDK's interstitial ad. No ad service is reachable here, so none is ever
// loaded: isLoaded() answers false and the app falls back to its own AdActivity.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
