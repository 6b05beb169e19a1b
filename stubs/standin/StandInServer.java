/*
 * Stand-in for the servers the app names: the storm data mirrors (MapDefaults.SERVER_URLS), the
 * registration API (MapDefaults.REGISTER_URLS, CHECK_USER_URLS) and the widget map host (the .gif
 * URLs in the widget providers). The app calls fixed hosts, so it reaches this server through the
 * JVM's proxy settings: with http.proxyHost=127.0.0.1 and http.proxyPort=<port> every request
 * arrives here with its absolute URI as the request URI. Requests are routed by the URI's path
 * only, never by host.
 *
 * The registration API is called over https. For it, https.proxyHost=127.0.0.1 and
 * https.proxyPort=<tunnel port> (getTunnelPort(), printed when run alone) send the client's
 * CONNECT to a tunnel that joins it to an https server with the same routes. Its certificate, made
 * anew by the JDK's keytool for every server, is for TLS_HOST; the client trusts it as a device
 * trusts the real server's (getCertificate()).
 *
 * Strikes come from a CSV file of "latitude,longitude,epoch seconds" lines (blank lines and lines
 * starting with # are ignored), reread on every request so a test can rewrite it.
 *
 * Run alone: java stubs/standin/StandInServer.java PORT FILE
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    private static final double METRES_PER_DEGREE = 111320.0;
    private static final DateTimeFormatter UTC_FORMAT =
            DateTimeFormatter.ofPattern("yyyyMMdd'T'HH:mm:ss", Locale.ROOT).withZone(ZoneOffset.UTC);
    private static final int MAP_SIZE = 300;
    /** The host of MapDefaults.REGISTER_URLS and CHECK_USER_URLS. */
    private static final String TLS_HOST = "perun.api.example";
    private static final char[] KEY_STORE_PASSWORD = "standin".toCharArray();

    private final HttpServer server;
    private final HttpsServer tlsServer;
    private final ServerSocket tunnel;
    private final X509Certificate certificate;
    private final Path strikesFile;
    /** registration_id -> {lat, lon, radius} */
    private final Map<String, double[]> registrations = new ConcurrentHashMap<>();

    public StandInServer(int port, Path strikesFile) throws IOException {
        this.strikesFile = strikesFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);

        KeyStore keys = createKeyStore();
        try {
            certificate = (X509Certificate) keys.getCertificate("standin");
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, KEY_STORE_PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            tlsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            tlsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        tlsServer.createContext("/", this::handle);
        tunnel = new ServerSocket(port == 0 ? 0 : port + 1, 50, InetAddress.getLoopbackAddress());
    }

    public void start() {
        server.start();
        tlsServer.start();
        Thread acceptor = new Thread(this::acceptTunnels);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() {
        server.stop(0);
        try {
            tunnel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        tlsServer.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public int getTunnelPort() {
        return tunnel.getLocalPort();
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    /** A new key pair and self-signed certificate for TLS_HOST, made by the JDK's keytool. */
    private static KeyStore createKeyStore() throws IOException {
        Path file = Files.createTempFile("standin", ".p12");
        Files.delete(file);
        try {
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "standin", "-keyalg", "EC", "-validity", "2",
                    "-dname", "CN=" + TLS_HOST, "-ext", "san=dns:" + TLS_HOST, "-storetype", "PKCS12",
                    "-keystore", file.toString(), "-storepass", new String(KEY_STORE_PASSWORD))
                    .redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0)
                throw new IOException("keytool failed: " + output);
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(file)) {
                keys.load(in, KEY_STORE_PASSWORD);
            }
            return keys;
        } catch (InterruptedException | GeneralSecurityException e) {
            throw new IOException(e);
        } finally {
            Files.deleteIfExists(file);
        }
    }

    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                Thread thread = new Thread(() -> runTunnel(client));
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /** Reads the CONNECT request up to its blank line, answers 200, then joins the client to tlsServer. */
    private void runTunnel(Socket client) {
        try (Socket from = client;
             Socket to = new Socket(InetAddress.getLoopbackAddress(), tlsServer.getAddress().getPort())) {
            InputStream in = from.getInputStream();
            String end = "\r\n\r\n";
            for (int matched = 0, b; matched < end.length(); ) {
                if ((b = in.read()) < 0)
                    return;
                matched = b == end.charAt(matched) ? matched + 1 : b == '\r' ? 1 : 0;
            }
            from.getOutputStream().write(utf8("HTTP/1.1 200 Connection established\r\n\r\n"));
            Thread upstream = new Thread(() -> {
                try {
                    in.transferTo(to.getOutputStream());
                    to.shutdownOutput();
                } catch (IOException e) {
                    // either side closed
                }
            });
            upstream.setDaemon(true);
            upstream.start();
            to.getInputStream().transferTo(from.getOutputStream());
        } catch (IOException e) {
            // either side closed
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path == null)
                path = "";
            String method = exchange.getRequestMethod();

            if (path.endsWith("/strokes")) {
                Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
                int interval = Integer.parseInt(query.getOrDefault("interval", "90"));
                int raster = Integer.parseInt(query.getOrDefault("raster", "10000"));
                send(exchange, 200, "application/gzip", gzip(strokesJson(interval, raster)));
            } else if (path.endsWith("register.php")) {
                send(exchange, 200, "application/json", utf8(register(readForm(exchange))));
            } else if (path.endsWith("checkuser.php")) {
                send(exchange, 200, "application/json", utf8(checkUser(readForm(exchange))));
            } else if (path.endsWith(".gif") && method.equals("GET")) {
                send(exchange, 200, "image/gif", mapGif());
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (exchange.getResponseCode() == -1)
                send(exchange, 500, "text/plain", utf8(String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    /** Strikes within the last interval minutes, counted per raster cell. */
    private String strokesJson(int interval, int raster) throws IOException {
        long now = System.currentTimeMillis() / 1000;
        List<double[]> window = new ArrayList<>();
        for (double[] strike : readStrikes()) {
            if (strike[2] <= now && strike[2] >= now - interval * 60L)
                window.add(strike);
        }

        double yd = raster / METRES_PER_DEGREE;
        double x0 = 0, y1 = 0, xd = yd;
        int xc = 1, yc = 1;
        Map<Integer, long[]> cells = new TreeMap<>();

        if (!window.isEmpty()) {
            double[] box = extent(window);
            y1 = box[1];
            x0 = box[2];
            xd = raster / (METRES_PER_DEGREE * Math.cos(Math.toRadians((box[0] + box[1]) / 2)));
            yc = Math.max(1, (int) Math.ceil((box[1] - box[0]) / yd));
            xc = Math.max(1, (int) Math.ceil((box[3] - box[2]) / xd));

            for (double[] strike : window) {
                int row = clamp((int) Math.floor((y1 - strike[0]) / yd), yc);
                int column = clamp((int) Math.floor((strike[1] - x0) / xd), xc);
                long[] cell = cells.computeIfAbsent(row * xc + column,
                        k -> new long[] {column, row, 0, Long.MIN_VALUE});
                cell[2]++;
                cell[3] = Math.max(cell[3], (long) strike[2]);
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append("{\"t\":\"").append(UTC_FORMAT.format(Instant.ofEpochSecond(now))).append('"');
        sb.append(",\"x0\":").append(num(x0)).append(",\"y1\":").append(num(y1));
        sb.append(",\"xd\":").append(num(xd)).append(",\"yd\":").append(num(yd));
        sb.append(",\"xc\":").append(xc).append(",\"yc\":").append(yc).append(",\"r\":[");
        boolean first = true;
        for (long[] cell : cells.values()) {
            if (!first)
                sb.append(',');
            first = false;
            sb.append('[').append(cell[0]).append(',').append(cell[1]).append(',')
                    .append(cell[2]).append(',').append(cell[3] - now).append(']');
        }
        return sb.append("]}").toString();
    }

    private String register(Map<String, String> form) {
        String id = form.get("registration_id");
        Double lat = parseNumber(form.get("lat"));
        Double lon = parseNumber(form.get("lon"));
        if (id == null || id.isEmpty() || lat == null || lon == null)
            return "[{\"status\":\"BAD\"}]";

        Double radius = parseNumber(form.get("radius"));
        registrations.put(id, new double[] {lat, lon, radius == null ? 0 : radius});
        return "[{\"status\":\"OK\"}]";
    }

    private String checkUser(Map<String, String> form) {
        String id = form.get("registration_id");
        double[] registration = id == null ? null : registrations.get(id);
        if (registration == null)
            return "null";
        return "{\"lat\":" + num(registration[0]) + ",\"lon\":" + num(registration[1]) + "}";
    }

    /** Every strike in the file as a dark red dot within the strikes' extent plus a margin. */
    private byte[] mapGif() throws IOException {
        List<double[]> strikes = readStrikes();
        BufferedImage image = new BufferedImage(MAP_SIZE, MAP_SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setColor(new Color(235, 240, 245));
        g.fillRect(0, 0, MAP_SIZE, MAP_SIZE);

        if (!strikes.isEmpty()) {
            double[] box = extent(strikes);
            double marginY = Math.max(0.1, (box[1] - box[0]) * 0.1);
            double marginX = Math.max(0.1, (box[3] - box[2]) * 0.1);
            double minLat = box[0] - marginY, maxLat = box[1] + marginY;
            double minLon = box[2] - marginX, maxLon = box[3] + marginX;

            g.setColor(new Color(139, 0, 0));
            for (double[] strike : strikes) {
                int x = (int) Math.round((strike[1] - minLon) / (maxLon - minLon) * (MAP_SIZE - 1));
                int y = (int) Math.round((maxLat - strike[0]) / (maxLat - minLat) * (MAP_SIZE - 1));
                g.fillOval(x - 3, y - 3, 7, 7);
            }
        }
        g.dispose();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(image, "gif", out))
            throw new IOException("no gif writer");
        return out.toByteArray();
    }

    /** {lat, lon, epoch seconds} per line; a missing file holds no strikes. */
    private List<double[]> readStrikes() throws IOException {
        List<double[]> strikes = new ArrayList<>();
        if (!Files.exists(strikesFile))
            return strikes;
        for (String line : Files.readAllLines(strikesFile, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] fields = line.split(",");
            if (fields.length != 3)
                throw new IOException("bad strikes line: " + line);
            strikes.add(new double[] {
                    Double.parseDouble(fields[0].trim()),
                    Double.parseDouble(fields[1].trim()),
                    Math.floor(Double.parseDouble(fields[2].trim()))});
        }
        return strikes;
    }

    /** {min lat, max lat, min lon, max lon} */
    private static double[] extent(List<double[]> strikes) {
        double[] box = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
        for (double[] strike : strikes) {
            box[0] = Math.min(box[0], strike[0]);
            box[1] = Math.max(box[1], strike[0]);
            box[2] = Math.min(box[2], strike[1]);
            box[3] = Math.max(box[3], strike[1]);
        }
        return box;
    }

    private static int clamp(int value, int count) {
        return Math.max(0, Math.min(count - 1, value));
    }

    private static Double parseNumber(String value) {
        if (value == null)
            return null;
        try {
            double d = Double.parseDouble(value.trim());
            return Double.isNaN(d) || Double.isInfinite(d) ? null : d;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String num(double value) {
        return String.format(Locale.ROOT, "%.9f", value);
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        return parseForm(new String(body, StandardCharsets.UTF_8));
    }

    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (encoded == null || encoded.isEmpty())
            return map;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(utf8(text));
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/standin/StandInServer.java PORT FILE");
            System.exit(2);
        }
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        server.start();
        System.out.println("StandInServer listening on 127.0.0.1:" + server.getPort()
                + ", https tunnel on 127.0.0.1:" + server.getTunnelPort()
                + " (strikes file " + args[1] + ")");
    }
}
