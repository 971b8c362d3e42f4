/*
 * Stand-in for the two outside servers that NetworkHelper asks, which cannot be had here: the
 * download server (GET /api/v1/get-onekey-info -> the app's download link for a phone model) and the
 * app market (GET /ams/api/appinfo4thirdparty?pn=<package> -> an app's entry, GET /icons/<file> ->
 * its icon). A link request carries in its sign the asking device's id, encrypted with the public
 * key that the app ships as its asset rsa_public_key.pem; the stand-in holds the private half of
 * that pair, made for it (rsa_private_key.pem beside the properties file), and refuses a request
 * whose sign is missing or does not decrypt to a device id. It answers from a properties file:
 *   link.<model>=<url>          the download link given for that model
 *   app.<package>.md5=<md5>     an app the market has
 *   app.<package>.icon=<file>   that app's icon, a file beside the properties file
 * Run:   java -cp target/classes servicestub.ServiceStub <port> [stubs/servicestub/services.properties]
 * and start the app with -Dclone.onekey.url=http://127.0.0.1:<port>
 * -Dclone.appmarket.url=http://127.0.0.1:<port> (NetworkHelper's settings).
 */
package servicestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;

public class ServiceStub {
    private final HttpServer server;
    private final Properties data = new Properties();
    private final File dataDir;
    private final PrivateKey signKey;

    public ServiceStub(int port, File dataFile) throws IOException {
        try (InputStream in = Files.newInputStream(dataFile.toPath())) {
            data.load(in);
        }
        dataDir = dataFile.getAbsoluteFile().getParentFile();
        String pem = Files.readString(new File(dataDir, "rsa_private_key.pem").toPath())
                .replaceAll("-----[A-Z ]+-----", "");
        try {
            signKey = KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem)));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/get-onekey-info", this::link);
        server.createContext("/ams/api/appinfo4thirdparty", this::appInfo);
        server.createContext("/icons/", this::icon);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    /**
     * The link for the asking model; a request without a sign that decrypts to a device id gets
     * status 2, one without model or client id, or an unknown model, status 1.
     */
    private void link(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange);
        String url = params.containsKey("clientId") ? data.getProperty("link." + params.get("model")) : null;
        String reply = !signed(params.get("sign")) ? "{\"status\":2,\"msg\":\"bad sign\"}"
                : url == null ? "{\"status\":1,\"msg\":\"no link for this model\"}"
                : "{\"status\":0,\"data\":{\"url\":" + quote(url) + "}}";
        send(exchange, 200, "application/json", reply.getBytes(StandardCharsets.UTF_8));
    }

    /** The market's entry for a package, with the address of its icon; an unknown package gets empty data. */
    private void appInfo(HttpExchange exchange) throws IOException {
        String pkg = query(exchange).get("pn");
        String md5 = pkg == null ? null : data.getProperty("app." + pkg + ".md5");
        String content = md5 == null ? "{}" : "{\"appInfo\":{\"apkmd5\":" + quote(md5) + ",\"iconAddr\":"
                + quote(getBaseUrl() + "/icons/" + data.getProperty("app." + pkg + ".icon", "")) + "}}";
        send(exchange, 200, "application/json", ("{\"data\":" + content + "}").getBytes(StandardCharsets.UTF_8));
    }

    /** Whether the sign decrypts to {"device_id":"<id>"} with a device id in it. */
    private boolean signed(String sign) {
        if (sign == null || sign.isEmpty()) {
            return false;
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, signKey);
            String json = new String(cipher.doFinal(Base64.getMimeDecoder().decode(sign)), StandardCharsets.UTF_8);
            return json.matches("\\{\"device_id\":\"[^\"]+\"}");
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    private void icon(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/icons/".length());
        File file = new File(dataDir, name);
        if (name.isEmpty() || name.contains("/") || !file.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
        }
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dataFile = new File(args.length > 1 ? args[1] : "stubs/servicestub/services.properties");
        System.out.println("service stub at " + new ServiceStub(port, dataFile).getBaseUrl());
    }
}
