package standin;

/**
 * The stand-in's replies for the push server: registrations, favourite nodes and the messages sent to each device.
 */
final class PushReplies {

    static void register(StandInServer server) {
    }
}
