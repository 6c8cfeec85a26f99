package stubs;
// Stand-in for the notes server (which cannot be had here): HTTPS release manifest plus the voice-mobile resumable upload API.
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.*;
import org.json.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class NotesServer {
    public volatile String version; // null = manifest without a version
    public volatile boolean paused; // device sync paused by the server
    public volatile int captures; // uploads started or resumed (POST /captures)
    public final Map<String, byte[]> files = new ConcurrentHashMap<>(); // completed: title -> bytes
    private final String token, origin;
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>(); // incomplete, by id

    private record Upload(String id, String title, String sha, long size, ByteArrayOutputStream data) {}

    // Thrown to answer with status and {"error":code}.
    private static final class Fail extends Exception {
        final int status;
        Fail(int status, String code) { super(code); this.status = status; }
    }

    public NotesServer(String token, String origin) { this.token = token; this.origin = origin; }

    public void start(int port, String keyStorePath, char[] password) throws Exception {
        HttpsServer server = https(port, keyStorePath, password);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
        server.start();
    }

    /** An HTTPS server on 127.0.0.1:port with the certificate in the given PKCS12 key store. */
    public static HttpsServer https(int port, String keyStorePath, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance(new File(keyStorePath), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return https;
    }

    private void handle(HttpExchange ex) {
        int status = 200;
        String body;
        try {
            body = route(ex, ex.getRequestBody().readAllBytes());
        } catch (Exception e) {
            Fail f = e instanceof Fail x ? x : e instanceof JSONException || e instanceof NumberFormatException
                    ? new Fail(400, "VOICE_REQUEST_INVALID") : new Fail(500, "VOICE_INTERNAL_ERROR");
            status = f.status;
            body = "{\"error\":\"" + f.getMessage() + "\"}";
        }
        byte[] out = body.getBytes(UTF_8);
        try (ex; OutputStream os = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, out.length);
            os.write(out);
        } catch (IOException ignored) { } // client went away
    }

    private String route(HttpExchange ex, byte[] in) throws Exception {
        String m = ex.getRequestMethod(), p = ex.getRequestURI().getPath(), v = version;
        if (m.equals("GET") && p.equals("/releases/latest.json"))
            return v == null ? "{}" : new JSONObject().put("version", v).toString();
        if (!p.equals("/api/voice-mobile")) throw new Fail(404, "VOICE_NOT_FOUND");
        Headers h = ex.getRequestHeaders();
        if (!("Bearer " + token).equals(h.getFirst("Authorization"))) throw new Fail(401, "VOICE_DEVICE_UNAUTHORIZED");
        if (!origin.equals(h.getFirst("Origin"))) throw new Fail(403, "VOICE_ORIGIN_FORBIDDEN");
        if (paused) throw new Fail(409, "VOICE_DEVICE_SYNC_PAUSED");
        String query = ex.getRequestURI().getRawQuery(), target = param(query, "path");
        int q = target.indexOf('?'); // the decoded path may carry its own query
        String offset = param(q < 0 ? query : target.substring(q + 1), "offset");
        String path = q < 0 ? target : target.substring(0, q);
        String[] seg = path.split("/", -1);
        if (m.equals("POST") && path.equals("/captures")) return capture(in);
        if (path.startsWith("/uploads/")) {
            if (m.equals("PUT") && seg.length == 3) return put(upload(seg[2]), offset, in);
            if (m.equals("POST") && seg.length == 4 && seg[3].equals("complete")) return complete(upload(seg[2]));
        }
        throw new Fail(404, "VOICE_NOT_FOUND");
    }

    private String capture(byte[] in) throws Exception {
        JSONObject j = new JSONObject(new String(in, UTF_8));
        long size = j.optLong("byte_size", -1);
        String sha = j.optString("sha256");
        if (size < 1 || size > 1L << 30 || !sha.matches("[0-9a-f]{64}") || !j.optString("mime_type").startsWith("audio/"))
            throw new Fail(400, "VOICE_CAPTURE_INVALID");
        Upload u;
        synchronized (uploads) { // resume an incomplete upload of the same bytes, else start a new one
            captures++;
            u = uploads.values().stream().filter(x -> x.sha().equals(sha) && x.size() == size).findFirst().orElse(null);
            if (u == null) uploads.put((u = new Upload(UUID.randomUUID().toString(), j.optString("title"), sha, size, new ByteArrayOutputStream())).id(), u);
        }
        return answer(u, "next_offset", u.data().size());
    }

    private String put(Upload u, String offset, byte[] in) throws Exception {
        synchronized (u) {
            if (Long.parseLong(offset) != u.data().size()) throw new Fail(409, "VOICE_UPLOAD_OFFSET_MISMATCH");
            if (u.data().size() + (long) in.length > u.size()) throw new Fail(400, "VOICE_UPLOAD_TOO_LARGE");
            u.data().writeBytes(in);
            return answer(u, "next_offset", u.data().size());
        }
    }

    private String complete(Upload u) throws Exception {
        synchronized (u) {
            byte[] b = u.data().toByteArray();
            if (b.length != u.size()) throw new Fail(400, "VOICE_UPLOAD_INCOMPLETE");
            if (!HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b)).equals(u.sha()))
                throw new Fail(400, "VOICE_UPLOAD_CHECKSUM_MISMATCH");
            files.put(u.title(), b);
            uploads.remove(u.id());
        }
        return answer(u, "status", "completed");
    }

    private Upload upload(String id) throws Fail {
        Upload u = uploads.get(id);
        if (u == null) throw new Fail(404, "VOICE_UPLOAD_NOT_FOUND");
        return u;
    }

    private static String answer(Upload u, String key, Object value) throws Exception { // put throws on Android
        return new JSONObject().put("upload", new JSONObject().put("upload_id", u.id()).put(key, value)).toString();
    }

    // URL-decoded value of name in a raw query string; "" if absent.
    private static String param(String query, String name) {
        if (query != null) for (String kv : query.split("&")) {
            String[] p = kv.split("=", 2);
            if (URLDecoder.decode(p[0], UTF_8).equals(name)) return p.length < 2 ? "" : URLDecoder.decode(p[1], UTF_8);
        }
        return "";
    }
}
