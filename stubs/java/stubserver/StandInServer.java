/*
 * Stand-in for every server the app names (they cannot be had here). The app reaches it through
 * the JVM's standard proxy settings: start() listens on 127.0.0.1 and points http.proxyHost/Port
 * and https.proxyHost/Port at itself, so each request arrives with its original host and path;
 * https comes through CONNECT and is answered with the self-signed key in stubs/standin.p12.
 * It keeps accounts, tickets, topics, comments, likes, favourites and captures in memory, seeded
 * from stubs/data.json, and draws map tiles and avatars on the fly.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class StandInServer {
    private static StandInServer running;
    private final ServerSocket socket;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final SSLContext tls;
    private final SecureRandom random = new SecureRandom();
    private final JsonArray areas, imagery, accounts, topics, comments, favorites;
    /** The latest release that the version check offers. */
    public final JsonObject release;
    private final List<String> shortLinks = new ArrayList<String>();
    private final Map<String, JsonObject> grantingTickets = new HashMap<String, JsonObject>();
    private final Map<String, JsonObject> serviceTickets = new HashMap<String, JsonObject>();
    private final Map<String, JsonObject> sessions = new HashMap<String, JsonObject>();
    private final Map<String, byte[]> images = new HashMap<String, byte[]>();
    private int serial = 100;
    /** Verification codes as they would have been sent by SMS or e-mail: "<phone or e-mail> <code>". */
    public final List<String> outbox = new ArrayList<String>();
    /** Feedback texts received. */
    public final List<String> feedback = new ArrayList<String>();

    private StandInServer() throws Exception {
        File data = new File(System.getProperty("stubs.data", "stubs/data.json"));
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        areas = seed.getAsJsonArray("areas");
        imagery = seed.getAsJsonArray("imagery");
        accounts = seed.getAsJsonArray("accounts");
        topics = seed.getAsJsonArray("topics");
        comments = seed.getAsJsonArray("comments");
        favorites = seed.getAsJsonArray("favorites");
        release = seed.getAsJsonObject("release");
        System.setProperty("java.awt.headless", "true");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(data.getParentFile(), "standin.p12"))) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "standin".toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        // The app's https connections trust this key, as a device with it installed would.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext trusting = SSLContext.getInstance("TLS");
        trusting.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(trusting.getSocketFactory());
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket client = socket.accept();
                    pool.execute(() -> serve(client));
                } catch (IOException e) {
                    return;
                }
            }
        }, "stand-in server");
        accept.setDaemon(true);
        accept.start();
    }

    /**
     * Starts the server once per class loader (each Robolectric sandbox has its own) and sends the
     * app's HTTP and HTTPS traffic to it.
     */
    public static synchronized StandInServer start() throws Exception {
        if (running == null) running = new StandInServer();
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(running.socket.getLocalPort()));
        }
        System.setProperty("http.nonProxyHosts", "");
        return running;
    }

    /** One request as it arrived: host without port, path, decoded query and form, headers in lower case, over TLS or not. */
    static final class Request {
        String method, host, path;
        boolean secure;
        Map<String, String> query, headers = new HashMap<String, String>();
        byte[] body;

        Map<String, String> form() throws IOException {
            return StandInServer.query(new String(body, StandardCharsets.UTF_8));
        }
    }

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final List<String> headers = new ArrayList<String>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Reply header(String name, String value) {
            headers.add(name + ": " + value);
            return this;
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            String[] start = line(in).split(" ");
            Request r = new Request();
            r.method = start[0];
            r.secure = c instanceof SSLSocket;
            for (String h = line(in); !h.isEmpty(); h = line(in)) {
                int colon = h.indexOf(':');
                // Headers are keyed by lower-cased name, so a header sent twice keeps only its
                // last value, where HTTP would read the two as one list.
                r.headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
            }
            if ("CONNECT".equals(r.method)) {
                c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(c, "127.0.0.1", c.getPort(), true);
                secure.setUseClientMode(false);
                serve(secure);
                return;
            }
            String target = start[1];
            if (target.startsWith("http://") || target.startsWith("https://")) {
                target = target.substring(target.indexOf("//") + 2);
                r.headers.put("host", target.indexOf('/') < 0 ? target : target.substring(0, target.indexOf('/')));
                target = target.indexOf('/') < 0 ? "/" : target.substring(target.indexOf('/'));
            }
            r.host = r.headers.containsKey("host") ? r.headers.get("host").replaceFirst(":\\d+$", "") : "";
            int mark = target.indexOf('?');
            r.path = mark < 0 ? target : target.substring(0, mark);
            r.query = query(mark < 0 ? null : target.substring(mark + 1));
            int length = r.headers.containsKey("content-length") ? Integer.parseInt(r.headers.get("content-length")) : 0;
            // Only a Content-Length body is read; a chunked body, which HTTP/1.1 servers accept,
            // is left unread and the request gets an empty body.
            r.body = in.readNBytes(length);
            Reply reply;
            try {
                reply = route(r);
            } catch (Exception e) {
                reply = text(500, String.valueOf(e));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            StringBuilder head = new StringBuilder("HTTP/1.1 " + reply.status + " " + (reply.status < 300 ? "OK" : "Error") + "\r\n");
            head.append("Content-Type: ").append(reply.type).append("\r\nContent-Length: ").append(reply.body.length)
                    .append("\r\nConnection: close\r\n");
            for (String h : reply.headers) head.append(h).append("\r\n");
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            if (reply.status != 304) out.write(reply.body);
            c.getOutputStream().write(out.toByteArray());
            c.getOutputStream().flush();
        } catch (Exception e) {
            // the client went away
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int ch = in.read(); ch >= 0 && ch != '\n'; ch = in.read()) {
            if (ch != '\r') b.write(ch);
        }
        return b.toString("UTF-8");
    }

    private synchronized Reply route(Request r) throws Exception {
        Map<String, String> q = r.query;
        String path = r.path;
        if (!r.secure && (r.form().containsKey("password") || r.form().containsKey("newPassword"))) {
            return text(403, "credentials need https");
        }
        if (path.endsWith("/service/wms") && "GetMap".equals(q.get("REQUEST"))) {
            // WIDTH, HEIGHT, FORMAT and the CRS are ignored: the answer is always a 256-pixel PNG,
            // and BBOX is read as west,south,east,north in degrees, whereas a WMS 1.3.0 server
            // reads an EPSG:4326 box latitude first.
            String[] b = q.get("BBOX").split(",");
            return new Reply(200, "image/png", tile(q.get("LAYERS"), Double.parseDouble(b[0]), Double.parseDouble(b[1]),
                    Double.parseDouble(b[2]), Double.parseDouble(b[3])));
        } else if (r.host.contains("tianditu") && "GetTile".equals(q.get("REQUEST"))) {
            // TILEMATRIXSET is ignored; every layer is cut from one geographic grid whose level-n
            // tile spans 180/2^(n-1) degrees, so TILEMATRIX=3, TILEROW=1, TILECOL=5 gives the box
            // 45 to 90 east, 0 to 45 north.
            double span = 180.0 / (1 << (Integer.parseInt(q.get("TILEMATRIX")) - 1));
            double west = -180 + Integer.parseInt(q.get("TILECOL")) * span;
            double north = 90 - Integer.parseInt(q.get("TILEROW")) * span;
            return new Reply(200, "image/png", tile(q.get("LAYER"), west, north - span, west + span, north));
        } else if (path.equals("/cas/v1/tickets") && "POST".equals(r.method)) {
            Map<String, String> form = r.form();
            // The CAS REST endpoint takes username and password; here a phone or e-mail field also
            // signs in, tried in this order, and the first field whose account has that password
            // wins.
            for (String field : new String[]{"userphone", "useremail", "username"}) {
                JsonObject account = find(accounts, field, form.get(field));
                if (account != null && form.containsKey(field) && account.get("password").getAsString().equals(form.get("password"))) {
                    String tgt = "TGT-" + next();
                    grantingTickets.put(tgt, account);
                    return text(201, tgt).header("Location", (r.secure ? "https://" : "http://") + r.headers.get("host") + path + "/" + tgt);
                }
            }
            return text(400, "bad credentials");
        } else if (path.startsWith("/cas/v1/tickets/")) {
            String tgt = path.substring(path.lastIndexOf('/') + 1);
            if (!grantingTickets.containsKey(tgt)) return text(404, "no such ticket");
            if ("DELETE".equals(r.method)) {
                grantingTickets.remove(tgt);
                return text(200, tgt);
            }
            if (r.form().get("service") == null) return text(400, "service missing");
            // Service tickets here never expire and may be presented any number of times as the
            // ticket query parameter, and the service value is only checked for presence; CAS
            // service tickets are single-use and short-lived by default.
            String st = "ST-" + next();
            serviceTickets.put(st, grantingTickets.get(tgt));
            return text(200, st);
        } else if (path.startsWith("/usercenter/")) {
            return userCentre(r);
        } else if (path.equals("/v1/user/getUserinfo")) {
            JsonObject account = user(r);
            if (account == null) return text(401, "ticket not valid");
            JsonObject attributes = new JsonObject();
            for (String key : new String[]{"id", "username", "userphone", "useremail", "sex"}) attributes.add(key, account.get(key));
            JsonObject reply = new JsonObject();
            reply.add("attributes", attributes);
            reply.add("nickname", account.get("nickname"));
            reply.add("picurl", account.get("picurl"));
            return json(reply);
        } else if (path.equals("/v1/feedback")) {
            feedback.add(r.form().get("content"));
            JsonObject reply = new JsonObject();
            reply.addProperty("code", 1);
            return json(reply);
        } else if (path.startsWith("/v1/discovery/") || path.startsWith("/v1/user/edit")) {
            return discovery(r, user(r));
        } else if (path.equals("/v1/favorite-by-user") || path.startsWith("/v1/favorite/")) {
            JsonObject account = user(r);
            if (account == null) return text(401, "ticket not valid");
            JsonArray mine = new JsonArray();
            for (JsonElement e : favorites) {
                JsonObject f = e.getAsJsonObject();
                if (!f.get("owner").equals(account.get("id"))) continue;
                if (path.equals("/v1/favorite/" + f.get("id").getAsString()) && "DELETE".equals(r.method)) {
                    favorites.remove(f);
                    return text(200, "deleted");
                }
                mine.add(f);
            }
            if (!path.equals("/v1/favorite-by-user")) return text(404, "no such favourite");
            JsonObject reply = new JsonObject();
            reply.addProperty("total", mine.size());
            reply.add("favorites", mine);
            return json(reply);
        } else if (path.endsWith("/geoService/searchAreaByLonLat")) {
            String[] ll = q.get("lonlat").split(",");
            JsonObject area = areaAt(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]));
            JsonObject reply = answer(area != null, "no area here");
            if (area != null) reply.add("obj", details(area));
            return json(reply);
        } else if (path.endsWith("/geoService/searchAreaList")) {
            JsonArray list = new JsonArray();
            String name = q.containsKey("name") ? q.get("name") : "";
            for (JsonElement e : areas) {
                JsonObject a = e.getAsJsonObject();
                String full = a.get("nameAncestor").getAsString().replace(",", "") + a.get("name").getAsString();
                if (!name.isEmpty() && (full.endsWith(name) || a.get("name").getAsString().contains(name)
                        || a.get("namePY").getAsString().startsWith(name))) {
                    list.add(details(a));
                }
            }
            JsonObject reply = answer(true, null);
            reply.add("list", list);
            return json(reply);
        } else if (path.endsWith("/v1/search_area_byadminid")) {
            JsonObject reply = new JsonObject();
            JsonObject area = find(areas, "adminId", q.get("adminid"));
            if (area != null) reply.add("obj", details(area));
            return json(reply);
        } else if (path.endsWith("/v1/getInfosByRowColExtent") || path.endsWith("/v1/getInfoByRowCol")) {
            double tile = 180.0 / 8192;
            int minRow = Integer.parseInt(q.containsKey("row") ? q.get("row") : q.get("minrow"));
            int minCol = Integer.parseInt(q.containsKey("col") ? q.get("col") : q.get("mincol"));
            int maxRow = q.containsKey("row") ? minRow : Integer.parseInt(q.get("maxrow"));
            int maxCol = q.containsKey("col") ? minCol : Integer.parseInt(q.get("maxcol"));
            double west = -180 + minCol * tile, east = -180 + (maxCol + 1) * tile;
            double north = 90 - minRow * tile, south = 90 - (maxRow + 1) * tile;
            long min = 0, max = 0;
            StringBuilder times = new StringBuilder();
            for (JsonElement e : imagery) {
                JsonArray b = e.getAsJsonObject().getAsJsonArray("bbox");
                if (b.get(0).getAsDouble() < east && b.get(2).getAsDouble() > west && b.get(1).getAsDouble() < north && b.get(3).getAsDouble() > south) {
                    long t = day().parse(e.getAsJsonObject().get("date").getAsString()).getTime();
                    min = min == 0 ? t : Math.min(min, t);
                    max = Math.max(max, t);
                    times.append(times.length() == 0 ? "" : ",").append(t);
                }
            }
            JsonObject reply = answer(min != 0, "no imagery here");
            reply.addProperty("mintime", min);
            reply.addProperty("maxtime", max);
            reply.addProperty("times", times.toString());
            return json(reply);
        } else if (path.equals("/v1/getcoverage_calendar")) {
            JsonArray calendar = new JsonArray();
            for (JsonElement e : imagery) {
                String date = e.getAsJsonObject().get("date").getAsString();
                if ((q.get("start_date") == null || date.compareTo(q.get("start_date")) >= 0)
                        && (q.get("end_date") == null || date.compareTo(q.get("end_date")) <= 0) && !calendar.contains(e.getAsJsonObject().get("date"))) {
                    calendar.add(date);
                }
            }
            JsonObject reply = answer(true, null);
            reply.add("calendar", calendar);
            return json(reply);
        } else if (path.equals("/v1/getcoverage") && q.get("date") != null) {
            JsonArray polygons = new JsonArray();
            for (JsonElement e : imagery) {
                if (!e.getAsJsonObject().get("date").getAsString().equals(q.get("date"))) continue;
                JsonArray b = e.getAsJsonObject().getAsJsonArray("bbox");
                polygons.add(JsonParser.parseString("[[[" + b.get(0) + "," + b.get(1) + "],[" + b.get(2) + "," + b.get(1) + "],["
                        + b.get(2) + "," + b.get(3) + "],[" + b.get(0) + "," + b.get(3) + "],[" + b.get(0) + "," + b.get(1) + "]]]"));
            }
            String etag = "\"" + Integer.toHexString(polygons.toString().hashCode()) + "\"";
            if (etag.equals(r.headers.get("if-none-match"))) return text(304, "").header("ETag", etag);
            JsonObject geometry = new JsonObject();
            geometry.addProperty("type", "MultiPolygon");
            geometry.add("coordinates", polygons);
            JsonObject reply = answer(polygons.size() > 0, "no imagery that day");
            reply.add("data", geometry);
            return json(reply).header("ETag", etag);
        } else if (path.equals("/v1/check_version")) {
            JsonObject reply = answer(true, null);
            reply.add("data", release);
            return json(reply);
        } else if (r.host.startsWith("api.share-site.example") && path.equals("/v1/surl")) {
            String url = r.form().get("url");
            if (url == null) return text(400, "url missing");
            if (!shortLinks.contains(url)) shortLinks.add(url);
            JsonObject reply = new JsonObject();
            reply.addProperty("surl", "http://share-site.example/s/" + Integer.toString(shortLinks.indexOf(url) + 1, 36));
            return json(reply);
        } else if (images.containsKey(r.host + path) || find(accounts, "picurl", "http://" + r.host + path) != null) {
            if (!images.containsKey(r.host + path)) images.put(r.host + path, tile(path, 0, 0, 1, 1));
            return new Reply(200, path.endsWith(".png") ? "image/png" : "image/jpeg", images.get(r.host + path));
        }
        return text(404, "no such resource: " + r.host + path);
    }

    /** Register, and the forgotten-password steps: send a code, check it, set the new password. */
    private Reply userCentre(Request r) throws IOException {
        String step = r.path.substring("/usercenter/".length()).replace(".htm", "").replace("_email", "");
        JsonObject reply = new JsonObject();
        String cookie = r.headers.get("cookie");
        JsonObject session = sessions.get(cookie == null ? "" : cookie.replaceFirst(".*JSESSIONID=([^;]*).*", "$1"));
        if (step.equals("oleuserRegister")) {
            String contact = r.query.get("contact");
            boolean phone = contact != null && contact.matches("\\d{11}");
            if (contact == null || find(accounts, phone ? "userphone" : "useremail", contact) != null) {
                reply.addProperty("code", 0);
                reply.addProperty("message", "注册失败,该账号已注册");
                return json(reply);
            }
            JsonObject account = new JsonObject();
            String id = String.valueOf(next());
            account.addProperty("id", id);
            account.addProperty("username", "user" + id);
            account.addProperty("userphone", phone ? contact : "");
            account.addProperty("useremail", phone ? "" : contact);
            account.addProperty("password", r.form().get("password"));
            account.addProperty("nickname", "user" + id);
            account.addProperty("sex", 0);
            account.addProperty("picurl", "http://img.example/avatar/" + id + ".png");
            accounts.add(account);
            JsonObject info = new JsonObject();
            info.addProperty("username", "user" + id);
            reply.addProperty("code", 1);
            reply.addProperty("message", "注册成功");
            reply.add("session_userinfo", info);
            return json(reply);
        } else if (step.equals("forgetLoginPassword_sendMessage")) {
            String contact = r.query.containsKey("phone") ? r.query.get("phone") : r.query.get("email");
            JsonObject account = find(accounts, r.query.containsKey("phone") ? "userphone" : "useremail", contact);
            if (account == null) {
                reply.addProperty("code", 0);
                reply.addProperty("message", "该账号未注册");
                return json(reply);
            }
            String id = Long.toHexString(random.nextLong());
            session = new JsonObject();
            session.add("account", account.get("id"));
            session.addProperty("code", String.format("%06d", random.nextInt(1000000)));
            sessions.put(id, session);
            outbox.add(contact + " " + session.get("code").getAsString());
            reply.addProperty("code", 1);
            reply.addProperty("message", "验证码已发送,");
            return json(reply).header("Set-Cookie", "JSESSIONID=" + id + "; Path=/usercenter");
        } else if (session == null) {
            reply.addProperty("code", 2);
            reply.addProperty("message", "会话已失效,请重新获取验证码");
        } else if (step.equals("forgetLoginPassword_checkCode")) {
            boolean right = session.get("code").getAsString().equals(r.query.get("scode"));
            if (right) session.addProperty("checked", true);
            reply.addProperty("code", right ? 1 : 0);
            reply.addProperty("message", right ? "验证成功" : "验证码错误");
        } else if (step.equals("forgetLoginPassword_resetPassword") && session.has("checked")) {
            find(accounts, "id", session.get("account").getAsString()).addProperty("password", r.form().get("newPassword"));
            sessions.values().remove(session);
            reply.addProperty("code", 1);
            reply.addProperty("message", "密码修改成功");
        } else {
            reply.addProperty("code", 2);
            reply.addProperty("message", "请先验证");
        }
        return json(reply);
    }

    /** The discover feed and the profile changes; 1001 is success, 1002 a refusal. */
    private Reply discovery(Request r, JsonObject account) throws Exception {
        String api = r.path.substring("/v1/".length());
        Map<String, String> q = r.query;
        JsonObject reply = new JsonObject();
        if (api.equals("discovery/listDiscovery") || api.equals("discovery/listComment")) {
            boolean topicList = api.equals("discovery/listDiscovery");
            long before = Long.parseLong(q.get("time"));
            List<JsonObject> all = new ArrayList<JsonObject>();
            for (JsonElement e : topicList ? topics : comments) {
                JsonObject item = e.getAsJsonObject();
                if (topicList || item.get("topic").getAsString().equals(q.get("relativeId"))) all.add(item);
            }
            all.sort((a, b) -> Long.compare(b.get("time").getAsLong(), a.get("time").getAsLong()));
            JsonArray list = new JsonArray();
            for (JsonObject item : all) {
                if (item.get("time").getAsLong() >= before || list.size() >= Integer.parseInt(q.get("limit"))) continue;
                list.add(topicList ? topic(item, account) : comment(item));
            }
            reply.addProperty("code", 1001);
            reply.addProperty("total", all.size());
            reply.add("list", list);
            return json(reply);
        }
        JsonObject topic = find(topics, "id", q.get("relativeId"));
        boolean done = false;
        if (api.equals("user/editPic")) {
            Map<String, byte[]> parts = multipart(r);
            account = serviceTickets.get(new String(parts.getOrDefault("ticket", new byte[0]), StandardCharsets.UTF_8));
            if (account != null && parts.containsKey("upload")) {
                String url = "img.example/avatar/" + account.get("id").getAsString() + "-" + next() + ".jpg";
                images.put(url, parts.get("upload"));
                account.addProperty("picurl", "http://" + url);
                done = true;
            }
        } else if (account == null) {
            reply.addProperty("message", "请先登录");
        } else if (api.equals("discovery/addComment") && topic != null && q.get("comment") != null) {
            JsonObject c = new JsonObject();
            c.addProperty("id", "c" + next());
            c.add("topic", topic.get("id"));
            c.add("author", account.get("id"));
            c.addProperty("context", q.get("comment"));
            c.addProperty("time", System.currentTimeMillis());
            comments.add(c);
            done = true;
        } else if (api.equals("discovery/addLike") && topic != null) {
            done = !topic.getAsJsonArray("likes").contains(account.get("id"));
            if (done) topic.getAsJsonArray("likes").add(account.get("id"));
        } else if (api.equals("discovery/deleteLike") && topic != null) {
            done = topic.getAsJsonArray("likes").remove(account.get("id"));
        } else if (api.equals("user/editNickname") && q.get("nickname") != null) {
            account.addProperty("nickname", q.get("nickname"));
            done = true;
        } else if (api.equals("user/editSex") && q.get("sex") != null) {
            account.addProperty("sex", Integer.parseInt(q.get("sex")));
            done = true;
        }
        reply.addProperty("code", done ? 1001 : 1002);
        return json(reply);
    }

    private JsonObject topic(JsonObject t, JsonObject viewer) {
        JsonObject author = find(accounts, "id", t.get("author").getAsString());
        JsonObject o = new JsonObject();
        o.add("id", t.get("id"));
        o.add("author_nickname", author.get("nickname"));
        o.add("author_picurl", author.get("picurl"));
        o.add("introduction", t.get("introduction"));
        o.add("title", t.get("title"));
        o.add("shared_link", t.get("link"));
        o.add("release_time", t.get("time"));
        o.addProperty("like_amount", t.getAsJsonArray("likes").size());
        int count = 0;
        for (JsonElement c : comments) if (c.getAsJsonObject().get("topic").equals(t.get("id"))) count++;
        o.addProperty("comment_amount", count);
        o.addProperty("haslike", viewer != null && t.getAsJsonArray("likes").contains(viewer.get("id")));
        return o;
    }

    private JsonObject comment(JsonObject c) {
        JsonObject author = find(accounts, "id", c.get("author").getAsString());
        JsonObject o = new JsonObject();
        o.add("id", c.get("id"));
        o.add("comment_time", c.get("time"));
        o.add("context", c.get("context"));
        o.add("nickname", author.get("nickname"));
        o.add("picUrl", author.get("picurl"));
        return o;
    }

    /** The account a service ticket was issued for, or null. */
    private JsonObject user(Request r) {
        return r.query.get("ticket") == null ? null : serviceTickets.get(r.query.get("ticket"));
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(Request r) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        String type = r.headers.getOrDefault("content-type", "");
        if (!type.contains("boundary=")) return parts;
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        // Parts are split on the boundary string wherever it appears; part headers other than the
        // name, such as filename and Content-Type, are ignored, and a repeated name keeps only the
        // last part.
        for (String part : body.split("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", ""))) {
            int split = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (split < 0 || name < 0 || name > split) continue;
            String content = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            parts.put(part.substring(name + 6, part.indexOf('"', name + 6)), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private int next() {
        return ++serial;
    }

    private static JsonObject find(JsonArray items, String key, String value) {
        for (JsonElement e : items) {
            JsonElement v = e.getAsJsonObject().get(key);
            if (value != null && v != null && !v.isJsonNull() && v.getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    private static SimpleDateFormat day() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    /** The imagery catalogue's and geo service's envelope: code "1", or "0" with a message. */
    private static JsonObject answer(boolean found, String why) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", found ? "1" : "0");
        if (!found) reply.addProperty("msg", why);
        return reply;
    }

    /** The area whose outer ring holds the point, or null. */
    private JsonObject areaAt(double lon, double lat) {
        for (JsonElement e : areas) {
            JsonArray ring = e.getAsJsonObject().getAsJsonArray("polygon").get(0).getAsJsonArray();
            boolean inside = false;
            for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
                double xi = ring.get(i).getAsJsonArray().get(0).getAsDouble(), yi = ring.get(i).getAsJsonArray().get(1).getAsDouble();
                double xj = ring.get(j).getAsJsonArray().get(0).getAsDouble(), yj = ring.get(j).getAsJsonArray().get(1).getAsDouble();
                if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi) inside = !inside;
            }
            if (inside) return e.getAsJsonObject();
        }
        return null;
    }

    /** An area as the geo service gives it: names, centre "lon lat" and its shape as a GeoJSON string. */
    private static JsonObject details(JsonObject area) {
        JsonObject d = new JsonObject();
        for (String key : new String[]{"adminId", "name", "nameAncestor", "namePY"}) d.add(key, area.get(key));
        JsonArray ring = area.getAsJsonArray("polygon").get(0).getAsJsonArray();
        double w = 180, e = -180, s = 90, n = -90;
        for (JsonElement p : ring) {
            double lon = p.getAsJsonArray().get(0).getAsDouble(), lat = p.getAsJsonArray().get(1).getAsDouble();
            w = Math.min(w, lon); e = Math.max(e, lon); s = Math.min(s, lat); n = Math.max(n, lat);
        }
        d.addProperty("centerXY", (w + e) / 2 + " " + (s + n) / 2);
        JsonObject geom = new JsonObject();
        geom.addProperty("type", "MultiPolygon");
        JsonArray multi = new JsonArray();
        multi.add(area.getAsJsonArray("polygon"));
        geom.add("coordinates", multi);
        d.addProperty("strGeom", new Gson().toJson(geom));
        return d;
    }

    static Reply json(JsonObject reply) {
        return new Reply(200, "application/json; charset=UTF-8", new GsonBuilder().serializeNulls().create().toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    static Reply text(int status, String body) {
        return new Reply(status, "text/plain; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** A 256-pixel tile of the box: a layer colour, its level/row/column and 10-degree grid lines ("cia" is only lines). */
    static byte[] tile(String layer, double west, double south, double east, double north) throws IOException {
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        if (!"cia".equals(layer)) {
            int hash = layer == null ? 0 : layer.hashCode();
            g.setColor(new Color(40 + (hash & 0x3f), 90 + ((hash >> 8) & 0x3f), 60 + ((hash >> 16) & 0x3f)));
            g.fillRect(0, 0, 256, 256);
        }
        g.setColor(new Color(255, 255, 255, 160));
        if (!"cia".equals(layer)) {
            double span = east - west;
            g.drawString(Math.round(Math.log(180 / span) / Math.log(2)) + "/" + Math.round((90 - north) / span) + "/"
                    + Math.round((west + 180) / span), 8, 20);
        }
        g.setStroke(new BasicStroke(1));
        for (double lon = Math.ceil(west / 10) * 10; lon <= east; lon += 10) {
            int x = (int) ((lon - west) / (east - west) * 256);
            g.drawLine(x, 0, x, 255);
        }
        for (double lat = Math.ceil(south / 10) * 10; lat <= north; lat += 10) {
            int y = (int) ((north - lat) / (north - south) * 256);
            g.drawLine(0, y, 255, y);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            // A pair without '=' or with an empty name is dropped, and a repeated name keeps only
            // its last value, though query and form syntax allow a name to repeat.
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }
}
