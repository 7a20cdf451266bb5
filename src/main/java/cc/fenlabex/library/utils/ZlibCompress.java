/*
 * Zlib helpers: two compress routines, one streaming to an OutputStream and one returning a byte
 * array, plus a decompress that inflates a zlib file into a text file. Each routine creates its
 * own Deflater or inflater stream, so no state is shared between calls. Errors in the compress
 * routines are printed rather than thrown, while decompress rethrows.
 */
package cc.fenlabex.library.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class ZlibCompress {

    /**
     * Writes the whole input through a DeflaterOutputStream. finish emits the remaining compressed
     * data and the zlib trailer. The wrapper is not closed, so the caller's stream stays open. On
     * IOException the trace is printed and the method returns normally.
     */
    public static void compress(byte[] input, OutputStream out) {
        DeflaterOutputStream defl = new DeflaterOutputStream(out);
        try {
            defl.write(input, 0, input.length);
            defl.finish();
            defl.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns zlib-wrapped deflate output at the default level. On an exception it returns the
     * original input bytes unchanged.
     */
    public static byte[] compress(byte[] data) {
        byte[] output;

        Deflater compresser = new Deflater();

        compresser.reset();
        compresser.setInput(data);
        // finish must come before the loop: without it, deflate returns 0 once the input is
        // consumed and finished() never becomes true.
        compresser.finish();
        // The initial capacity is the input length; ByteArrayOutputStream grows if compressed
        // output is larger, such as for tiny or random input.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
        try {
            byte[] buf = new byte[1024];
            while (!compresser.finished()) {
                // deflate returns how many bytes it wrote into buf, from 0 to 1024, and only that
                // many are copied.
                int i = compresser.deflate(buf);
                bos.write(buf, 0, i);
            }
            output = bos.toByteArray();
        } catch (Exception e) {
            output = data;
            e.printStackTrace();
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Releases the Deflater's native memory; it is reached on both the success and the
        // exception path.
        compresser.end();
        return output;
    }

    /**
     * Inflates a zlib file line by line, using the default charset. The output path is filePath
     * without its ".zip" suffix, and each line ends with the platform separator. A path without
     * that suffix, a missing file or corrupt data throws, and no partial output is left.
     */
    public static void decompress(String filePath) throws IOException {
        BufferedReader reader = null;
        BufferedWriter writer = null;
        File file = null;

        try {
            // The input file is opened before the suffix check, so a missing file throws before
            // any output file is created.
            reader = new BufferedReader(new InputStreamReader(new InflaterInputStream(new FileInputStream(new File(filePath)))));
            // Only a trailing .zip is stripped: "/sdcard/a.txt.zip" becomes "/sdcard/a.txt", while
            // "a.zip.bak" stays unchanged and is rejected below.
            String fileName = filePath.replaceAll("\\.zip$", "");
            if (fileName.equals(filePath)) {
                throw new IOException("no .zip suffix: " + filePath);
            }
            // The argument is evaluated before FileWriter opens, so file is set even if opening
            // fails, and the catch then deletes only the path this call targeted.
            writer = new BufferedWriter(new FileWriter(file = new File(fileName)));
            String output;
            // readLine strips each terminator, so CRLF input is rewritten with the platform
            // separator.
            while ((output = reader.readLine()) != null) {
                writer.write(output);
                writer.newLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (file != null) {
                file.delete();
            }
            throw e;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (writer != null) {
                try {
                    // Closing the writer flushes its buffer; lines still buffered are written only
                    // here.
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
