/*
 * Gives the Robolectric tests a fake Bluetooth printer and tools to read what it received. saved()
 * stores the printer in the app's preferences and returns the byte buffer of its shadowed socket.
 * await() pumps the main looper while the app prints on background threads, and escCommands()
 * parses the collected bytes. pdf() builds input documents, and states() records the connection
 * broadcasts.
 */
package cc.fenlabex.printservice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import cc.fenlabex.printservice.tool.DeviceConnFactoryManager;
import cc.fenlabex.printservice.tool.SPUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.RuntimeEnvironment;

/**
 * The printer of the tests: Robolectric's Bluetooth socket, whose bytes are kept.
 */
public final class Printer {

    /**
     * saved(), bytes() and the stored preferences all use this one address, so the app's
     * connection and the shadowed socket name the same remote device.
     */
    public static final String MAC = "00:11:22:33:44:55";

    /**
     * Saves this printer as the app's and gives every byte the app will send to it.
     */
    public static ByteArrayOutputStream saved(String name) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // These are the keys the app reads the printer from; SNPrintServiceTest lists no printer
        // until they are stored.
        SPUtils.put(app, "bluetooth_name", name);
        SPUtils.put(app, "bluetooth_mac", MAC);
        return bytes();
    }

    public static ByteArrayOutputStream bytes() throws Exception {
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // An unconnected PipedOutputStream throws on write, so both write methods go to the buffer
        // instead and flush does nothing.
        shadowOf(socket).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(int b) {
                bytes.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                bytes.write(b, off, len);
            }

            @Override
            public void flush() {
            }
        });
        return bytes;
    }

    /** The connection states the app broadcasts from now on. */
    public static List<Integer> states() {
        List<Integer> states = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the STATE extra is recorded as 0, and entries only appear
                // when the main looper runs.
                states.add(intent.getIntExtra(DeviceConnFactoryManager.STATE, 0));
            }
        }, new IntentFilter(DeviceConnFactoryManager.ACTION_CONN_STATE));
        return states;
    }

    /** The shared connection outlives a test: each test that connects ends with this. */
    public static void disconnect() {
        DeviceConnFactoryManager manager = DeviceConnFactoryManager.getDeviceConnFactoryManager();
        if (manager.getConnState()) {
            manager.closePort();
        }
    }

    /** Runs the main looper until the background work makes condition true (10 s at most). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // A condition that is already true skips the loop. Otherwise each pass runs the posted
        // main-thread work, then sleeps 10 ms so background threads can progress.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle delivers work posted just as the loop ended, and the assertion fails the
        // test if the deadline passed first.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** Writes a two-page PDF of 200 x 300 pt, each page with a black bar at its top. */
    public static File pdf(File file) throws Exception {
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < 2; i++) {
                PDPage page = new PDPage(new PDRectangle(200, 300));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    // PDF coordinates grow upward, so a 50 pt rectangle starting at y 250 on a 300
                    // pt page covers its top; fill() uses the default black.
                    content.addRect(0, 250, 200, 50);
                    content.fill();
                }
            }
            document.save(file);
        }
        return file;
    }

    /**
     * The ESC/POS commands a printer got: "init", "raster WIDTHBYTESxHEIGHT" (with " ink" when a
     * dot is black) and "feed N".
     */
    public static List<String> escCommands(byte[] bytes) {
        List<String> commands = new ArrayList<>();
        int i = 0;
        while (i < bytes.length) {
            // Commands are recognised by their first bytes, and i moves past each whole command: 2
            // bytes for init, 3 for feed with the count in the third byte, and 8 plus the image
            // for raster.
            if (bytes[i] == 0x1b && bytes[i + 1] == 0x40) {
                commands.add("init");
                i += 2;
            } else if (bytes[i] == 0x1b && bytes[i + 1] == 0x64) {
                commands.add("feed " + bytes[i + 2]);
                i += 3;
            } else if (bytes[i] == 0x1d && bytes[i + 1] == 0x76 && bytes[i + 2] == 0x30 && bytes[i + 3] == 0) {
                // Bytes per row and rows are little-endian 16-bit values: 72x864 arrives as 48 00
                // 60 03 and is followed by 72 x 864 = 62208 image bytes.
                int width = (bytes[i + 4] & 0xff) | (bytes[i + 5] & 0xff) << 8;
                int height = (bytes[i + 6] & 0xff) | (bytes[i + 7] & 0xff) << 8;
                boolean ink = false;
                for (int d = i + 8; d < i + 8 + width * height; d++) {
                    ink |= bytes[d] != 0;
                }
                commands.add("raster " + width + "x" + height + (ink ? " ink" : ""));
                i += 8 + width * height;
            } else {
                throw new AssertionError("not an ESC/POS command at byte " + i);
            }
        }
        return commands;
    }
}
