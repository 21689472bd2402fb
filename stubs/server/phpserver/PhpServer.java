// Stand-in for the app's PHP server (stubs/): a small working replacement on the JDK's HttpServer
// for the six pages CallPhpServer calls. It keeps users, clicks and shares in memory, checks each
// code against its uid with the app's MCrypt, and serves the videos of stubs/server/videos.json.
package phpserver;

import com.renrenix.letrasdeflamenco.util.MCrypt;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PhpServer {

    public final Set<String> users = ConcurrentHashMap.newKeySet();
    public final Set<String> shares = ConcurrentHashMap.newKeySet();
    public final Map<String, Integer> clicks = new ConcurrentHashMap<String, Integer>();
    private HttpServer server;

    /** Starts on a free port of 127.0.0.1 and returns the URL to store as "server_url". */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String answer;
                try {
                    String path = exchange.getRequestURI().getPath();
                    answer = answer(path.substring(path.lastIndexOf('/') + 1), query(exchange.getRequestURI().getRawQuery()));
                } catch (Exception e) {
                    answer = "error: " + e;
                }
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    String answer(String page, Map<String, String> q) throws Exception {
        String uid = q.get("uid");
        if (page.equals("checkonline.php")) return q.containsKey("seccode") ? "ok" : "error: no seccode";
        if (page.equals("checkUserClicks.php")) return String.valueOf(clicks.getOrDefault(uid, 0));
        if (!MCrypt.bytesToHex(new MCrypt().encrypt(uid)).equals(q.get("code"))) return "error: code does not match uid";
        switch (page) {
            case "insertnewuser.php":
                users.add(uid);
                return "ok";
            case "insertclick.php":
                clicks.merge(uid, 1, Integer::sum);
                return "ok";
            case "notifyshared.php":
                shares.add(uid);
                return "ok";
            case "download_video_data.php":
                return new String(Files.readAllBytes(Paths.get("stubs/server/videos.json")), StandardCharsets.UTF_8);
            default:
                return "error: no page " + page;
        }
    }

    static Map<String, String> query(String raw) throws Exception {
        Map<String, String> q = new HashMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }
}
