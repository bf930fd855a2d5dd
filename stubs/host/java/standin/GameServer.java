/*
 * start builds one server per process: listen binds the HTTPS API and the HTTP file server to one
 * pool of daemon threads, and starts an accept thread that gives each TCP connection its own Live
 * thread. Every start call then runs reset, which reloads game.json, closes the live clients,
 * clears sessions and circles, and rebuilds the zipped tile packs. A player first registers over
 * HTTPS to get a session id, then logs in on TCP with that id, and Live looks the session up by
 * it. The synchronized API handler and the Live threads share sessions, circles and the version
 * clock under the GameServer's lock, so each change of a player's position or online state takes
 * the next clock value.
 */
package standin;

// Stand-in for the game's server, which can't be had. One process on 127.0.0.1 answers the app's
// API over HTTPS on 443 (www.vehicle-api.example/api/, self-signed certificate in
// stubs/data/server.p12), serves files over HTTP on 80 (icons/, osm/, resources/, pics/) and
// speaks the live game's binary protocol on TCP 1844. Every answer is computed from what it
// receives and from its data files in stubs/data (game.json: one game with a stage of each kind).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {
    public static final File DATA = new File("stubs/data");
    private static GameServer instance;

    public JSONObject data;
    public final Map<String, Session> sessions = new LinkedHashMap<>();
    public final List<JSONObject> messages = new ArrayList<>();
    public boolean closed;
    final List<Live> clients = new CopyOnWriteArrayList<>();
    final Map<Integer, int[]> circles = new HashMap<>();   // gonka point id -> {times taken, score}
    final List<byte[]> packs = new ArrayList<>();
    long gameStart;
    int version = 1;    // live game clock, moved on by every change of a player
    int nextMultiId = 1;

    /** A joined player: what the server received from it. */
    public static class Session {
        public String id;
        public int player;
        public boolean watcher;
        public String name;
        public JSONObject publicGame;
        public final List<String> track = new ArrayList<>();
        public final List<String> pushed = new ArrayList<>();
        public final List<JSONObject> verdicts = new ArrayList<>();
        float lat, lon;
        int changed;
        boolean online;
        final Map<Integer, long[]> inCircle = new HashMap<>();   // point id -> {since, last seen}
    }

    /** Starts the server once per process and gives it fresh data, as a newly started server. */
    public static synchronized GameServer start() throws Exception {
        if (instance == null) {
            GameServer server = new GameServer();
            server.listen();
            instance = server;
        }
        instance.reset();
        return instance;
    }

    public synchronized void reset() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(new File(DATA, "game.json").toPath()), StandardCharsets.UTF_8));
        for (Live c : clients) c.close();
        sessions.clear();
        circles.clear();
        closed = false;
        gameStart = System.currentTimeMillis() / 1000 - 600;
        messages.clear();
        JSONArray m = data.getJSONArray("messages");
        for (int i = 0; i < m.length(); i++)
            messages.add(m.getJSONObject(i).put("created", time(gameStart)));
        packs.clear();
        JSONArray p = data.getJSONObject("overlay").getJSONArray("packs");
        for (int i = 0; i < p.length(); i++) {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(zip)) {
                for (int t = 0; t < p.getJSONArray(i).length(); t++) {
                    JSONArray zxy = p.getJSONArray(i).getJSONArray(t);
                    z.putNextEntry(new ZipEntry(String.format("Z%d/%d/%d.png", zxy.getInt(0), zxy.getInt(2), zxy.getInt(1))));
                    z.write(file("tile.png"));
                }
            }
            packs.add(zip.toByteArray());
        }
    }

    /** A message the game's operators send while it runs. */
    public synchronized void addMessage(String title, String text) throws JSONException {
        messages.add(new JSONObject().put("id", messages.size() + 1).put("title", title).put("message", text)
                .put("created", time(System.currentTimeMillis() / 1000)).put("unread", true));
    }

    /** The operators reset the live game: taken circles are cleared and every client is told. */
    public void resetLive() {
        synchronized (this) { circles.clear(); }
        for (Live c : clients) c.send(4, new byte[0]);
    }

    public synchronized Session session(String id) {
        return sessions.get(id);
    }

    void listen() throws Exception {
        char[] pass = "blackbox".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(DATA, "server.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer api = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        api.setHttpsConfigurator(new HttpsConfigurator(ssl));
        api.createContext("/api/", this::api);
        // each exchange on its own thread: a client that dies mid-request blocks only its own
        ExecutorService workers = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
        api.setExecutor(workers);
        api.start();
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        files.createContext("/", this::files);
        files.setExecutor(workers);
        files.start();
        final ServerSocket live = new ServerSocket(1844, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    new Live(live.accept()).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    static String time(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(seconds * 1000));
    }

    static byte[] file(String name) throws IOException {
        return Files.readAllBytes(new File(DATA, name).toPath());
    }

    static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- files over HTTP ----

    void files(HttpExchange ex) throws IOException {
        try {
            files(ex, ex.getRequestURI().getPath().substring(1).split("/"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    void files(HttpExchange ex, String[] path) throws IOException, JSONException {
        byte[] body = null;
        if (path.length < 2) {
            reply(ex, 404, new byte[0]);
            return;
        }
        if (path[0].equals("icons") || path[0].equals("pics")) {
            body = file("icon.png");
        } else if (path[0].equals("osm") && mapIds().contains(path[1].substring(0, path[1].indexOf('.')))) {
            body = path[1].endsWith(".map") ? file("tiny.map") : ("[" + new File(DATA, "tiny.map").length() + "]").getBytes();
        } else if (path[0].equals("resources")) {
            synchronized (this) {
                String overlay = "overlay." + data.getJSONObject("overlay").getInt("id") + ".";
                if (path[1].equals(overlay + "info")) {
                    JSONArray sizes = new JSONArray();
                    for (byte[] p : packs) sizes.put(p.length);
                    body = sizes.toString().getBytes();
                }
                for (int i = 0; i < packs.size(); i++)
                    if (path[1].equals(overlay + "pack." + i + ".zip")) body = packs.get(i);
            }
        }
        if (body == null) reply(ex, 404, new byte[0]);
        else reply(ex, 200, body);
    }

    List<String> mapIds() throws JSONException {
        List<String> ids = new ArrayList<>();
        JSONArray games = data.getJSONArray("public_games");
        for (int i = 0; i < games.length(); i++)
            if (games.getJSONObject(i).optInt("map") != 0) ids.add("" + games.getJSONObject(i).getInt("map"));
        return ids;
    }

    // ---- the API over HTTPS ----

    void api(HttpExchange ex) throws IOException {
        Map<String, byte[]> uploads = new HashMap<>();
        Map<String, String> p = params(ex, uploads);
        JSONObject r;
        try {
            r = answer(ex.getRequestURI().getPath().substring("/api/".length()), p, uploads);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (r == null) {
            reply(ex, 404, new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/json");
        reply(ex, 200, r.toString().getBytes(StandardCharsets.UTF_8));
    }

    synchronized JSONObject answer(String name, Map<String, String> p, Map<String, byte[]> uploads) throws JSONException {
        JSONObject r = new JSONObject().put("error", "");
        // an app older than the version the game needs is told which one it needs
        if (data.has("min_version") && data.getString("min_version").compareTo(String.valueOf(p.get("version"))) > 0)
            return r.put("new_version", data.getString("min_version"));
        Session s = sessions.get(p.get("session"));
        if (name.equals("games.php")) {
            r.put("games", publicGames());
        } else if (name.equals("register.php")) {
            register(p, r);
        } else if (name.equals("time.php")) {
            r.put("time", System.currentTimeMillis() / 1000);
        } else if (s == null) {
            r.put("error", "no session");
        } else if (name.equals("track.php")) {
            s.track.addAll(list(p, "track"));
            r.put("points", list(p, "track").size());
        } else if (name.equals("push.php")) {
            s.pushed.addAll(list(p, "messages"));
            r.put("messages", list(p, "messages").size());
        } else if (name.equals("oz.php")) {
            oz(s, p, uploads, r);
        } else if (name.equals("oz_info.php")) {
            r.put("points", new JSONArray(s.verdicts));
        } else if (name.equals("messages.php")) {
            JSONArray m = new JSONArray();
            for (JSONObject o : messages)
                if (o.getInt("id") > Integer.parseInt(p.get("mid"))) m.put(o);
            r.put("messages", m);
        } else {
            return null;
        }
        if (!r.has("session")) r.put("session", p.containsKey("session") ? p.get("session") : "");
        return r.put("closed", closed);
    }

    JSONArray publicGames() throws JSONException {
        JSONArray games = data.getJSONArray("public_games");
        for (int i = 0; i < games.length(); i++)
            games.getJSONObject(i).put("starts", time(gameStart)).put("ends", time(gameStart + 86400))
                    .put("r_opens", time(gameStart - 86400)).put("r_closes", time(gameStart + 86400));
        return games;
    }

    /**
     * A player or watcher code, the id of an open public game, or a watcher's own session (the
     * watcher registering again) give the login object; anything else "wrong code".
     */
    void register(Map<String, String> p, JSONObject r) throws JSONException {
        String code = p.containsKey("code") ? p.get("code") : "";
        JSONObject open = null;
        JSONArray games = data.getJSONArray("public_games");
        for (int i = 0; i < games.length(); i++)
            if (p.containsKey("game") && games.getJSONObject(i).getInt("id") == Integer.parseInt(p.get("game"))
                    && games.getJSONObject(i).getInt("registration_type") == 2) open = games.getJSONObject(i);
        Session s = sessions.get(code);
        if (s == null || !s.watcher) {
            JSONObject known = data.getJSONObject("codes").optJSONObject(code);
            if (open == null && known == null) {
                r.put("error", "wrong code");
                return;
            }
            s = new Session();
            s.id = "s" + (sessions.size() + 1) + "x" + Long.toHexString(System.nanoTime());
            s.player = known != null ? known.getInt("player") : 2000 + sessions.size();
            s.watcher = known != null && known.getBoolean("watcher");
            s.publicGame = known != null ? null : open;
            s.name = p.containsKey("name") && !p.get("name").isEmpty() ? p.get("name") : "Player " + s.player;
            sessions.put(s.id, s);
        }
        JSONObject game = new JSONObject(data.getJSONObject("game").toString())
                .put("starts", time(gameStart)).put("lstarts", gameStart)
                .put("ends", time(gameStart + 86400)).put("lends", gameStart + 86400);
        if (s.publicGame != null) game.put("title", s.publicGame.getString("title")).put("map", s.publicGame.getInt("map"));
        JSONArray stages = new JSONArray();
        JSONArray st = data.getJSONArray("stages");
        for (int i = 0; i < st.length(); i++) {
            JSONObject stage = new JSONObject(data.getJSONObject("stage_defaults").toString());
            for (String k : st.getJSONObject(i).keySet()) stage.put(k, st.getJSONObject(i).get(k));
            stages.put(stage.put("data", stage.get("data").toString()));
        }
        r.put("session", s.id).put("watcher", s.watcher).put("name", s.name).put("player", s.player)
                .put("game", game).put("stages", stages).put("messages", new JSONArray(messages));
    }

    JSONObject stageData(int type) throws JSONException {
        JSONArray st = data.getJSONArray("stages");
        for (int i = 0; i < st.length(); i++)
            if (st.getJSONObject(i).getInt("type") == type) return st.getJSONObject(i).getJSONObject("data");
        return null;
    }

    /**
     * A photo is stored and accepted with the point's value; a code is checked against the
     * point's qr (an MD5), a quest's answer against its MD5; an "fb" point is accepted as is.
     */
    void oz(Session s, Map<String, String> p, Map<String, byte[]> uploads, JSONObject r) throws JSONException {
        int id = Integer.parseInt(p.get("loc_id"));
        JSONArray points = stageData(1).getJSONArray("points");
        JSONObject point = null;
        for (int i = 0; i < points.length(); i++)
            if (points.getJSONObject(i).getInt("id") == id) point = points.getJSONObject(i);
        if (point == null) {
            r.put("error", "no such point");
            return;
        }
        JSONObject v = new JSONObject().put("name", p.get("loc_name")).put("point_id", id).put("multi_id", 0).put("reason", "");
        if (point.optBoolean("multiple")) {
            v.put("multi_id", nextMultiId);
            r.put("multi_id", nextMultiId++);
        }
        boolean ok;
        if (uploads.containsKey("pic")) {
            v.put("photo", uploads.get("pic").length);
            ok = uploads.get("pic").length > 0;
        } else {
            String qr = p.containsKey("qr") ? p.get("qr") : "";
            if (p.containsKey("quest")) qr = md5(qr.toLowerCase());
            ok = point.optString("quest").equals("fb") || qr.equalsIgnoreCase(point.optString(p.containsKey("quest") ? "code" : "qr"));
            v.put("code", p.get("qr"));
        }
        v.put("state", ok ? 2 : 1).put("value", ok ? point.optInt("value") : 0).put("reason", ok ? "" : "wrong code");
        s.verdicts.add(v);
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Query and body parameters; a multipart body's files go to uploads. */
    static Map<String, String> params(HttpExchange ex, Map<String, byte[]> uploads) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        decode(ex.getRequestURI().getRawQuery(), p);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.startsWith("multipart/form-data")) {
            decode(body, p);
            return p;
        }
        for (String part : body.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
            int end = part.indexOf("\r\n\r\n");
            int at = part.indexOf("name=\"");
            if (end < 0 || at < 0) continue;
            String name = part.substring(at + 6, part.indexOf('"', at + 6));
            String value = part.substring(end + 4, part.length() - 2);
            if (part.substring(0, end).contains("filename=")) uploads.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
            else p.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return p;
    }

    static void decode(String query, Map<String, String> p) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** A list sent as name[0], name[1], ... in order. */
    static List<String> list(Map<String, String> p, String name) {
        List<String> values = new ArrayList<>();
        for (Map.Entry<String, String> e : p.entrySet())
            if (e.getKey().startsWith(name + "[")) values.add(e.getValue());
        return values;
    }

    // ---- the live game over TCP ----

    /**
     * One client. Its packets give their length without the two length bytes; ours count them.
     * Little-endian. Commands in: 0 login, 1 location, 2 player info, 3 circles being taken.
     */
    class Live extends Thread {
        final Socket socket;
        Session s;

        Live(Socket socket) {
            this.socket = socket;
            setDaemon(true);
        }

        @Override
        public void run() {
            clients.add(this);
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int len = in.readUnsignedByte() | in.readUnsignedByte() << 8;
                    byte[] body = new byte[len];
                    in.readFully(body);
                    ByteBuffer b = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
                    int command = b.get();
                    if (command == 0) {
                        byte[] session = new byte[b.getShort()];
                        b.get(session);
                        synchronized (GameServer.this) { s = sessions.get(new String(session, StandardCharsets.UTF_8)); }
                        send(0, new byte[]{(byte) (s == null ? 0 : 1)});
                        if (s == null) break;
                        moved(b.getFloat(), b.getFloat(), true);
                    } else if (command == 1) {
                        moved(b.getFloat(), b.getFloat(), true);
                        send(1, positions(b.getInt()));
                    } else if (command == 2) {
                        send(2, players(b));
                    } else if (command == 3) {
                        send(3, circles(b));
                    }
                }
            } catch (IOException | JSONException e) {
                // the client went away
            } finally {
                close();
            }
        }

        void moved(float lat, float lon, boolean online) {
            synchronized (GameServer.this) {
                if (s == null || (s.lat == lat && s.lon == lon && s.online == online)) return;
                s.lat = lat;
                s.lon = lon;
                s.online = online;
                s.changed = ++version;
            }
        }

        /** The clock, then every other player of the game changed since the client's timestamp. */
        byte[] positions(int since) throws JSONException {
            ByteBuffer b = ByteBuffer.allocate(65536).order(ByteOrder.LITTLE_ENDIAN);
            synchronized (GameServer.this) {
                b.putInt(version);
                JSONArray bots = data.getJSONArray("players");
                for (int i = 0; i < bots.length() && since < 1; i++) {
                    JSONObject bot = bots.getJSONObject(i);
                    b.putInt(bot.getInt("id")).putFloat((float) bot.getDouble("lat")).putFloat((float) bot.getDouble("lon"))
                            .put((byte) (bot.getBoolean("online") ? 1 : 0));
                }
                for (Session o : sessions.values())
                    if (o != s && o.changed > since && o.publicGame == s.publicGame)
                        b.putInt(o.player).putFloat(o.lat).putFloat(o.lon).put((byte) (o.online ? 1 : 0));
            }
            return java.util.Arrays.copyOf(b.array(), b.position());
        }

        /** Name, colour and icon of each player asked for. */
        byte[] players(ByteBuffer in) throws JSONException {
            ByteBuffer b = ByteBuffer.allocate(65536).order(ByteOrder.LITTLE_ENDIAN);
            synchronized (GameServer.this) {
                for (int n = in.getInt(); n > 0; n--) {
                    int id = in.getInt();
                    JSONArray bots = data.getJSONArray("players");
                    String name = null;
                    int color = 0xff00a000, icon = 0;
                    for (int i = 0; i < bots.length(); i++)
                        if (bots.getJSONObject(i).getInt("id") == id) {
                            name = bots.getJSONObject(i).getString("name");
                            color = bots.getJSONObject(i).getInt("color");
                            icon = bots.getJSONObject(i).getInt("icon");
                        }
                    for (Session o : sessions.values())
                        if (o.player == id) name = o.name;
                    if (name == null) continue;
                    byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
                    b.putInt(id).putShort((short) bytes.length).put(bytes).putInt(color).putInt(icon);
                }
            }
            return java.util.Arrays.copyOf(b.array(), b.position());
        }

        /**
         * For each circle the client stays in: the seconds left, and once the stage's seconds
         * have passed, the point taken (times taken and score).
         */
        byte[] circles(ByteBuffer in) throws JSONException {
            ByteBuffer accepted = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
            ByteBuffer updated = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
            short nAccepted = 0, nUpdated = 0;
            synchronized (GameServer.this) {
                JSONObject gonka = stageData(6);
                long needed = gonka.getInt("oz_take_by_distance") * 1000L, now = System.currentTimeMillis();
                for (int n = in.getShort(); n > 0; n--) {
                    int id = in.getInt();
                    long[] t = s.inCircle.get(id);
                    if (t == null || now - t[1] > 2000) s.inCircle.put(id, t = new long[]{now, now});
                    t[1] = now;
                    long left = needed - (now - t[0]);
                    accepted.putInt(id).put((byte) Math.max(0, (left + 999) / 1000));
                    nAccepted++;
                    if (left <= 0) {
                        int[] taken = circles.computeIfAbsent(id, k -> new int[2]);
                        taken[0]++;
                        taken[1] = gonka.getInt("score");
                        s.inCircle.remove(id);
                        updated.putInt(id).putShort((short) taken[0]).putShort((short) taken[1]);
                        nUpdated++;
                    }
                }
            }
            ByteBuffer b = ByteBuffer.allocate(4 + accepted.position() + updated.position()).order(ByteOrder.LITTLE_ENDIAN);
            b.putShort(nAccepted).put(accepted.array(), 0, accepted.position());
            b.putShort(nUpdated).put(updated.array(), 0, updated.position());
            return b.array();
        }

        synchronized void send(int command, byte[] body) {
            ByteBuffer b = ByteBuffer.allocate(body.length + 3).order(ByteOrder.LITTLE_ENDIAN);
            b.putShort((short) (body.length + 3)).put((byte) command).put(body);
            try {
                socket.getOutputStream().write(b.array());
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            clients.remove(this);
            moved(s == null ? 0 : s.lat, s == null ? 0 : s.lon, false);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
