/*
 * Opens a serial port on a pseudo-terminal at 9600 baud, writes and flushes a short command and
 * queries the input stream, then closes the port and expects later writes to fail. A regular file
 * must be refused with an IOException.
 */
package cc.fenlabex.library.utils;

import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerialPortControlTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void opensATerminalAndRefusesAPlainFile() throws Exception {
        // a pseudo-terminal's master side stands in for the device
        SerialPortControl port = new SerialPortControl(new File("/dev/ptmx"), 9600, 0);
        port.getOutputStream().write("AT\r".getBytes());
        port.getOutputStream().flush();
        port.getInputStream().available();
        port.close();
        // Closing has to leave the output stream unusable, so even a single-byte write afterwards
        // throws.
        assertThrows(IOException.class, () -> port.getOutputStream().write(1));

        assertThrows(IOException.class, () -> new SerialPortControl(folder.newFile("not-a-tty"), 9600, 0));
    }
}
