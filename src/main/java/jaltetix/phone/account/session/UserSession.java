package jaltetix.phone.account.session;

/**
 * The logged-in reader, one for the whole app. ReaderInfoHandler fills it from the login reply.
 */
public final class UserSession {
    private static final UserSession instance = new UserSession();

    public String readerName, maskReaderName, alertMsg, phoneNumber, homeNumber, email, tokenId,
            readerCode, readerId, maskReaderCode, msg;
    public int bookCount;

    public static UserSession getInstance() {
        return instance;
    }
}
