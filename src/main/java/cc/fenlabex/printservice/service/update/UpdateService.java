/*
 * A bound service that downloads a file through Internet and tracks the download in a
 * notification. Binding registers a connectivity receiver, gets the NotificationManager and
 * creates the Internet client; unbinding unregisters the receiver, so a client must bind before
 * calling download. UpdateBind.download starts a download unless the static isDownloading flag is
 * set. The request's url, dir, name and suffix are kept in fields so that NetWorkStateReceiver can
 * start the same download again when a network comes up after a failure. Progress updates the
 * notification at most once every two seconds, and completion adds an install action and opens the
 * install intent.
 */
package cc.fenlabex.printservice.service.update;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import cc.fenlabex.library.net.Internet;
import cc.fenlabex.printservice.R;
import cc.fenlabex.printservice.tool.GpUtils;

import java.io.File;

public class UpdateService extends Service {
    private final static String TAG = UpdateService.class.getSimpleName();
    private UpdateBind bind = new UpdateBind();
    /**
     * Computed once when the class loads, by casting the millisecond clock to int, so every
     * download in this process posts to and replaces the same notification.
     */
    public final static int NOTIFACATION_ID = (int) System.currentTimeMillis();
    private static final String GROUP_ID = "printbei";
    /**
     * Derived from the group id; the channel is created only if it doesn't already exist.
     */
    private static final String CHANNEL_ID = GROUP_ID + "_cannel_id";
    public NotificationManager notificationManager;//通知管理
    private NetWorkStateReceiver netWorkStateReceiver;
    public NotificationCompat.Builder builder;
    private static Notification notification;
    /**
     * Static and volatile so the bind calls, the download callbacks and the receiver all see one
     * flag; it is set true only in onStart and set false on completion or failure.
     */
    private static volatile boolean isDownloading = false;

    private Internet internet;


    public static final int UPDATE_COMPLETE = 135;

    public UpdateService() {
    }


    @Override
    public IBinder onBind(Intent intent) {
        // A new receiver is registered on each bind and unregistered in onUnbind.
        netWorkStateReceiver = new NetWorkStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(netWorkStateReceiver, filter);
        // notificationManager and internet are assigned only here, so download relies on a prior
        // bind.
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        internet = new Internet();
        return bind;
    }

    /**
     * The last requested download, kept for the network receiver's retry; url is cleared when a
     * download completes.
     */
    private String url;
    private String dir;
    private String name;
    private String suffix;
    private Internet.DownloadCallback downloadCallback;

    @SuppressLint("NewApi")
    private void download(String url, String dir, String name, String suffix, Internet.DownloadCallback downloadCallback) {
        this.url = url;
        this.dir = dir;
        this.name = name;
        this.suffix = suffix;
        this.downloadCallback = downloadCallback;

        // Made before the download starts, so that a failure before any byte also has its
        // notification.
        //创建消息通道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is named after the download's file name and uses maximum importance.
            createNotificationChannel(notificationManager, CHANNEL_ID,
                    name, NotificationManager.IMPORTANCE_MAX, "", GROUP_ID);
        }
        //创建通知
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
        } else {
            builder = new NotificationCompat.Builder(getApplicationContext());
        }
        builder.setSmallIcon(R.mipmap.ic_launcher);
        // A determinate progress bar with a maximum of 100, starting at 0.
        builder.setProgress(100, 0, false);
        builder.setContentTitle(UpdateService.this.getString(R.string.str_update_printservice));
        builder.setContentText(UpdateService.this.getString(R.string.str_downloading));
        builder.setNumber(1);
        // Ongoing so the user can't dismiss it during the download; alert-once keeps the repeated
        // progress updates from alerting again.
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);

        internet.download(url, dir, name, suffix, new Internet.DownloadCallback() {
            private long time;

            @Override
            public void onStart(long fileSize) {
                // The flag is set only once the transfer reports its start, not when download is
                // called.
                isDownloading = true;
                if (downloadCallback != null) {
                    downloadCallback.onStart(fileSize);
                }
                // The first notify for this download happens here, not when the builder is made.
                notificationManager.notify(NOTIFACATION_ID, builder.build());

                time = System.currentTimeMillis();
            }

            @Override
            public void onDownloading(int progress) {
                // Throttles updates: with onStart at 0 ms, progress at 1500 ms is skipped,
                // progress at 2100 ms is posted and resets the timer, and the next post comes no
                // sooner than 4100 ms; the caller's callback is throttled in the same way.
                if (System.currentTimeMillis() - time > 2000) {
                    if (downloadCallback != null) {
                        downloadCallback.onDownloading(progress);
                    }
                    Log.e("progress", String.valueOf(progress));
                    builder.setProgress(100, progress, false);
                    builder.setOngoing(true);
                    notificationManager.notify(NOTIFACATION_ID, builder.build());
                    time = System.currentTimeMillis();
                }
            }

            @Override
            public void onComplete() {
                if (downloadCallback != null) {
                    downloadCallback.onComplete();
                }

                isDownloading = false;
                // a finished download isn't fetched again when the network changes
                UpdateService.this.url = null;

                // The path joins dir, name and suffix; for example, dir "/data/x", name "app" and
                // suffix ".apk" give "/data/x/app.apk".
                Intent intent = GpUtils.getInstallIntent(UpdateService.this.getApplication(), new File(dir + File.separator + name + suffix));
                // Uses request code UPDATE_COMPLETE; FLAG_UPDATE_CURRENT keeps an existing
                // PendingIntent with that code and replaces its extras.
                PendingIntent pendingIntent = PendingIntent.getActivity(UpdateService.this.getApplication(), UPDATE_COMPLETE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                builder.addAction(new NotificationCompat.Action(R.mipmap.ic_launcher, UpdateService.this.getString(R.string.str_update_printservice), pendingIntent));
                // Passing 0, 0 and false removes the progress bar.
                builder.setProgress(0, 0, false);
                builder.setContentText(UpdateService.this.getString(R.string.str_download_complete));
                notification = builder.build();
                builder.setOngoing(true);
                // The assignment replaces all flags with FLAG_ONGOING_EVENT, so the finished
                // notification stays until cancelled in code.
                notification.flags = Notification.FLAG_ONGOING_EVENT;
                notificationManager.notify(NOTIFACATION_ID, notification);
                // Opens the install screen right away, in addition to the action on the
                // notification.
                UpdateService.this.startActivity(intent);
            }

            @Override
            public void onMaximumDownloadsExceeded(int size) {
                if (downloadCallback != null) {
                    downloadCallback.onMaximumDownloadsExceeded(size);
                }
            }

            @Override
            public void onFail(Exception e) {
                if (downloadCallback != null) {
                    downloadCallback.onFail(e);
                }

                // url and the other fields are kept, so the next connectivity broadcast can
                // restart the same download.
                isDownloading = false;
                e.printStackTrace();
                listenerNetworkChange();
                builder.setProgress(0, 0, false);
                builder.setContentText(UpdateService.this.getString(R.string.str_wait_network_connect));
                // The notification stays ongoing and shows the waiting text with no progress bar.
                notificationManager.notify(NOTIFACATION_ID, builder.build());
            }
        });
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private static void createNotificationChannel(NotificationManager notificationManager, String channelId, String channelName, int importance, String description, String groupId) {
        notificationManager.createNotificationChannelGroup(new NotificationChannelGroup(groupId, groupId));
        // Returns if the channel already exists, so the settings below apply only when the channel
        // is first created.
        if (notificationManager.getNotificationChannel(channelId) != null) {
            return;
        }
        //适配安卓8.0通知
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        notificationChannel.enableLights(true);
        notificationChannel.enableVibration(true);
        notificationChannel.setLightColor(Color.RED);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationChannel.setShowBadge(true);
        notificationChannel.setBypassDnd(true);
        // Values are durations in ms, alternating off and on: 100 off, 200 on, 300 off, 400 on.
        notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400});
        notificationChannel.setDescription(description);
        notificationChannel.setGroup(groupId);
        notificationManager.createNotificationChannel(notificationChannel);

    }

    private void listenerNetworkChange() {

    }

    public class UpdateBind extends Binder {
        public void download(String url, String dir, String name, String suffix) {
            // A request made while a download is running is dropped, and the caller gets no
            // callback.
            if (!isDownloading) {
                UpdateService.this.download(url, dir, name, suffix, null);
            }
        }

        public void download(String url, String dir, String name, String suffix, Internet.DownloadCallback downloadCallback) {
            if (!isDownloading) {
                UpdateService.this.download(url, dir, name, suffix, downloadCallback);
            }
        }

        public boolean isDownload() {
            return isDownloading;
        }

    }


    @Override
    public boolean onUnbind(Intent intent) {
        System.out.println("onUnbind()");
        // Pairs with the registration in onBind; unregistering a receiver that isn't registered
        // throws IllegalArgumentException.
        unregisterReceiver(netWorkStateReceiver);
        return super.onUnbind(intent);

    }

    @Override
    public void onDestroy() {
        System.out.println("UpdateService onDestroy()");
        super.onDestroy();
    }

    public class NetWorkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            System.out.println("网络状态发生变化");
            // Ignores network changes while a download is running.
            if (isDownloading) {
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                System.out.println("API level 大于23");
                //获得ConnectivityManager对象
                ConnectivityManager connMgr = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                //获取所有网络连接的信息
                Network[] networks = connMgr.getAllNetworks();
                //通过循环将网络信息逐个取出来
                for (int i = 0; i < networks.length; i++) {
                    //获取ConnectivityManager对象对应的NetworkInfo对象
                    NetworkInfo networkInfo = connMgr.getNetworkInfo(networks[i]);
                    // The first network whose type name contains WIFI or MOBILE and is connected
                    // and available ends the loop, so one broadcast starts at most one download,
                    // and only when all four saved fields are non-empty; after a completion url is
                    // null, so nothing restarts.
                    if ((networkInfo.getTypeName().contains("WIFI") || networkInfo.getTypeName().contains("MOBILE"))
                            && networkInfo.isConnected() && networkInfo.isAvailable()) {
                        //连接成功，进行下载文件的操作
                        if (url != null && dir != null && name != null && suffix != null && !url.isEmpty() && !dir.isEmpty() && !name.isEmpty() && !suffix.isEmpty()) {
                            download(url, dir, name, suffix, downloadCallback);
                        }
                        return;
                    }
                }

            } else {
                ConnectivityManager manager = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                // Taken together, the three branches retry when wifi, mobile or both are
                // connected, and each also requires mobile to be available.
                if (wifi.isConnected() && mobile.isConnected() && mobile.isAvailable()) {
                    //连接成功，进行下载文件的操作
                    if (url != null && dir != null && name != null && suffix != null && !url.isEmpty() && !dir.isEmpty() && !name.isEmpty() && !suffix.isEmpty()) {
                        download(url, dir, name, suffix, downloadCallback);
                    }
                } else if (wifi.isConnected() && !mobile.isConnected() && mobile.isAvailable()) {
                    //连接成功，进行下载文件的操作
                    if (url != null && dir != null && name != null && suffix != null && !url.isEmpty() && !dir.isEmpty() && !name.isEmpty() && !suffix.isEmpty()) {
                        download(url, dir, name, suffix, downloadCallback);
                    }
                } else if (!wifi.isConnected() && mobile.isConnected() && mobile.isAvailable()) {
                    //连接成功，进行下载文件的操作
                    if (url != null && dir != null && name != null && suffix != null && !url.isEmpty() && !dir.isEmpty() && !name.isEmpty() && !suffix.isEmpty()) {
                        download(url, dir, name, suffix, downloadCallback);
                    }
                }

            }
        }
    }


}
