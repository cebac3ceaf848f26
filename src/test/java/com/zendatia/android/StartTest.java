/*
 * Holds the launch helper that LoginTest and FeedTest also use, so every test starts on whatever
 * the manifest marks as launcher. The single test checks that this is Login, that after setup the
 * splash view is hidden and the three login buttons show, and that both forms stay invisible.
 */
package com.zendatia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as Android does: the manifest's launcher activity, found through the package manager. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @SuppressWarnings("unchecked")
    static Activity launch() throws ClassNotFoundException {
        // setPackage limits the lookup to this app's own activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Flags of 0 ask for the single best match for the launcher intent.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // The class is loaded by name so buildActivity can create it; the cast cannot be checked,
        // hence the suppression.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        return Robolectric.buildActivity(type, main).setup().get();
    }

    @Test
    public void launcherShowsTheLoginOptionsAfterTheSplash() throws Exception {
        Activity activity = launch();
        assertTrue(activity instanceof Login);
        // No looper time is advanced here, so the splash must already be hidden when setup
        // returns.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.splash_animate).getVisibility());
        assertTrue(activity.findViewById(R.id.login_options).isShown());
        assertTrue(activity.findViewById(R.id.btn_login).isShown());
        assertTrue(activity.findViewById(R.id.btn_signin).isShown());
        assertTrue(activity.findViewById(R.id.btn_signup).isShown());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.login_singin).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.login_singup).getVisibility());
    }
}
