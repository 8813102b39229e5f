package standin;

/**
 * The stand-in's replies for the library service (data_source): readers, login, forms, catalogue, loans and reservations.
 */
final class LibraryReplies {

    static void register(StandInServer server) {
    }
}
