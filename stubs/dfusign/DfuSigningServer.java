/*
 * REPLACEMENT, not the real service: the DFU signing server that DsnHmacWebService calls, which
 * cannot be had here. A small HTTPS server answering GET /dfu/sign/v1?deviceSerialNumber=…&deviceType=…
 * for a request that carries an access token (x-amz-access-token) with the HMAC-SHA256 (hex) of the
 * serial number under the key it is started with; 403 without a token.
 */
package dfusign;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DfuSigningServer {

    private final HttpsServer mServer;
    private final byte[] mKey;

    /**
     * Listens on host:port with the certificate and private key of the PKCS12 key store.
     */
    public DfuSigningServer(String host, int port, String keyStorePath, String keyStorePassword, byte[] key)
            throws IOException, GeneralSecurityException {
        mKey = key.clone();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, keyStorePassword.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, keyStorePassword.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        mServer = HttpsServer.create(new InetSocketAddress(host, port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        mServer.createContext("/dfu/sign/v1", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String token = exchange.getRequestHeaders().getFirst("x-amz-access-token");
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String serial = query.get("deviceSerialNumber");
            if (token == null || token.isEmpty()) {
                reply(exchange, 403, "");
            } else {
                JSONObject body = new JSONObject();
                body.put("deviceType", query.get("deviceType"));
                body.put("deviceSerialNumber", serial);
                body.put("signature", sign(serial));
                reply(exchange, 200, body.toString());
            }
        } catch (Exception e) {
            reply(exchange, 500, "");
        }
    }

    private String sign(String serial) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(mKey, "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(serial.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
