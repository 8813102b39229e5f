/*
 * Holds what a QR encoder needs (the content, the fixed QR_CODE format and the square's side in
 * pixels), and trims the content only when its type is "TEXT_TYPE".
 */
package jaltetix.phone.utils;

import com.google.zxing.BarcodeFormat;

/**
 * Describes the QR code for a content of a given type: "TEXT_TYPE" content is encoded as it is,
 * in a square of the given size.
 */
public final class QrCodeGenerator {
    public final String contents;
    public final BarcodeFormat format = BarcodeFormat.QR_CODE;
    public final int dimension;

    public QrCodeGenerator(String data, String type, int dimension) {
        // For example, data " abc " with type "TEXT_TYPE" gives "abc"; any other type, or null
        // data, is kept exactly as passed.
        this.contents = "TEXT_TYPE".equals(type) && data != null ? data.trim() : data;
        this.dimension = dimension;
    }
}
