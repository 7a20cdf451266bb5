/*
 * Opens a serial device node through a native library and exposes the returned file descriptor as
 * a Java input and output stream. If the node is not both readable and writable, the constructor
 * first runs chmod through su, then calls the native open with the path, baud rate and flags. A
 * null descriptor becomes an IOException. Both streams wrap that single descriptor, and close is
 * native.
 */
package cc.fenlabex.library.utils;

import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPortControl {

    private static final String TAG = "SerialPortControl";
    private FileDescriptor mFd;
    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;

    public SerialPortControl(File device, int baudrate, int flags) throws SecurityException, IOException {

        // With a null device the constructor returns early, leaving every field null, so both
        // getters then return null.
        if (device == null) return;

        if (!device.canRead() || !device.canWrite()) {
            Process su = null;
            try {
                su = Runtime.getRuntime().exec("su");
                String cmd = "chmod 666 " + device.getAbsolutePath() + "\n" + "exit\n";
                su.getOutputStream().write(cmd.getBytes());
                // Closing flushes the command to su, which otherwise waits for it forever.
                su.getOutputStream().close();
                if ((su.waitFor() != 0) || !device.canRead() || !device.canWrite()) {
                }
            } catch (Exception e) {
                // Failures of the su step are only logged, so construction goes on to the native
                // open regardless.
                Log.e(TAG, "SerialPortControl.class use shell command error", e);
            } finally {
                // destroy also closes the process's remaining streams
                if (su != null) su.destroy();
            }
        }

        mFd = open(device.getAbsolutePath(), baudrate, flags);
        if (mFd == null) {
            Log.e(TAG, "native open returns null");
            throw new IOException();
        }
        // Both streams are built on the same descriptor, so reads and writes go to the one open
        // device.
        mFileInputStream = new FileInputStream(mFd);
        mFileOutputStream = new FileOutputStream(mFd);
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    private native FileDescriptor open(String path, int baudrate, int flags);

    public native void close();

    static {
        // Loads the serial_port native library when the class is initialised; open and close are
        // implemented there.
        System.loadLibrary("serial_port");
    }
}
