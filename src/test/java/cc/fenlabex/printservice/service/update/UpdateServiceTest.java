/*
 * Checks UpdateService's download path against a local MockWebServer. The bound UpdateBind starts
 * a download, and a dropped connection leaves a waiting-for-network notification. A later
 * connectivity broadcast with Wi-Fi up retries it, saves the file and starts the package
 * installer. The notification under the service's id is read back to follow each stage.
 */
package cc.fenlabex.printservice.service.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import cc.fenlabex.printservice.Printer;
import cc.fenlabex.printservice.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

    /**
     * Each test instance gets its own server, which stop() shuts down.
     */
    private final MockWebServer server = new MockWebServer();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private String notificationText() {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(UpdateService.NOTIFACATION_ID);
        // Returning null while nothing is posted lets await() poll before the first notification
        // exists.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void downloadWaitsForTheNetworkThenInstalls() throws Exception {
        // Responses are served in order: the first attempt is cut off at once, and the retry gets
        // the three-byte body.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        server.enqueue(new MockResponse().setBody("APK"));
        UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
        UpdateService.UpdateBind bind = (UpdateService.UpdateBind) service.onBind(new Intent());
        File dir = new File(app.getCacheDir(), "update");
        bind.download(server.url("/app.apk").toString(), dir.getPath(), "app", ".apk");
        String waiting = app.getString(R.string.str_wait_network_connect);
        Printer.await(() -> waiting.equals(notificationText()));
        // A failed attempt must not leave the bind reporting a download in progress.
        assertFalse(bind.isDownload());

        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // All networks are replaced by one connected Wi-Fi network, and mTypeName is set directly
        // so that getTypeName() reports WIFI.
        connectivity.clearAllNetworks();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        connectivity.addNetwork(ShadowNetwork.newInstance(1), wifi);
        // This broadcast is what triggers the retry.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Printer.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // NEW_TASK is required to start an activity from a service context.
        assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The install URI must be readable through the content resolver and must give back the
        // downloaded bytes.
        try (InputStream apk = app.getContentResolver().openInputStream(install.getData())) {
            assertEquals("APK", new String(apk.readAllBytes()));
        }
        // The file is named from the given name and suffix, inside the given directory.
        assertEquals("APK", Files.readString(new File(dir, "app.apk").toPath()));
        assertEquals(app.getString(R.string.str_download_complete), notificationText());
        assertFalse(bind.isDownload());

        // a later network change doesn't start the finished download again
        NotificationCompat.Builder builder = service.builder;
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The builder field is compared by identity; the same object after another broadcast shows
        // that no new run replaced it.
        assertSame(builder, service.builder);
    }
}
