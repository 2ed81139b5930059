// Stand-in for the Play billing service, which can't be had here: the subscription is offered, never bought from the app.
package billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class SubscriptionBilling {

    /** Receives the end of a purchase flow. */
    public interface PurchaseListener {
        void onPurchaseResult(boolean paid);
    }

    private static boolean subscribed;

    public static boolean isAvailable() {
        return true;
    }

    public static boolean isSubscribed() {
        return subscribed;
    }

    public static String getPrice() {
        return "1.99 USD";
    }

    public static String getPeriod() {
        return "month";
    }

    // No store is here to pay in: a purchase started from the app always ends cancelled, unpaid.
    public static void launchPurchase(Activity activity, PurchaseListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchaseResult(false));
    }

    // For tests only: sets the subscription state.
    public static void setSubscribedForTest(boolean value) {
        subscribed = value;
    }
}
