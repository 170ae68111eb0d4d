package com.dropbox.sync.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dropbox.client2.android.AuthActivity;

/**
 * Activity used by {@link DbxAccountManager} to run Dropbox's {@link AuthActivity} and
 * record the linked account when authentication finishes.  It must be declared in your
 * application's manifest.
 *
 * @see DbxAccountManager
 */
public class DbxAuthActivity extends Activity {

    /**
     * API type passed to AuthActivity.makeIntent.
     */
    private static final String API_TYPE_SYNC = "sync";
    private static final String EXTRA_REAL_INTENT = "EXTRA_REAL_INTENET";

    /** Whether the {@link AuthActivity} was just started from {@link #onCreate}. */
    private boolean mStartedAuth = false;

    /** Creates an intent that you can start to authenticate with Dropbox. */
    static Intent makeIntent(Context context, CoreConfig config) {
        // The real AuthActivity intent travels as an extra, and onCreate unwraps and starts it.
        Intent intent = new Intent(context, DbxAuthActivity.class);
        intent.putExtra(EXTRA_REAL_INTENT, AuthActivity.makeIntent(context,
            config.publicConfig.appKey, config.publicConfig.appSecret, config.hosts.web,
            API_TYPE_SYNC));
        return intent;
    }

    /** Starts the authentication activity. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The bundle is null only on first creation, so a restored instance doesn't launch
        // authentication a second time.
        if (savedInstanceState == null) {
            Intent realIntent = getIntent().getParcelableExtra(EXTRA_REAL_INTENT);
            startActivity(realIntent);
            mStartedAuth = true;
        }

        /* Start as fully translucent. */
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);

        // The theme is set before super.onCreate so the window is created translucent.
        super.onCreate(savedInstanceState);
    }

    /**
     * When the {@link AuthActivity} is done and we're coming back to this activity, we attempt to
     * finish the authentication process.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The first onResume follows the onCreate that just launched auth, so it is skipped. A
        // later resume means the user came back from AuthActivity.
        if (!mStartedAuth) {
            Intent result = AuthActivity.result;
            if (result != null && finishAuth(result)) {
                /* If successful -- return the result back to the actual invoking activity. */
                setResult(RESULT_OK, result);
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
        }

        // Reset so the next resume reads the result.
        mStartedAuth = false;
    }

    private static boolean finishAuth(Intent result) {
        if (result == null) throw new IllegalArgumentException("Result intent can't be null.");

        String accessKey = result.getStringExtra("ACCESS_TOKEN");
        String accessSecret = result.getStringExtra("ACCESS_SECRET");
        String uid = result.getStringExtra("UID");
        // All three extras are required; a missing one throws rather than returning false.
        if (accessKey == null || accessSecret == null || uid == null) {
            throw new IllegalArgumentException("Invalid result intent passed in. Didn't contain access token, secret, or uid.");
        }

        DbxAccountManager acctMgr;

        // With no manager in this process the account is not stored, and the caller gets
        // RESULT_CANCELED.
        if (!DbxAccountManager.hasInstance()) return false;
        acctMgr = DbxAccountManager.getInstance();

        acctMgr.getAccountManager().addLinkedAcct(uid, new DbxToken(accessKey, accessSecret));

        return true;
    }
}
