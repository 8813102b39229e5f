/*
 * Round-trips an AccountItem through JSON. toJson writes the account in the form getAccount
 * returns rather than as plain text, and the nickname as Base64-alphabet text. The JSONObject
 * constructor then restores all four fields as they were set.
 */
package jaltetix.phone.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountItemTest {

    @Test
    public void jsonRoundTripKeepsAccountEncrypted() throws Exception {
        AccountItem item = new AccountItem();
        item.account = "A123456789";
        item.nickname = "小明";
        item.addTime = 1700000000123L;
        item.useStatement = true;

        // Reparsed from text, so the checks see the written form and not the live object.
        JSONObject json = new JSONObject(item.toJson().toString());
        assertNotEquals("A123456789", json.getString("account"));
        assertEquals(item.getAccount(), json.getString("account"));
        assertTrue(json.getString("nickname").matches("[A-Za-z0-9+/=]+"));

        AccountItem back = new AccountItem(json);
        assertEquals("A123456789", back.account);
        assertEquals("小明", back.nickname);
        assertEquals(1700000000123L, back.addTime);
        assertTrue(back.useStatement);
    }
}
