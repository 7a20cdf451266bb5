/*
 * Restarts SNService from any broadcast this receiver is given, but only when GpUtils reports that
 * the service isn't already running.
 */
package cc.fenlabex.printservice.service.keepalive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cc.fenlabex.printservice.service.SNService;
import cc.fenlabex.printservice.tool.GpUtils;

public class KeepAliveReceive extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!GpUtils.isServiceRunning(context, SNService.class.getName())) {
            context.startService(new Intent(context, SNService.class));
        }
    }
}
