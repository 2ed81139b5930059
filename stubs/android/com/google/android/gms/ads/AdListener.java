// Stand-in for Google Mobile Ads (not served): told when an ad load fails.
package com.google.android.gms.ads;

/**
 * Only the failure callback exists here; the SDK's AdListener also has onAdLoaded, onAdClicked and
 * others.
 */
public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
