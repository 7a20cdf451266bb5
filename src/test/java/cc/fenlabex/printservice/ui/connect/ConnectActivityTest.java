/*
 * Robolectric tests of the printer-picking flow opened from the main screen. Tapping the printer
 * row asks for permissions and, once they are granted, starts Bluetooth discovery. The list then
 * holds bonded and discovered devices, and tapping a row connects to it, saves it and schedules a
 * periodic keep-alive job. Shared helpers build shadow devices, deliver discovery broadcasts and
 * search view trees for text. Printer.disconnect runs after each test so that a connection made in
 * one test is not seen by the next.
 */
package cc.fenlabex.printservice.ui.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import cc.fenlabex.printservice.Printer;
import cc.fenlabex.printservice.R;
import cc.fenlabex.printservice.service.keepalive.KeepAliveService;
import cc.fenlabex.printservice.tool.DeviceConnFactoryManager;
import cc.fenlabex.printservice.tool.SPUtils;
import cc.fenlabex.printservice.ui.main.MainActivity;
import cc.fenlabex.printservice.widget.LoadingDialog;

import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {

    /**
     * The order matters because onRequestPermissionsResult pairs each name with the result at the
     * same index. In the denied test, the first result therefore refuses coarse location.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @After
    public void disconnect() {
        Printer.disconnect();
    }

    /**
     * Sets the name, type and bond state on a Robolectric shadow device. These fields are what
     * decide below whether a device gets a row in the list.
     */
    private static BluetoothDevice device(String mac, String name, int type, int bondState) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    private static void found(Context context, BluetoothDevice device) {
        // Sends the broadcast the system sends for each discovered device. Idling the main looper
        // afterwards makes the activity's receiver run before the caller asserts.
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given string, stopping at the
     * first match. It is used for status texts whose view id the test does not name. A non-text
     * leaf or an empty group gives false.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void listsPrintersAndConnectsTheTappedOne() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Two classic, bonded devices are present before discovery starts. The one at Printer.MAC
        // is the one tapped later.
        shadowOf(adapter).setBondedDevices(Set.of(
                device(Printer.MAC, "Printer-1", BluetoothDevice.DEVICE_TYPE_CLASSIC, BluetoothDevice.BOND_BONDED),
                device("00:11:22:33:44:66", "Printer-16-chars", BluetoothDevice.DEVICE_TYPE_CLASSIC, BluetoothDevice.BOND_BONDED)));
        Printer.bytes();
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = main.get();
            activity.findViewById(R.id.ll_printer_device).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric does not answer permission requests, so the test checks the request code
            // (1) and passes that same code back by calling the result method directly.
            assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
            int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
            activity.onRequestPermissionsResult(1, PERMISSIONS, granted);
            // Discovery starts only once all three permissions are granted. The denied test checks
            // the opposite case.
            assertTrue(adapter.isDiscovering());

            BluetoothDevice dual = device("00:11:22:33:44:77", "POS-58", BluetoothDevice.DEVICE_TYPE_DUAL, BluetoothDevice.BOND_NONE);
            // The dual-mode device is announced twice. With a single row for it below, this shows
            // that a repeat does not add a duplicate.
            found(activity, dual);
            found(activity, dual);
            found(activity, device("00:11:22:33:44:88", "LE-Printer", BluetoothDevice.DEVICE_TYPE_LE, BluetoothDevice.BOND_NONE));
            found(activity, device("00:11:22:33:44:99", "Headset", BluetoothDevice.DEVICE_TYPE_CLASSIC, BluetoothDevice.BOND_NONE));
            RecyclerView list = activity.findViewById(R.id.rv_ble_list);
            // A RecyclerView binds no view holders until it is measured and laid out. Without the
            // fixed 480 by 800 layout, findViewHolderForAdapterPosition would return null.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            // Only two rows result: Printer-1 first, then the dual device. The second bonded
            // device, the low-energy printer and the headset get no row.
            assertEquals(2, list.getAdapter().getItemCount());
            View row = list.findViewHolderForAdapterPosition(0).itemView;
            assertEquals("Printer-1", text(row, R.id.tv_title));
            assertEquals(Printer.MAC, text(row, R.id.tv_sub_title));
            assertEquals("00:11:22:33:44:77", text(list.findViewHolderForAdapterPosition(1).itemView, R.id.tv_sub_title));

            row.performClick();
            // the labels refresh last, after the name and MAC are saved and the job is scheduled
            Printer.await(() -> Printer.MAC.equals(text(activity.getWindow().getDecorView(), R.id.tv_ble_mac)));
            // Because the MAC label is the last thing to update, every check from here on can run
            // as soon as the wait returns.
            assertEquals(Printer.MAC, SPUtils.get(activity, "bluetooth_mac", ""));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof LoadingDialog);
            // A LoadingDialog was the last dialog created during the connect, and it is already
            // hidden once the connection is made.
            assertFalse(dialog.isShowing());
            assertTrue(shows(activity.getWindow().getDecorView(), activity.getString(R.string.str_connected)));
            assertEquals("Printer-1", text(activity.getWindow().getDecorView(), R.id.tv_ble_name));
            // getPendingJob gives null if no job with id 1000 is scheduled, so the next line would
            // then fail with a NullPointerException rather than an assertion.
            JobInfo job = ((JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1000);
            assertEquals(KeepAliveService.class.getName(), job.getService().getClassName());
            assertTrue(job.isPeriodic());

            // Closing the port directly on the connection manager, then idling, must bring the
            // disconnected status text onto the screen.
            DeviceConnFactoryManager.getDeviceConnFactoryManager().closePort();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shows(activity.getWindow().getDecorView(), activity.getString(R.string.str_disconnect)));

            // The toolbar's navigation button is an ImageButton child. Clicking each ImageButton
            // closes the list, so its RecyclerView is no longer in the activity.
            ViewGroup toolbar = activity.findViewById(R.id.toolbar);
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                if (toolbar.getChildAt(i) instanceof ImageButton) {
                    toolbar.getChildAt(i).performClick();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(activity.findViewById(R.id.rv_ble_list));
        }
    }

    @Test
    public void deniedPermissionsWarnAndBackCloses() {
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = main.get();
            activity.findViewById(R.id.ll_printer_device).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Refusing a single permission is enough to show the warning dialog and leave
            // discovery off.
            activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED,
                    PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(warning.isShowing());
            assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
            warning.dismiss();

            // A failed-state broadcast alone, with no device, drives the screen to its
            // connect-failed text.
            activity.sendBroadcast(new Intent(DeviceConnFactoryManager.ACTION_CONN_STATE)
                    .putExtra(DeviceConnFactoryManager.STATE, DeviceConnFactoryManager.CONN_STATE_FAILED));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shows(activity.getWindow().getDecorView(), activity.getString(R.string.str_connect_fail)));
            // A return of true means the activity took the back key. The list is gone after the
            // looper runs.
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(activity.findViewById(R.id.rv_ble_list));
        }
    }
}
