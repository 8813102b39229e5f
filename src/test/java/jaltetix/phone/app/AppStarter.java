package jaltetix.phone.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the program the way a user does: IndexCheck with its permissions granted, through the
 * update check and the asset copy, to the activity it opens next (Guide's skip is pressed).
 */
public final class AppStarter {

    public static MainTabActivity start() throws Exception {
        return start(null);
    }

    /** The start from a launch intent (a notification's; null: the launcher's). */
    public static MainTabActivity start(Intent launch) throws Exception {
        grantPermissions();
        locate(22.6273, 120.3014);
        Activity indexCheck = Robolectric.buildActivity(IndexCheck.class, launch).setup().get();
        Intent next = follow(indexCheck);
        System.out.println("== IndexCheck opened " + next.getComponent().getShortClassName());
        if (Guide.class.getName().equals(next.getComponent().getClassName())) {
            Activity guide = Robolectric.buildActivity(Guide.class, next).setup().get();
            guide.findViewById(R.id.btn_skip).performClick();
            next = follow(guide);
        }
        return Robolectric.buildActivity(MainTabActivity.class, next).setup().visible().get();
    }

    /** A new process whose user has granted the permissions that IndexCheck asks for. */
    static void grantPermissions() {
        freshProcess();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE);
    }

    /** Logs in through the login dialog (AppConfig.showLoginDialog) that the page shows. */
    public static void logIn(String account, String password) {
        android.app.AlertDialog login = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        org.junit.Assert.assertTrue("a login dialog shows", login != null && login.isShowing());
        ((EditText) login.findViewById(R.id.account)).setText(account);
        ((EditText) login.findViewById(R.id.pw)).setText(password);
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Sets where the device is, for the GPS and the network provider. */
    public static void locate(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            shadowOf(manager).setProviderEnabled(provider, true);
            shadowOf(manager).setLastKnownLocation(provider, location);
        }
    }

    /**
     * The main screen as IndexCheck opens it (the assets folder read in place), with the stand-in
     * server running.
     */
    public static MainTabActivity main() throws Exception {
        standin.StandInServer.ensureStarted();
        Application app = RuntimeEnvironment.getApplication();
        freshProcess();
        AppConfig.initialize(app);
        new java.io.File(jaltetix.phone.utils.FileUtils.getDataDirPath(app)).mkdirs();
        Intent intent = new Intent(app, MainTabActivity.class).putExtra("id", "news").putExtra("position", 0);
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, intent).setup().visible().get();
        settle();
        return main;
    }

    /**
     * What a new process starts with: storage mounted and nobody logged in (Robolectric keeps the
     * app's static state from one test to the next).
     */
    static void freshProcess() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        jaltetix.phone.account.session.UserSession.getInstance().logout();
        SwitchedBools.switched.clear();
    }

    /** Opens a menu item's bundle as the app does, and returns the page it shows. */
    public static Fragment open(FragmentActivity activity, Bundle bundle) {
        AppConfig.openTargetFragment(activity, bundle);
        settle();
        return shown(activity);
    }

    /** Selects a tab by its menu id, and returns the page it shows. */
    public static Fragment tab(FragmentActivity activity, String id) {
        MainTabActivity.tabHost.setCurrentTabByTag(id);
        settle();
        return shown(activity);
    }

    public static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /**
     * Runs the main looper while background tasks and the server answer: until nothing has been
     * queued for half a second, at most 20 seconds.
     */
    public static void settle() {
        long quietSince = System.currentTimeMillis(), end = quietSince + 20000;
        while (System.currentTimeMillis() < end) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 500) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Runs the main looper, and waits for background work, until the activity starts another. */
    static Intent follow(Activity activity) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        }
        throw new AssertionError(activity.getClass().getSimpleName() + " opened nothing");
    }
}
