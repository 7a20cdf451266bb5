/*
 * Round-trips a 200-fold repeat of mixed ASCII and Chinese text through ZlibCompress.
 * compress(byte[]) must give a stream that the JDK's InflaterInputStream reads back, and
 * compress(bytes, out) writes such a stream to a file. decompress(path) then writes the text
 * beside that file with the ".zip" suffix dropped. It must throw on a path without that suffix or
 * on data that isn't zlib.
 */
package cc.fenlabex.library.utils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.InflaterInputStream;
import java.io.ByteArrayInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZlibCompressTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void textFileRoundTrips() throws Exception {
        String text = "receipt line one\n第二行\n".repeat(200);
        byte[] packed = ZlibCompress.compress(text.getBytes(UTF_8));
        assertEquals(text, new String(new InflaterInputStream(new ByteArrayInputStream(packed)).readAllBytes(), UTF_8));

        File zip = folder.newFile("gzip.txt.zip");
        try (FileOutputStream out = new FileOutputStream(zip)) {
            ZlibCompress.compress(text.getBytes(UTF_8), out);
        }
        // The file gzip.txt.zip inflates to gzip.txt in the same temporary folder.
        ZlibCompress.decompress(zip.getPath());
        assertEquals(text, Files.readString(new File(folder.getRoot(), "gzip.txt").toPath(), UTF_8));

        // without the suffix the input itself would be the output
        File plain = folder.newFile("receipt.z");
        Files.write(plain.toPath(), packed);
        assertThrows(IOException.class, () -> ZlibCompress.decompress(plain.getPath()));
        // The refused input must be left exactly as it was written, byte for byte.
        assertArrayEquals(packed, Files.readAllBytes(plain.toPath()));
        Files.write(zip.toPath(), "not zlib".getBytes(UTF_8));
        // Removing the earlier output makes the check below see only what this failing call leaves
        // behind.
        new File(folder.getRoot(), "gzip.txt").delete();
        assertThrows(IOException.class, () -> ZlibCompress.decompress(zip.getPath()));
        assertFalse(new File(folder.getRoot(), "gzip.txt").exists());
    }
}
