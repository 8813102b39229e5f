/*
 * Static helpers that return an MD5 digest as 32 lowercase hex characters, or AES/CBC/PKCS5 cipher
 * text of a string encoded with Base64Codec. Both print the stack trace and return null on
 * failure.
 */
package jaltetix.phone.utils;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Util class for digest or encrypt functions.
 */
final public class CryptoUtils {

	/**
	 * Digest an array of bytes and return a hex string.
	 */
	public static String digestHex(byte[] bytes) {
		final char[] toDigits = { '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

		String result = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(bytes);
			byte[] digestBytes = digest.digest();

		    char[] resultChars = new char[32];
		    int j = 0;
		    for (int i = 0; i < 16; i++) {
		        // The byte sign-extends to a negative int, but masking with 0xF keeps one nibble
		        // each time. For example, byte 0xAB gives v = -85, high index 0xA and low index
		        // 0xB, producing "ab".
		        int v = digestBytes[i];
		        resultChars[j++] = toDigits[(v >> 4) & 0xF];
		        resultChars[j++] = toDigits[v & 0xF];
		    }

		    result = new String(resultChars);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
    public static String encryptAes(String str, String key){
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // key.getBytes() uses the platform default charset and must yield 16, 24 or 32 bytes,
            // or init throws and null is returned.
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
            IvParameterSpec iv = new IvParameterSpec(new byte[16]);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);
            byte[] encryptedByte = cipher.doFinal(str.getBytes());

            String encryptedString = new String(Base64Codec.encode(encryptedByte));
            return encryptedString;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

}
