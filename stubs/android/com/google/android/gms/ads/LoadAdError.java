// Stand-in for Google Mobile Ads (not served): the error handed over when an ad load fails.
package com.google.android.gms.ads;

/**
 * Carries no code or message, unlike the SDK's error with getCode() and getMessage().
 */
public class LoadAdError {
    LoadAdError() {
    }
}
