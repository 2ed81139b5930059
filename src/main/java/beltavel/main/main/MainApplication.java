/*
 * Handles process-wide setup and holds a static handle to the application. onCreate applies the
 * theme, installs the emoji provider and builds a Cognito credentials provider. Other code reaches
 * that provider through getCredentialsProvider, together with the shared client configuration.
 * Subscription queries go through SubscriptionBilling, and isSubscribed also pushes its result
 * into AdState and the chat setting. It runs once at startup and again after every purchase
 * attempt.
 */
package beltavel.main.main;

import android.app.Activity;
import android.app.Application;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSEnhancedCognitoIdentityProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.google.GoogleEmojiProvider;

import ads.AdState;
import app.util.AppUtils;
import billing.SubscriptionBilling;
import beltavel.main.R;

public class MainApplication extends Application {
    /**
     * Assigned at the start of onCreate; getInstance returns null before that.
     */
    private static MainApplication instance;
    private ClientConfiguration clientConfiguration;
    private CognitoCredentialsProvider credentialsProvider;

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so code called later in this method can already use getInstance.
        instance = this;
        AppUtils.applyThemeMode(this);
        EmojiManager.install(new GoogleEmojiProvider());

        // Cognito (enhanced flow: GetId, then GetCredentialsForIdentity) through the endpoint
        // setting. Nothing is fetched until the credentials are first needed.
        clientConfiguration = new ClientConfiguration();
        AmazonCognitoIdentityClient identityClient =
                new AmazonCognitoIdentityClient(new AnonymousAWSCredentials(), clientConfiguration);
        identityClient.setRegion(Region.getRegion(Regions.US_WEST_2));
        identityClient.setEndpoint(getString(R.string.aws_endpoint));
        // The null first argument is the account id; the identity pool id comes from resources.
        credentialsProvider = new CognitoCredentialsProvider(new AWSEnhancedCognitoIdentityProvider(
                null, getString(R.string.cognito_pool_id), identityClient), identityClient);

        // Called only for its side effects on AdState and the chat setting; the returned value is
        // dropped.
        isSubscribed();
    }

    public CognitoCredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }

    public ClientConfiguration getClientConfiguration() {
        return clientConfiguration;
    }

    public boolean isSubscriptionAvailable() {
        return SubscriptionBilling.isAvailable();
    }

    // Reads the subscription state; ads and the stored flag follow it.
    public boolean isSubscribed() {
        boolean subscribed = SubscriptionBilling.isSubscribed();
        AdState.adsRemoved = subscribed;
        AppUtils.setSubscribedChat(this, subscribed);
        return subscribed;
    }

    public String getSubscriptionDetails() {
        // Joins the two strings as price, space, slash, space, period.
        return SubscriptionBilling.getPrice() + " / " + SubscriptionBilling.getPeriod();
    }

    public void startSubscription(Activity activity) {
        SubscriptionBilling.launchPurchase(activity, new SubscriptionBilling.PurchaseListener() {
            @Override
            public void onPurchaseResult(boolean paid) {
                // The paid flag is ignored: the state is read again whatever the outcome, so
                // AdState and the chat setting always follow SubscriptionBilling.
                isSubscribed();
            }
        });
    }
}
