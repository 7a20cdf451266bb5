/*
 * Runs the app's launch in Robolectric the way a phone would, then saves the resulting screen as a
 * PNG. main stores the output path in the system property start.out, runs this class through
 * JUnitCore, prints each failure's trace and exits with the result. The test reads that property
 * only at the end, so main must set it before the run starts. The test builds LauncherActivity and
 * lets 1500 ms of main-looper time pass. It then builds the activity the launcher asked to start
 * and draws that activity's window into the file.
 */
package cc.fenlabex.printservice.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import cc.fenlabex.printservice.ui.launcher.LauncherActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, in the host (Robolectric) as a phone would: the launcher activity, its splash, the
 * activity it starts, and that screen written to the PNG named by the first argument.
 * Run by: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    public static void main(String[] args) {
        // The path goes through a system property because JUnitCore creates the test instance
        // itself and passes it no arguments.
        System.setProperty("start.out", args.length > 0 ? args[0] : "target/start.png");
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Exit code 1 on any failure lets the calling build step fail too.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Runs every task posted to the main looper that falls due within 1500 ms of virtual time.
        // If the launcher has started nothing by then, next on the following line is null and the
        // test fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // The shadow only records the started intent and does not act on it, so the target
        // activity is created here from its class name. The same intent is passed in, so the
        // activity sees the same extras.
        Activity activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        // Runs tasks posted during setup so the screen reflects them before it is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // The @Config screen is 360x640 dp at xhdpi (density 2), that is 720x1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("start.out")).getAbsoluteFile();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("start: " + activity.getClass().getSimpleName() + " -> " + out);
    }
}
