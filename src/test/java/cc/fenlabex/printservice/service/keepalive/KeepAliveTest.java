/*
 * Checks that both the boot-completed receiver and KeepAliveService's job start SNService only
 * when the activity manager doesn't list it among the running services.
 */
package cc.fenlabex.printservice.service.keepalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cc.fenlabex.printservice.service.SNService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {

    @Test
    public void bootAndTheJobStartSnServiceOnlyWhenItIsNotRunning() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is only delivered when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SNService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, SNService.class);
        // Once SNService is listed as running, neither the job nor the boot receiver may start it
        // again.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        KeepAliveService job = Robolectric.buildService(KeepAliveService.class).create().get();
        // Null job parameters are enough for this call.
        job.onStartJob(null);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of());
        job.onStartJob(null);
        // With the list empty, the job starts SNService at once, without a looper pass.
        assertEquals(SNService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
