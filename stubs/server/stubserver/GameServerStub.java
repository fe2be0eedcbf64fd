/*
 * Stand-in for the game's API, pay and report servers, which can't be had here: a JDK HttpServer
 * on localhost. Tests start it on the port of the config's SERVER hosts, over HTTPS for the API
 * and pay hosts, with the localhost key pair that the build makes and the tests' JVM trusts.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class GameServerStub {

    // The DES key that the API server shares with the app.
    private static final String DES_KEY = "Ob4Vn7Gm";
    private static final int RC_OK = 100;
    private static final int RC_BAD_REQUEST = 102;
    private static final int RC_INVALID_ACCESS_TOKEN = 105;
    private static final int RC_USER_NOT_EXIST = 106;
    private static final int RC_ERR_PWD = 107;

    private final HttpServer server;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final AtomicLong nextId = new AtomicLong(10000);
    private final BlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> uploads = new LinkedBlockingQueue<>();

    private GameServerStub(int port, boolean secure) throws Exception {
        InetSocketAddress address = new InetSocketAddress("localhost", port);
        if (secure) {
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            server = httpsServer;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = exchange.getRequestBody().readAllBytes();
                String path = exchange.getRequestURI().getPath();
                String reply;
                if (path.equals("/report/event.do")) {
                    events.add(parse(body));
                    reply = "ok";
                } else if (path.equals("/report/upload.do")) {
                    try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                        uploads.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                    reply = "ok";
                } else {
                    reply = api(path, parse(body)).toString();
                }
                byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        });
        server.start();
    }

    public static GameServerStub start(int port) throws Exception {
        return new GameServerStub(port, false);
    }

    public static GameServerStub startSecure(int port) throws Exception {
        return new GameServerStub(port, true);
    }

    /**
     * The key store that the build writes is also the JVM's trust store, so the app trusts it.
     */
    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    public void stop() {
        server.stop(0);
    }

    public void addUser(String name, String password) {
        passwords.put(name, password);
    }

    public JSONObject takeEvent(long timeoutMs) throws InterruptedException {
        return events.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public String takeUpload(long timeoutMs) throws InterruptedException {
        return uploads.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /**
     * /validate signs a known user in; any other path takes an order for a signed-in user.
     */
    private JSONObject api(String path, JSONObject request) {
        try {
            if (request == null) {
                return new JSONObject().put("rc", RC_BAD_REQUEST);
            }
            JSONObject data = new JSONObject();
            if (path.equals("/validate")) {
                String name = request.optString("u");
                if (!passwords.containsKey(name)) {
                    return new JSONObject().put("rc", RC_USER_NOT_EXIST);
                }
                if (!passwords.get(name).equals(request.optString("p"))) {
                    return new JSONObject().put("rc", RC_ERR_PWD);
                }
                String accessToken = UUID.randomUUID().toString();
                accessTokens.add(accessToken);
                data.put("uid", String.valueOf(nextId.incrementAndGet()));
                data.put("u", name);
                data.put("access_token", accessToken);
                data.put("refresh_token", UUID.randomUUID().toString());
            } else {
                if (!accessTokens.contains(request.optString("access_token"))) {
                    return new JSONObject().put("rc", RC_INVALID_ACCESS_TOKEN);
                }
                for (Iterator<String> it = request.keys(); it.hasNext(); ) {
                    String key = it.next();
                    data.put(key, request.get(key));
                }
                data.put("oid", path.substring(1) + "-" + nextId.incrementAndGet());
            }
            return new JSONObject().put("rc", RC_OK).put("data", encrypt(data.toString()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject parse(byte[] body) {
        try {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    public static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(DES_KEY.getBytes(StandardCharsets.UTF_8))));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
