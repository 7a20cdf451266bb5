/*
 * Checks that starting the app starts UpdateService and binds exactly one service connection, and
 * that App.isAppDebug() follows the package's FLAG_DEBUGGABLE bit.
 */
package cc.fenlabex.printservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import cc.fenlabex.printservice.service.update.UpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void bindsTheUpdateServiceAndTellsADebuggableBuild() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(UpdateService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        assertFalse(App.isAppDebug());
        // The flag is set on the package info that the shadow package manager holds, after the app
        // has started. The true result that follows shows isAppDebug() reads the flag on each
        // call, not once at startup.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(App.isAppDebug());
    }
}
