// Replacement for the servers that the app names and that can't be had here: www.app-server.example (the app's
// configuration, HTTPS) and www.trace-service.example (the orders, HTTP), on 127.0.0.1 ports 443 and 80.
// stubs/hosts points the names here; stubs/truststore.p12 makes the app trust stubs/server.p12's certificate.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    /** The service base the configuration hands out as "ip". */
    public static final String IP = System.getProperty("stub.ip", "http://www.trace-service.example/ncpscmobile");
    /** The web app the configuration hands out as "url". */
    public static final String URL = System.getProperty("stub.url", IP + "/static/ncpsc/index.html");

    private static final String DIR = System.getProperty("stubs.dir", "stubs");
    /** Where the orders are served: the service at IP and its cold-chain twin. */
    private static final String[] ORDER_PATHS = {URI.create(IP).getPath() + "/admin/ncpsc/outdj/getDjxx/",
            URI.create(IP.replace("ncpscmobile", "coldchain")).getPath() + "/LlOutdj/getDjxx/"};

    /** Starts both servers once a JVM (Robolectric may load this class more than once). */
    public static synchronized void start() throws Exception {
        if (System.getProperty("stub.started") != null) {
            return;
        }
        JSONObject orders = JSON.parseObject(new String(Files.readAllBytes(Paths.get(DIR, "orders.json")), StandardCharsets.UTF_8));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", exchange -> order(exchange, orders));
        http.start();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(Paths.get(DIR, "server.p12").toFile())) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/mobile_json.ashx", exchange -> {
            JSONObject config = new JSONObject();
            config.put("guid", UUID.randomUUID().toString());
            config.put("ip", IP);
            config.put("url", URL);
            answer(exchange, 200, "[" + config.toJSONString() + "]");
        });
        https.start();
        System.setProperty("stub.started", "true");
    }

    /** ORDER_PATHS + {id}/{qyid}: the order with that id for that qyid, else 404. */
    private static void order(HttpExchange exchange, JSONObject orders) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = {};
        for (String orderPath : ORDER_PATHS) {
            if (path.startsWith(orderPath)) {
                parts = path.substring(orderPath.length()).split("/");
            }
        }
        JSONObject order = parts.length == 2 ? orders.getJSONObject(parts[0]) : null;
        if (order == null || !order.getString("qyid").equals(parts[1])) {
            answer(exchange, 404, "{\"msg\":\"no such order\"}");
        } else {
            answer(exchange, 200, order.toJSONString());
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
