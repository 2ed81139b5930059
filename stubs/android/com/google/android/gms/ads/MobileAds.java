// Stand-in for Google Mobile Ads (not served): initialization completes at once, on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private static InitializationStatus status;

    /**
     * Sets nothing up; the listener is only posted to the main looper.
     */
    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        if (status == null) {
            status = new InitializationStatus();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationComplete(status);
            }
        });
    }
}
