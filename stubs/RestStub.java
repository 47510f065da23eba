// Small stand-in for the Android event app's REST API (the real server can't be had here).
// All state is kept in memory. Run: java stubs/RestStub.java [port]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class RestStub {
    public final Map<String, Map<String, String>> registrants = new ConcurrentHashMap<>();
    public final Set<String> pushEnabled = ConcurrentHashMap.newKeySet();
    public final List<String> metavalues = new CopyOnWriteArrayList<>();

    private final Map<String, Map<String, String>> moods = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> conversations = new CopyOnWriteArrayList<>();
    private final AtomicInteger seq = new AtomicInteger();
    private final HttpServer server;

    private RestStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static RestStub start(int port) throws IOException {
        return new RestStub(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        RestStub s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        System.out.println("RestStub listening on http://127.0.0.1:" + s.port() + "/");
    }

    private static final class Fail extends RuntimeException {
        Fail(String status, String msg) {
            super("{\"status\":\"" + status + "\",\"error\":" + json(msg) + "}");
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String out;
        try {
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
            if (ct.toLowerCase().startsWith("multipart/")) parseMultipart(body, ct, p);
            else parseForm(new String(body, UTF_8), p);
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            out = "{\"status\":\"200\",\"data\":" + json(route(path, p)) + "}";
        } catch (Fail f) {
            out = f.getMessage();
        } catch (RuntimeException e) {
            out = new Fail("400", String.valueOf(e)).getMessage();
        }
        byte[] b = out.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    private Object route(String path, Map<String, String> p) {
        String ev = p.getOrDefault("eventid", ""), dev = ev + "/" + p.getOrDefault("deviceid", "");
        switch (path) {
            case "login": {
                String email = p.getOrDefault("email", "").trim();
                if (email.isEmpty()) throw new Fail("400", "email is required");
                for (Map<String, String> r : registrants.values())
                    if (ev.equals(r.get("eventid")) && email.equalsIgnoreCase(r.get("email"))) return r;
                Map<String, String> r = row(ev);
                r.put("userid", String.valueOf(seq.incrementAndGet()));
                r.put("email", email);
                for (String k : List.of("firstname", "name", "company", "function")) r.put(k, p.getOrDefault(k, ""));
                r.put("pubnubchannelid", "personal-" + r.get("id"));
                registrants.put(r.get("id"), r);
                return r;
            }
            case "registrant/get":
                return registrant(p.get("registrantid"));
            case "profile/update": {
                Map<String, String> r = registrant(p.get("registrantid"));
                p.forEach((k, v) -> {
                    if (!Set.of("id", "registrantid", "eventid", "userid", "profilepicture").contains(k)) r.put(k, v);
                });
                return "ok";
            }
            case "interest/add":
            case "mood/add": {
                String kind = path.substring(0, path.indexOf('/')), name = p.getOrDefault(kind, "").trim();
                if (name.isEmpty()) throw new Fail("400", kind + " must not be empty");
                String rid = registrant(p.get("registrantid")).get("id");
                Map<String, String> r = kind.equals("mood") ? moods.computeIfAbsent(rid, k -> row(ev)) : row(ev);
                r.put("registrantid", rid);
                r.put("eventid", ev);
                r.put("name", name);
                r.put("isdeleted", "0");
                return r;
            }
            case "push/enable":
                pushEnabled.add(dev);
                return "ok";
            case "push/disable":
                pushEnabled.remove(dev);
                return "ok";
            case "updateMetavalues":
                metavalues.add(p.getOrDefault("metavalues", ""));
                return "ok";
            case "conversation/add": {
                Set<String> ids = new LinkedHashSet<>();
                for (String s : p.getOrDefault("registrants", "").replaceAll("[\\[\\]\"\\s]", "").split(","))
                    if (!s.isEmpty()) ids.add(registrant(s).get("id"));
                String uid = p.get("userid");
                for (Map<String, String> r : registrants.values())
                    if (r.get("userid").equals(uid) && ev.equals(r.get("eventid"))) ids.add(r.get("id"));
                int cid = seq.incrementAndGet();
                List<Map<String, String>> parts = new ArrayList<>();
                for (String rid : ids)
                    parts.add(Map.of("id", "" + seq.incrementAndGet(), "conversationid", "" + cid,
                            "registrantid", rid, "status", "joined"));
                Map<String, Object> c = Map.of("id", cid, "eventid", ev, "name", p.getOrDefault("name", ""),
                        "pubnubchannelid", p.getOrDefault("pubnubchannelid", ""), "fromorganizer", "0",
                        "participants", List.copyOf(parts));
                conversations.add(c);
                return c;
            }
            case "conversation/get": {
                String rid = p.getOrDefault("registrantid", "");
                List<Object> res = new ArrayList<>();
                for (Map<String, Object> c : conversations)
                    if (ev.equals(c.get("eventid")) && ((List<?>) c.get("participants")).stream()
                            .anyMatch(m -> rid.equals(((Map<?, ?>) m).get("registrantid")))) res.add(c);
                return res;
            }
            default:
                throw new Fail("404", "unknown path");
        }
    }

    private Map<String, String> row(String ev) {
        Map<String, String> r = Collections.synchronizedMap(new LinkedHashMap<>());
        r.put("id", String.valueOf(seq.incrementAndGet()));
        r.put("eventid", ev);
        return r;
    }

    private Map<String, String> registrant(String id) {
        Map<String, String> r = id == null ? null : registrants.get(id.trim());
        if (r == null) throw new Fail("404", "unknown registrant " + id);
        return r;
    }

    private static void parseForm(String s, Map<String, String> p) {
        if (s != null && !s.isEmpty()) for (String kv : s.split("&")) {
            String[] a = kv.split("=", 2);
            p.put(URLDecoder.decode(a[0], UTF_8), a.length > 1 ? URLDecoder.decode(a[1], UTF_8) : "");
        }
    }

    private static void parseMultipart(byte[] body, String ct, Map<String, String> p) {
        String b = ct.replaceFirst("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
        for (String part : new String(body, ISO_8859_1).split("--" + Pattern.quote(b))) {
            int h = part.indexOf("\r\n\r\n");
            String head = h < 0 ? "" : part.substring(0, h);
            if (h < 0 || head.toLowerCase().contains("filename=") || !head.contains("name=\"")) continue;
            String name = head.replaceFirst("(?is).*\\bname=\"([^\"]*)\".*", "$1"), v = part.substring(h + 4);
            if (v.endsWith("\r\n")) v = v.substring(0, v.length() - 2);
            p.put(name, new String(v.getBytes(ISO_8859_1), UTF_8));
        }
    }

    private static String json(Object o) {
        if (o == null || o instanceof Number) return String.valueOf(o);
        if (o instanceof Map) synchronized (o) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            ((Map<?, ?>) o).forEach((k, v) -> j.add(json(String.valueOf(k)) + ":" + json(v)));
            return j.toString();
        }
        if (o instanceof Collection) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            ((Collection<?>) o).forEach(v -> j.add(json(v)));
            return j.toString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : o.toString().toCharArray())
            sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : "" + c);
        return sb.append('"').toString();
    }
}
