/*
 * Stand-in for the SMS gateway that the app talks to (the real servers can't be had). It is not
 * the real gateway: it speaks the protocol the client code sends (shared/gateway-protocol.md) and
 * does its own part from each request: checks the service, recipient and account data against its
 * catalogue (services.txt), writes accepted SMS to its outbox with a daily allowance per account,
 * asks for an image code on service 1, queues chat messages (service 40) for the users it knows
 * (users.txt) and delivers them over the reception socket or the queued-messages page, and answers
 * Update with its whole catalogue every time (the app adds the services it lacks).
 *
 * Listens on 127.0.0.1 only: 5552 (direct send), 5551 (reception) and one HTTP port that the app's
 * JVM uses as its proxy. Start: java stubs/Gateway.java [data folder] [HTTP port]
 * (defaults stubs and 8580). Every event is logged on standard output.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class Gateway {
    static final String NEWEST_VERSION = "2.46";
    static final int ALLOWANCE = 10;
    static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    final Path dir;
    final Map<String, String[]> services = new LinkedHashMap<>(); // id -> seven fields
    final Map<String, String[]> users = new LinkedHashMap<>();    // username -> user, password, number
    final Map<String, List<String>> queues = new HashMap<>();     // username -> "from\ttext"
    final Map<String, PrintWriter> online = new HashMap<>();      // username -> reception socket
    final Map<String, Integer> sentToday = new HashMap<>();       // account and day -> SMS sent
    final Map<String, String[]> sessions = new HashMap<>();       // session -> code, then the request
    final SecureRandom random = new SecureRandom();

    Gateway(Path dir) throws IOException {
        this.dir = dir;
        for (String line : Files.readAllLines(dir.resolve("services.txt"), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] f = line.split("\\|", 7);
                services.put(f[0], f);
            }
        }
        for (String line : Files.readAllLines(dir.resolve("users.txt"), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] f = line.trim().split("\\s+");
                users.put(f[0], f);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Gateway g = new Gateway(Paths.get(args.length > 0 ? args[0] : "stubs"));
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8580;
        InetAddress lo = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        HttpServer http = HttpServer.create(new InetSocketAddress(lo, httpPort), 16);
        http.createContext("/", g::http);
        http.start();
        g.listen(new ServerSocket(5552, 16, lo), true);
        g.listen(new ServerSocket(5551, 16, lo), false);
        log("ready http=" + httpPort + " direct=5552 reception=5551");
    }

    static synchronized void log(String s) {
        System.out.println(s);
        System.out.flush();
    }

    void listen(ServerSocket server, boolean direct) {
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> {
                        try (Socket c = s) {
                            if (direct) {
                                direct(c);
                            } else {
                                reception(c);
                            }
                        } catch (IOException e) {
                            log("socket closed: " + e);
                        }
                    }).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        t.start();
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) != -1 && ch != '\n') {
            if (ch != '\r') {
                b.write(ch);
            }
        }
        return ch == -1 && b.size() == 0 ? null : b.toString(StandardCharsets.UTF_8);
    }

    void direct(Socket c) throws IOException {
        String line = readLine(c.getInputStream());
        if (line == null) {
            log("direct: closed without a request");
            return;
        }
        c.getOutputStream().write(send("direct", line));
        c.getOutputStream().flush();
    }

    /** One request line of the send protocol in, the reply (line and any image bytes) out. */
    synchronized byte[] send(String via, String line) throws IOException {
        log("send (" + via + "): " + line);
        String[] f = line.split("\t", -1);
        if (f[0].equals("1") && f.length >= 4) {
            String[] kept = sessions.remove(f[3]);
            if (kept == null) {
                return reply("0\t9");
            }
            if (!kept[0].equalsIgnoreCase(f[2].trim())) {
                return reply("0\t8");
            }
            return accept(Arrays.copyOfRange(kept, 1, kept.length));
        }
        if (!f[0].equals("0") || f.length < 8) {
            return reply("0\t7");
        }
        String[] service = services.get(f[4]);
        if (service == null) {
            return reply("0\t3");
        }
        if (!f[5].matches("\\+?[0-9]{9,}")) {
            return reply("0\t4");
        }
        for (int i = 1; i <= 3; i++) {
            if (!service[i + 2].equals("nessuno") && f[i].isEmpty()) {
                return reply("0\t5");
            }
        }
        if (f[4].equals("40")) {
            return chat(f);
        }
        if (f[4].equals("1")) {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 5; i++) {
                code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
            }
            String session = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            String[] kept = new String[f.length + 1];
            kept[0] = code.toString();
            System.arraycopy(f, 0, kept, 1, f.length);
            sessions.put(session, kept);
            log("code " + session + " " + code);
            byte[] png = codeImage(code.toString());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(("2\t" + png.length + "\t" + session + "\n").getBytes(StandardCharsets.UTF_8));
            out.write(png);
            return out.toByteArray();
        }
        return accept(f);
    }

    byte[] accept(String[] f) throws IOException {
        String account = f[4] + ":" + f[1] + ":" + LocalDate.now();
        int sent = sentToday.getOrDefault(account, 0);
        if (sent >= ALLOWANCE) {
            return reply("0\t13");
        }
        sentToday.put(account, sent + 1);
        try (PrintWriter out = new PrintWriter(new FileWriter(dir.resolve("outbox.log").toFile(), StandardCharsets.UTF_8, true))) {
            out.println(LocalDate.now() + "\t" + services.get(f[4])[1] + "\t" + f[1] + "\t" + f[5] + "\t" + f[6]);
        }
        return reply("1\t17\t" + (ALLOWANCE - sent - 1));
    }

    byte[] chat(String[] f) {
        String[] from = users.get(f[1]);
        if (from == null || !from[1].equals(f[2])) {
            return reply("0\t5");
        }
        for (String[] to : users.values()) {
            if (to[2].equals(f[5])) {
                deliver(to[0], from[0] + "\t" + f[6]);
                return reply("1\t0");
            }
        }
        return reply("0\t32");
    }

    void deliver(String user, String message) {
        PrintWriter w = online.get(user);
        if (w != null) {
            w.print("R " + message + "\n");
            w.flush();
            log("delivered to " + user + ": " + message);
        } else {
            queues.computeIfAbsent(user, k -> new ArrayList<>()).add(message);
            log("queued for " + user + ": " + message);
        }
    }

    static byte[] reply(String line) {
        log("reply: " + line);
        return (line + "\n").getBytes(StandardCharsets.UTF_8);
    }

    static byte[] codeImage(String code) throws IOException {
        BufferedImage img = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 40);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 24));
        g.drawString(code, 8, 30);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    String[] login(String credentials) {
        String[] c = credentials.trim().split("\\s+", 2);
        String[] u = users.get(c[0]);
        return u != null && c.length == 2 && u[1].equals(c[1]) ? u : null;
    }

    void reception(Socket c) throws IOException {
        String line = readLine(c.getInputStream());
        String[] user = line != null && line.startsWith("ID ") ? login(line.substring(3)) : null;
        PrintWriter w = new PrintWriter(new java.io.OutputStreamWriter(c.getOutputStream(), StandardCharsets.UTF_8));
        if (user == null) {
            log("reception refused: " + line);
            w.print("E Username o password non validi\n");
            w.flush();
            return;
        }
        log("reception: " + user[0] + " online");
        w.print("W\n");
        w.flush();
        synchronized (this) {
            online.put(user[0], w);
            List<String> queued = queues.remove(user[0]);
            if (queued != null) {
                for (String m : queued) {
                    deliver(user[0], m);
                }
            }
        }
        try {
            while (readLine(c.getInputStream()) != null) {
                // the client sends nothing more; the socket stays open until it closes
            }
        } finally {
            synchronized (this) {
                online.remove(user[0], w);
            }
            log("reception: " + user[0] + " offline");
        }
    }

    void http(HttpExchange ex) throws IOException {
        String host = ex.getRequestURI().getHost();
        if (host == null) {
            host = ex.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
        }
        String query = ex.getRequestURI().getRawQuery();
        Map<String, String> q = new HashMap<>();
        for (String p : query == null ? new String[0] : query.split("&")) {
            int eq = p.indexOf('=');
            q.put(eq < 0 ? p : p.substring(0, eq), eq < 0 ? "" : java.net.URLDecoder.decode(p.substring(eq + 1), "UTF-8"));
        }
        log("http " + ex.getRequestMethod() + " " + ex.getRequestURI());
        byte[] body;
        if (host.equals("j.sms-gateway.example") && ex.getRequestMethod().equals("POST")) {
            String line = readLine(ex.getRequestBody());
            body = send("http", line == null ? "" : line);
        } else if (host.equals("ricezione.example") && "Receive".equals(q.get("action"))) {
            body = receive(ex);
        } else if (host.equals("gateway.example") && "Update".equals(q.get("action"))) {
            StringBuilder b = new StringBuilder();
            for (String[] s : services.values()) {
                b.append(String.join("|", s)).append('\n');
            }
            if (!NEWEST_VERSION.equals(q.get("v"))) {
                ex.getResponseHeaders().add("J-V", NEWEST_VERSION);
            }
            ex.getResponseHeaders().add("Content-type", "text/plain");
            body = b.toString().getBytes(StandardCharsets.UTF_8);
        } else if (host.equals("gateway.example") && query == null) {
            body = "ok\n".getBytes(StandardCharsets.UTF_8);
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Queued messages: the body's length is the answer, the messages travel in headers 0, 1, ... */
    synchronized byte[] receive(HttpExchange ex) {
        String credentials = ex.getRequestHeaders().getFirst("J-Auth");
        String[] user = credentials == null ? null : login(credentials);
        if (user == null) {
            log("receive: wrong credentials");
            return new byte[2];
        }
        List<String> queued = queues.remove(user[0]);
        if (queued == null || queued.isEmpty()) {
            return new byte[1];
        }
        for (int i = 0; i < queued.size(); i++) {
            ex.getResponseHeaders().add("" + i, queued.get(i));
        }
        log("receive: " + queued.size() + " messages for " + user[0]);
        return ("messages: " + queued.size() + "\n").getBytes(StandardCharsets.UTF_8);
    }
}
