/*
 * Turns a string into a compact text form and back again. compress deflates the UTF-8 bytes at
 * best compression and passes them through EncodeUtils with mode byte 1; decompress decodes with
 * the same mode byte and inflates. Both return null for null or empty input, and decompress also
 * returns null when inflation fails.
 */
package com.huawei.hms.nearby;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class CompressionUtils {

    public static String compress(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(256);
        try {
            Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
            deflater.setInput(str.getBytes(StandardCharsets.UTF_8));
            deflater.finish();

            byte[] tmp = new byte[256];
            // Drains the deflater in 256-byte chunks until it reports finished. The output stream
            // grows as needed, so compressed data longer than 256 bytes simply takes several
            // passes.
            while (!deflater.finished()) {
                int amount = deflater.deflate(tmp);
                outputStream.write(tmp, 0, amount);
            }
            deflater.end();

            return EncodeUtils.encode(outputStream.toByteArray(), (byte) 1);
        } finally {
            IoUtils.closeQuietly(outputStream);
        }
    }

    public static String decompress(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }

        // Must use the same mode byte that compress passed to EncodeUtils.encode.
        byte[] inBytes = EncodeUtils.decode(str, (byte) 1);

        Inflater inflater = new Inflater();
        inflater.setInput(inBytes);

        byte[] buf = new byte[256];
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(256);
        String result = null;
        try {
            while (!inflater.finished()) {
                int decompressDataByte = inflater.inflate(buf);
                // Producing zero bytes while the inflater still wants input or a preset dictionary
                // means the data is truncated or needs a dictionary that is never supplied.
                // Without this throw, finished() would never turn true and the loop would spin
                // forever.
                if (decompressDataByte == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("incomplete deflate data");
                }
                outputStream.write(buf, 0, decompressDataByte);
            }
            result = outputStream.toString("UTF-8");
        } catch (DataFormatException | UnsupportedEncodingException e) {
            ApiLogger.warn("CompressionUtils", "decompress fail, " + e.getMessage());
        } finally {
            inflater.end();
            IoUtils.closeQuietly(outputStream);
        }
        return result;
    }
}
