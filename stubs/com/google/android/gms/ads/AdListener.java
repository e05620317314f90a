// Stand-in for the ad SDK's listener, which is not served here; no ad is served, so nothing calls it.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
