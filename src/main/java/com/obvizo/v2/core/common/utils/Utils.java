package com.obvizo.v2.core.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Utils {

    public static boolean isStringValid(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /** Reads the whole stream as UTF-8 text and closes it **/
    public static String getTextFromStream(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
