// Stand-in for the house's intercom server, which commands the door and the cameras and can't be
// had here. It answers what the app asks of it (andr.php, getonline.php, getmjpg.php, sibis.apk)
// from the settings file stubs/server.properties, and takes a doorbell ring by hand: GET /ring.
// Start: java stubs/server/stub/IntercomServer.java PORT [settings file]
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.Executors;

public class IntercomServer {
    public final Properties data = new Properties();
    final File dir;
    final List<String> gosti, recordings;
    volatile String lastRing;
    final HttpServer http;

    public IntercomServer(int port, File settings) throws IOException {
        try (Reader r = Files.newBufferedReader(settings.toPath(), StandardCharsets.UTF_8)) {
            data.load(r);
        }
        dir = settings.getAbsoluteFile().getParentFile();
        gosti = new ArrayList<>(list("gosti"));
        recordings = new ArrayList<>(list("recordings"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        http.start();
    }

    static SimpleDateFormat time() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    List<String> list(String key) {
        String v = data.getProperty(key, "").trim();
        return v.isEmpty() ? new ArrayList<>() : Arrays.asList(v.split("\\s*;\\s*"));
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null)
            for (String p : raw.split("&")) {
                int e = p.indexOf('=');
                q.put(e < 0 ? p : p.substring(0, e),
                        e < 0 ? "" : URLDecoder.decode(p.substring(e + 1), StandardCharsets.UTF_8));
            }
        return q;
    }

    static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String array(Iterable<String> items) {
        StringBuilder b = new StringBuilder("[");
        for (String s : items) b.append(b.length() > 1 ? "," : "").append(json(s));
        return b.append("]").toString();
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex);
            if (path.equals("/ring")) {
                ring();
                send(ex, 200, "text/plain", ("ring " + lastRing + "\n").getBytes(StandardCharsets.UTF_8));
            } else if (!data.getProperty("phpsessid").equals(q.get("PHPSESSID"))) {
                send(ex, path.equals("/andr.php") ? 200 : 403, "application/json",
                        ("{\"ok\":0,\"text\":" + json(data.getProperty("refused")) + ",\"enabled\":0}")
                                .getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/andr.php")) {
                send(ex, 200, "application/json", andr(q).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/getonline.php")) {
                stream(ex, null, 0);
            } else if (path.equals("/getmjpg.php")) {
                stream(ex, time().parse(q.get("time")),
                        q.containsKey("speed") ? Integer.parseInt(q.get("speed")) : 1);
            } else if (path.equals("/sibis.apk")) {
                send(ex, 200, "application/vnd.android.package-archive",
                        Files.readAllBytes(new File(dir, data.getProperty("apk")).toPath()));
            } else {
                send(ex, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            System.err.println("stub: " + e);
        } finally {
            ex.close();
        }
    }

    public synchronized void ring() {
        lastRing = time().format(new Date());
        gosti.add(lastRing);
        recordings.add(lastRing);
        System.out.println("stub: doorbell at " + lastRing);
    }

    synchronized String andr(Map<String, String> q) {
        String action = q.keySet().iterator().next();
        switch (action) {
            case "getadr":
                return "{\"ok\":1,\"adr\":" + json(data.getProperty("adr")) + ",\"ver\":" + data.getProperty("ver") + "}";
            case "getevent":
                return "{\"ok\":1" + (lastRing != null ? ",\"time\":" + json(lastRing) : "") + "}";
            case "getgosti":
                return "{\"ok\":1,\"gosti\":" + array(gosti) + "}";
            case "getvadat":
            case "getvatime": {
                TreeSet<String> out = new TreeSet<>();
                for (String r : recordings) {
                    if (action.equals("getvadat")) out.add(r.substring(0, 10));
                    else if (r.startsWith(q.get("date") + " ")) out.add(r.substring(11));
                }
                return "{\"ok\":1,\"" + (action.equals("getvadat") ? "dat" : "times") + "\":" + array(out) + "}";
            }
            case "getres":
                return "{\"ok\":1,\"res\":" + array(list("res")) + "}";
            case "getsuho":
            case "getoplata":
                return "{\"ok\":1,\"text\":" + json(data.getProperty(action.substring(3))) + "}";
            case "opendoor":
                System.out.println("stub: door opened");
                return "{\"ok\":1}";
            default:
                return "{\"ok\":0,\"text\":" + json("unknown request " + action) + "}";
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    // One JPEG a second until the client goes. Live (from == null): each frame is now. Archive:
    // the frames run from "from" on, each "speed" seconds later than the one before.
    static void stream(HttpExchange ex, Date from, int speed) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        for (long i = 0; ; i++) {
            String t = time().format(from == null ? new Date() : new Date(from.getTime() + i * speed * 1000L));
            byte[] jpeg = frame(t, from == null);
            try {
                out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length
                        + "\r\nX-Time: " + t + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(1000);
            } catch (IOException | InterruptedException e) {
                return; // the client went
            }
        }
    }

    static byte[] frame(String time, boolean live) throws IOException {
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(live ? new Color(20, 60, 110) : new Color(70, 40, 90));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
        g.drawString(live ? "LIVE" : "ARCHIVE", 16, 40);
        g.drawString(time, 16, 130);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", b);
        return b.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        File settings = new File(args.length > 1 ? args[1] : "stubs/server.properties");
        IntercomServer s = new IntercomServer(Integer.parseInt(args[0]), settings);
        System.out.println("stub: intercom server on 127.0.0.1:" + s.port() + ", session id "
                + s.data.getProperty("phpsessid"));
    }
}
