// A stand-in for the game's online score server, NOT the real one: a small in-memory server for local play and tests.
//
// Start: java stubs/ScoreServer.java [port [keystore]]   (default 8080 and <java.io.tmpdir>/scoreserver.p12). It
//        listens on loopback as an HTTPS proxy: it answers "CONNECT host:port", then speaks TLS with its own
//        self-signed certificate for highscores.example (made with keytool if the key store file is missing).
//        Run the game with the flags it prints: -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=<port>
//        -Djavax.net.ssl.trustStore=<keystore> -Djavax.net.ssl.trustStorePassword=standin; the game's URLs stay as written.
//
// Request: GET https://highscores.example/score/<B64>, B64 = Base64 of "a=<n>&uid=<u>&pwd=<p>&<stats>"
//   a=0 login, a=1 register, a=3 submit scores ("score=<type>:<value>[#<type>:<value>...][#]", optional
//   "aa=0|1" = log in / register first). Empty parts (the game sends "&&") are ignored.
// Answer: Base64 (no newline) of "OK", "OK" + "<type>:<recordId>:<rank>:<count>:<best>#" per stored score,
//   or "E<code>". Codes chosen here (their texts are resource lines 118+code):
//   E1 unknown user, E2 wrong password, E3 user name taken, E4 name/password not accepted
//   (4-16 letters or digits), E5 bad data (client does not log out on E5).
// Other hosts and paths get 404; requests other than CONNECT (plain HTTP) get 405.

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.SSLSocketFactory;

public class ScoreServer {
    static final String SCORE_HOST = "highscores.example";
    static final String SCORE_PATH = "/score/";
    static final String STORE_PASSWORD = "standin";

    record Score(int id, String uid, int value) {}

    static final Map<String, String> users = new HashMap<>();          // uid -> password
    static final Map<String, List<Score>> tables = new HashMap<>();    // "gid:type" -> scores
    static int nextId = 1;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String store = args.length > 1 ? args[1] : new File(System.getProperty("java.io.tmpdir"), "scoreserver.p12").getPath();
        if (!new File(store).exists()) {
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-storetype", "PKCS12",
                    "-keystore", store, "-storepass", STORE_PASSWORD, "-alias", SCORE_HOST, "-dname", "CN=" + SCORE_HOST,
                    "-ext", "SAN=dns:" + SCORE_HOST, "-validity", "3650").inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
        }
        System.setProperty("javax.net.ssl.keyStore", store);    // the server side of the default TLS context
        System.setProperty("javax.net.ssl.keyStorePassword", STORE_PASSWORD);
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("Stand-in score server (not the real one) on port " + port + "; start the game with"
                + " -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + port + " -Djavax.net.ssl.trustStore=" + store
                + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> handle(socket)).start();
        }
    }

    /** One proxy connection: CONNECT, then one HTTP request inside TLS (server mode, the default key store). */
    static void handle(Socket socket) {
        try (socket) {
            String[] connect = head(socket.getInputStream());
            if (!connect[0].equals("CONNECT")) {
                send(socket.getOutputStream(), "405 Method Not Allowed", "CONNECT only");
                return;
            }
            String host = connect[1].replaceAll(":\\d+$", "");
            socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            try (Socket tls = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, null, true)) {
                String[] get = head(tls.getInputStream());
                String path = get[1];
                if (host.equalsIgnoreCase(SCORE_HOST) && path.startsWith(SCORE_PATH)) {
                    String request = decode(path.substring(SCORE_PATH.length()));
                    String answer = request == null ? "E5" : answer(request);
                    System.out.println(get[0] + " https://" + host + path + "\n  request: " + request + "\n  answer:  " + answer);
                    send(tls.getOutputStream(), "200 OK", Base64.getEncoder().encodeToString(answer.getBytes(StandardCharsets.ISO_8859_1)));
                } else {
                    System.out.println(get[0] + " https://" + host + path + "\n  answer:  404");
                    send(tls.getOutputStream(), "404 Not Found", "not found");
                }
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("  failed:  " + e);
        }
    }

    /** The request line's words, read byte by byte up to the blank line (TLS bytes may follow it). */
    static String[] head(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; !b.toString().endsWith("\r\n\r\n") && (c = in.read()) != -1; ) {
            b.append((char) c);
        }
        return b.toString().split("\r\n")[0].split(" ");
    }

    static void send(OutputStream out, String status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    /** Base64 path (taken raw: it may hold '/', '+', '=') to the Latin-1 request text, or null. */
    static String decode(String b64) {
        try {
            return new String(Base64.getDecoder().decode(b64), StandardCharsets.ISO_8859_1);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Computes the decoded answer ("OK...", "E<n>") for one decoded request. */
    static synchronized String answer(String request) {
        Map<String, String> p = new LinkedHashMap<>();
        for (String part : request.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            if (eq < 0) p.put(part, "");
            else p.put(part.substring(0, eq), part.substring(eq + 1));
        }
        String a = p.get("a"), uid = p.get("uid"), pwd = p.get("pwd");
        if (a == null || uid == null || pwd == null) return "E5";
        switch (a) {
            case "0": return login(uid, pwd);
            case "1": return register(uid, pwd);
            case "3": {
                String first = "1".equals(p.get("aa")) ? register(uid, pwd) : login(uid, pwd);
                if (!first.equals("OK")) return first;
                return submit(uid, p.getOrDefault("gid", ""), p.get("score"));
            }
            default: return "E5";
        }
    }

    static String login(String uid, String pwd) {
        String known = users.get(uid);
        if (known == null) return "E1";
        return known.equals(pwd) ? "OK" : "E2";
    }

    static String register(String uid, String pwd) {
        if (users.containsKey(uid)) return "E3";
        if (!acceptable(uid) || !acceptable(pwd)) return "E4";
        users.put(uid, pwd);
        return "OK";
    }

    static boolean acceptable(String s) {
        return s.matches("[A-Za-z0-9]{4,16}");
    }

    /** Stores "type:value#type:value#..." and answers a "type:recordId:rank:count:best#" record for each. */
    static String submit(String uid, String gid, String scores) {
        if (scores == null) return "E5";
        List<int[]> parsed = new ArrayList<>();
        for (String item : scores.split("#")) {
            if (item.isEmpty()) continue;
            String[] tv = item.split(":", -1);
            if (tv.length != 2) return "E5";
            try {
                int type = Integer.parseInt(tv[0]);
                int value = Integer.parseInt(tv[1]);
                if (type < 0 || type > 2 || value < 0) return "E5";
                parsed.add(new int[] {type, value});
            } catch (RuntimeException e) {
                return "E5";
            }
        }
        StringBuilder out = new StringBuilder("OK");
        for (int[] tv : parsed) {
            List<Score> table = tables.computeIfAbsent(gid + ":" + tv[0], k -> new ArrayList<>());
            Score s = new Score(nextId++, uid, tv[1]);
            table.add(s);
            int rank = 1, best = 0;
            for (Score o : table) {
                if (o.value() > s.value()) rank++;
                best = Math.max(best, o.value());
            }
            out.append(tv[0]).append(':').append(s.id()).append(':').append(rank).append(':')
               .append(table.size()).append(':').append(best).append('#');
        }
        return out.toString();
    }
}
