package com.telvator.bfglib.bfgpurchase;

/**
 * Base64 in the URL-safe alphabet ('-' and '_'), on one line.
 */
public class Base64 {
    public static String encodeWebSafe(byte[] data, boolean doPadding) {
        int flags = android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP;
        if (!doPadding) {
            flags |= android.util.Base64.NO_PADDING;
        }
        return android.util.Base64.encodeToString(data, flags);
    }
}
