// Stand-in for the lab's web services and the store (not part of the app): one small server that
// stubs/start runs as `java stubs/LabServer.java target/stubs stubs`, answering on this machine for
// the host names the app uses (the hosts file in target/stubs points them here).
//   HTTPS 443: secure.lablink.example   /pathprovider/iPad/iPadSetupForm.php  new account
//              secure.labportal.example /iPad/password_reminder/ippw.php     password reminder
//              secure.labservice.example /iPad/password_reminder/ipcp.php    change password
//              secure.portal.example    /pathprovider/iPad/iPadForm.php      device and log posts
//   HTTP 80:   store.example /sale, /versions.json, /ads.json (served from stubs/*.json)
//              www.appvendor.example /labreports/app-notification/viewer.php (a plain page)
// Accounts live in target/stubs/accounts, the passwd-file dovecot reads:
//   user:{PLAIN.BASE64}password:::name,email,cell,mnemonic::
// What would be sent or stored goes to target/stubs/: outbox.txt (password reminders),
// registrations.txt (REGISTER/UPDATE), log.txt (LOG/ERROR), sales.txt (install reports).
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import javax.net.ssl.*;

public class LabServer {
    static Path dir, data;

    public static void main(String[] args) throws Exception {
        dir = Paths.get(args[0]);
        data = Paths.get(args[1]);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("server.p12"))) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress(80), 0);
        for (HttpServer s : new HttpServer[] { https, http }) {
            s.createContext("/", LabServer::handle);
            s.start();
        }
    }

    static void handle(HttpExchange x) throws IOException {
        String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        String path = x.getRequestURI().getPath();
        Map<String, String> f = form(x.getRequestURI().getRawQuery());
        f.putAll(form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String out, type = "text/plain";
        try {
            synchronized (LabServer.class) {
                out = answer(x.getHttpContext().getServer() instanceof HttpsServer, host + path, f);
            }
        } catch (Exception e) {
            e.printStackTrace();
            out = null;
        }
        if (path.endsWith(".json")) type = "application/json";
        if (path.endsWith(".php") && out != null && out.startsWith("<")) type = "text/html";
        System.out.println(x.getRequestMethod() + " " + host + path + " -> " + (out == null ? 404 : 200));
        byte[] body = (out == null ? "Not found" : out).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        boolean head = x.getRequestMethod().equals("HEAD");
        x.sendResponseHeaders(out == null ? 404 : 200, head ? -1 : body.length);
        if (!head) x.getResponseBody().write(body);
        x.close();
    }

    /** The answer for host+path, or null for a page that is not there. */
    static String answer(boolean secure, String page, Map<String, String> f) throws IOException {
        if (secure) switch (page) {
        case "secure.lablink.example/pathprovider/iPad/iPadSetupForm.php": {
            String user = clean(f.get("MPNumber"));
            if (user.isEmpty() || !f.containsKey("password")) return "0";
            List<String> lines = accounts();
            if (account(lines, user) == null) {
                lines.add(user + ":{PLAIN.BASE64}" + b64(f.get("password")) + ":::" + clean(f.get("Doctorname")) + ","
                        + clean(f.get("EmailAddress")) + "," + clean(f.get("CellNo")) + "," + clean(f.get("Mnemonic")) + "::");
                save(lines);
            }
            return "1";
        }
        case "secure.labportal.example/iPad/password_reminder/ippw.php": {
            String[] a = account(accounts(), clean(f.get("mpnumber")));
            if (a == null) return "0";
            String[] g = (a[4] + ",,,").split(",", -1);
            boolean email = !g[1].isEmpty(), cell = !g[2].isEmpty();
            record("outbox.txt", "password of " + a[0] + (email ? " sent to " + g[1] : "") + (cell ? " sent by SMS to " + g[2] : ""));
            return email && cell ? "3" : cell ? "2" : "1";
        }
        case "secure.labservice.example/iPad/password_reminder/ipcp.php": {
            List<String> lines = accounts();
            String[] a = account(lines, clean(f.get("mpnumber")));
            if (a == null || f.get("newpw") == null || !password(a).equals(f.get("currentpw"))) return "0";
            a[1] = "{PLAIN.BASE64}" + b64(f.get("newpw"));
            for (int i = 0; i < lines.size(); i++)
                if (lines.get(i).startsWith(a[0] + ":")) lines.set(i, String.join(":", a));
            save(lines);
            return "1";
        }
        case "secure.portal.example/pathprovider/iPad/iPadForm.php": {
            String action = String.valueOf(f.get("action"));
            if (action.equals("REGISTER") || action.equals("UPDATE"))
                record("registrations.txt", action + "\t" + f.get("userid") + "\t" + f.get("deviceID") + "\t"
                        + f.get("deviceType") + "\t" + f.get("appVersion"));
            else if (action.equals("LOG") || action.equals("ERROR"))
                record("log.txt", action + "\t" + f.get("mpNum") + "\t" + f.get("deviceID") + "\t" + f.get("status") + "\t"
                        + f.get("statusdetail2") + "\t" + f.get("statusdetail3") + "\t" + f.get("statusdetail4"));
            else return "0";
            return "1";
        }
        }
        else switch (page) {
        case "store.example/sale":
            record("sales.txt", "type=" + f.get("type") + "\t" + f.get("bundle") + "\t" + f.get("name") + "\t"
                    + f.get("version") + "\t" + f.get("osType") + " " + f.get("osVersion") + "\t" + f.get("deviceName"));
            return "OK";
        case "store.example/versions.json":
            return Files.readString(data.resolve("versions.json"));
        case "store.example/ads.json":
            return Files.readString(data.resolve("ads.json"));
        case "www.appvendor.example/labreports/app-notification/viewer.php":
            return "<html><body><h2>PathCare</h2><p>No new notifications.</p></body></html>";
        }
        return null;
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null) for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static String clean(String s) { return s == null ? "" : s.replaceAll("[:,\\r\\n]", "").trim(); }

    static String b64(String s) { return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }

    static String password(String[] a) {
        return a[1].startsWith("{PLAIN.BASE64}") ? new String(Base64.getDecoder().decode(a[1].substring(14)), StandardCharsets.UTF_8)
                : a[1].replaceFirst("^\\{PLAIN\\}", "");
    }

    static List<String> accounts() throws IOException {
        Path p = dir.resolve("accounts");
        return Files.exists(p) ? new ArrayList<>(Files.readAllLines(p)) : new ArrayList<>();
    }

    static String[] account(List<String> lines, String user) {
        for (String l : lines) {
            String[] a = (l + ":::::::").split(":", -1);
            if (!user.isEmpty() && a[0].equals(user)) return Arrays.copyOf(a, 7);
        }
        return null;
    }

    static void save(List<String> lines) throws IOException {
        Path tmp = dir.resolve("accounts.new"), old = dir.resolve("accounts");
        Files.write(tmp, lines);
        Files.move(tmp, old, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        // dovecot looks at the file at most once a second, and re-reads it only when its size or mtime (whole
        // seconds) changed: answer once the second of this save is over, so each save has its own second
        try { Thread.sleep(1000 - System.currentTimeMillis() % 1000); } catch (InterruptedException e) { throw new IOException(e); }
    }

    static void record(String file, String line) throws IOException {
        Files.writeString(dir.resolve(file), new Date() + "\t" + line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
