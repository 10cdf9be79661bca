/*
 * Stand-in for the app's web service (hosts rtime., static., static2. of weatherco.example and
 * static.stormwatch.example), which can't be had here. A small HTTPS server on 127.0.0.1:443 that
 * computes each answer from the request and the data files in stubs/server/data, in the formats
 * that the app's own parsers read. Run by stubs/server/run.sh; see stubs/ in the README.
 *
 * Usage: java WebService.java <keystore.p12> <password>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebService {
    /** The alphabet of the app's dk64 and alert codes: a character stands for its index. */
    static final String DK64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+-";
    static final Path DATA = Path.of(System.getProperty("data", "stubs/server/data"));
    static final Path STATE = Path.of(System.getProperty("state", "stubs/server/state"));

    public static void main(String[] args) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            ks.load(in, args[1].toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, args[1].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        int port = Integer.parseInt(System.getProperty("port", "443"));
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", WebService::handle);
        server.start();
        System.out.println("web service stand-in listening on 127.0.0.1:" + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] out;
        String type = "text/plain";
        try {
            if (path.equals("/radar/rst500.txt")) {
                out = text(radarTime(ZonedDateTime.now(ZoneOffset.UTC)));
            } else if (path.equals("/radar/atdm.dat")) {
                out = text(String.join("\n", lines("strokes.csv")) + "\n");
            } else if (path.equals("/radar/tweetm.txt")) {
                out = text(String.join("\n", lines("reports.txt")));
            } else if (path.equals("/radar/pcz.pl")) {
                out = text(postcode(params(query)));
            } else if (path.equals("/fs/forecastserver.pbx")) {
                out = text(forecast(params(query).getOrDefault("location", ""), ZonedDateTime.now().getHour()));
            } else if (path.equals("/radar/radarappalertstest2.pbx")) {
                out = text(alert(params(body).getOrDefault("ll", "")));
            } else if (path.equals("/radar/andregx.pl")) {
                out = text(register(params(body)));
            } else if (path.equals("/newsapp/newsapp.xml")) {
                out = text(news());
                type = "text/xml";
            } else if (path.startsWith("/img/") && path.endsWith(".png") && !path.contains("..")) {
                out = Files.readAllBytes(DATA.resolve(path.substring(1)));
                type = "image/png";
            } else {
                out = null;
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("error on " + path + ": " + e);
            out = null;
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + path
                + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " [" + body + "]")
                + " -> " + (out == null ? 404 : 200));
        ex.getResponseHeaders().set("Content-Type", type);
        if (out == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }

    static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static List<String> lines(String name) throws IOException {
        List<String> rows = new ArrayList<>();
        for (String l : Files.readAllLines(DATA.resolve(name), StandardCharsets.UTF_8)) {
            if (!l.isEmpty() && !l.startsWith("#")) {
                rows.add(l);
            }
        }
        return rows;
    }

    /** Parameters split on ';' or '&', as the app writes them. */
    static Map<String, String> params(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s != null) {
            for (String kv : s.split("[;&]")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return m;
    }

    /** The newest radar frame: now, rounded down to five minutes, as yyyyMMddHHmm. */
    static String radarTime(ZonedDateTime now) {
        ZonedDateTime t = now.withMinute(now.getMinute() / 5 * 5);
        return t.format(DateTimeFormatter.ofPattern("yyyyMMddHHmm"));
    }

    /** The postcode table's row whose district is the longest prefix of the postcode, or null. */
    static String[] district(String table, String postcode) throws IOException {
        String pc = postcode.toUpperCase().replace(" ", "");
        String[] best = null;
        for (String l : lines(table)) {
            String[] f = l.split(",");
            if (pc.startsWith(f[0]) && (best == null || f[0].length() > best[0].length())) {
                best = f;
            }
        }
        return best;
    }

    /** "lat,lon" of the postcode's district; nothing when the check or the district is wrong. */
    static String postcode(Map<String, String> p) throws IOException {
        String pc = p.getOrDefault("pc", "");
        if (pc.isEmpty() || !Integer.toHexString(Math.abs(pc.charAt(pc.length() - 1) - 7)).equals(p.get("c"))) {
            return "";
        }
        String[] d = district("postcodes.csv", pc);
        return d == null ? "" : d[1] + "," + d[2];
    }

    static String dk64(int value, int width) {
        StringBuilder sb = new StringBuilder();
        for (int i = width - 1; i >= 0; i--) {
            sb.append(DK64.charAt((value >> (6 * i)) & 63));
        }
        return sb.toString();
    }

    static String temp(double celsius) {
        return dk64((int) Math.round((celsius + 50) * 10), 2);
    }

    /**
     * One 63-character line: filler, max temperature at 14-15, weather code at 16, period (0, 6,
     * 12 or 18, from the hour now) at 17, min temperature at 38-39. The row is the forecast
     * table's by postcode district (F...) or the nearest place (L<lat>,<lon>,<elev>).
     */
    static String forecast(String location, int hour) throws IOException {
        String[] row = null;
        if (location.startsWith("F")) {
            row = district("forecast.csv", location.substring(1));
        } else if (location.startsWith("L")) {
            String[] ll = location.substring(1).split(",");
            double lat = Double.parseDouble(ll[0]), lon = Double.parseDouble(ll[1]);
            double bestd = Double.MAX_VALUE;
            for (String l : lines("forecast.csv")) {
                String[] f = l.split(",");
                double d = Math.pow(Double.parseDouble(f[1]) - lat, 2) + Math.pow(Double.parseDouble(f[2]) - lon, 2);
                if (d < bestd) {
                    bestd = d;
                    row = f;
                }
            }
        }
        if (row == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder("A".repeat(63));
        sb.replace(14, 16, temp(Double.parseDouble(row[3])));
        sb.setCharAt(16, DK64.charAt(Integer.parseInt(row[5])));
        sb.setCharAt(17, DK64.charAt(hour / 6 * 6));
        sb.replace(38, 40, temp(Double.parseDouble(row[4])));
        return sb.toString();
    }

    /**
     * The three-character alert code of the first alert cell holding the position: precipitation
     * type * 7 + rate, storm level and lightning, each as the character after its value; "BBB" is
     * no alert.
     */
    static String alert(String ll) throws IOException {
        String[] p = ll.split(",");
        double lat = Double.parseDouble(p[0]), lon = Double.parseDouble(p[1]);
        for (String l : lines("alerts.csv")) {
            String[] f = l.split(",");
            if (lat >= Double.parseDouble(f[0]) && lat <= Double.parseDouble(f[2])
                    && lon >= Double.parseDouble(f[1]) && lon <= Double.parseDouble(f[3])) {
                int type = Integer.parseInt(f[4]), rate = Integer.parseInt(f[5]);
                return "" + DK64.charAt(type * 7 + rate + 1) + DK64.charAt(Integer.parseInt(f[6]) + 1)
                        + DK64.charAt(Integer.parseInt(f[7]) + 1);
            }
        }
        return "BBB";
    }

    /** d=1 registers token c for device a, d=2 removes token c; kept in state/registrations.txt. */
    static synchronized String register(Map<String, String> p) throws IOException {
        String token = p.get("c");
        if (token == null || token.isEmpty()) {
            return "ERR";
        }
        Files.createDirectories(STATE);
        Path file = STATE.resolve("registrations.txt");
        List<String> regs = Files.exists(file) ? new ArrayList<>(Files.readAllLines(file)) : new ArrayList<>();
        regs.removeIf(l -> l.startsWith(token + " "));
        if ("1".equals(p.get("d"))) {
            regs.add(token + " " + p.getOrDefault("a", ""));
            System.out.println("registered token " + token + " for device " + p.get("a"));
        } else if ("2".equals(p.get("d"))) {
            System.out.println("removed token " + token);
        } else {
            return "ERR";
        }
        Files.write(file, regs, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        return "OK";
    }

    /** The news feed: an item with id, headline and image for each row of news.txt (id|headline|image). */
    static String news() throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<news>\n");
        for (String l : lines("news.txt")) {
            String[] f = l.split("\\|");
            sb.append("<item><id>").append(xml(f[0])).append("</id><headline>").append(xml(f[1]))
                    .append("</headline><image>https://static.weatherco.example/img/").append(xml(f[2]))
                    .append("</image></item>\n");
        }
        return sb.append("</news>\n").toString();
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
