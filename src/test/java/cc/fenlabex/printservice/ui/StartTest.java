/*
 * Robolectric test of the app's start path: the launcher splash hands off to the main screen after
 * a delay, the main screen shows the settings fragment with placeholder printer labels, and the
 * chosen receipt width is stored and read back on a later launch. The steps run in order in one
 * method. The intent the launcher starts is kept and used to build the main activity, as the
 * splash would.
 */
package cc.fenlabex.printservice.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cc.fenlabex.printservice.R;
import cc.fenlabex.printservice.tool.SPUtils;
import cc.fenlabex.printservice.ui.launcher.LauncherActivity;
import cc.fenlabex.printservice.ui.main.MainActivity;
import cc.fenlabex.printservice.ui.settings.SettingsFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensSettingsThatKeepTheReceiptWidth() {
        Intent next;
        try (ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup()) {
            // Advancing the main looper by 1400 ms and then by 100 more pins the splash delay:
            // nothing has started at 1400 ms, but the main activity has started by 1500 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
            assertNull(shadowOf(launcher.get()).peekNextStartedActivity());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(launcher.get()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(launcher.get().isFinishing());
        }
        // leaving during the splash opens nothing
        try (ActivityController<LauncherActivity> left = Robolectric.buildActivity(LauncherActivity.class).setup()) {
            // Tearing the launcher down before its delay runs out, then idling past the full
            // delay, checks that no start happens once the launcher is gone.
            left.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            assertNull(shadowOf(left.get()).peekNextStartedActivity());
        }
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup()) {
            MainActivity activity = main.get();
            Fragment settings = activity.getSupportFragmentManager().findFragmentById(R.id.fl_container);
            assertTrue(settings instanceof SettingsFragment);
            // adding the shown fragment again keeps one stack entry, which back doesn't pop
            activity.addFragmentToActivity(settings, R.id.fl_container);
            activity.popFragment();
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(settings, activity.getSupportFragmentManager().findFragmentById(R.id.fl_container));
            // Robolectric starts each test with empty preferences, so these placeholder name and
            // MAC texts are what shows before any printer is chosen.
            assertEquals("UNKNOW", ((TextView) activity.findViewById(R.id.tv_ble_name)).getText().toString());
            assertEquals("00:00:00:00:00:00", ((TextView) activity.findViewById(R.id.tv_ble_mac)).getText().toString());
            assertTrue(((RadioButton) activity.findViewById(R.id.rb_receipt_80mm)).isChecked());
            activity.findViewById(R.id.rb_receipt_58mm).performClick();
            // The default passed here is 80, so reading 58 proves the click stored a value rather
            // than the default coming back.
            assertEquals(58, SPUtils.get(activity, "receipt_width", 80));
        }
        // Built without an intent, a fresh main activity reads the stored width, so the 58 mm
        // button is checked and the 80 mm one is not.
        try (ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup()) {
            assertTrue(((RadioButton) again.get().findViewById(R.id.rb_receipt_58mm)).isChecked());
            assertFalse(((RadioButton) again.get().findViewById(R.id.rb_receipt_80mm)).isChecked());
        }
    }
}
