// Stand-in for the game's account server (SocialClient's "cloud" host: a game's server, not rebuilt).
// A small JDK HttpsServer answering GET /auth/session, POST /me/agent and GET /me/redeem in the
// client's own signed format: a JSON map, XOR-ciphered, base64url without padding, then '.' and the
// HMAC-SHA-256 of the ciphered bytes. It checks each request's MAC, echoes its nonce, keeps the
// user name and location of each device's account (refusing an empty name or one another device
// holds), and redeems codes from the list it is given.
package accountserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

public final class AccountServer {
    private static final int CIPHER_KEY = 0x74F73BB5;
    private static final byte[] MAC_KEY = "reaper".getBytes(StandardCharsets.ISO_8859_1);

    private final HttpServer server;
    private final String location;
    private final Map<String, String> codes;
    /** udid -> user name; session key -> udid. */
    private final Map<String, String> names = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private int nextId = 1;

    /**
     * Starts on the given port of the address that host resolves to (the hosts-file setting points
     * it at this machine), over TLS with the JVM's default context (the pom's javax.net.ssl.keyStore
     * holds a key for the host name, made at build time); codes maps a promo code to a product name.
     */
    public AccountServer(String host, int port, String location, Map<String, String> codes) throws IOException {
        this.location = location;
        this.codes = codes;
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 0);
        try {
            https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        server = https;
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String token = null;
        String query = "GET".equals(exchange.getRequestMethod()) ? exchange.getRequestURI().getRawQuery()
                : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("sc=")) {
                    token = URLDecoder.decode(pair.substring(3), "UTF-8");
                }
            }
        }
        JSONObject request = token == null ? null : open(token);
        if (request == null) {
            reply(exchange, 403, null);
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String udid = sessions.get(request.optString("session", ""));
        try {
            JSONObject answer = new JSONObject();
            answer.put("nonce", request.optString("nonce"));
            if (path.equals("/auth/session")) {
                udid = request.optString("udid", "anonymous");
                String session = UUID.randomUUID().toString();
                sessions.remove(request.optString("renew", ""));
                sessions.put(session, udid);
                if (!names.containsKey(udid)) {
                    names.put(udid, "Player" + nextId++);
                }
                answer.put("session", session).put("expires", 168).put("id", udid)
                        .put("name", names.get(udid)).put("location", location);
            } else if (udid == null) {
                reply(exchange, 401, null);
                return;
            } else if (path.equals("/me/agent") && request.has("name")) {
                String name = request.getString("name");
                if (name.isEmpty() || names.containsValue(name) && !name.equals(names.get(udid))) {
                    reply(exchange, 409, null);
                    return;
                }
                names.put(udid, name);
            } else if (path.equals("/me/redeem") && codes.containsKey(request.optString("code"))) {
                answer.put("product", codes.get(request.getString("code")));
            } else {
                reply(exchange, 404, null);
                return;
            }
            reply(exchange, 200, seal(answer));
        } catch (JSONException e) {
            reply(exchange, 400, null);
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject open(String token) {
        int dot = token.indexOf('.');
        if (dot < 0) {
            return null;
        }
        try {
            byte[] data = Base64.getUrlDecoder().decode(token.substring(0, dot));
            byte[] mac = Base64.getUrlDecoder().decode(token.substring(dot + 1));
            if (!java.security.MessageDigest.isEqual(mac, mac(data))) {
                return null;
            }
            cipher(data);
            return new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    private static String seal(JSONObject map) {
        byte[] data = map.toString().getBytes(StandardCharsets.UTF_8);
        cipher(data);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString(data) + "." + encoder.encodeToString(mac(data));
    }

    private static byte[] mac(byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(MAC_KEY, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The client's stream cipher: two 16-bit multiply-with-carry generators, 4 bytes per step. */
    private static void cipher(byte[] data) {
        int k0 = (CIPHER_KEY >> 16) & 65535;
        int k1 = CIPHER_KEY & 65535;
        for (int i = 0; i < data.length; i++) {
            if (i > 0 && i % 4 == 0) {
                k0 = 36969 * (k0 & 65535) + ((k0 >> 16) & 65535);
                k1 = 18000 * (k1 & 65535) + ((k1 >> 16) & 65535);
            }
            data[i] ^= ((k0 << 16) + k1) >> (8 * (i % 4));
        }
    }
}
