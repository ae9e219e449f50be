/*
 * Stand-in for every server the app names (they cannot be had here). The app reaches it through
 * the JVM's standard proxy settings: start() listens on 127.0.0.1 and points http.proxyHost and
 * http.proxyPort at itself, so each request arrives with its original host and path. It serves
 * map tiles drawn on the fly from the tile's own box.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class StandInServer {
    private static StandInServer running;
    private final HttpServer server;

    private StandInServer() throws IOException {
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
            } else {
                send(ex, 404, "text/plain", ("no such resource: " + host + path).getBytes("UTF-8"));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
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
