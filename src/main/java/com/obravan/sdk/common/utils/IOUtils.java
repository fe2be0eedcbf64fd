/*
 * Null-tolerant closing and disconnecting helpers, plus reading a stream to its end as UTF-8 text.
 */
package com.obravan.sdk.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

public class IOUtils {

    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                // Close errors are swallowed, so cleanup in a finally block cannot replace the
                // original exception or result.
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Reads the stream to its end as UTF-8 text.
     */
    public static String readString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int reads;
        // Bytes are gathered first and decoded once, so a multi-byte UTF-8 character split across
        // two 4096-byte reads stays intact.
        while ((reads = in.read(buffer)) != -1) {
            out.write(buffer, 0, reads);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void disconnect(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }
}
