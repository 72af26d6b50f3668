/*
 * Drives the app from its manifest launch intent under Robolectric. launch builds the launcher
 * activity and simulates the user granting the permissions it asks for. It then lets delayed
 * main-looper work run and returns the intent of the next activity started. launchSignedIn stores
 * auto sign-in settings in AppPreference before calling launch. AppPreference values and the Parse
 * current user carry over from one launch to the next within a test, so each step depends on what
 * the previous one left behind.
 */
package com.belrilix.biddrivers;

import static com.belrilix.biddrivers.Backend.PASSWORD;
import static com.belrilix.biddrivers.Backend.newEmail;
import static com.belrilix.biddrivers.Backend.next;
import static com.belrilix.biddrivers.Backend.signUp;
import static com.belrilix.biddrivers.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.belrilix.biddrivers.model.UserModel;
import com.belrilix.biddrivers.service.LocationService;
import com.belrilix.biddrivers.ui.activity.ADMainActivity;
import com.belrilix.biddrivers.ui.activity.InstructionsActivity;
import com.belrilix.biddrivers.ui.activity.MainActivity;
import com.belrilix.biddrivers.ui.activity.MainMenuActivity;
import com.belrilix.biddrivers.ui.activity.SettingActivity;
import com.belrilix.biddrivers.ui.activity.SplashActivity;
import com.belrilix.biddrivers.ui.activity.TermsActivity;
import com.belrilix.biddrivers.ui.fragment.SettingsFragment;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

/**
 * Start: the manifest's launcher activity asks for its permissions and starts the location
 * service; a first run goes through the terms, the instructions and the settings to the main menu;
 * later runs sign in with the stored credentials.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunGoesThroughTermsInstructionsAndSettingsToMainMenu() throws Exception {
        // A fresh run has no AGREE_TERM stored, so the launcher's next screen must be the terms.
        Intent next = launch();
        // containsAll passes whatever the order of the request and whatever other permissions are
        // also asked for.
        assertTrue(Arrays.asList(shadowOf(SplashActivity.instance).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION)));
        // Pops the first service start the application recorded.
        assertEquals(LocationService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(TermsActivity.class.getName(), next.getComponent().getClassName());

        // The page's "I agree" button runs ok.performClick(); Robolectric's WebView runs no script.
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, next).setup().get();
        // The object the page reaches under the name "ok".
        Object ok = shadowOf((WebView) terms.findViewById(R.id.webView)).getJavascriptInterface("ok");
        // It is typed only as Object here, so the method is found by reflection. setAccessible
        // allows the call even when its declaring class is not public.
        Method performClick = ok.getClass().getMethod("performClick");
        performClick.setAccessible(true);
        performClick.invoke(ok);
        // Agreeing to the terms must persist AGREE_TERM, which later runs check.
        assertTrue(AppPreference.getBool("AGREE_TERM", false));

        next(InstructionsActivity.class).findViewById(R.id.btn_next).performClick();
        SettingActivity settings = next(SettingActivity.class);
        assertTrue(settings.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment);
        // Opens the unit chooser; item 1 is picked on the next line. The RADIUS_UNIT assertion at
        // the end shows that index being stored.
        settings.findViewById(R.id.txt_unit).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settings.findViewById(R.id.btn_next).performClick();
        next(MainMenuActivity.class);
        assertEquals(1, AppPreference.getInt("RADIUS_UNIT", 0));
    }

    /** The branches of a later start: auto sign-in by type, no auto sign-in, a failed sign-in. */
    @Test
    public void laterStartSignsInWithStoredCredentials() throws Exception {
        // A fresh client account and a fresh admin account on the backend, both using
        // Backend.PASSWORD.
        String customer = newEmail("auto");
        signUp(customer, UserModel.TYPE_CLIENT);
        String admin = newEmail("autoadmin");
        Backend.admin(admin);
        // Already agreed, so the launch skips the terms and goes straight to the sign-in branches.
        AppPreference.setBool("AGREE_TERM", true);

        // Auto sign-in as a client lands on MainActivity and leaves that user signed in.
        assertEquals(MainActivity.class.getName(), launchSignedIn(true, customer, PASSWORD).getComponent().getClassName());
        assertEquals(customer, ParseUser.getCurrentUser().getUsername());
        // The same branch with an admin account lands on ADMainActivity instead.
        assertEquals(ADMainActivity.class.getName(), launchSignedIn(true, admin, PASSWORD).getComponent().getClassName());
        // With auto sign-in off, the next screen is the main menu, and the following assertion
        // shows no user left signed in from the earlier run.
        assertEquals(MainMenuActivity.class.getName(), launchSignedIn(false, customer, PASSWORD).getComponent().getClassName());
        assertEquals(null, ParseUser.getCurrentUser());

        // Clears earlier toasts, so the not-null check below can only see one raised by the failed
        // sign-in.
        ShadowToast.reset();
        // A wrong stored password falls back to the main menu with a toast and no current user.
        assertEquals(MainMenuActivity.class.getName(), launchSignedIn(true, customer, "wrong-password").getComponent().getClassName());
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertEquals(null, ParseUser.getCurrentUser());
    }

    private static Intent launchSignedIn(boolean auto, String username, String password) throws Exception {
        // These three keys are what the launcher reads for a later start.
        AppPreference.setBool("SIGN_IN_AUTO", auto);
        AppPreference.setStr("SIGN_IN_USERNAME", username);
        AppPreference.setStr("SIGN_IN_PASSWORD", password);
        Intent next = launch();
        // Only a successful sign-in leaves a current user to wait on.
        if (ParseUser.getCurrentUser() != null) {
            // waits in the user's queue for the sign-in's own background save, which sets the current user again
            ParseUser.getCurrentUser().fetch();
        }
        return next;
    }

    /** Starts the launcher activity, the user allowing what it asks for; returns the next screen it opens. */
    @SuppressWarnings("unchecked")
    private static Intent launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is taken from the manifest rather than named in the test. The cast is
        // unchecked, hence the suppression above.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup takes the activity through create, start and resume, which is where it asks for
        // permissions.
        ActivityController<? extends Activity> splash = Robolectric.buildActivity(launcher, launch).setup();
        // There is a request only when the activity asked for permissions.
        if (shadowOf(splash.get()).getLastRequestedPermission() != null) {
            shadowApp.getNextStartedActivity(); // the system's permission dialog, where the user allows them
            // The user allows both permissions the first test checks for.
            shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
            // Pausing and resuming the activity, as returning from the system dialog does, lets it
            // see the grant.
            splash.pause().resume();
        }
        // Runs main-looper tasks posted with delays of up to two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Sign-in can finish off the main thread, so this polls until an activity start has been
        // queued.
        waitFor(() -> shadowApp.peekNextStartedActivity() != null);
        // Pops that start so the next launch in the same test does not see it.
        return shadowApp.getNextStartedActivity();
    }
}
