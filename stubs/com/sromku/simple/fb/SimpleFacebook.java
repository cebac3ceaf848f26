/*
 * Sign-in stand-in for simple-fb and the Facebook SDK, which no registry serves and which sign in
 * through Facebook's servers. It holds no signed-in account unless a test's own call to
 * setAccount sets one. Its answers come later on the UI thread, as after the real login screen.
 */
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sromku.simple.fb.entities.Profile;

public class SimpleFacebook {

    public interface OnActionListener {
        void onFail(String reason);

        void onException(Throwable throwable);

        void onThinking();
    }

    public interface OnLoginListener extends OnActionListener {
        void onLogin();

        void onNotAcceptingPermissions();
    }

    public interface OnLogoutListener extends OnActionListener {
        void onLogout();
    }

    public interface OnProfileRequestListener extends OnActionListener {
        void onComplete(Profile response);
    }

    private static SimpleFacebookConfiguration configuration;
    private static Profile account;
    private static final SimpleFacebook instance = new SimpleFacebook();

    public static void setConfiguration(SimpleFacebookConfiguration configuration) {
        SimpleFacebook.configuration = configuration;
    }

    /**
     * The activity is ignored. One shared instance serves every screen.
     */
    public static SimpleFacebook getInstance(Activity activity) {
        return instance;
    }

    /** For tests only: the account that signs in, or null for none. */
    public static void setAccount(Profile profile) {
        account = profile;
    }

    /**
     * Opens no login screen. It answers at once from the account that setAccount set.
     */
    public void login(OnLoginListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (account != null) {
                listener.onLogin();
            } else {
                listener.onFail("No account signed in");
            }
        });
    }

    public void getProfile(OnProfileRequestListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (account != null) {
                listener.onComplete(account);
            } else {
                listener.onFail("Not logged in");
            }
        });
    }

    /**
     * Empty, unlike the library, which passes the result on to the Facebook session.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
