/*
 * Robolectric unit tests for three helpers in this package, run against the Android framework that
 * RobolectricTestRunner supplies. FileCrypto with Base64Codec must round-trip bytes, including an
 * empty array. It must also turn the same input into the same one-line text. CryptoUtils.digestHex
 * must give lowercase MD5 hex. ArticleNodeChecker must call a node id new until a row with that
 * nodeId is in the lp_article table of ArticleDbHelper's database, even when the row is written
 * after the checker was built.
 */
package jaltetix.phone.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void fileCryptoRoundTripsAndIsDeterministic() {
        // Mixing CJK text with ASCII sends multi-byte UTF-8 sequences through encrypt and the
        // Base64 step.
        byte[] clear = "reader-id 王小明 0912345678".getBytes(StandardCharsets.UTF_8);
        String encoded = new String(Base64Codec.encode(FileCrypto.encrypt(clear)), StandardCharsets.US_ASCII);

        // Used as a map key, so the same input must always give the same text, on one line.
        assertEquals(encoded, new String(Base64Codec.encode(FileCrypto.encrypt(clear)), StandardCharsets.US_ASCII));
        assertFalse(encoded.contains("\n"));
        assertNotEquals(encoded,
                new String(Base64Codec.encode(FileCrypto.encrypt("other".getBytes())), StandardCharsets.US_ASCII));
        // decrypt is given the Base64 text's bytes directly, so it must decode as well as decrypt.
        assertArrayEquals(clear, FileCrypto.decrypt(encoded.getBytes(StandardCharsets.US_ASCII)));
        assertArrayEquals(new byte[0], FileCrypto.decrypt(Base64Codec.encode(FileCrypto.encrypt(new byte[0]))));
    }

    @Test
    public void digestHexIsLowercaseMd5() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CryptoUtils.digestHex("abc".getBytes()));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", CryptoUtils.digestHex(new byte[0]));
        String hex = CryptoUtils.digestHex("中文".getBytes(StandardCharsets.UTF_8));
        assertTrue(hex, hex.matches("[0-9a-f]{32}"));
    }

    @Test
    public void articleNodeCheckerFindsStoredNodes() {
        Context context = RuntimeEnvironment.getApplication();
        ArticleNodeChecker checker = new ArticleNodeChecker(context);
        assertTrue(checker.isNodeNew("n1"));

        ContentValues v = new ContentValues();
        v.put("nodeId", "n1");
        // The row goes through a separate helper instance, so the checker must read stored data
        // rather than remember what it wrote.
        new ArticleDbHelper(context).getWritableDatabase().insertOrThrow("lp_article", null, v);
        assertFalse(checker.isNodeNew("n1"));
        assertTrue(checker.isNodeNew("n2"));
    }
}
