/*
 * Holds one account entry (account, nickname, time added and a boolean flag) and converts it to
 * and from a JSONObject. Serialising passes account and nickname through FileCrypto.encrypt and
 * then Base64Codec.encode. The JSON constructor reads them back through FileCrypto.decrypt.
 * compareTo orders entries by addTime, so sorting puts smaller timestamps first.
 */
package jaltetix.phone.model;

import androidx.annotation.NonNull;

import jaltetix.phone.utils.Base64Codec;
import jaltetix.phone.utils.FileCrypto;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 帳號資料項目
 *
 */

public final class AccountItem implements Comparable {

    /**
     * 帳號
     */
    public String account;

    /**
     * 簡稱
     */
    public String nickname;

    /**
     * 加入時間.
     */
    public long addTime;

    public boolean useStatement;

    /**
     * json 物件轉 AccountItem
     */
    public AccountItem(JSONObject jsonObject) {
        // Fields are read in order, so when a key is missing the caught JSONException leaves the
        // earlier fields set. For example, with no "addTime" key, account and nickname are filled
        // while addTime stays 0 and useStatement stays false.
        try {
            account = new String(FileCrypto.decrypt(((String) jsonObject.get("account")).getBytes()));
            nickname = new String(FileCrypto.decrypt(((String) jsonObject.get("nickname")).getBytes()));
            addTime = jsonObject.getLong("addTime");
            useStatement = jsonObject.getBoolean("useStatement");
        } catch (JSONException e) {
            StringBuilder terr = new StringBuilder();
            terr.append("AccountItem.constructor JSONException: ").append(e.toString());
        }
    }

    public AccountItem() {
    }

    /**
     * 回傳加密並編碼後的帳號
     */
    public String getAccount() {
        // account must be set before this is called, so an item from the no-argument constructor
        // needs it assigned first; both byte conversions use the platform default charset.
        return new String(Base64Codec.encode(FileCrypto.encrypt(account.getBytes())));
    }

    /**
     * 轉為 json 物件
     */
    public JSONObject toJson() {
        Map<String, Object> map = new HashMap<>();
        map.put("account", getAccount());
        // nickname gets the same encrypt-then-encode step as getAccount, so it must be non-null as
        // well.
        map.put("nickname", new String(Base64Codec.encode(FileCrypto.encrypt(nickname.getBytes()))));
        map.put("addTime", addTime);
        map.put("useStatement", useStatement);
        return new JSONObject(map);
    }

    @Override
    public int compareTo(@NonNull Object o) {
        // Throws ClassCastException for anything but an AccountItem; equal addTime values compare
        // as 0.
        AccountItem other = (AccountItem) o;
        if (this.addTime < other.addTime) {
            return -1;
        } else if (this.addTime > other.addTime) {
            return 1;
        } else {
            return 0;
        }
    }
}
