// Stand-in for the app's real server (which can't be had here): the in-memory store, seeded from seed.json.
package com.aldelin.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All state: named tables of JSON rows (the seed's arrays; rows use the app's field names, keys
 * starting with "_" stay on the server), the "config" object, stored files, sessions and SMS codes.
 */
final class Store {
    final Map<String, List<JsonObject>> tables = new HashMap<>();
    final JsonObject config;
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final Map<String, Long> sessions = new HashMap<>();
    /** Codes that can still be used, and every code ever issued (for tests), by plain mobile. */
    private final Map<String, String> smsValid = new HashMap<>();
    final Map<String, String> smsIssued = new ConcurrentHashMap<>();
    final Map<String, String> captchas = new HashMap<>();
    final SecureRandom rnd = new SecureRandom();
    private long seq;

    Store(Path seed) throws IOException {
        JsonObject root = JsonParser.parseString(Files.readString(seed, StandardCharsets.UTF_8)).getAsJsonObject();
        long max = 0;
        for (Map.Entry<String, JsonElement> en : root.entrySet()) {
            if (!en.getValue().isJsonArray()) continue;
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement e : en.getValue().getAsJsonArray()) {
                rows.add(e.getAsJsonObject());
                max = Math.max(max, J.l(e.getAsJsonObject(), "id"));
            }
            tables.put(en.getKey(), rows);
        }
        seq = (max / 1000 + 1) * 1000;
        config = root.has("config") ? root.getAsJsonObject("config") : new JsonObject();
        if (root.has("files")) {
            for (Map.Entry<String, JsonElement> en : root.getAsJsonObject("files").entrySet()) {
                files.put(en.getKey(), en.getValue().getAsString().getBytes(StandardCharsets.UTF_8));
            }
        }
        generateMentionedFiles(root);
        for (JsonObject u : t("users")) {
            if (u.has("_dept")) setOrgFields(u, J.s(u, "_dept"));
        }
        for (JsonObject i : t("information")) infoDefaults(i);
        for (JsonObject c : t("casualTalk")) topicDefaults(c);
        for (JsonObject m : t("messages")) messageDefaults(m);
    }

    /** Every "/files/NAME" the seed mentions without defining it is made here: PNGs labelled with the digits of NAME, an APK placeholder, or a text. */
    private void generateMentionedFiles(JsonObject root) {
        Matcher m = Pattern.compile("/files/([A-Za-z0-9._-]+)").matcher(root.toString());
        while (m.find()) {
            String name = m.group(1);
            if (files.containsKey(name)) continue;
            if (name.endsWith(".png")) {
                files.put(name, J.png(160, 120, 0x808080 | (name.hashCode() & 0x7f7f7f), name));
            } else if (name.endsWith(".apk")) {
                files.put(name, J.placeholderApk("Placeholder update package served by the stub server."));
            } else {
                files.put(name, ("Placeholder file " + name).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    static void infoDefaults(JsonObject i) {
        defaults(i, "parentInforId", J.l(i, "id"), "reSubmitDate", J.l(i, "publishDate"), "reSubmit", 0,
                "state", 0, "delState", 0, "showState", 1, "views", 0, "score", 0, "themeContentId", 0);
    }

    static void topicDefaults(JsonObject c) {
        defaults(c, "infoType", 5, "delState", 0, "showState", 1, "topState", "0", "views", 0, "state", 0,
                "score", 0, "themeContentId", 0);
    }

    static void defaults(JsonObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            if (!o.has((String) kv[i]) || o.get((String) kv[i]).isJsonNull()) J.put(o, (String) kv[i], kv[i + 1]);
        }
    }

    // ---- tables ----

    List<JsonObject> t(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    long nextId() {
        return ++seq;
    }

    JsonObject byId(String table, long id) {
        for (JsonObject o : t(table)) {
            if (J.l(o, "id") == id) return o;
        }
        return null;
    }

    JsonObject insert(String table, JsonObject row) {
        if (!row.has("id")) row.addProperty("id", nextId());
        t(table).add(row);
        return row;
    }

    static Comparator<JsonObject> newestFirst(String key) {
        return Comparator.<JsonObject>comparingLong(o -> J.l(o, key)).thenComparingLong(o -> J.l(o, "id")).reversed();
    }

    // ---- files ----

    /** Stores bytes under a new unique name that keeps the extension of origName; returns the name. */
    String saveFile(String origName, byte[] data) {
        String name = "f" + nextId() + ext(origName);
        files.put(name, data);
        return name;
    }

    static String ext(String name) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        String e = dot < 0 ? "" : name.substring(dot).toLowerCase();
        return e.matches("\\.[a-z0-9]{1,5}") ? e : ".bin";
    }

    static String contentType(String name) {
        switch (ext(name)) {
            case ".png": return "image/png";
            case ".jpg": case ".jpeg": return "image/jpeg";
            case ".gif": return "image/gif";
            case ".webp": return "image/webp";
            case ".mp4": return "video/mp4";
            case ".3gp": return "video/3gpp";
            case ".amr": return "audio/amr";
            case ".mp3": return "audio/mpeg";
            case ".aac": return "audio/aac";
            case ".m4a": return "audio/mp4";
            case ".apk": return "application/vnd.android.package-archive";
            case ".txt": return "text/plain; charset=UTF-8";
            case ".html": case ".htm": return "text/html; charset=UTF-8";
            case ".pdf": return "application/pdf";
            case ".doc": return "application/msword";
            default: return "application/octet-stream";
        }
    }

    // ---- users, sessions, SMS codes, points ----

    JsonObject user(long id) {
        return byId("users", id);
    }

    JsonObject userBy(String field, String value) {
        for (JsonObject u : t("users")) {
            if (value != null && value.equals(J.s(u, field))) return u;
        }
        return null;
    }

    String openSession(JsonObject u) {
        String sid = J.md5(rnd.nextLong() + ":" + System.nanoTime());
        sessions.put(sid, J.l(u, "id"));
        return sid;
    }

    void closeSessions(long userId) {
        sessions.values().removeIf(v -> v == userId);
    }

    JsonObject sessionUser(String sid) {
        Long id = sid == null ? null : sessions.get(sid);
        return id == null ? null : user(id);
    }

    String newInviteCode() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        while (true) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) sb.append(chars.charAt(rnd.nextInt(chars.length())));
            if (userBy("inviteCode", sb.toString()) == null) return sb.toString();
        }
    }

    /** No real SMS: a random 6-digit code per number, printed on the console. */
    String issueSmsCode(String mobile) {
        String code = String.format("%06d", rnd.nextInt(1_000_000));
        smsValid.put(mobile, code);
        smsIssued.put(mobile, code);
        System.out.println("SMS code for " + mobile + ": " + code);
        return code;
    }

    void useSmsCode(String mobile, String code) {
        if (code == null || !code.equals(smsValid.get(mobile))) throw new Biz("验证码错误");
        smsValid.remove(mobile);
    }

    /** A user's points: the sum of the ledger. */
    long points(long userId) {
        long sum = 0;
        for (JsonObject p : t("ledger")) {
            if (J.l(p, "_userId") == userId) sum += J.l(p, "points");
        }
        return sum;
    }

    void addPoints(long userId, long points, String reason) {
        insert("ledger", J.obj("_userId", userId, "points", points, "reason", reason,
                "createDate", System.currentTimeMillis(), "date", LocalDate.now().toString()));
    }

    void message(long toUserId, JsonObject m) {
        m.addProperty("_userId", toUserId);
        messageDefaults(m);
        insert("messages", m);
    }

    static void messageDefaults(JsonObject m) {
        defaults(m, "createDate", System.currentTimeMillis(), "isRead", 0, "inforDelState", 0, "commentType", 0,
                "certifiedType", 0, "infoState", 0, "headerUrl", null);
    }

    // ---- organizations and the point -> area lookup ----

    JsonObject org(long id) {
        return byId("orgs", id);
    }

    JsonObject orgByDept(String dept) {
        return J.empty(dept) ? null : byField("orgs", "departmentNo", dept);
    }

    JsonObject byField(String table, String field, String value) {
        for (JsonObject o : t(table)) {
            if (value.equals(J.s(o, field))) return o;
        }
        return null;
    }

    /** The parent is the org whose departmentNo is the longest proper prefix of this one's. */
    JsonObject parent(JsonObject org) {
        String d = J.s(org, "departmentNo");
        JsonObject best = null;
        for (JsonObject o : t("orgs")) {
            String od = J.s(o, "departmentNo");
            if (od.length() < d.length() && d.startsWith(od)
                    && (best == null || od.length() > J.s(best, "departmentNo").length())) best = o;
        }
        return best;
    }

    List<JsonObject> children(JsonObject org) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : t("orgs")) {
            if (o != org && parent(o) == org) out.add(o);
        }
        out.sort(Comparator.comparingLong(o -> J.l(o, "seq")));
        return out;
    }

    List<JsonObject> orgsOfLevel(int level) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : t("orgs")) {
            if (J.l(o, "orgLevel") == level) out.add(o);
        }
        out.sort(Comparator.comparingLong(o -> J.l(o, "seq")));
        return out;
    }

    /** Great-circle distance in metres. */
    static double meters(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The nearest org (by its _lon/_lat centre), only among those whose _radius holds the point if withinRadius. */
    static JsonObject nearest(List<JsonObject> orgs, double lon, double lat, boolean withinRadius) {
        JsonObject best = null;
        double bestD = Double.MAX_VALUE;
        for (JsonObject o : orgs) {
            if (!o.has("_lon")) continue;
            double d = meters(lat, lon, J.d(o, "_lat"), J.d(o, "_lon"));
            if ((!withinRadius || d <= J.d(o, "_radius")) && d < bestD) {
                best = o;
                bestD = d;
            }
        }
        return best;
    }

    /** Point (WGS-84) -> AreaSpecialEntity of the county holding it, or null; needStreet takes the nearest street even outside its radius. */
    JsonObject area(double lon, double lat, boolean needStreet) {
        JsonObject county = nearest(orgsOfLevel(2), lon, lat, true);
        if (county == null) return null;
        List<JsonObject> streets = children(county);
        JsonObject street = nearest(streets, lon, lat, true);
        if (street == null && needStreet) street = nearest(streets, lon, lat, false);
        return areaEntity(county, street);
    }

    JsonObject areaEntity(JsonObject county, JsonObject street) {
        JsonObject city = parent(county);
        return J.obj("qRCode", J.s(county, "_qRCode"), "homePageImg", J.s(county, "_homePageImg"),
                "streetdepartmentNo", street == null ? null : J.s(street, "departmentNo"),
                "streetOrgId", street == null ? 0 : J.l(street, "id"),
                "streetOrgName", street == null ? null : J.s(street, "orgName"),
                "departmentNo", J.s(county, "departmentNo"), "orgId", J.l(county, "id"), "orgName", J.s(county, "orgName"),
                "cityOrgId", city == null ? 0 : J.l(city, "id"), "cityOrgName", city == null ? null : J.s(city, "orgName"),
                "cityDepartmentNo", city == null ? null : J.s(city, "departmentNo"));
    }

    /** Sets the street/county/city fields of a user from a departmentNo of any level. */
    void setOrgFields(JsonObject u, String dept) {
        JsonObject org = orgByDept(dept);
        if (org == null) throw new Biz("所属区域不存在");
        JsonObject street = null, county = null, city = null;
        long level = J.l(org, "orgLevel");
        if (level == 3) {
            street = org;
            county = parent(org);
        } else if (level == 2) {
            county = org;
        } else {
            city = org;
        }
        if (county != null) city = parent(county);
        J.put(u, "streetOrgId", street == null ? 0 : J.l(street, "id"));
        J.put(u, "streetOrgName", street == null ? null : J.s(street, "orgName"));
        J.put(u, "streetdepartmentNo", street == null ? null : J.s(street, "departmentNo"));
        J.put(u, "orgId", county == null ? 0 : J.l(county, "id"));
        J.put(u, "orgName", county == null ? null : J.s(county, "orgName"));
        J.put(u, "departmentNo", county == null ? null : J.s(county, "departmentNo"));
        J.put(u, "cityOrgId", city == null ? 0 : J.l(city, "id"));
        J.put(u, "cityOrgName", city == null ? null : J.s(city, "orgName"));
        J.put(u, "cityDepartmentNo", city == null ? null : J.s(city, "departmentNo"));
        u.remove("_dept");
    }

    /** Content of an org also shows under its sub-orgs, and a wider request sees everything below it. */
    static boolean deptMatch(String rowDept, String reqDept) {
        return J.empty(reqDept) || J.empty(rowDept) || rowDept.startsWith(reqDept) || reqDept.startsWith(rowDept);
    }
}
