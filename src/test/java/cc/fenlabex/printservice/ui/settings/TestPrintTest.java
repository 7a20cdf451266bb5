/*
 * Robolectric tests of the settings screen's test-print button. With a saved printer, a click
 * connects and sends a greeting, and a second click reuses the open connection. With no printer
 * saved, a click broadcasts a failed connection state and the connection manager reports not
 * connected. Printer.disconnect runs after each test so that no connection carries over.
 */
package cc.fenlabex.printservice.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Looper;

import cc.fenlabex.printservice.Printer;
import cc.fenlabex.printservice.R;
import cc.fenlabex.printservice.tool.DeviceConnFactoryManager;
import cc.fenlabex.printservice.ui.main.MainActivity;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TestPrintTest {

    @After
    public void disconnect() {
        Printer.disconnect();
    }

    @Test
    public void testPrintSendsWelcomeToTheSavedPrinter() throws Exception {
        // The returned stream collects the bytes sent to the saved printer, which the test decodes
        // as GBK.
        ByteArrayOutputStream printer = Printer.saved("P1");
        // Each connection state broadcast while the test runs is appended to this list, which is
        // compared with the expected state codes.
        List<Integer> states = Printer.states();
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup()) {
            main.get().findViewById(R.id.tv_test).performClick();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Welcome!\n\n\n", printer.toString("GBK"));
            // A single connected state shows that the first print opened the port exactly once.
            assertEquals(List.of(DeviceConnFactoryManager.CONN_STATE_CONNECTED), states);
            // connected: a second test print goes out on the same port
            main.get().findViewById(R.id.tv_test).performClick();
            // No looper idle comes before this check, so the second greeting is written straight
            // to the open port.
            assertEquals("Welcome!\n\n\nWelcome!\n\n\n", printer.toString("GBK"));
        }
    }

    @Test
    public void testPrintWithoutPrinterBroadcastsTheFailure() {
        List<Integer> states = Printer.states();
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup()) {
            main.get().findViewById(R.id.tv_test).performClick();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of(DeviceConnFactoryManager.CONN_STATE_FAILED), states);
            assertFalse(DeviceConnFactoryManager.getDeviceConnFactoryManager().getConnState());
        }
    }
}
