/*
 * Keeps push registrations, chosen nodes and sent messages in static in-memory maps and a list
 * that every request shares, so they start empty and last only as long as the process. register
 * hooks five handlers onto the server's paths. A device must be registered through /push/register
 * before send or messages will accept its token, and reader ids are matched case-insensitively
 * against LibraryReplies' readers. messages reads its token and account from a JSON body by regex,
 * while the other handlers read query or form parameters.
 */
package standin;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer.Reply;
import standin.StandInServer.Request;

/**
 * The stand-in's replies for the push server: registrations, favourite nodes and the messages sent to each device.
 */
final class PushReplies {
    /** deviceToken -> the reader's id it was registered with ("" before a reader logs in). */
    private static final Map<String, String> DEVICES = new ConcurrentHashMap<>();
    /** deviceToken -> the notification nodes it chose. */
    private static final Map<String, String> NODES = new ConcurrentHashMap<>();
    /** The messages sent, newest last: each { device token or "", reader's id or "", text, time }. */
    private static final List<String[]> MESSAGES = new CopyOnWriteArrayList<>();

    static void register(StandInServer server) {
        server.path("/push/register", PushReplies::registration);
        server.path("/push/register/unregister", PushReplies::unregister);
        server.path("/push/nodes", PushReplies::nodes);
        server.path("/push/send", PushReplies::send);
        server.path("/push/messages", PushReplies::messages);
    }

    private static String token(Request request) {
        return request.get("deviceToken", request.get("token", ""));
    }

    /** The reader's id as the library keeps it, or null for one it doesn't know. */
    private static String reader(String id) {
        for (String each : LibraryReplies.readers.keySet()) if (each.equalsIgnoreCase(id.trim())) return each;
        return null;
    }

    /**
     * POST userId, OS, AppId, deviceToken/token: keeps the device ("OK"), with a reader's id as well
     * ("success":"YES"); a missing token or an unknown reader is refused. GET deviceToken: the reader
     * the device is registered with.
     */
    private static Reply registration(Request request) {
        String token = token(request), userId = request.get("userId", "");
        if (!request.method.equals("POST"))
            return DEVICES.containsKey(token) ? Reply.text(DEVICES.get(token)) : Reply.status(404, "no device " + token);
        if (token.isEmpty()) return Reply.json("{\"success\":\"NO\",\"message\":\"沒有裝置代碼\"}");
        if (userId.isEmpty()) {
            DEVICES.put(token, "");
            return Reply.text("OK");
        }
        String reader = reader(userId);
        if (reader == null) return Reply.json("{\"success\":\"NO\",\"message\":\"查無此讀者：" + json(userId) + "\"}");
        DEVICES.put(token, reader);
        return Reply.json("{\"success\":\"YES\",\"userId\":\"" + reader + "\"}");
    }

    private static Reply unregister(Request request) {
        return DEVICES.remove(token(request)) != null ? Reply.text("OK") : Reply.json("{\"success\":\"NO\",\"message\":\"此裝置未註冊\"}");
    }

    /** POST deviceToken and nodes[]: records the device's chosen nodes. GET deviceToken: the nodes recorded. */
    private static Reply nodes(Request request) {
        String token = request.get("deviceToken", "");
        if (request.method.equals("POST")) NODES.put(token, String.join(",", request.all("nodes[]")));
        return NODES.containsKey(token) ? Reply.text(NODES.get(token)) : Reply.status(404, "no nodes for " + token);
    }

    /** message, and token (a registered device) or account (a reader): keeps the message for them. */
    private static Reply send(Request request) {
        String token = token(request), account = request.get("account", ""), text = request.get("message", "");
        if (text.isEmpty() || token.isEmpty() == account.isEmpty()) return Reply.status(400, "message, and token or account");
        if (!token.isEmpty() && !DEVICES.containsKey(token)) return Reply.status(404, "no device " + token);
        if (!account.isEmpty() && (account = reader(account)) == null) return Reply.status(404, "no reader " + request.get("account"));
        MESSAGES.add(new String[] { token, account, text, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss")) });
        return Reply.json("{\"success\":\"YES\"}");
    }

    /**
     * A JSON body with token, OS and account: the messages sent to this device, and to the reader
     * when an account is given, newest first. A device that isn't registered gets "success":"NO".
     */
    private static Reply messages(Request request) {
        String token = field(request.body, "token"), account = field(request.body, "account");
        if (token == null || !DEVICES.containsKey(token)) return Reply.json("{\"success\":\"NO\"}");
        String reader = account == null ? null : reader(account);
        List<String> found = new ArrayList<>();
        for (String[] m : MESSAGES) {
            if (m[0].equals(token) || reader != null && m[1].equals(reader))
                found.add(0, "{\"message\":\"" + json(m[2]) + "\",\"time\":\"" + m[3] + "\"}");
        }
        return Reply.json("{\"success\":\"YES\",\"messages\":[" + String.join(",", found) + "]}");
    }

    /** A string field of a flat JSON object, or null. */
    private static String field(String body, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
        return m.find() ? m.group(1).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\") : null;
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }
}
