package jaltetix.phone.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the program the way a user does: IndexCheck with its permissions granted, through the
 * update check and the asset copy, to the activity it opens next (Guide's skip is pressed).
 */
public final class AppStarter {

    public static MainTabActivity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity indexCheck = Robolectric.buildActivity(IndexCheck.class).setup().get();
        Intent next = follow(indexCheck);
        System.out.println("== IndexCheck opened " + next.getComponent().getShortClassName());
        if (Guide.class.getName().equals(next.getComponent().getClassName())) {
            Activity guide = Robolectric.buildActivity(Guide.class, next).setup().get();
            guide.findViewById(R.id.btn_skip).performClick();
            next = follow(guide);
        }
        return Robolectric.buildActivity(MainTabActivity.class, next).setup().visible().get();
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
