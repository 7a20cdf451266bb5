/*
 * Keeps the app's single printer link in a process-wide singleton. A caller sets the context and
 * MAC address through chained setters and then calls openPort. It writes with sendDataImmediately
 * and ends with closePort. openPort and closePort are synchronized, but writes are not. connState
 * is volatile so other threads see each change. State broadcasts go out only when a context has
 * been set; without one they are skipped silently.
 */
package cc.fenlabex.printservice.tool;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cc.fenlabex.printservice.callback.Callback;

import java.io.IOException;
import java.util.UUID;
import java.util.Vector;

/**
 * The one printer connection of the app: a Bluetooth SPP socket to the printer at the MAC address.
 * Every change of state is broadcast as ACTION_CONN_STATE with the int extra STATE.
 */
public class DeviceConnFactoryManager {

    private static final String TAG = "DeviceConnFactoryManager";
    public static final String ACTION_CONN_STATE = "fenlabex_sdk_action_connect_state";
    public static final String STATE = "fenlabex_sdk_connect_status";
    /**
     * These are plain int codes carried in the STATE extra; receivers compare against these
     * constants.
     */
    public static final int CONN_STATE_CONNECTED = 1152;
    public static final int CONN_STATE_DISCONNECT = 2304;
    public static final int CONN_STATE_FAILED = 576;
    /**
     * The well-known Bluetooth Serial Port Profile UUID.
     */
    private static final UUID SERIAL_PORT_SERVICE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final DeviceConnFactoryManager manager = new DeviceConnFactoryManager();

    public enum CONN_METHOD {
        BLUETOOTH
    }

    /**
     * Holds the application context, so the singleton never keeps an activity alive.
     */
    private Context context;
    private CONN_METHOD connMethod;
    private String name;
    private String macAddress;
    private BluetoothSocket socket;
    private volatile boolean connState;

    private DeviceConnFactoryManager() {
    }

    public static DeviceConnFactoryManager getDeviceConnFactoryManager() {
        return manager;
    }

    public DeviceConnFactoryManager setContext(Context context) {
        this.context = context.getApplicationContext();
        return this;
    }

    public DeviceConnFactoryManager setConnMethod(CONN_METHOD connMethod) {
        this.connMethod = connMethod;
        return this;
    }

    public DeviceConnFactoryManager setName(String name) {
        this.name = name;
        return this;
    }

    public DeviceConnFactoryManager setMacAddress(String macAddress) {
        this.macAddress = macAddress;
        return this;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public boolean getConnState() {
        return connState;
    }

    public BluetoothSocket getIo() {
        return socket;
    }

    /**
     * Connects to the printer; the callback runs only once the port is open. A failure of any kind
     * is broadcast as CONN_STATE_FAILED and never thrown.
     */
    public synchronized void openPort(Callback callback) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Discovery is cancelled because an ongoing scan slows an RFCOMM connect.
            adapter.cancelDiscovery();
            // A missing adapter or a bad address throws here, inside the try, and ends as
            // CONN_STATE_FAILED.
            socket = adapter.getRemoteDevice(macAddress).createRfcommSocketToServiceRecord(SERIAL_PORT_SERVICE);
            socket.connect();
        } catch (Exception e) {
            Log.e(TAG, "openPort " + connMethod + " " + name + " " + macAddress, e);
            // Closes any half-created socket so no stale socket remains after a failure.
            close();
            sendState(CONN_STATE_FAILED);
            return;
        }
        // The flag is set before the broadcast, so a receiver calling getConnState already reads
        // true.
        connState = true;
        sendState(CONN_STATE_CONNECTED);
        // The callback runs on the calling thread while this object's lock is still held.
        callback.callback();
    }

    public synchronized void closePort() {
        close();
        sendState(CONN_STATE_DISCONNECT);
    }

    public void sendDataImmediately(Vector<Byte> data) {
        // Unboxes the command vector into a plain array for a single write.
        byte[] bytes = new byte[data.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = data.get(i);
        }
        sendDataImmediately(bytes);
    }

    /**
     * A failed write closes the port, so the next print connects again.
     */
    public void sendDataImmediately(byte[] data) {
        try {
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            Log.e(TAG, "sendDataImmediately", e);
            // closePort also broadcasts CONN_STATE_DISCONNECT to listeners.
            closePort();
        }
    }

    private void close() {
        // Cleared first, so the state reads as disconnected even if closing the socket fails.
        connState = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close", e);
            }
            socket = null;
        }
    }

    private void sendState(int state) {
        if (context != null) {
            context.sendBroadcast(new Intent(ACTION_CONN_STATE).putExtra(STATE, state));
        }
    }
}
