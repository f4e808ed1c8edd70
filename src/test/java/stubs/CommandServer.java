// Stand-in for the meter command server: answers each step of a job over HTTP on 127.0.0.1, and keeps
// the bound meters and every request's form fields.
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.ttlock.bl.sdk.util.DigitUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.*;

public class CommandServer {

    /**
     * Synchronized because the server's handler thread adds to the list while the test thread
     * reads and clears it.
     */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * A mac enters or leaves this set only on a finished executeResponse step.
     */
    private final Set<String> bound = new HashSet<>();
    public final String url;

    public CommandServer() throws IOException {
        // Port 0 picks any free port, and the real one is read back into url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/executeCommand", exchange -> {
            // A TreeMap sorts fields by key, so the usage-and-fields line sent to the meter has a
            // stable order.
            Map<String, String> fields = new TreeMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                // Splitting with limit 2 keeps any later '=' inside the value, and both sides are
                // URL-decoded as UTF-8.
                String[] keyValue = pair.split("=", 2);
                fields.put(URLDecoder.decode(keyValue[0], UTF_8), URLDecoder.decode(keyValue[1], UTF_8));
            }
            requests.add(fields);
            // Every answer, declines included, is JSON sent with status 200, and keys that were
            // not set are left out.
            byte[] body = new Gson().toJson(answer(fields)).getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Only this path has a handler, and other paths get no JSON answer.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/executeCommand";
    }

    private Map<String, Object> answer(Map<String, String> fields) {
        Map<String, Object> result = new HashMap<>();
        String mac = fields.get("mac");
        String usage = fields.get("commandUsage");
        // A request is declined when it has no token, or when a usage other than BATCH_BIND names
        // an unbound mac; for example, CLEAR_METER for an unbound mac gets 4003 and "CLEAR_METER
        // declined for" the mac.
        if (fields.get("accessToken") == null || !usage.equals("BATCH_BIND") && !bound.contains(mac)) {
            result.put("meterCode", 4003);
            result.put("meterMsgEn", "not allowed");
            result.put("meterDetailInfo", usage + " declined for " + mac);
        } else if (fields.containsKey("executeResponse")) {
            if (usage.equals("BATCH_BIND")) bound.add(mac);
            if (usage.equals("BATCH_UN_BIND")) bound.remove(mac);
            result.put("finish", true);
        } else {
            // Any other step returns a line for the meter: RANDOM_KEY when the command asks for
            // one, otherwise the usage and every field.
            String line = "GET_RANDOM_KEY".equals(fields.get("command")) ? "RANDOM_KEY" : usage + " " + fields;
            result.put("success", true);
            // The line is sent as upper-case hex of its UTF-8 bytes plus CR LF; for example, "A"
            // becomes 410D0A.
            result.put("commandStr", DigitUtil.byteArrayToUpperHexString((line + "\r\n").getBytes(UTF_8)));
            result.put("nextCommand", "EXECUTE");
            result.put("nextCommandUsage", usage);
        }
        return result;
    }
}
