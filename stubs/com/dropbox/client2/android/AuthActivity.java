/*
 * Unlike the public AuthActivity, which sends the user to the Dropbox app or a browser to approve
 * the app, this stub shows nothing: onCreate takes a token from RemoteStandIn and finishes at
 * once, so result is already set when the caller resumes.
 */
package com.dropbox.client2.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.dropbox.sync.android.RemoteStandIn;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * Stand-in for the sign-in screen of an outside auth library (com.dropbox.client2.android), which
 * cannot be had. It has only what the com.dropbox.sync.android layer calls: makeIntent,
 * checkAppBeforeAuth, SecurityProvider, setSecurityProvider and the static result, which carries
 * the extras ACCESS_TOKEN, ACCESS_SECRET and UID of a finished sign-in. Started, it signs in
 * at once against the stand-in service (see onCreate).
 */
public class AuthActivity extends Activity {

    public interface SecurityProvider {
        SecureRandom getSecureRandom();
    }

    /**
     * The last sign-in's result, or null; read by DbxAuthActivity when it resumes.
     */
    public static Intent result = null;

    private static SecurityProvider sSecurityProvider;

    public static synchronized void setSecurityProvider(SecurityProvider provider) {
        sSecurityProvider = provider;
    }

    /**
     * Signs in at once: the stand-in service (RemoteStandIn) grants the one local user of the app
     * key a fresh token, which goes into result before the activity finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        result = null;
        try {
            String[] granted = RemoteStandIn.grant(getIntent().getStringExtra("APP_KEY"),
                    sSecurityProvider.getSecureRandom());
            result = new Intent().putExtra("ACCESS_TOKEN", granted[0])
                    .putExtra("ACCESS_SECRET", granted[1]).putExtra("UID", granted[2]);
        } catch (IOException e) {
            // No answer from the service: the sign-in is cancelled.
        }
        finish();
    }

    /**
     * An intent that starts the sign-in for the app key and secret against webHost.
     */
    public static Intent makeIntent(Context context, String appKey, String appSecret,
            String webHost, String apiType) {
        Intent intent = new Intent(context, AuthActivity.class);
        intent.putExtra("APP_KEY", appKey);
        intent.putExtra("APP_SECRET", appSecret);
        intent.putExtra("WEB_HOST", webHost);
        intent.putExtra("API_TYPE", apiType);
        return intent;
    }

    /**
     * The browser returns to the app through the scheme db-&lt;appKey&gt;, so AuthActivity must
     * answer VIEW intents for it. Callers pass alertUser false: nothing is shown to the user.
     *
     * @return true when the app is set up for sign-in
     * @throws IllegalStateException if no AuthActivity of this app takes the scheme
     */
    public static boolean checkAppBeforeAuth(Context context, String appKey, boolean alertUser) {
        // alertUser is never read here, so no dialog can appear.
        Intent test = new Intent(Intent.ACTION_VIEW, Uri.parse("db-" + appKey + "://1/connect"));
        test.addCategory(Intent.CATEGORY_BROWSABLE);
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(test, 0)) {
            if (info.activityInfo != null
                    && context.getPackageName().equals(info.activityInfo.packageName)
                    && AuthActivity.class.getName().equals(info.activityInfo.name)) {
                return true;
            }
        }
        throw new IllegalStateException("The manifest must declare " + AuthActivity.class.getName()
                + " with a VIEW/BROWSABLE intent filter for the scheme db-" + appKey + ".");
    }
}
