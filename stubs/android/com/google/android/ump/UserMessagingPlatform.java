// Stand-in for Google's UMP consent SDK (not served): consent is never required and no form is available.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {
    private static ConsentInformation consentInformation;

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (consentInformation == null) {
            consentInformation = new ConsentInformation();
        }
        return consentInformation;
    }

    /**
     * Fails within this call; the SDK loads asynchronously and hands a loaded form to the success
     * listener.
     */
    public static void loadConsentForm(Activity activity, OnConsentFormLoadSuccessListener successListener,
                                       OnConsentFormLoadFailureListener failureListener) {
        // There is no form to load here.
        failureListener.onConsentFormLoadFailure(new FormError());
    }
}
