/*
 * Turns text into the lower-case hexadecimal MD5 of its UTF-8 bytes, a 32-character string for the
 * 16-byte digest.
 */
package com.lantetor.sprintdrive.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtils {

    /**
     * Lower-case hex MD5 of the UTF-8 bytes; "" when MD5 is unavailable.
     */
    public static String generateMD5(String text) {
        try {
            // A null text throws a NullPointerException here, because only
            // NoSuchAlgorithmException is caught.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // The & 0xff turns a signed byte into 0 to 255, so -1 gives "ff". The %02x pads
                // small values, so 10 gives "0a".
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
            return "";
        }
    }
}
