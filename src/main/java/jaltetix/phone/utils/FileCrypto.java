/*
 * Reads a whole file into memory, and encrypts or decrypts byte arrays with AES under a fixed
 * 16-byte key written inline in both encrypt and decrypt. The public methods only supply the
 * transformation name and key; the private helpers do the work and return null on any failure
 * after printing the stack trace. decrypt expects Base64Codec-encoded input, while encrypt returns
 * raw cipher bytes, so data must be encoded between the two for a round trip.
 */
package jaltetix.phone.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final public class FileCrypto {

    /**
     * Read bytes from a file and return a byte array
     */
    public static byte[] readFileBytes(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        long length = file.length();
        // The array is sized from file.length() before reading; a length above Integer.MAX_VALUE
        // wraps in the int cast.
        byte[] bytes = new byte[(int) length];
        int offset = 0;
        int bytesRead = 0;
        try {
            // read may return fewer bytes than asked, so offset advances until the array is full
            // or read returns -1. For example, a 10-byte file read as 6 then 4 bytes ends with
            // offset 10.
            while (offset < bytes.length
                    && (bytesRead = in.read(bytes, offset, bytes.length - offset)) >= 0) {
                offset += bytesRead;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The exception is thrown and caught on the spot, so a short read only prints a trace, and
        // the array is returned with its unread tail left as zeros.
        if (offset < bytes.length) {
            try {
                throw new IOException("Could not completely read file " + file.getName());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    private static byte[] cipherEncrypt(byte[] clearText, byte[] keyBytes, String cipherMode) {
        if (clearText == null) return null;

        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(cipherMode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cipher == null) return null;

        byte[] cipherText = null;
        try {
            // The transformation string doubles as the key algorithm; with plain "AES" the
            // provider's default mode and padding apply.
            Key key = new SecretKeySpec(keyBytes, cipherMode);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            cipherText = cipher.doFinal(clearText);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cipherText;
    }


    public static byte[] encrypt(byte[] clearText) {
        if (clearText == null) return null;
        String cipherMode = "AES";
        // Must match the key in decrypt byte for byte, or data encrypted here cannot be decrypted.
        byte[] keyBytes = new byte[]{0x7a, 0x0E, 0x51, 0x53, 0x40, 0x66, 0x3F, 0x4D, 0x0f, 0x48, 0x54, 0x2a, 0x78, 0x2D, 0x3c, 0x08};
        return cipherEncrypt(clearText, keyBytes, cipherMode);
    }

    private static byte[] cipherDecrypt(byte[] encryptedText, byte[] keyBytes, String cipherMode) {
        if (encryptedText == null) return null;

        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(cipherMode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cipher == null) return null;

        byte[] clearText = null;
        try {
            Key key = new SecretKeySpec(keyBytes, cipherMode);
            cipher.init(Cipher.DECRYPT_MODE, key);
            // The input is Base64Codec-decoded before decryption, unlike cipherEncrypt, which
            // returns raw bytes.
            clearText = cipher.doFinal(Base64Codec.decode(encryptedText));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return clearText;
    }

    public static byte[] decrypt(byte[] cipheredText) {
        if (cipheredText == null) return null;
        String cipherMode = "AES";
        byte[] keyBytes = new byte[]{0x7a, 0x0E, 0x51, 0x53, 0x40, 0x66, 0x3F, 0x4D, 0x0f, 0x48, 0x54, 0x2a, 0x78, 0x2D, 0x3c, 0x08};
        return cipherDecrypt(cipheredText, keyBytes, cipherMode);
    }


}
