// Stand-in for Google Mobile Ads (not served): the state handed over when initialization completes.
package com.google.android.gms.ads.initialization;

/**
 * Empty here; the SDK's status lists adapters through getAdapterStatusMap().
 */
public class InitializationStatus {
}
