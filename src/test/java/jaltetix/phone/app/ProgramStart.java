/*
 * Runs the app from IndexCheck through AppStarter.start, with the server running, then draws the
 * main window to a 1080×1920 PNG and prints the activity name, the action-bar title and every
 * visible non-empty text, in depth-first order. NATIVE graphics mode makes the drawing produce
 * real pixels.
 */
package jaltetix.phone.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start, not a test (README: mvn -B -Pstart test): starts the stand-in server and
 * the app from IndexCheck as a user does, saves a screenshot of the main screen to target/start.png and prints the texts
 * that show on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStart {

    @Test
    public void start() throws Exception {
        standin.StandInServer.ensureStarted();
        MainTabActivity main = AppStarter.start();
        View root = main.getWindow().getDecorView();
        // The decor view is measured and laid out at exactly 1080×1920 by hand, because nothing
        // else gives it a size before it is drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap shot = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory, so the target folder has to exist there;
        // try-with-resources closes the file even if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + main.getClass().getSimpleName() + ", title: " + main.getSupportActionBar().getTitle());
        printTexts(root);
        System.out.println("== screenshot: target/start.png");
    }

    static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with all its children, so texts inside
        // hidden or gone containers are never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
