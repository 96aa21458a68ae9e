/*
 * Holds the string check and the stream reader that the network, data and notification code share.
 */
package com.obvizo.v2.core.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {

    public static boolean isStringValid(String value) {
        // Because of trim, a text made only of spaces is invalid, just like null or "".
        return value != null && !value.trim().isEmpty();
    }

    /** Reads the whole stream as UTF-8 text and closes it **/
    public static String getTextFromStream(InputStream stream) throws IOException {
        // try-with-resources closes the given stream even when a read throws.
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        }
    }
}
