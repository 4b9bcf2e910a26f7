// Stand-in for Google Mobile Ads (old API): ad events; the stand-in only ever reports failures.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
