// Stand-in for the ad server (for tests and the example), not the real service.
// It speaks the client protocol from the server's side with its own AES, gzip and MD5 code,
// answers from adserver/inventory.json, serves the images, pages and files that inventory names,
// and records every request so tests can inspect what the client sent.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdServer {

    /** One POST to the API: what the client sent and the header code it was answered with. */
    public static final class Request {
        public final int action;
        public final int flags;
        /** session key from header bytes 0..31 ("" before a session) */
        public final String session;
        /** decoded JSON params ({} when the body was empty or could not be decoded) */
        public final JSONObject params;
        /** HTTP header fields, case-insensitive keys */
        public final Map<String, String> headers;
        /** 0, or the error code sent in the answer's header */
        public final int headerCode;

        Request(int action, int flags, String session, JSONObject params, Map<String, String> headers, int headerCode) {
            this.action = action; this.flags = flags; this.session = session;
            this.params = params; this.headers = headers; this.headerCode = headerCode;
        }

        @Override
        public String toString() {
            return "Request{action=" + action + ", flags=" + flags + ", code=" + headerCode + ", params=" + params + "}";
        }
    }

    private static final byte[] KEY = "BdAppXDefaultKey".getBytes(StandardCharsets.US_ASCII);
    private static final Pattern IMAGE = Pattern.compile("/img/(\\d{1,4})x(\\d{1,4})/([0-9a-fA-F]{6})\\.(png|gif)");

    /** When set, action 1 refuses to open a session (ResultCode "5"). */
    public volatile boolean refuseSessions;

    private final SecureRandom random = new SecureRandom();
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final List<String> hits = new CopyOnWriteArrayList<>();
    private final List<String> sessions = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private HttpServer server;
    private ExecutorService executor;
    private String baseUrl;
    private JSONObject inventory;

    /** Starts a server on 127.0.0.1 at a free port. */
    public static AdServer start() {
        AdServer s = new AdServer();
        try {
            s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            s.baseUrl = "http://127.0.0.1:" + s.server.getAddress().getPort();
            String text = new String(readAll(AdServer.class.getClassLoader().getResourceAsStream("adserver/inventory.json")),
                    StandardCharsets.UTF_8);
            s.inventory = new JSONObject(text.replace("{base}", s.baseUrl));
        } catch (Exception e) {
            throw new IllegalStateException("ad server stand-in failed to start", e);
        }
        s.server.createContext("/", s::handle);
        s.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "adserver");
            t.setDaemon(true);
            return t;
        });
        s.server.setExecutor(s.executor);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String baseUrl() {
        return baseUrl;
    }

    public String apiUrl() {
        return baseUrl + "/api.ashx";
    }

    /** A copy of the loaded inventory, with {base} filled in. */
    public JSONObject inventory() {
        return copy(inventory);
    }

    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** Paths of every request other than the API POSTs (images, tracking, page, apk, icons), in order. */
    public List<String> hits() {
        return new ArrayList<>(hits);
    }

    /** Session ids issued by action 1, in order. */
    public List<String> sessions() {
        return new ArrayList<>(sessions);
    }

    /** Params of every recorded request with this action id (rejected ones have {}). */
    public List<JSONObject> params(int action) {
        List<JSONObject> out = new ArrayList<>();
        for (Request r : requests) {
            if (r.action == action) {
                out.add(r.params);
            }
        }
        return out;
    }

    public int count(int action) {
        return params(action).size();
    }

    /** Forgets recorded requests and hits (issued sessions stay valid). */
    public void clear() {
        requests.clear();
        hits.clear();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("POST".equals(ex.getRequestMethod()) && "/api.ashx".equals(path)) {
                send(ex, 200, "application/octet-stream", answer(readAll(ex.getRequestBody()), headersOf(ex)));
                return;
            }
            hits.add(path);
            Matcher m = IMAGE.matcher(path);
            if (m.matches()) {
                send(ex, 200, "image/" + m.group(4), image(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                        Integer.parseInt(m.group(3), 16), m.group(4)));
            } else if (path.matches("/icons/(download|close|corner)\\.png")) {
                int rgb = path.contains("download") ? 0x2e7d32 : path.contains("close") ? 0x424242 : 0x1565c0;
                send(ex, 200, "image/png", image(32, 32, rgb, "png"));
            } else if (path.startsWith("/track/")) {
                send(ex, 200, "text/plain", new byte[0]);
            } else if (path.equals("/page.html")) {
                send(ex, 200, "text/html; charset=utf-8",
                        "<!DOCTYPE html><html><head><title>Ad page</title></head><body><p>Ad landing page.</p></body></html>"
                                .getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/app.apk")) {
                send(ex, 200, "application/vnd.android.package-archive", apk());
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    private static Map<String, String> headersOf(HttpExchange ex) {
        Map<String, String> h = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
            h.put(e.getKey(), e.getValue().isEmpty() ? "" : e.getValue().get(0));
        }
        return Collections.unmodifiableMap(h);
    }

    // ---- protocol ----

    /** Decodes one request (74-byte header + encoded JSON) and builds its encoded answer. */
    private byte[] answer(byte[] req, Map<String, String> headers) throws Exception {
        if (req.length < 74) {
            return record(-1, 0, "", new JSONObject(), headers, 1);
        }
        String session = ascii(req, 0);
        int flags = req[34];
        int action = (req[35] & 0xff) | (req[36] & 0xff) << 8;
        if (flags < 0 || flags > 3) {
            return record(action, flags, session, new JSONObject(), headers, 12);
        }
        JSONObject params = new JSONObject();
        if (req.length > 74) {
            byte[] plain;
            try {
                byte[] body = new byte[req.length - 74];
                System.arraycopy(req, 74, body, 0, body.length);
                plain = decode(flags, body);
            } catch (Exception e) {
                return record(action, flags, session, params, headers, 6);
            }
            int offset = req[37] & 0xff;
            String sign = new String(req, 38, 4, StandardCharsets.US_ASCII);
            if (offset > 28 || !md5(plain).substring(offset, offset + 4).equalsIgnoreCase(sign)) {
                return record(action, flags, session, params, headers, 10);
            }
            try {
                params = new JSONObject(new String(plain, StandardCharsets.UTF_8));
            } catch (Exception e) {
                return record(action, flags, session, params, headers, 6);
            }
        }
        record(action, flags, session, params, headers, 0);

        JSONObject out = build(action, params);
        byte[] body = encode(flags, out.toString().getBytes(StandardCharsets.UTF_8));
        byte[] res = new byte[32 + body.length];
        res[0] = (byte) flags;
        int offset = random.nextInt(29);
        res[7] = (byte) offset;
        System.arraycopy(md5(body).substring(offset, offset + 4).getBytes(StandardCharsets.US_ASCII), 0, res, 8, 4);
        System.arraycopy(body, 0, res, 32, body.length);
        return res;
    }

    /** Records a request; for a non-zero code returns the bare 32-byte error header. */
    private byte[] record(int action, int flags, String session, JSONObject params, Map<String, String> headers, int code) {
        requests.add(new Request(action, flags, session, params, headers, code));
        byte[] res = new byte[32];
        res[0] = (byte) flags;
        for (int i = 0; i < 4; i++) {
            res[3 + i] = (byte) (code >>> (8 * i));
        }
        return res;
    }

    /** Builds the JSON answer to one action from its params and the inventory. */
    private JSONObject build(int action, JSONObject params) throws Exception {
        JSONObject out = new JSONObject();
        String impid = params.optString("impid", "");
        switch (action) {
            case 1:
                if (refuseSessions) {
                    out.put("ResultCode", "5");
                    out.put("Result", "session refused for " + params.optString("AppIdentifier", "?"));
                    return out;
                }
                byte[] id = new byte[16];
                random.nextBytes(id);
                String sessionId = hex(id);
                sessions.add(sessionId);
                out.put("SessionId", sessionId);
                break;
            case 100: {
                JSONObject banner = inventory.getJSONObject("banner");
                if (serves(impid, banner)) {
                    out = copy(banner);
                    out.put("impid", impid);
                }
                break;
            }
            case 101:
                out.put("resourceVersion", inventory.getString("resourceVersion"));
                out.put("downIcon", baseUrl + "/icons/download.png");
                out.put("closeIcon", baseUrl + "/icons/close.png");
                out.put("cornerIcon", baseUrl + "/icons/corner.png");
                out.put("IsGI", true);
                break;
            case 105: {
                int attr = params.optInt("attr", -1);
                JSONObject type = inventory.getJSONObject("types").optJSONObject(String.valueOf(attr));
                JSONArray list = new JSONArray();
                JSONArray ads = type == null ? new JSONArray() : type.getJSONArray("ads");
                for (int i = 0; i < ads.length(); i++) {
                    if (serves(impid, ads.getJSONObject(i))) {
                        list.put(copy(ads.getJSONObject(i)));
                    }
                }
                out.put("adlist", list);
                if (type != null && type.has("ttl")) {
                    out.put("ttl", type.getLong("ttl"));
                }
                break;
            }
            case 2: case 102: case 199: case 200:
                break; // recorded; acknowledged below
            default:
                out.put("ResultCode", "3");
                out.put("Result", "unknown action " + action);
                return out;
        }
        out.put("ResultCode", "0");
        return out;
    }

    /** Whether placement impid may serve ad: "empty" serves nothing, a listed impid only its adIds. */
    private boolean serves(String impid, JSONObject ad) {
        if ("empty".equals(impid)) {
            return false;
        }
        JSONObject placements = inventory.optJSONObject("placements");
        JSONArray ids = placements == null ? null : placements.optJSONArray(impid);
        if (ids == null) {
            return true;
        }
        for (int i = 0; i < ids.length(); i++) {
            if (ids.optString(i).equals(ad.optString("adId"))) {
                return true;
            }
        }
        return false;
    }

    // ---- codec: 0 plain, 1 gzip, 2 AES, 3 gzip then AES ----

    private static byte[] decode(int flags, byte[] b) throws Exception {
        if ((flags & 2) != 0) {
            b = aes(Cipher.DECRYPT_MODE, b);
        }
        return (flags & 1) != 0 ? readAll(new GZIPInputStream(new ByteArrayInputStream(b))) : b;
    }

    private static byte[] encode(int flags, byte[] b) throws Exception {
        if ((flags & 1) != 0) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
                gz.write(b);
            }
            b = bos.toByteArray();
        }
        return (flags & 2) != 0 ? aes(Cipher.ENCRYPT_MODE, b) : b;
    }

    private static byte[] aes(int mode, byte[] b) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(KEY, "AES"));
        return c.doFinal(b);
    }

    private static String md5(byte[] b) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(b));
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
        }
        return sb.toString();
    }

    /** The 32 bytes at from as ASCII, "" when they are all zero. */
    private static String ascii(byte[] b, int from) {
        int end = from;
        while (end < from + 32 && b[end] != 0) {
            end++;
        }
        return new String(b, from, end - from, StandardCharsets.US_ASCII);
    }

    // ---- content ----

    /** A solid-colour PNG or GIF, generated once per size, colour and format. */
    private byte[] image(int w, int h, int rgb, String format) {
        return images.computeIfAbsent(w + "x" + h + "/" + rgb + "." + format, k -> {
            BufferedImage img = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_RGB);
            int[] row = new int[img.getWidth()];
            Arrays.fill(row, rgb);
            for (int y = 0; y < img.getHeight(); y++) {
                img.setRGB(0, y, row.length, 1, row, 0, 0);
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, format, bos);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return bos.toByteArray();
        });
    }

    private static byte[] apk() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bos)) {
            zip.putNextEntry(new ZipEntry("README.txt"));
            zip.write("placeholder package served by the ad server stand-in".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bos.toByteArray();
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("missing classpath resource adserver/inventory.json");
        }
        try (InputStream i = in) {
            return i.readAllBytes();
        }
    }
}
