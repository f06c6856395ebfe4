/*
 * Renders a throwable's full stack trace, as printStackTrace prints it, into a string.
 */
package com.transsion.http2.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StringUtils {
    public static String stackTrace2String(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
