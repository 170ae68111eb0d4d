/*
 * Takes the place of NativeApp's native methods: the token is checked against RemoteStandIn's
 * files rather than a server, and the account info is made up from the user id.
 */
package com.dropbox.sync.android;

import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native core (libDropboxSync.so) behind NativeApp: one user's access to the
 * remote service (RemoteStandIn), found from the access token.
 */
@Implements(value = NativeApp.class, isInAndroidSdk = false)
public class ShadowNativeApp {
    @RealObject
    private NativeApp real;

    /** What an app handle names. */
    static final class App {
        final String tokenKey;
        final String uid;

        App(String tokenKey, String uid) {
            this.tokenKey = tokenKey;
            this.uid = uid;
        }
    }

    @Implementation
    protected long nativeInit(long env, String key, String secret, String userAgent) {
        String uid = RemoteStandIn.userOf(key, secret);
        if (uid == null) {
            ShadowNativeLib.callback(NativeApp.class, real, "throwNativeException",
                    new Class<?>[] { String.class, int.class, String.class },
                    "nativeInit", DbxError.AUTH.getNativeCode(), "Unknown access token.");
        }
        return ShadowNativeLib.handle(new App(key, uid));
    }

    @Implementation
    protected void nativeUnlinkAuth(long app) {
        RemoteStandIn.revoke(ShadowNativeLib.<App>get(app).tokenKey);
    }

    @Implementation
    protected DbxAccountInfo nativeGetAccountInfo(long app, NativeApp.AccountInfoBuilder builder) {
        String uid = ShadowNativeLib.<App>get(app).uid;
        return builder.create("Local user " + uid, uid, Locale.getDefault().getCountry(), "");
    }

    @Implementation
    protected void nativeFree(long app) {
        ShadowNativeLib.free(app);
    }
}
