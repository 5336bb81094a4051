/*
 * Decodes Base64 text with the platform decoder and reads the resulting bytes as UTF-8.
 */
package com.zenrotia.app.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class CryptoUtils {

    public static String Base64Decode(String text) {
        return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
