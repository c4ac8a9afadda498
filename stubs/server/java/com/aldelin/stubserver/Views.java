// Stand-in for the app's real server (which can't be had here): stored rows -> the app's entity JSON.
package com.aldelin.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Builds the entity shapes the app reads; counters (praise, comment, concern, step) are counted live. */
final class Views {
    private final Store st;

    Views(Store st) {
        this.st = st;
    }

    /** Page {rows, page, total = page count, records}; rows/page come from the request. */
    static <T> JsonObject page(List<T> all, Req r, int defRows, Function<T, JsonElement> f) {
        int rows = (int) r.l("rows", defRows);
        if (rows <= 0) rows = defRows;
        int page = (int) Math.max(1, r.l("page", 1));
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * rows; i < Math.min(page * rows, all.size()); i++) out.add(f.apply(all.get(i)));
        return J.obj("rows", out, "page", page, "total", (all.size() + rows - 1) / rows, "records", all.size());
    }

    /** UserBasicInfo: id as a numeric string, empowerState never null, score = current points. */
    JsonObject user(JsonObject u, String sid) {
        JsonObject o = u.deepCopy();
        long id = J.l(u, "id");
        o.addProperty("id", String.valueOf(id));
        J.put(o, "sid", sid);
        o.addProperty("score", st.points(id));
        Store.defaults(o, "empowerState", "0", "inviteState", 0, "messageSwit", 0, "realNameState", 0,
                "acceptPermission", 0, "certifiedType", 0);
        for (String k : new String[]{"name", "nickName", "gender", "birth", "address", "identityCard", "nation",
                "headerUrl", "inviteCode", "pcUserId", "pcUserName"}) {
            if (!o.has(k)) J.put(o, k, null);
        }
        return o;
    }

    JsonArray attachments(String owner, int attachType) {
        JsonArray a = new JsonArray();
        for (JsonObject f : st.t("attachments")) {
            if (owner.equals(J.s(f, "_owner")) && (attachType < 0 || J.l(f, "attachType") == attachType)) a.add(f);
        }
        return a;
    }

    /** A clue/notice (infoType 5 reads the topic table) by id. */
    JsonObject target(long infoType, long id) {
        return st.byId(infoType == 5 ? "casualTalk" : "information", id);
    }

    private int count(String table, long infoType, long id, boolean visibleComments) {
        int n = 0;
        for (JsonObject o : st.t(table)) {
            if (J.l(o, "informationId") == id && J.l(o, "infoType") == infoType
                    && (!visibleComments || J.l(o, "delState") == 0 && J.l(o, "showState") != 1)) n++;
        }
        return n;
    }

    String themeName(long themeId) {
        JsonObject t = themeId == 0 ? null : st.byId("themes", themeId);
        return t == null ? null : J.s(t, "name");
    }

    /** The Information (or Topic) row with its live counters. */
    JsonObject counted(JsonObject row, long infoType) {
        JsonObject o = row.deepCopy();
        long id = J.l(row, "id");
        o.addProperty("praiseNum", count("praises", infoType, id, false));
        o.addProperty("commentNum", count("comments", infoType, id, true));
        o.addProperty("concernNum", count("concerns", infoType, id, false));
        if (infoType != 5) {
            int steps = 0;
            for (JsonObject s : st.t("steps")) {
                if (J.l(s, "informationId") == id && J.l(s, "state") != 0) steps++;
            }
            o.addProperty("stepNum", steps);
        } else {
            o.addProperty("themeContentName", themeName(J.l(row, "themeContentId")));
        }
        return o;
    }

    private boolean has(String table, long infoType, long id, long userId) {
        if (userId == 0) return false;
        for (JsonObject o : st.t(table)) {
            if (J.l(o, "informationId") == id && J.l(o, "infoType") == infoType && J.l(o, "_userId") == userId) return true;
        }
        return false;
    }

    /** InformationVo for a clue or notice; praiseState/concernState for the viewer (0 = anonymous). */
    JsonObject infoVo(JsonObject info, long viewer) {
        long id = J.l(info, "id"), type = J.l(info, "infoType");
        JsonObject publisher = st.user(J.l(info, "publishUserId"));
        String owner = "info:" + id;
        JsonArray img = attachments(owner, 0), voice = attachments(owner, 1);
        return J.obj("information", counted(info, type), "imgAttachFiles", img, "voiceAttachFiles", voice,
                "videoAttachFiles", attachments(owner, 2), "hasImgAttach", img.size() > 0, "hasVoiceAttach", voice.size() > 0,
                "publishUserHeaderUrl", publisher == null ? null : J.s(publisher, "headerUrl"),
                "certifiedType", publisher == null ? 0 : J.l(publisher, "certifiedType"),
                "praiseState", has("praises", type, id, viewer) ? 1 : 0, "concernState", has("concerns", type, id, viewer) ? 1 : 0,
                "themeContentName", themeName(J.l(info, "themeContentId")),
                "shareUrl", "/share/info/" + id, "type", 0);
    }

    JsonObject topicVo(JsonObject topic, long viewer) {
        long id = J.l(topic, "id");
        JsonObject publisher = st.user(J.l(topic, "publishUserId"));
        String owner = "topic:" + id;
        JsonArray img = attachments(owner, 0), voice = attachments(owner, 1);
        return J.obj("casualTalk", counted(topic, 5), "imgAttachFiles", img, "voiceAttachFiles", voice,
                "hasImgAttach", img.size() > 0, "hasVoiceAttach", voice.size() > 0,
                "publishUserHeaderUrl", publisher == null ? null : J.s(publisher, "headerUrl"),
                "certifiedType", publisher == null ? 0 : J.l(publisher, "certifiedType"),
                "praiseState", has("praises", 5, id, viewer) ? 1 : 0, "concernState", has("concerns", 5, id, viewer) ? 1 : 0,
                "shareUrl", "/share/topic/" + id, "type", 0);
    }

    /** Comment with the commented item's text and deletion state. */
    JsonObject comment(JsonObject c) {
        JsonObject o = c.deepCopy();
        JsonObject target = target(J.l(c, "infoType"), J.l(c, "informationId"));
        J.put(o, "inforContent", target == null ? null : J.s(target, "contentText"));
        o.addProperty("inforDelState", target == null ? 1 : J.l(target, "delState"));
        return o;
    }

    /** A clue's root and its appends (oldest first). */
    List<JsonObject> submissions(JsonObject root) {
        List<JsonObject> out = new ArrayList<>();
        out.add(root);
        for (JsonObject i : st.t("information")) {
            if (i != root && J.l(i, "parentInforId") == J.l(root, "id") && J.l(i, "infoType") == 0) out.add(i);
        }
        out.sort(java.util.Comparator.comparingLong(i -> J.l(i, "id")));
        return out;
    }

    /** The root clue of a clue or an append. */
    JsonObject root(long id) {
        JsonObject i = st.byId("information", id);
        if (i == null) throw new Biz("线索不存在");
        JsonObject root = st.byId("information", J.l(i, "parentInforId"));
        return root == null ? i : root;
    }

    JsonObject feedbackVo(JsonObject fb) {
        JsonObject o = fb.deepCopy();
        o.addProperty("id", J.s(fb, "id"));
        JsonArray img = attachments("feedback:" + J.l(fb, "id"), 0);
        return J.obj("userFeedBack", o, "hasImgAttach", img.size() > 0, "imgAttachFiles", img);
    }
}
