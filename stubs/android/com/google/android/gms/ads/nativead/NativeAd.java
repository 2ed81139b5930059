// Stand-in for Google Mobile Ads (not served): a native ad's texts; destroy() releases them.
package com.google.android.gms.ads.nativead;

/**
 * Three texts only; the SDK's ad also has icon, images and more.
 */
public class NativeAd {
    private String headline;
    private String body;
    private String callToAction;

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public NativeAd(String headline, String body, String callToAction) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public void destroy() {
        headline = null;
        body = null;
        callToAction = null;
    }
}
