/*
 * Closes a resource if non-null, swallowing any exception the close throws.
 */
package com.transsion.http2.util;

import java.io.Closeable;

public class IOUtil {
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (Exception ignored) {
        }
    }
}
