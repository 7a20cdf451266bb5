package cc.fenlabex.library.utils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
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

        File zip = folder.newFile("receipt.txt.zip");
        try (FileOutputStream out = new FileOutputStream(zip)) {
            ZlibCompress.compress(text.getBytes(UTF_8), out);
        }
        ZlibCompress.decompress(zip.getPath());
        assertEquals(text, Files.readString(new File(folder.getRoot(), "receipt.txt").toPath(), UTF_8));
    }
}
