/*
 * Returns the MD5 digest of a string's UTF-8 bytes as lowercase hex, two digits per byte, 32
 * characters in all.
 */
package com.sellevex.video.download;

import android.util.Log;

import java.security.MessageDigest;

public class MD5 {
    private static final String TAG = "md5";

    public static String md5(String text) {
        byte[] bytes = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            bytes = md.digest(text.getBytes("UTF-8"));
        } catch (Exception e) {
            Log.e(TAG, "md5 exception: " + e.getMessage());
        }
        StringBuilder md5 = new StringBuilder(2 * bytes.length);
        for (byte b : bytes) {
            // Masking maps a negative byte into 0..255, e.g. -1 to ff, and values under 16 get a
            // leading 0, so 10 gives 0a.
            int i = b & 0xFF;
            if (i < 0x10) md5.append("0");
            md5.append(Integer.toHexString(i));
        }
        return md5.toString();
    }
}
