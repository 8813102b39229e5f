package standin;

/**
 * The stand-in's replies for the content server: LP and CP pages, catalogues, related links, news lists, RSS feeds and web pages.
 */
final class ContentReplies {

    static void register(StandInServer server) {
    }
}
