/*
 * Hashes a byte array with MD5 and returns the 32-character lowercase hex digest, or null if any
 * exception occurs.
 */
package jaltetix.phone.lbs;

import java.security.MessageDigest;

public final class Md5Util
{
	public static String toMd5Hex(byte[] b)
	{
		final char hexDigits[] = {    '0', '1', '2', '3', '4', '5', '6', '7',
			       '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

		String resultString=null;
		MessageDigest md;
	    try
	    {
	    	md = MessageDigest.getInstance("MD5");
	        md.update(b);
	        b = md.digest();
	        char result[] = new char[16 * 2];
	        int k = 0;

	        //轉成Hex，並儲存到result陣列
	        for (int i = 0; i < 16; i++) {
	            byte byte0 = b[i];
	            // The byte widens to int with its sign, and & 0xf keeps only the high nibble: 0xAB
	            // yields 'a' here and 'b' below.
	            result[k++] = hexDigits[byte0 >>> 4 & 0xf];
	            result[k++] = hexDigits[byte0 & 0xf];
	        }
	        resultString	=	new String(result);

	    }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	    }

	    return resultString;
	}
}
