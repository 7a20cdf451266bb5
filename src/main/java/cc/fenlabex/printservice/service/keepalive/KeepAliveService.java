/*
 * A scheduled job that runs the same liveness check as KeepAliveReceive: each time the job runs,
 * it starts SNService unless GpUtils finds it already running.
 */
package cc.fenlabex.printservice.service.keepalive;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.util.Log;

import cc.fenlabex.printservice.service.SNService;
import cc.fenlabex.printservice.tool.GpUtils;

public class KeepAliveService extends JobService {
    private static final String TAG = KeepAliveService.class.getName();

    public KeepAliveService() {
    }

    public boolean onStartJob(JobParameters parameters) {
        if (!GpUtils.isServiceRunning(this, SNService.class.getName())) {
            startService(new Intent(this, SNService.class));
        }
        Log.i(TAG, "onStartJob()");
        // Returning false tells the scheduler the work finished inside this call, so jobFinished
        // never needs to be called.
        return false;
    }
    public boolean onStopJob(JobParameters parameters) {
        Log.i(TAG, "onStopJob()");
        // Returning false asks the scheduler not to reschedule a job that was stopped early.
        return false;
    }
}
