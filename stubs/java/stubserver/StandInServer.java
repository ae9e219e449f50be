/*
 * Stand-in for every server the app names (they cannot be had here). The app reaches it through
 * the JVM's standard proxy settings: start() listens on 127.0.0.1 and points http.proxyHost and
 * http.proxyPort at itself, so each request arrives with its original host and path. It serves
 * map tiles drawn on the fly from the tile's own box.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.google.gson.Gson;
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
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class StandInServer {
    private static StandInServer running;
    private final HttpServer server;
    private final JsonArray areas;
    private final JsonArray imagery;
    private final List<String> shortLinks = new ArrayList<String>();

    private StandInServer() throws IOException {
        File data = new File(System.getProperty("stubs.data", "stubs/data.json"));
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        areas = seed.getAsJsonArray("areas");
        imagery = seed.getAsJsonArray("imagery");
        System.setProperty("java.awt.headless", "true");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        server.start();
    }

    /** Starts the server once per JVM and sends the app's HTTP traffic to it. */
    public static synchronized StandInServer start() throws IOException {
        if (running == null) {
            running = new StandInServer();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(running.port()));
            System.setProperty("http.nonProxyHosts", "");
        }
        return running;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) host = "";
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.endsWith("/service/wms") && "GetMap".equals(q.get("REQUEST"))) {
                String[] b = q.get("BBOX").split(",");
                send(ex, 200, "image/png", tile(q.get("LAYERS"), Double.parseDouble(b[0]), Double.parseDouble(b[1]),
                        Double.parseDouble(b[2]), Double.parseDouble(b[3])));
            } else if (host.contains("tianditu") && "GetTile".equals(q.get("REQUEST"))) {
                double span = 180.0 / (1 << (Integer.parseInt(q.get("TILEMATRIX")) - 1));
                double west = -180 + Integer.parseInt(q.get("TILECOL")) * span;
                double north = 90 - Integer.parseInt(q.get("TILEROW")) * span;
                send(ex, 200, "image/png", tile(q.get("LAYER"), west, north - span, west + span, north));
            } else if (path.endsWith("/geoService/searchAreaByLonLat")) {
                String[] ll = q.get("lonlat").split(",");
                JsonObject area = areaAt(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]));
                JsonObject reply = new JsonObject();
                reply.addProperty("code", area == null ? "0" : "1");
                if (area == null) reply.addProperty("msg", "no area here");
                else reply.add("obj", details(area));
                json(ex, reply);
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
                JsonObject reply = new JsonObject();
                reply.addProperty("code", "1");
                reply.add("list", list);
                json(ex, reply);
            } else if (path.endsWith("/v1/search_area_byadminid")) {
                JsonObject reply = new JsonObject();
                for (JsonElement e : areas) {
                    if (e.getAsJsonObject().get("adminId").getAsString().equals(q.get("adminid"))) reply.add("obj", details(e.getAsJsonObject()));
                }
                json(ex, reply);
            } else if (path.endsWith("/v1/getInfosByRowColExtent")) {
                double tile = 180.0 / 8192;
                double west = -180 + Integer.parseInt(q.get("mincol")) * tile, east = -180 + (Integer.parseInt(q.get("maxcol")) + 1) * tile;
                double north = 90 - Integer.parseInt(q.get("minrow")) * tile, south = 90 - (Integer.parseInt(q.get("maxrow")) + 1) * tile;
                long min = 0, max = 0;
                SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
                for (JsonElement e : imagery) {
                    JsonArray b = e.getAsJsonObject().getAsJsonArray("bbox");
                    if (b.get(0).getAsDouble() < east && b.get(2).getAsDouble() > west && b.get(1).getAsDouble() < north && b.get(3).getAsDouble() > south) {
                        long t = day.parse(e.getAsJsonObject().get("date").getAsString()).getTime();
                        min = min == 0 ? t : Math.min(min, t);
                        max = Math.max(max, t);
                    }
                }
                JsonObject reply = new JsonObject();
                reply.addProperty("code", min == 0 ? "0" : "1");
                reply.addProperty("msg", "no imagery here");
                reply.addProperty("mintime", min);
                reply.addProperty("maxtime", max);
                json(ex, reply);
            } else if (host.startsWith("api.share-site.example") && path.equals("/v1/surl")) {
                String url = query(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)).get("url");
                if (url == null) {
                    send(ex, 400, "text/plain", "url missing".getBytes("UTF-8"));
                    return;
                }
                JsonObject reply = new JsonObject();
                synchronized (shortLinks) {
                    if (!shortLinks.contains(url)) shortLinks.add(url);
                    reply.addProperty("surl", "http://share-site.example/s/" + Integer.toString(shortLinks.indexOf(url) + 1, 36));
                }
                json(ex, reply);
            } else {
                send(ex, 404, "text/plain", ("no such resource: " + host + path).getBytes("UTF-8"));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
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

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void json(HttpExchange ex, JsonObject reply) throws IOException {
        send(ex, 200, "application/json; charset=UTF-8", new Gson().toJson(reply).getBytes("UTF-8"));
    }

    /** A 256-pixel tile of the box: a layer colour with 10-degree grid lines ("cia" is only lines). */
    static byte[] tile(String layer, double west, double south, double east, double north) throws IOException {
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        if (!"cia".equals(layer)) {
            int hash = layer == null ? 0 : layer.hashCode();
            g.setColor(new Color(40 + (hash & 0x3f), 90 + ((hash >> 8) & 0x3f), 60 + ((hash >> 16) & 0x3f)));
            g.fillRect(0, 0, 256, 256);
        }
        g.setColor(new Color(255, 255, 255, 160));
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
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }
}
