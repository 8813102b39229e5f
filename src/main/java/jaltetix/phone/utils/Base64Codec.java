/*
 * Wraps Android's Base64: encode writes one unbroken line with no line breaks, and decode reads
 * input in the DEFAULT mode.
 */
package jaltetix.phone.utils;

import android.util.Base64;

/**
 * Base64 on byte arrays, on one line, as the saved login and the account lists store it.
 */
public final class Base64Codec {

    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }

    public static byte[] decode(byte[] data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
