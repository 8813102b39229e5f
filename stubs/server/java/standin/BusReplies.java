package standin;

/**
 * The stand-in's replies for the bus open data, the places list, branches and class pages.
 */
final class BusReplies {

    static void register(StandInServer server) {
    }
}
