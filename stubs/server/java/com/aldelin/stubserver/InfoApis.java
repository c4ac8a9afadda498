// Stand-in for the app's real server (which can't be had here): clues, topics, comments, praises, concerns, messages.
package com.aldelin.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/** Information and steps, casualTalk, comment, praise, concern and message. */
final class InfoApis {
    private InfoApis() {
    }

    static void register(StubServer s) {
        Store st = s.store;
        Views v = s.views;
        String info = "/api/clue/informationDubboService/", step = "/api/clue/informationStepDubboService/";
        String talk = "/api/clue/casualTalkDubboService/", comment = "/api/clue/commentDubboService/";
        String praise = "/api/clue/praiseDubboService/", concern = "/api/clue/concernDubboService/";
        String msg = "/api/clue/umMessageBoxDubboService/";

        // ---- 4.4 clues and notices ----
        s.post(info + "findInformationsForPageForMobile", r -> {
            String theme = r.s("themeContentId");
            List<JsonObject> rows = clues(st, i -> Store.deptMatch(J.s(i, "departmentNo"), r.s("departmentNo"))
                    && (J.empty(theme) || theme.equals(J.s(i, "themeContentId"))));
            return Views.page(rows, r, 10, i -> v.infoVo(i, r.viewer("userId")));
        });
        s.post(info + "findInformationsForPageByUserId", r -> {
            long uid = r.viewer("userId");
            List<JsonObject> rows = clues(st, i -> J.l(i, "publishUserId") == uid);
            return Views.page(rows, r, 10, i -> v.infoVo(i, uid));
        });
        s.post(info + "searchInformationsForPageForMobile", r -> {
            String word = r.s("contentText") == null ? "" : r.s("contentText");
            List<JsonObject> rows = clues(st, i -> Store.deptMatch(J.s(i, "departmentNo"), r.s("departmentNo"))
                    && String.valueOf(J.s(i, "contentText")).contains(word));
            return Views.page(rows, r, 10, i -> v.infoVo(i, r.viewer("userId")));
        });
        s.post(info + "searchNearbyInformation", r -> {
            double bx = r.d("baiduX"), by = r.d("baiduY");
            long distance = r.l("distance", 5000), state = r.l("state", -1);
            long from = day(r.s("startTime"), 0), to = day(r.s("endTime"), 1);
            List<JsonObject> rows = clues(st, i -> Store.meters(by, bx, J.d(i, "baiduY"), J.d(i, "baiduX")) <= distance
                    && (state < 0 || stateGroup(J.l(i, "state")) == stateGroup(state))
                    && (from < 0 || J.l(i, "publishDate") >= from) && (to < 0 || J.l(i, "publishDate") < to));
            return Views.page(rows, r, 10, i -> v.infoVo(i, r.viewer("userId")));
        });
        s.post(info + "findCompletedShare", r -> {
            List<JsonObject> rows = clues(st, i -> J.l(i, "state") == 2
                    && Store.deptMatch(J.s(i, "departmentNo"), r.s("departmentNo")));
            rows.sort(Store.newestFirst("_completeDate"));
            return Views.page(rows, r, 20, i -> v.infoVo(i, r.viewer("userId")));
        });
        s.post(info + "findNoticesForPageForMobile", r -> {
            long type = r.l("infoType", 1);
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject i : st.t("information")) {
                if (J.l(i, "infoType") == type && J.l(i, "delState") == 0
                        && Store.deptMatch(J.s(i, "departmentNo"), r.s("departmentNo"))) rows.add(i);
            }
            rows.sort(Store.newestFirst("publishDate"));
            return Views.page(rows, r, 10, i -> v.infoVo(i, r.viewer("userId")));
        });
        s.get(info + "getNoticesById", r -> {
            JsonObject n = st.byId("information", r.l("id"));
            if (n == null || J.l(n, "infoType") == 0) throw new Biz("公告不存在");
            JsonObject vo = v.infoVo(n, r.viewer("userId"));
            for (String k : new String[]{"id", "title", "publishDate", "contentText", "departmentNo"}) vo.add(k, n.get(k));
            return vo;
        });
        s.post(info + "addInformationForMobile", r -> {
            JsonObject me = r.me();
            JsonObject in = r.obj("information");
            if (J.empty(J.s(in, "contentText"))) throw new Biz("内容不能为空");
            List<JsonObject> files = attachments(st, r.arr("files"));
            JsonObject area = st.area(J.d(in, "x"), J.d(in, "y"), false);
            JsonObject county = area != null ? st.org(J.l(area, "orgId")) : st.orgByDept(J.s(me, "departmentNo"));
            long id = st.nextId(), now = System.currentTimeMillis();
            JsonObject row = J.obj("id", id, "infoType", 0, "title", null, "contentText", J.s(in, "contentText"),
                    "contentPlainText", J.s(in, "contentText"), "nickName", J.s(me, "nickName"),
                    "publishUserId", J.l(me, "id"), "mobile", J.s(me, "mobile"), "publishDate", now, "reSubmitDate", now,
                    "themeContentId", J.l(in, "themeContentId"), "address", J.s(in, "address"),
                    "departmentNo", county == null ? null : J.s(county, "departmentNo"),
                    "orgId", county == null ? 0 : J.l(county, "id"), "baiduX", J.d(in, "baiduX"), "baiduY", J.d(in, "baiduY"),
                    "x", J.s(in, "x"), "y", J.s(in, "y"), "officialReply", null, "issueId", 0);
            Store.infoDefaults(row);
            st.insert("information", row);
            own(st, files, "info:" + id, id);
            addStep(st, row, 0, county == null ? null : J.s(county, "orgName"), "线索已提交", null);
            return StubServer.TRUE;
        });
        s.post(info + "reSubmitInformation", r -> {
            JsonObject me = r.me();
            JsonObject root = v.root(r.l("parentInforId"));
            if (J.l(root, "publishUserId") != J.l(me, "id")) throw new Biz("只能追加自己的线索");
            if (J.l(root, "delState") == 1) throw new Biz("线索已删除");
            if (v.submissions(root).size() >= 3) throw new Biz("最多只能追加两次");
            long id = st.nextId(), now = System.currentTimeMillis();
            JsonObject row = root.deepCopy();
            for (String k : new String[]{"officialReply", "_completeDate"}) row.remove(k);
            J.put(row, "id", id);
            J.put(row, "contentText", r.need("contentText"));
            J.put(row, "contentPlainText", r.s("contentText"));
            for (String k : new String[]{"state", "score", "views", "reSubmit"}) row.addProperty(k, 0);
            row.addProperty("publishDate", now);
            row.addProperty("reSubmitDate", now);
            row.addProperty("parentInforId", J.l(root, "id"));
            st.insert("information", row);
            root.addProperty("reSubmit", 1);
            root.addProperty("reSubmitDate", now);
            JsonObject county = st.org(J.l(root, "orgId"));
            addStep(st, row, 0, county == null ? null : J.s(county, "orgName"), "线索已追加", null);
            return StubServer.TRUE;
        });
        s.get(info + "getInformationByParentInforId", r -> {
            JsonArray a = new JsonArray();
            for (JsonObject i : v.submissions(v.root(r.l("parentInforId")))) a.add(v.infoVo(i, r.viewer("userId")));
            return a;
        });
        s.get(info + "getFalseIssueById", r -> {
            JsonObject f = st.byId("falseIssues", r.l("id"));
            if (f == null) throw new Biz("线索不存在");
            JsonObject issue = f.deepCopy();
            issue.addProperty("id", J.s(f, "id"));
            return J.obj("falseIssue", issue, "contentFilesA", f.has("_contentFiles") ? f.get("_contentFiles") : new JsonArray(),
                    "completeContentFilesA", f.has("_completeFiles") ? f.get("_completeFiles") : new JsonArray());
        });
        s.post(info + "updateInforViews", r -> {
            for (JsonElement e : r.arr("infoViews")) {
                JsonObject iv = e.getAsJsonObject();
                JsonObject t = v.target(J.l(iv, "infoType"), J.l(iv, "inforId"));
                if (t != null) t.addProperty("views", J.l(t, "views") + Math.max(1, J.l(iv, "viewNums")));
            }
            return StubServer.TRUE;
        });
        s.post(info + "updateScoreById", r -> {
            JsonObject me = r.me();
            JsonObject root = v.root(r.l("id"));
            if (J.l(root, "publishUserId") != J.l(me, "id")) throw new Biz("只能评价自己的线索");
            List<JsonObject> subs = v.submissions(root);
            if (J.l(subs.get(subs.size() - 1), "state") != 2) throw new Biz("线索尚未办结");
            if (J.l(root, "score") != 0) throw new Biz("已评价过");
            long score = r.l("score");
            if (score < 1 || score > 5) throw new Biz("评分无效");
            root.addProperty("score", score);
            return StubServer.TRUE;
        });
        s.get(info + "updateInformationDelStateById", r -> {
            JsonObject me = r.me();
            JsonObject root = v.root(r.l("id"));
            if (J.l(root, "publishUserId") != J.l(me, "id")) throw new Biz("只能删除自己的线索");
            for (JsonObject i : v.submissions(root)) {
                i.addProperty("delState", 1);
                markTargetDeleted(st, 0, J.l(i, "id"));
            }
            return StubServer.TRUE;
        });
        s.post(info + "addInformationReport", r -> {
            JsonObject me = r.me();
            if (v.target(r.l("infoType"), r.l("infoId")) == null) throw new Biz("举报的内容不存在");
            st.insert("reports", J.obj("infoId", r.l("infoId"), "infoType", r.l("infoType"), "publishDate", r.l("publishDate"),
                    "publishUserMobile", r.s("publishUserMobile"), "themeContentId", r.l("themeContentId"),
                    "reportUserId", J.l(me, "id"), "reportUserMobile", r.s("reportUserMobile"),
                    "reportType", r.l("reportType"), "createDate", System.currentTimeMillis()));
            return StubServer.TRUE;
        });
        s.get(info + "getBrokeStatisticsCount", r -> {
            ZoneId zone = ZoneId.systemDefault();
            LocalDate today = LocalDate.now(zone);
            long dayStart = today.atStartOfDay(zone).toInstant().toEpochMilli();
            long weekStart = today.minusDays(today.getDayOfWeek().getValue() - 1).atStartOfDay(zone).toInstant().toEpochMilli();
            String dept = r.s("departmentNo");
            int todayAdd = 0, county = 0, all = 0;
            for (JsonObject i : clues(st, i -> true)) {
                boolean here = Store.deptMatch(J.s(i, "departmentNo"), dept);
                if (here && J.l(i, "publishDate") >= dayStart) todayAdd++;
                if (J.l(i, "state") == 2 && J.l(i, "_completeDate") >= weekStart) {
                    all++;
                    if (here) county++;
                }
            }
            return J.obj("brokeStatisticsSwitc", st.config.has("brokeStatisticsSwitc") ? J.l(st.config, "brokeStatisticsSwitc") : 1,
                    "todayAdd", todayAdd, "countyWeekComplete", county, "provinceWeekComplete", all);
        });
        s.post(step + "getInformationStepsByParentInforId", r -> {
            JsonObject root = v.root(r.l("informationId"));
            JsonArray a = new JsonArray();
            for (JsonObject sub : v.submissions(root)) {
                List<JsonObject> steps = new ArrayList<>();
                for (JsonObject x : st.t("steps")) {
                    if (J.l(x, "informationId") == J.l(sub, "id")) steps.add(x);
                }
                steps.sort(Store.newestFirst("createDate"));
                JsonArray sa = new JsonArray();
                for (JsonObject x : steps) {
                    JsonObject o = x.deepCopy();
                    if (!o.has("stepAttachFiles")) o.add("stepAttachFiles", new JsonArray());
                    sa.add(o);
                }
                a.add(J.obj("informationSteps", sa, "officialReply", J.s(sub, "officialReply"), "score", J.l(root, "score"),
                        "informationState", J.l(sub, "state"), "opinionSwit", J.l(st.config, "opinionSwit"),
                        "informationId", J.l(sub, "id"), "tqmobile", "true"));
            }
            return a;
        });
        s.get(step + "findInnerStepByStepId", r -> {
            List<JsonObject> inner = new ArrayList<>();
            for (JsonObject x : st.t("innerSteps")) {
                if (J.l(x, "informationStepId") == r.l("stepId")) inner.add(x);
            }
            inner.sort(Comparator.comparingLong(x -> J.l(x, "createDate")));
            JsonArray a = new JsonArray();
            for (JsonObject x : inner) {
                JsonObject o = x.deepCopy();
                JsonElement files = o.remove("stepAttachFiles");
                a.add(J.obj("innerStep", o, "stepAttachFiles", files == null ? new JsonArray() : files));
            }
            return a;
        });
        // back-office stand-in for tests: a handling step that sets the clue state (and tells the publisher)
        s.any("/admin/informationState", r -> {
            JsonObject i = st.byId("information", r.l("id"));
            if (i == null || J.l(i, "infoType") != 0) throw new Biz("线索不存在");
            long state = r.l("state");
            String reply = r.s("reply");
            JsonObject county = st.org(J.l(i, "orgId"));
            String orgName = county == null ? "工作人员" : J.s(county, "orgName");
            addStep(st, i, state, orgName, reply, reply);
            i.addProperty("state", state);
            if (!J.empty(reply)) i.addProperty("officialReply", reply);
            if (state == 2) i.addProperty("_completeDate", System.currentTimeMillis());
            st.message(J.l(i, "publishUserId"), J.obj("messageType", "completed", "informationId", J.l(i, "parentInforId"),
                    "infoType", 0, "infoState", state, "content", J.empty(reply) ? "您的线索状态已更新" : reply,
                    "infoContent", J.s(i, "contentText"), "nickName", orgName, "certifiedType", 2,
                    "inforDelState", J.l(i, "delState")));
            return StubServer.TRUE;
        });

        // ---- 4.5 topics ----
        s.post(talk + "addCasualTalkForMobile", r -> {
            JsonObject me = r.me();
            JsonObject in = r.obj("casualTalk");
            if (J.empty(J.s(in, "contentText"))) throw new Biz("内容不能为空");
            List<JsonObject> files = attachments(st, r.arr("files"));
            String dept = J.empty(J.s(in, "departmentNo")) ? J.s(me, "departmentNo") : J.s(in, "departmentNo");
            JsonObject org = st.orgByDept(dept);
            long id = st.nextId();
            JsonObject row = J.obj("id", id, "title", J.s(in, "title"), "contentText", J.s(in, "contentText"),
                    "nickName", J.s(me, "nickName"), "publishDate", String.valueOf(System.currentTimeMillis()),
                    "publishUserId", J.l(me, "id"), "mobile", J.s(me, "mobile"), "themeContentId", J.l(in, "themeContentId"),
                    "departmentNo", dept, "orgId", org == null ? 0 : J.l(org, "id"), "address", null,
                    "baiduX", null, "baiduY", null, "x", null, "y", null, "officialReply", null, "issueId", 0);
            Store.topicDefaults(row);
            st.insert("casualTalk", row);
            own(st, files, "topic:" + id, id);
            return StubServer.TRUE;
        });
        Comparator<JsonObject> pinnedFirst = Comparator.<JsonObject>comparingInt(t -> "1".equals(J.s(t, "topState")) ? 0 : 1)
                .thenComparing(Store.newestFirst("publishDate"));
        s.post(talk + "findCasualTalksForPageForMobile", r -> {
            String theme = r.s("themeContentId");
            List<JsonObject> rows = topics(st, t -> J.l(t, "showState") != 0
                    && Store.deptMatch(J.s(t, "departmentNo"), r.s("departmentNo"))
                    && (J.empty(theme) || theme.equals(J.s(t, "themeContentId"))));
            rows.sort(pinnedFirst);
            return Views.page(rows, r, 10, t -> v.topicVo(t, r.viewer("userId")));
        });
        s.get(talk + "getCasualTalksById", r -> {
            JsonObject t = st.byId("casualTalk", r.l("id"));
            if (t == null) throw new Biz("话题不存在");
            return v.topicVo(t, r.viewer("userId"));
        });
        s.post(talk + "findCasualTalksForPageForMobileByUserId", r -> {
            long me = r.meId();
            return Views.page(topics(st, t -> J.l(t, "publishUserId") == me), r, 10, t -> v.topicVo(t, me));
        });
        s.post(talk + "searchCasualTalksForPageForMobile", r -> {
            String word = r.s("contentText") == null ? "" : r.s("contentText");
            List<JsonObject> rows = topics(st, t -> J.l(t, "showState") != 0
                    && Store.deptMatch(J.s(t, "departmentNo"), r.s("departmentNo"))
                    && (String.valueOf(J.s(t, "contentText")).contains(word) || String.valueOf(J.s(t, "title")).contains(word)));
            return Views.page(rows, r, 10, t -> v.topicVo(t, r.viewer("userId")));
        });
        s.get(talk + "updateCasualTalkDelStateById", r -> {
            JsonObject me = r.me();
            JsonObject t = st.byId("casualTalk", r.l("id"));
            if (t == null) throw new Biz("话题不存在");
            if (J.l(t, "publishUserId") != J.l(me, "id") && !moderator(me)) throw new Biz("只能删除自己的话题");
            t.addProperty("delState", 1);
            markTargetDeleted(st, 5, J.l(t, "id"));
            return StubServer.TRUE;
        });
        s.post(talk + "updateCasualTalkShowStateById", r -> {
            if (!moderator(r.me())) throw new Biz("无权操作");
            JsonObject t = st.byId("casualTalk", r.l("id"));
            if (t == null) throw new Biz("话题不存在");
            t.addProperty("showState", r.l("showState"));
            return StubServer.TRUE;
        });

        // ---- 4.6 comments ----
        s.post(comment + "addComment", r -> addComment(s, r, 0));
        s.post(comment + "addCommentForCasualTalk", r -> addComment(s, r, 5));
        s.post(comment + "findCommentsByInfoIdForPage", r -> {
            long id = r.l("informationId"), type = r.l("infoType");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject c : st.t("comments")) {
                if (J.l(c, "informationId") == id && J.l(c, "infoType") == type && J.l(c, "delState") == 0
                        && J.l(c, "showState") != 1) rows.add(c);
            }
            rows.sort(Store.newestFirst("id"));
            return Views.page(rows, r, 10, v::comment);
        });
        s.post(comment + "findMyCommentsByInfoIdForPage", r -> {
            long me = r.meId(), type = r.l("infoType");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject c : st.t("comments")) {
                if (J.l(c, "commentUserId") == me && J.l(c, "infoType") == type && J.l(c, "delState") == 0) rows.add(c);
            }
            rows.sort(Store.newestFirst("id"));
            return Views.page(rows, r, 10, v::comment);
        });
        StubServer.Handler delComment = r -> {
            JsonObject me = r.me();
            JsonObject c = st.byId("comments", r.l("id"));
            if (c == null) throw new Biz("评论不存在");
            if (J.l(c, "commentUserId") != J.l(me, "id") && !moderator(me)) throw new Biz("只能删除自己的评论");
            c.addProperty("delState", 1);
            return StubServer.TRUE;
        };
        s.post(comment + "updateCommentDelStateById", delComment);
        s.post(comment + "updateCasualTalkCommentDelStateById", delComment);
        s.post(comment + "updateCommentShowStateById", r -> {
            if (!moderator(r.me())) throw new Biz("无权操作");
            JsonObject c = st.byId("comments", r.l("id"));
            if (c == null) throw new Biz("评论不存在");
            c.addProperty("showState", r.l("showState"));
            return StubServer.TRUE;
        });

        // ---- 4.7 praises, 4.8 concerns ----
        s.post(praise + "addPraise", r -> mark(s, r, "praises", 0));
        s.post(praise + "addPraiseForCasualTalk", r -> mark(s, r, "praises", 5));
        s.post(praise + "findPraisesUserListByInfoId", r -> {
            long id = r.l("informationId"), type = r.l("infoType");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject p : st.t("praises")) {
                if (J.l(p, "informationId") == id && J.l(p, "infoType") == type) rows.add(p);
            }
            rows.sort(Store.newestFirst("createDate"));
            return Views.page(rows, r, 10, p -> {
                JsonObject u = st.user(J.l(p, "_userId"));
                return J.obj("id", J.l(p, "_userId"), "nickName", J.s(u, "nickName"), "headerUrl", J.s(u, "headerUrl"),
                        "certifiedType", J.l(u, "certifiedType"), "praiseDate", J.s(p, "createDate"), "mobile", J.s(u, "mobile"),
                        "gender", J.s(u, "gender"), "address", J.s(u, "address"), "state", 0, "delState", 0);
            });
        });
        s.post(concern + "addConcern", r -> mark(s, r, "concerns", 0));
        s.post(concern + "addConcernForCasualTalk", r -> mark(s, r, "concerns", 5));
        s.post(concern + "updateConcernByUserIdAndInfoId", r -> unmark(st, r, 0));
        s.post(concern + "updateCasualTalkConcernByUserIdAndInfoId", r -> unmark(st, r, 5));
        s.post(concern + "findConcernsByUserIdForPage", r -> concerned(s, r, 0));
        s.post(concern + "findCasualTalkConcernsByUserIdForPage", r -> concerned(s, r, 5));

        // ---- 4.12 messages ----
        s.post(msg + "findUmMessageBoxForPageNew", r -> {
            long uid = r.viewer("userId");
            String type = r.s("messageType");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject m : st.t("messages")) {
                if (uid != 0 && J.l(m, "_userId") == uid && (J.empty(type) || type.equals(J.s(m, "messageType")))) rows.add(m);
            }
            rows.sort(Store.newestFirst("createDate"));
            return Views.page(rows, r, 10, m -> m);
        });
        s.post(msg + "updateUmMessageBoxIsRead", r -> {
            ownMessage(st, r).addProperty("isRead", 1);
            return StubServer.TRUE;
        });
        s.get(msg + "deleteUmMessageBoxById", r -> {
            st.t("messages").remove(ownMessage(st, r));
            return StubServer.TRUE;
        });
        s.get(msg + "getUmMessageBoxUnReadCountNew", r -> {
            long uid = r.viewer("userId"), n = 0;
            for (JsonObject m : st.t("messages")) {
                if (uid != 0 && J.l(m, "_userId") == uid && J.l(m, "isRead") == 0) n++;
            }
            return new JsonPrimitive(String.valueOf(n));
        });
    }

    // ---- helpers ----

    /** Root clues (infoType 0), not deleted, matching the filter, newest (re)submission first. */
    static List<JsonObject> clues(Store st, Predicate<JsonObject> filter) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject i : st.t("information")) {
            if (J.l(i, "infoType") == 0 && J.l(i, "parentInforId") == J.l(i, "id") && J.l(i, "delState") == 0
                    && filter.test(i)) rows.add(i);
        }
        rows.sort(Store.newestFirst("reSubmitDate"));
        return rows;
    }

    static List<JsonObject> topics(Store st, Predicate<JsonObject> filter) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject t : st.t("casualTalk")) {
            if (J.l(t, "delState") == 0 && filter.test(t)) rows.add(t);
        }
        rows.sort(Store.newestFirst("publishDate"));
        return rows;
    }

    static boolean moderator(JsonObject user) {
        return "1".equals(J.s(user, "empowerState"));
    }

    /** "yyyy-M-d" -> start of that day (plusDays 0) or of the next day (1), in ms; "" -> -1. */
    private static long day(String date, int plusDays) {
        if (J.empty(date)) return -1;
        try {
            return LocalDate.parse(date.trim(), DateTimeFormatter.ofPattern("yyyy-M-d")).plusDays(plusDays)
                    .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            throw new Gw("102", "日期格式错误: " + date);
        }
    }

    /** State 1 and 5 both mean "accepted". */
    private static long stateGroup(long state) {
        return state == 5 ? 1 : state;
    }

    /**
     * The files[] of an add call as attachment rows (not yet owned). fileData is Base64 of the file;
     * a video comes without data, named as the center upload answered.
     */
    static List<JsonObject> attachments(Store st, JsonArray files) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : files) {
            JsonObject f = e.getAsJsonObject();
            String fileName = J.s(f, "fileName"), data = J.s(f, "fileData");
            long type = J.l(f, "attachType");
            String stored;
            if (!J.empty(data)) {
                stored = st.saveFile(fileName, J.base64(data));
            } else if (fileName != null && st.files.containsKey(fileName)) {
                stored = fileName;
            } else {
                throw new Biz("附件不存在: " + fileName);
            }
            String url = "/files/" + stored;
            out.add(J.obj("fileName", fileName, "physicsFullFileName", url, "thumbnailImgUrl", type == 0 ? url : null,
                    "attachType", type, "imgWidth", J.l(f, "imgWidth"), "imgHeight", J.l(f, "imgHeight")));
        }
        return out;
    }

    static void own(Store st, List<JsonObject> files, String owner, long ownerId) {
        for (JsonObject f : files) {
            f.addProperty("id", String.valueOf(st.nextId()));
            f.addProperty("informationId", String.valueOf(ownerId));
            f.addProperty("_owner", owner);
            st.insert("attachments", f);
        }
    }

    static void addStep(Store st, JsonObject info, long state, String orgName, String content, String officialReply) {
        st.insert("steps", J.obj("informationId", J.l(info, "id"), "state", state,
                "createDate", String.valueOf(System.currentTimeMillis()), "updateDate", null, "orgName", orgName,
                "userName", state == 0 ? J.s(info, "nickName") : "工作人员", "replyContent", content,
                "officialreply", officialReply, "opinionSwit", 0));
    }

    /** The item's comments and messages show it as deleted. */
    private static void markTargetDeleted(Store st, long infoType, long id) {
        for (JsonObject m : st.t("messages")) {
            if (J.l(m, "informationId") == id && (J.l(m, "infoType") == infoType)) m.addProperty("inforDelState", 1);
        }
    }

    private static JsonElement addComment(StubServer s, Req r, long infoType) {
        Store st = s.store;
        JsonObject me = r.me();
        JsonObject target = s.views.target(infoType, r.l("informationId"));
        if (target == null || (infoType == 0 && J.l(target, "infoType") != 0)) throw new Biz("评论的内容不存在");
        if (J.l(target, "delState") == 1) throw new Biz("内容已删除");
        long type = r.l("commentType"), now = System.currentTimeMillis();
        String header = J.s(me, "headerUrl") != null ? J.s(me, "headerUrl") : r.s("commentHeaderUrl");
        JsonObject c = J.obj("informationId", J.l(target, "id"), "infoType", infoType, "commentUserId", J.l(me, "id"),
                "commentNickName", J.s(me, "nickName"), "commentHeaderUrl", header, "commentType", type,
                "commentDate", now, "contentText", r.need("contentText"), "delState", 0, "showState", 0,
                "certifiedType", J.l(me, "certifiedType"), "replyUserId", 0, "replyNickName", null, "replyDate", 0,
                "replyHeaderUrl", null);
        long to = J.l(target, "publishUserId");
        if (type == 1) {
            JsonObject replied = st.user(r.l("replyUserId"));
            if (replied == null) throw new Biz("回复的用户不存在");
            to = J.l(replied, "id");
            J.put(c, "replyUserId", to);
            J.put(c, "replyNickName", J.s(replied, "nickName"));
            J.put(c, "replyHeaderUrl", J.s(replied, "headerUrl"));
            J.put(c, "replyDate", now);
        }
        st.insert("comments", c);
        if (to != J.l(me, "id")) {
            st.message(to, J.obj("messageType", "replyComment", "informationId", J.l(target, "id"), "infoType", infoType,
                    "commentType", type, "content", r.s("contentText"), "infoContent", J.s(target, "contentText"),
                    "nickName", J.s(me, "nickName"), "headerUrl", J.s(me, "headerUrl"),
                    "certifiedType", J.l(me, "certifiedType"), "infoState", J.l(target, "state"),
                    "inforDelState", J.l(target, "delState")));
        }
        return s.views.comment(c);
    }

    /** A praise or concern by the session user, once per item. */
    private static JsonElement mark(StubServer s, Req r, String table, long infoType) {
        long me = r.meId();
        long id = r.l("informationId");
        JsonObject target = s.views.target(infoType, id);
        if (target == null) throw new Biz("内容不存在");
        for (JsonObject p : s.store.t(table)) {
            if (J.l(p, "informationId") == id && J.l(p, "infoType") == infoType && J.l(p, "_userId") == me) {
                throw new Biz(table.equals("praises") ? "已赞过" : "已关注过");
            }
        }
        s.store.insert(table, J.obj("informationId", id, "infoType", infoType, "_userId", me,
                "createDate", System.currentTimeMillis()));
        return StubServer.TRUE;
    }

    private static JsonElement unmark(Store st, Req r, long infoType) {
        long me = r.meId(), id = r.l("informationId");
        if (!st.t("concerns").removeIf(p -> J.l(p, "informationId") == id && J.l(p, "infoType") == infoType
                && J.l(p, "_userId") == me)) throw new Biz("尚未关注");
        return StubServer.TRUE;
    }

    /** The session user's concerns, newest first (deleted items stay, marked by delState). */
    private static JsonElement concerned(StubServer s, Req r, long infoType) {
        long me = r.meId();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject c : s.store.t("concerns")) {
            if (J.l(c, "_userId") == me && J.l(c, "infoType") == infoType) rows.add(c);
        }
        rows.sort(Store.newestFirst("createDate"));
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject c : rows) {
            JsonObject t = s.views.target(infoType, J.l(c, "informationId"));
            if (t != null) items.add(t);
        }
        return Views.page(items, r, 10, t -> infoType == 5 ? s.views.topicVo(t, me) : s.views.infoVo(t, me));
    }

    private static JsonObject ownMessage(Store st, Req r) {
        long me = r.meId();
        JsonObject m = st.byId("messages", r.l("id"));
        if (m == null || J.l(m, "_userId") != me) throw new Biz("消息不存在");
        return m;
    }
}
