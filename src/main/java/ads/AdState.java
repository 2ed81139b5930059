/*
 * A single static flag, written by MainApplication.isSubscribed and read app-wide.
 */
package ads;

// True while the user is subscribed: no ads are shown then.
public class AdState {
    public static boolean adsRemoved;
}
