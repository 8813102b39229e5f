/*
 * Holds the signed-in reader's account data in one shared instance that every caller reaches
 * through getInstance(). Callers write the public fields directly. logout() resets the account
 * fields but leaves tabName and mainTabs in place.
 */
package jaltetix.phone.account.session;

/**
 * The logged-in reader, one for the whole app. The login task sets userId and password,
 * ReaderInfoHandler fills the rest from the login reply, and logout() clears it all.
 */
public final class UserSession {
    /**
     * Created eagerly when the class loads, so getInstance() never returns null.
     */
    private static final UserSession instance = new UserSession();

    public String userId, password;
    public String readerName, maskReaderName, alertMsg, phoneNumber, homeNumber, email, tokenId,
            readerCode, readerId, maskReaderCode, msg;
    public int bookCount;
    /** Shown in place of the account where set; the tab to open and the tabs to show after logout. */
    public String nickname, tabName, mainTabs;

    public static UserSession getInstance() {
        return instance;
    }

    public void logout() {
        userId = password = null;
        readerName = maskReaderName = alertMsg = phoneNumber = homeNumber = email = tokenId = null;
        readerCode = readerId = maskReaderCode = msg = null;
        bookCount = 0;
        nickname = null;
    }
}
