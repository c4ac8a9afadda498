// Stand-in for the app's real server (which can't be had here): editor content served from the seed.
package com.aldelin.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Phones/convenience, personalized configuration, operation notices, weekly
 * selections, service guides, safety knowledge; plus the share pages and the app-update check.
 * No app call writes this content: it comes from seed.json.
 */
final class ContentApis {
    private ContentApis() {
    }

    static void register(StubServer s) {
        Store st = s.store;
        String phone = "/api/clue/companyPhoneDubboService/", pc = "/api/clue/personalizedConfigurationDubboService/";

        s.post(phone + "findCompanyPhoneListForMobile", r -> Views.page(inDept(st, "phoneCategories", r), r, 100, c -> c));
        s.post(phone + "findCompanyPhoneListByCompanyName", r -> {
            String word = r.s("companyName") == null ? "" : r.s("companyName");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject c : inDept(st, "phoneCategories", r)) {
                for (JsonElement p : c.getAsJsonArray("companyPhones")) {
                    if (String.valueOf(J.s(p.getAsJsonObject(), "companyName")).contains(word)) rows.add(p.getAsJsonObject());
                }
            }
            return Views.page(rows, r, 10, p -> p);
        });
        s.get(pc + "findConvenienceServicesByMobileTypeNew", r -> list(inDept(st, "convenience", r)));

        s.get(pc + "findThemeContentByPoint", r -> {
            JsonObject area = st.area(r.d("x"), r.d("y"), false);
            if (area == null) return JsonNull.INSTANCE;
            String dept = J.s(area, "departmentNo");
            return J.obj("departmentNo", dept, "orgName", J.s(area, "orgName"),
                    "themeContentMobileVo", list(themes(st, dept, r.l("infoType"), "")));
        });
        s.post(pc + "findThemeContentByDepartmentNo", r -> list(themes(st, r.s("departmentNo"), r.l("infoType"), "")));
        s.post(pc + "searchThemeContentByDepartmentNoAndDescription",
                r -> list(themes(st, r.s("departmentNo"), r.l("infoType"), r.s("name"))));
        s.get(pc + "findHotSearch", r -> {
            JsonArray a = new JsonArray();
            for (JsonObject h : inDept(st, "hotSearch", r)) {
                if (J.l(h, "infoType") == r.l("infoType")) a.add(J.obj("keyword", J.s(h, "keyword")));
            }
            return a;
        });
        s.get(pc + "findEventConfigurationsByMobileType", r -> list(inDept(st, "banners", r)));
        s.post(pc + "eventConfigurationClick", r -> {
            JsonObject b = st.byId("banners", r.l("id"));
            if (b == null) throw new Biz("广告不存在");
            b.addProperty("_clicks", J.l(b, "_clicks") + 1);
            return new JsonPrimitive(J.s(b, "_clicks"));
        });
        s.get(pc + "findRollInformationByDepartmentNo", r -> list(inDept(st, "rollTexts", r)));
        s.get(pc + "findGlobalConfigByMobileType", r -> st.config.get("globalConfig"));
        s.get(pc + "findPersonalizedConfigurationByDepartmentNo", r -> {
            JsonObject org = st.orgByDept(r.s("departmentNo"));
            return org == null || J.l(org, "orgLevel") != 2 ? JsonNull.INSTANCE : st.areaEntity(org, null);
        });

        s.get("/api/clue/informationDubboService/findWonderfulRecommendForPageForMobile",
                r -> Views.page(inDept(st, "recommends", r), r, 10, x -> recommend(s, x)));

        String notice = "/api/clue/operationNoticeDubboService/";
        s.get(notice + "findOperationNoticeForPageForMobile", r -> {
            List<JsonObject> rows = inDept(st, "operationNotices", r);
            rows.sort(Store.newestFirst("publishDate"));
            return Views.page(rows, r, 10, ContentApis::noticeVo);
        });
        s.get(notice + "getOperationNoticeById", r -> noticeVo(found(st, "operationNotices", r.l("id"))));
        s.post("/api/clue/weeklySelectionDubboService/findWeeklySelectionListForMobile", r -> {
            List<JsonObject> rows = inDept(st, "weeklySelections", r);
            rows.sort(Comparator.<JsonObject>comparingLong(w -> J.l(w, "seq")).thenComparing(Store.newestFirst("startTime")));
            return Views.page(rows, r, 10, w -> {
                JsonObject o = w.deepCopy();
                Store.defaults(o, "shareUrl", "/share/weekly/" + J.l(w, "id"), "caseType", "2");
                return o;
            });
        });
        for (String[] kind : new String[][]{{"serviceGuide", "serviceGuides"}, {"safetyKnowledge", "safetyKnowledge"}}) {
            String base = "/api/clue/" + kind[0] + "DubboService/find" + Character.toUpperCase(kind[0].charAt(0)) + kind[0].substring(1);
            s.post(base + "ListForMobile", r -> Views.page(inDept(st, kind[1], r), r, 10, g -> g));
            s.get(base + "ById", r -> {
                JsonObject g = found(st, kind[1], r.l("id"));
                JsonArray files = new JsonArray(), names = new JsonArray();
                if (g.has("_attachFiles")) {
                    for (JsonElement e : g.getAsJsonArray("_attachFiles")) {
                        JsonObject f = e.getAsJsonObject().deepCopy();
                        f.addProperty("serviceGuideId", J.l(g, "id"));
                        files.add(f);
                        names.add(J.s(f, "fileName"));
                    }
                }
                return J.obj(kind[0], g, "attachFiles", files, "attachFileNames", names);
            });
        }
        // back-office stand-in for tests: sets version and build of the version record; answers the previous ones
        s.any("/admin/appVersion", r -> {
            JsonObject v = st.config.getAsJsonObject("appVersion");
            JsonObject previous = J.obj("version", J.s(v, "version"), "build", J.s(v, "build"));
            v.addProperty("version", r.need("version"));
            v.addProperty("build", r.need("build"));
            return previous;
        });
    }

    /**
     * RecommentEntity: an editor's pick {informationId, infoType} filled from the item it names
     * (clue/notice, topic, hidden clue -1, operation notice 99); other keys of the pick override.
     */
    private static JsonObject recommend(StubServer s, JsonObject pick) {
        long id = J.l(pick, "informationId"), type = J.l(pick, "infoType");
        JsonObject o = J.obj("informationId", id, "infoType", type);
        if (type == -1 || type == 99) {
            JsonObject x = s.store.byId(type == -1 ? "falseIssues" : "operationNotices", id);
            if (x != null && type == -1) {
                JsonElement files = x.has("_contentFiles") ? x.get("_contentFiles") : new JsonArray();
                J.put(o, "contentText", J.s(x, "content"));
                copy(x, o, "nickName", "certifiedType");
                J.put(o, "headerUrl", J.s(x, "publishUserHeaderUrl"));
                J.put(o, "publishDate", J.l(x, "createDate"));
                J.put(o, "state", J.l(x, "showState"));
                J.put(o, "imgAttachFiles", files);
                J.put(o, "hasImgAttach", files.getAsJsonArray().size() > 0);
            } else if (x != null) {
                copy(x, o, "title", "publishDate");
                J.put(o, "contentText", J.s(x, "listContentText"));
                J.put(o, "nickName", J.s(x, "orgName"));
                JsonArray img = new JsonArray();
                if (x.has("androidImgUrl")) img.add(J.obj("physicsFullFileName", J.s(x, "androidImgUrl"),
                        "thumbnailImgUrl", J.s(x, "androidImgUrl"), "attachType", 0));
                J.put(o, "imgAttachFiles", img);
                J.put(o, "hasImgAttach", img.size() > 0);
            }
        } else {
            JsonObject x = s.views.target(type, id);
            if (x != null) {
                JsonObject vo = type == 5 ? s.views.topicVo(x, 0) : s.views.infoVo(x, 0);
                JsonObject item = vo.getAsJsonObject(type == 5 ? "casualTalk" : "information");
                copy(item, o, "title", "contentText", "nickName", "state", "reSubmit", "reSubmitDate", "themeContentId",
                        "commentNum", "praiseNum");
                J.put(o, "publishDate", J.l(item, "publishDate"));
                copy(vo, o, "imgAttachFiles", "hasImgAttach", "certifiedType");
                J.put(o, "themeContentName", s.views.themeName(J.l(x, "themeContentId")));
                J.put(o, "headerUrl", J.s(vo, "publishUserHeaderUrl"));
            }
        }
        for (String k : pick.keySet()) {
            if (!k.equals("informationId") && !k.equals("infoType") && !k.equals("seq") && !k.equals("departmentNo")) o.add(k, pick.get(k));
        }
        return o;
    }

    private static void copy(JsonObject from, JsonObject to, String... keys) {
        for (String k : keys) {
            if (from.has(k)) to.add(k, from.get(k));
        }
    }

    /** Rows of a table whose departmentNo matches the request's (ordered by seq). */
    static List<JsonObject> inDept(Store st, String table, Req r) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject o : st.t(table)) {
            if (Store.deptMatch(J.s(o, "departmentNo"), r.s("departmentNo"))) rows.add(o);
        }
        rows.sort(Comparator.comparingLong(o -> J.l(o, "seq")));
        return rows;
    }

    private static List<JsonObject> themes(Store st, String dept, long infoType, String word) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject t : st.t("themes")) {
            if (J.l(t, "infoType") == infoType && !J.empty(dept) && Store.deptMatch(J.s(t, "departmentNo"), dept)
                    && (J.empty(word) || J.s(t, "name").contains(word) || String.valueOf(J.s(t, "description")).contains(word))) {
                rows.add(t);
            }
        }
        rows.sort(Comparator.comparingLong(t -> J.l(t, "id")));
        return rows;
    }

    private static JsonArray list(List<JsonObject> rows) {
        JsonArray a = new JsonArray();
        rows.forEach(a::add);
        return a;
    }

    private static JsonObject found(Store st, String table, long id) {
        JsonObject o = st.byId(table, id);
        if (o == null) throw new Biz("内容不存在");
        return o;
    }

    private static JsonObject noticeVo(JsonObject n) {
        JsonObject o = n.deepCopy();
        Store.defaults(o, "shareUrl", "/share/notice/" + J.l(n, "id"));
        return o;
    }

    /** Plain HTML for the share URLs the app hands out: info/ID, topic/ID, notice/ID, weekly/ID. */
    static String sharePage(StubServer s, String rest) {
        String[] kv = rest.split("/");
        if (kv.length != 2 || !kv[1].matches("-?\\d+")) return null;
        long id = Long.parseLong(kv[1]);
        JsonObject o;
        String title, body;
        switch (kv[0]) {
            case "info":
            case "topic":
                o = s.store.byId(kv[0].equals("info") ? "information" : "casualTalk", id);
                if (o == null) return null;
                title = J.empty(J.s(o, "title")) ? J.s(o, "nickName") : J.s(o, "title");
                body = J.l(o, "infoType") == 0 || J.l(o, "infoType") == 5 ? escape(J.s(o, "contentText")) : J.s(o, "contentText");
                break;
            case "notice":
                o = s.store.byId("operationNotices", id);
                if (o == null) return null;
                title = J.s(o, "title");
                body = J.s(o, "contentText");
                break;
            case "weekly":
                o = s.store.byId("weeklySelections", id);
                if (o == null) return null;
                title = J.s(o, "title");
                body = J.s(o, "description");
                break;
            default:
                return null;
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body><h3>"
                + escape(title) + "</h3><div>" + (body == null ? "" : body) + "</div></body></html>";
    }

    private static String escape(String t) {
        return t == null ? "" : t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** MobileUpdate, without envelope: the seed's version record for the app type asked for. */
    static JsonElement appUpdate(StubServer s, JsonObject q) {
        JsonObject v = s.store.config.getAsJsonObject("appVersion");
        if (v == null || (q.has("appType") && J.num(J.s(q, "appType"), 1) != J.l(v, "appType"))) {
            return J.obj("version", "1.0", "build", "", "url", "", "information", "");
        }
        return v;
    }
}
