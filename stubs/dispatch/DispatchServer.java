// Stands in for the company's dispatch server, which cannot be had: the /android/*.php endpoints the
// driver app calls, answered with JSON over HTTPS. State is in memory, loaded from dispatch-data.txt.
// Tests: DispatchServer.start(0). By hand:
//   java -Ddispatch.keystore=target/dispatch-server.p12 stubs/dispatch/DispatchServer.java 8443
package dispatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DispatchServer {
    static final List<String> TRIP_FIELDS = Arrays.asList("tdid", "status", "date", "type", "pck_time",
            "drp_time", "org_apptime", "ccode", "trip_user", "wc", "picklocation", "pck_add",
            "pck_add_withoutroom", "pickup_tel", "trip_tel", "pickup_instruction", "droplocation", "drp_add",
            "drp_add_withoutroom", "d_phnum", "destination_instruction", "patient_weight", "v_pref",
            "trip_remarks", "stretcher", "dstretcher", "bar_stretcher", "escort", "wchair", "dwchair", "oxygen",
            "picksignature");
    static final List<String> LOGIN_FIELDS = Arrays.asList("drv_code", "fname", "lname", "hidepaysummary",
            "pay_template", "questions", "noshow", "onlynoshow");
    static final List<String> ACTIVE = Arrays.asList("9", "5", "6", "10", "2");
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    private final List<Map<String, String>> vehicles = new ArrayList<>();
    private final Map<String, Map<String, String>> drivers = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> trips = new LinkedHashMap<>();
    private final List<Map<String, String>> pay = new ArrayList<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final List<Map<String, String>> messages = new ArrayList<>();
    private final List<Map<String, String>> locations = new ArrayList<>();
    private final List<Map<String, String>> receipts = new ArrayList<>();
    private final List<String> log = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "dispatch-server");
        t.setDaemon(true);
        return t;
    });
    private HttpsServer server;

    /** Loads the data file, binds to the loopback address (port 0 = a free port) and starts serving. */
    public static DispatchServer start(int port) throws Exception {
        DispatchServer s = new DispatchServer();
        s.load(System.getProperty("dispatch.data", "stubs/dispatch/dispatch-data.txt"));
        s.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        s.server.setExecutor(s.pool);
        s.server.createContext("/", s::handle);
        // The server's dispatcher thread takes its daemon flag from the thread that starts it.
        Thread starter = new Thread(s.server::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public synchronized Map<String, String> trip(String tdid) {
        Map<String, String> t = trips.get(tdid);
        return t == null ? null : new LinkedHashMap<>(t);
    }

    /** The driver's record: data fields plus clock, signedin, vehicle_id, vname, vnumber, imei, udid, token. */
    public synchronized Map<String, String> driver(String drvCode) {
        Map<String, String> d = drivers.get(drvCode);
        if (d == null) return null;
        Map<String, String> copy = new LinkedHashMap<>(d);
        copy.put("token", tokens.getOrDefault(d.getOrDefault("udid", ""), ""));
        return copy;
    }

    public synchronized List<Map<String, String>> messages() {
        return new ArrayList<>(messages);
    }

    public synchronized List<Map<String, String>> locations() {
        return new ArrayList<>(locations);
    }

    public synchronized List<Map<String, String>> receipts() {
        return new ArrayList<>(receipts);
    }

    public synchronized List<String> requestLog() {
        return new ArrayList<>(log);
    }

    static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("dispatch.keystore.password", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(
                System.getProperty("dispatch.keystore", "target/dispatch-server.p12")))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** Data lines: KIND key=value ...; values are encoded as in a query string; day= is an offset from today. */
    private void load(String file) throws IOException {
        LocalDate today = LocalDate.now();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] words = line.split("\\s+");
            Map<String, String> m = new LinkedHashMap<>();
            for (int i = 1; i < words.length; i++) {
                int eq = words[i].indexOf('=');
                m.put(words[i].substring(0, eq), decode(words[i].substring(eq + 1)));
            }
            if (m.containsKey("day")) m.put("date", today.plusDays(Integer.parseInt(m.get("day"))).toString());
            switch (words[0]) {
                case "vehicle":
                    vehicles.add(m);
                    break;
                case "driver":
                    m.putIfAbsent("clock", "out");
                    m.put("signedin", "0");
                    drivers.put(m.get("drv_code"), m);
                    break;
                case "trip":
                    m.putIfAbsent("picksignature", "no");
                    for (String f : TRIP_FIELDS) m.putIfAbsent(f, "");
                    trips.put(m.get("tdid"), m);
                    break;
                case "pay":
                    pay.add(m);
                    break;
                default:
                    throw new IllegalArgumentException("unknown line in " + file + ": " + line);
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> params = new LinkedHashMap<>();
            parse(ex.getRequestURI().getRawQuery(), params);
            parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            byte[] body = answer(ex.getRequestMethod(), ex.getRequestURI().getPath(), params)
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } finally {
            ex.close();
        }
    }

    /** Later values overwrite earlier ones, as PHP does with a parameter given twice. */
    static void parse(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            if (eq < 0) into.put(decode(pair), "");
            else into.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
    }

    /** Form decoding: '+' is a space, %XX a byte; a '%' that starts no valid escape stays as it is. */
    static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); ) {
            char c = s.charAt(i);
            if (c == '+') {
                out.write(' ');
                i++;
            } else if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                out.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                i += 3;
            } else {
                int n = Character.charCount(s.codePointAt(i));
                out.writeBytes(s.substring(i, i + n).getBytes(StandardCharsets.UTF_8));
                i += n;
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    static int hex(char c) {
        return Character.digit(c, 16);
    }

    synchronized String answer(String method, String path, Map<String, String> p) {
        StringBuilder line = new StringBuilder(method).append(' ').append(path);
        p.forEach((k, v) -> line.append(' ').append(k).append('=')
                .append(v.length() > 80 ? v.substring(0, 24) + "...(" + v.length() + " chars)" : v.replaceAll("[\r\n]", " ")));
        log.add(line.toString());
        System.out.println(line);

        String file = path.startsWith("/android/") ? path.substring(9) : "";
        String action = p.getOrDefault("action", "");
        Map<String, String> d = drivers.get(p.getOrDefault("driverID", ""));
        Object r = false;
        if (file.equals("driver_login.php")) r = login(action, p, d);
        else if (file.equals("userRegistration.php") && action.equals("add_reg_id")) {
            tokens.put(p.getOrDefault("udid", ""), p.getOrDefault("reg_id", ""));
            r = true;
        } else if (file.equals("driver_message.php")) {
            String text = p.getOrDefault("driverMessage", "").trim();
            if (d != null && !text.isEmpty()) {
                messages.add(record("drv_code", d.get("drv_code"), "message", text,
                        "time", LocalDateTime.now().withNano(0).toString()));
                r = true;
            }
        } else if (file.equals("driver_schedule.php")) r = schedule(action, p, d);
        if (r instanceof Boolean) r = obj("status", (Boolean) r ? "true" : "false");
        StringBuilder out = new StringBuilder();
        json(out, r);
        return out.toString();
    }

    private Object login(String action, Map<String, String> p, Map<String, String> d) {
        switch (action) {
            case "getvehicles":
                return obj("status", "true", "data", vehicles);
            case "login":
                for (Map<String, String> u : drivers.values()) {
                    if (!u.get("username").equalsIgnoreCase(p.getOrDefault("username", ""))
                            || !u.get("password").equals(p.get("password"))) continue;
                    u.put("vehicle_id", p.getOrDefault("id", ""));
                    for (String k : Arrays.asList("vname", "vnumber", "imei", "udid")) u.put(k, p.getOrDefault(k, ""));
                    u.put("signedin", "1");
                    Map<String, String> data = new LinkedHashMap<>();
                    for (String k : LOGIN_FIELDS) data.put(k, u.getOrDefault(k, ""));
                    return obj("status", "true", "userdata", Arrays.asList(data));
                }
                return false;
            case "logout":
                if (d == null) return false;
                d.put("signedin", "0");
                return true;
            case "clockin":
            case "clockout":
                if (d == null) return false;
                d.put("clock", action.equals("clockin") ? "in" : "out");
                return true;
            default:
                return false;
        }
    }

    private Object schedule(String action, Map<String, String> p, Map<String, String> d) {
        Map<String, String> t = d == null ? null : trips.get(p.getOrDefault("tripID", ""));
        if (t != null && !t.get("drv").equals(d.get("drv_code"))) t = null;
        switch (action) {
            case "GetMessages":
                return d == null ? false : obj("status", "true", "clockstatus", d.get("clock"));
            case "getPendingSchedule_List":
                return pending(d);
            case "getNextDaySchedule_List": {
                List<Object> data = new ArrayList<>();
                for (Map<String, String> trip : tripsOf(d, LocalDate.now().plusDays(1))) data.add(tripJson(trip));
                return obj("status", data.isEmpty() ? "false" : "true", "data", data);
            }
            case "updateAcknowledge_status":
                if (t == null || !t.get("status").equals("9")) return false;
                t.put("status", "5");
                return true;
            case "denytrip_status":
                if (t == null) return false;
                t.put("denied_by", t.get("drv"));
                t.put("drv", "");
                return true;
            case "updateCurrentTrip_Status": {
                String status = p.getOrDefault("tripstatus", "");
                if (t == null || status.isEmpty()) return false;
                t.put("status", status);
                for (String k : Arrays.asList("comments", "lati", "langi", "timestamp", "paperwork",
                        "personal_belonging", "medication")) {
                    if (p.containsKey(k)) t.put(k, p.get(k));
                }
                return true;
            }
            case "getpay_detail":
                return payDetail(d, p.getOrDefault("type", ""));
            case "update_location":
                if (d == null || !d.get("signedin").equals("1")) return false;
                locations.add(record("drv_code", d.get("drv_code"), "lati", p.getOrDefault("lati", ""),
                        "langi", p.getOrDefault("langi", ""), "timestamp", p.getOrDefault("timestamp", "")));
                return true;
            case "upload_signature": {
                byte[] png = base64(p.get("signature"));
                if (t == null || png.length < PNG.length || !Arrays.equals(Arrays.copyOf(png, PNG.length), PNG)) {
                    return false;
                }
                t.put("signature", Base64.getEncoder().encodeToString(png));
                return true;
            }
            case "upload_receipt": {
                byte[] image = base64(p.get("receipt"));
                String amount = p.getOrDefault("amount", "").trim();
                if (d == null || amount.isEmpty() || image.length == 0) return false;
                receipts.add(record("drv_code", d.get("drv_code"), "amount", amount,
                        "bytes", String.valueOf(image.length)));
                return true;
            }
            default:
                return false;
        }
    }

    /** Today's active trips: status "true" if any is under way (5, 6, 10, 2), status2 "true" if any waits (9). */
    private Object pending(Map<String, String> d) {
        List<Object> data = new ArrayList<>(), twoman = new ArrayList<>();
        boolean current = false, waiting = false;
        for (Map<String, String> t : tripsOf(d, LocalDate.now())) {
            if (!ACTIVE.contains(t.get("status"))) continue;
            if (t.get("status").equals("9")) waiting = true;
            else current = true;
            ("1".equals(t.get("twoman")) ? twoman : data).add(tripJson(t));
        }
        return obj("status", current ? "true" : "false", "status2", waiting ? "true" : "false",
                "data", data, "twoman_data", twoman);
    }

    private List<Map<String, String>> tripsOf(Map<String, String> d, LocalDate day) {
        List<Map<String, String>> list = new ArrayList<>();
        if (d == null) return list;
        for (Map<String, String> t : trips.values()) {
            if (t.get("drv").equals(d.get("drv_code")) && t.get("date").equals(day.toString())) list.add(t);
        }
        return list;
    }

    static Map<String, Object> tripJson(Map<String, String> t) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String f : TRIP_FIELDS) m.put(f, t.get(f));
        return m;
    }

    /** Weeks run Monday to Sunday; "last" is yesterday's record. type 1 = this week, 2 = the week before. */
    private Object payDetail(Map<String, String> d, String type) {
        if (d == null) return false;
        LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
        if (type.equals("1") || type.equals("2")) {
            List<Object> rows = new ArrayList<>();
            for (Map<String, String> r : payOf(d, type.equals("1") ? monday : monday.minusDays(7), 7)) {
                rows.add(obj("date", r.get("date"), "miles", sum(Arrays.asList(r), "miles", "%.2f"),
                        "earning", sum(Arrays.asList(r), "earning", "%.2f")));
            }
            return rows.isEmpty() ? false : obj("status", "true", "userdata", rows);
        }
        boolean any = false;
        for (Map<String, String> r : pay) any |= r.get("drv").equals(d.get("drv_code"));
        if (!type.isEmpty() || !any) return false;
        Map<String, Object> data = new LinkedHashMap<>();
        period(data, "cr_", payOf(d, monday, 7), monday);
        period(data, "pr_", payOf(d, monday.minusDays(7), 7), monday.minusDays(7));
        List<Map<String, String>> last = payOf(d, LocalDate.now().minusDays(1), 1);
        data.put("last_totalhours", sum(last, "hours", "%.2f"));
        data.put("last_totalovetime", sum(last, "overtime", "%.2f"));
        data.put("last_payableamount", sum(last, "earning", "%.2f"));
        data.put("last_approval", last.isEmpty() ? "" : last.get(0).getOrDefault("approval", ""));
        data.put("last_runs", sum(last, "runs", "%.0f"));
        data.put("last_miles", sum(last, "miles", "%.2f"));
        return obj("status", "true", "data", data);
    }

    private static void period(Map<String, Object> data, String prefix, List<Map<String, String>> rs, LocalDate from) {
        data.put(prefix + "daystart", from.toString());
        data.put(prefix + "dayend", from.plusDays(6).toString());
        data.put(prefix + "totalhours", sum(rs, "hours", "%.2f"));
        data.put(prefix + "totalovetime", sum(rs, "overtime", "%.2f"));
        data.put(prefix + "hourrate", sum(rs.subList(Math.max(0, rs.size() - 1), rs.size()), "rate", "%.2f"));
        data.put(prefix + "payableamount", sum(rs, "earning", "%.2f"));
        data.put(prefix + "runs", sum(rs, "runs", "%.0f"));
        data.put(prefix + "miles", sum(rs, "miles", "%.2f"));
    }

    /** The driver's pay records dated within [from, from + days), in date order. */
    private List<Map<String, String>> payOf(Map<String, String> d, LocalDate from, int days) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> r : pay) {
            LocalDate date = LocalDate.parse(r.get("date"));
            if (r.get("drv").equals(d.get("drv_code")) && !date.isBefore(from) && date.isBefore(from.plusDays(days))) {
                list.add(r);
            }
        }
        list.sort((a, b) -> a.get("date").compareTo(b.get("date")));
        return list;
    }

    private static String sum(List<Map<String, String>> rs, String key, String format) {
        double total = 0;
        for (Map<String, String> r : rs) total += Double.parseDouble(r.getOrDefault(key, "0"));
        return String.format(Locale.US, format, total);
    }

    /** Base64 as sent by the app (line breaks allowed); an empty array when missing or undecodable. */
    private static byte[] base64(String text) {
        try {
            return text == null ? new byte[0] : Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }

    private static Map<String, String> record(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Writes maps as objects, lists as arrays and everything else as a string. */
    static void json(StringBuilder out, Object value) {
        if (value instanceof Map) {
            out.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.append(sep);
                json(out, String.valueOf(e.getKey()));
                out.append(':');
                json(out, e.getValue());
                sep = ",";
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            String sep = "";
            for (Object item : (List<?>) value) {
                out.append(sep);
                json(out, item);
                sep = ",";
            }
            out.append(']');
        } else {
            out.append('"');
            for (char c : String.valueOf(value).toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            out.append('"');
        }
    }

    public static void main(String[] args) throws Exception {
        DispatchServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Dispatch server on port " + s.port());
        System.out.println("Domain to type at sign-in: localhost:" + s.port());
        for (Map<String, String> d : s.drivers.values()) {
            System.out.println("  user " + d.get("username") + "  password " + d.get("password")
                    + "  (" + d.get("drv_code") + " " + d.get("fname") + " " + d.get("lname") + ")");
        }
        Thread.currentThread().join();
    }
}
