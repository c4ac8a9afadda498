// Stand-in for the app's real server (which can't be had here): points, sign-in, ranking, mall and exchanges.
package com.aldelin.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Daily sign-in and points / commodities / exchanges. Points = the sum of the ledger. */
final class PointsApis {
    private PointsApis() {
    }

    static void register(StubServer s) {
        Store st = s.store;
        String userPoint = "/api/clue/userPointDubboService/", stats = "/api/clue/pointsStatisticsDubboService/";

        s.post(userPoint + "userSignIn", r -> {
            long me = r.meId();
            Set<String> days = signDays(st, me);
            LocalDate today = LocalDate.now();
            if (days.contains(today.toString())) return J.obj("dailyPoint", 0, "bonusPoint", 0);
            int streak = 1;
            while (days.contains(today.minusDays(streak).toString())) streak++;
            long daily = st.config.has("signDailyPoint") ? J.l(st.config, "signDailyPoint") : 2;
            long every = Math.max(1, st.config.has("signBonusDays") ? J.l(st.config, "signBonusDays") : 7);
            long bonus = streak % every == 0 ? J.l(st.config, "signBonusPoint") : 0;
            st.insert("signIns", J.obj("_userId", me, "date", today.toString(), "departmentNo", r.s("departmentNo"),
                    "createDate", System.currentTimeMillis()));
            st.addPoints(me, daily, "每日签到");
            if (bonus > 0) st.addPoints(me, bonus, "连续签到" + streak + "天");
            return J.obj("dailyPoint", daily, "bonusPoint", bonus);
        });
        s.post(userPoint + "checkUserSignStatus", r -> new JsonPrimitive(signDays(st, r.meId()).contains(LocalDate.now().toString())));
        // back-office stand-ins for tests: award points to a user, set a commodity's remaining stock
        s.any("/admin/points", r -> {
            JsonObject u = st.userBy("mobile", r.need("mobile"));
            if (u == null) throw new Biz("用户不存在");
            st.addPoints(J.l(u, "id"), r.l("points"), "后台奖励");
            return StubServer.TRUE;
        });
        s.any("/admin/stock", r -> {
            commodity(st, r.l("id")).addProperty("remnantInventory", r.l("stock"));
            return StubServer.TRUE;
        });
        s.get(userPoint + "searchUserPointByUserIdForMobile", r -> {
            JsonObject u = st.user(r.viewer("userId"));
            if (u == null) throw new Biz("用户不存在");
            return J.obj("points", st.points(J.l(u, "id")), "nickName", J.s(u, "nickName"), "mobile", J.s(u, "mobile"));
        });
        s.post(stats + "getPointsStatisticsForMobileByUserId", r -> {
            JsonObject me = r.me();
            List<JsonObject> ranked = ranking(st, r.s("departmentNo"));
            return rank(st, me, ranked.indexOf(me) + 1);
        });
        s.post(stats + "findPointsStatisticsListForMobile", r -> {
            List<JsonObject> ranked = ranking(st, r.s("departmentNo"));
            return Views.page(ranked, r, 10, u -> rank(st, u, ranked.indexOf(u) + 1));
        });
        s.post(stats + "findPointsStatisticsListForMobileByUserId", r -> {
            JsonObject me = r.me();
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject p : st.t("ledger")) {
                if (J.l(p, "_userId") == J.l(me, "id")) rows.add(p);
            }
            rows.sort(Store.newestFirst("createDate"));
            return Views.page(rows, r, 10, p -> J.obj("points", J.l(p, "points"), "reason", J.s(p, "reason"),
                    "createDate", J.l(p, "createDate"), "nickName", J.s(me, "nickName"), "mobile", J.s(me, "mobile")));
        });
        s.get("/api/clue/pointRuleDetailDubboService/searchPointRuleDetailByOrgId", r -> {
            JsonObject best = null;
            for (JsonObject rule : st.t("pointRules")) {
                if (best == null || Store.deptMatch(J.s(rule, "departmentNo"), r.s("orgId"))
                        && J.s(rule, "departmentNo").length() > J.s(best, "departmentNo").length()) best = rule;
            }
            if (best == null) throw new Biz("暂无积分规则");
            return J.obj("ruleDetail", J.s(best, "ruleDetail"));
        });

        // ---- mall ----
        s.any("/api/clue/commodityConfigDubboService/searchCommodityConfigByCondition", r -> {
            long now = System.currentTimeMillis();
            String name = r.s("commodityName"), type = r.s("searchType");
            if ("accept".equals(type) && J.l(r.me(), "acceptPermission") != 1) throw new Biz("无核销权限");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject c : st.t("commodities")) {
                if (J.l(c, "isDelete") == 0 && (!r.has("status") || J.l(c, "status") == r.l("status"))
                        && (J.empty(name) || J.s(c, "commodityName").contains(name))
                        && (!"active".equals(type) || J.l(c, "exchangeBeginTime") <= now && now <= J.l(c, "exchangeEndTime"))) {
                    rows.add(c);
                }
            }
            rows.sort(Comparator.comparingLong(c -> J.l(c, "id")));
            return Views.page(rows, r, 10, c -> c);
        });
        s.post("/api/clue/pointsExchangeDubboService/exchangeCommodityWithPoints", r -> {
            JsonObject c = commodity(st, r.l("commodityId"));
            JsonObject rec = exchange(st, r.me(), c, r.l("exchangeCommodityNum", 1), new JsonObject());
            return J.obj("qRCodeFilePath", J.s(rec, "qRCodeFilePath"), "exchangeBeginTime", J.l(c, "exchangeBeginTime"),
                    "exchangeEndTime", J.l(c, "exchangeEndTime"), "commodityName", J.s(c, "commodityName"),
                    "exchangeNum", J.l(rec, "exchangeNum"));
        });
        s.post("/api/clue/exchangeRecordMobileDubboService/addExchangeRecordNew", r -> {
            JsonObject c = commodity(st, r.l("goodsConfigurationId"));
            if (J.empty(r.s("name")) || J.empty(r.s("identityCard"))) throw new Biz("请填写姓名和身份证号");
            exchange(st, r.me(), c, r.l("exchangeNum", 1), J.obj("_name", r.s("name"), "_identityCard", r.s("identityCard"),
                    "_goodsNo", r.s("goodsNo"), "_activityNo", r.s("activityNo")));
            return commodityVo(c);
        });
        s.post("/api/clue/pointsExchangeDubboService/acceptCommodity", r -> {
            if (J.l(r.me(), "acceptPermission") != 1) throw new Biz("无核销权限");
            String code = r.need("exchangeRecordId").trim();
            JsonObject rec = null;
            for (JsonObject e : st.t("exchanges")) {
                if (code.equals(J.s(e, "qRCode")) || code.equals(J.s(e, "id"))) rec = e;
            }
            if (rec == null) throw new Biz("兑换码无效");
            if (J.l(rec, "exchangeStatus") == 2) throw new Biz("该兑换码已核销");
            rec.addProperty("exchangeStatus", 2);
            rec.addProperty("acceptStatus", "1");
            rec.addProperty("_acceptDate", System.currentTimeMillis());
            return J.obj("id", J.l(rec, "id"), "commodityName", J.s(rec, "commodityName"),
                    "commodityThumbnailImgUrl", J.s(rec, "commodityThumbnailImgUrl"), "commodityImgUrl", J.s(rec, "commodityImgUrl"));
        });
        s.get("/api/clue/exchangeRecordsDubboService/searchExchangeRecordByCondition", r -> {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject e : st.t("exchanges")) {
                if ((!r.has("userId") || J.l(e, "_userId") == r.l("userId"))
                        && (!r.has("exchangeStatus") || J.l(e, "exchangeStatus") == r.l("exchangeStatus"))
                        && (!r.has("commodityConfigId") || J.l(e, "commodityConfigId") == r.l("commodityConfigId"))) {
                    rows.add(e);
                }
            }
            rows.sort(Store.newestFirst("exchangeDate"));
            return Views.page(rows, r, 10, e -> e);
        });
        s.get("/api/clue/goodsConfigurationMobileDubboService/getGoodsConfigurationById", r -> commodityVo(commodity(st, r.l("id"))));
        s.get("/api/clue/goodsConfigurationMobileDubboService/getActiveTimeConfigurationByDepartmentNo", r -> {
            long virtual = 0, goods = 0;
            for (JsonObject c : st.t("commodities")) {
                if (J.l(c, "isDelete") != 0 || J.l(c, "status") != 1) continue;
                if (J.l(c, "commodityType") == 0) virtual += J.l(c, "remnantInventory");
                else goods += J.l(c, "remnantInventory");
            }
            return J.obj("exchangeBalance", virtual, "goodsBalance", goods, "activityNo", "A" + r.s("departmentNo"),
                    "pageShowType", 0, "balanceShow", 1);
        });
        s.post("/api/clue/storeImageConfigurationDubboService/findStoreImageConfigListForMobile", r -> {
            JsonArray a = new JsonArray();
            st.t("storeImages").forEach(a::add);
            return a;
        });
    }

    private static Set<String> signDays(Store st, long userId) {
        Set<String> days = new HashSet<>();
        for (JsonObject x : st.t("signIns")) {
            if (J.l(x, "_userId") == userId) days.add(J.s(x, "date"));
        }
        return days;
    }

    /** Users of the area with points, by points descending (then by id). */
    private static List<JsonObject> ranking(Store st, String dept) {
        List<JsonObject> users = new ArrayList<>();
        for (JsonObject u : st.t("users")) {
            if (Store.deptMatch(J.s(u, "departmentNo"), dept) && st.points(J.l(u, "id")) > 0) users.add(u);
        }
        users.sort(Comparator.<JsonObject>comparingLong(u -> -st.points(J.l(u, "id"))).thenComparingLong(u -> J.l(u, "id")));
        return users;
    }

    /** Rank; rankingNo 0 = not ranked. */
    private static JsonObject rank(Store st, JsonObject u, int rankingNo) {
        long id = J.l(u, "id");
        return J.obj("pointsStatistics", J.obj("id", id, "sumPoints", st.points(id), "userId", id,
                        "userName", J.s(u, "nickName"), "departmentNo", J.s(u, "departmentNo")),
                "rankingNo", rankingNo, "certifiedType", J.l(u, "certifiedType"), "orgName", J.s(u, "orgName"),
                "userHeaderUrl", J.s(u, "headerUrl"));
    }

    private static JsonObject commodity(Store st, long id) {
        JsonObject c = st.byId("commodities", id);
        if (c == null || J.l(c, "isDelete") != 0) throw new Biz("商品不存在");
        return c;
    }

    /** Checks time window, stock, points and exchangeTimes; then takes stock and points and writes the record. */
    private static JsonObject exchange(Store st, JsonObject me, JsonObject c, long num, JsonObject extra) {
        long now = System.currentTimeMillis(), userId = J.l(me, "id");
        if (num < 1) throw new Biz("兑换数量无效");
        if (J.l(c, "status") != 1 || now < J.l(c, "exchangeBeginTime") || now > J.l(c, "exchangeEndTime")) {
            throw new Biz("对不起，不在兑换时间内！");
        }
        if (J.l(c, "remnantInventory") < num) throw new Biz("对不起，商品库存不足！");
        long cost = J.l(c, "needPoint") * num;
        if (st.points(userId) < cost) throw new Biz("对不起，您的积分不足！");
        long already = 0;
        for (JsonObject e : st.t("exchanges")) {
            if (J.l(e, "_userId") == userId && J.l(e, "commodityConfigId") == J.l(c, "id") && J.l(e, "exchangeStatus") != 0) {
                already += J.l(e, "exchangeNum");
            }
        }
        if (already + num > J.l(c, "exchangeTimes")) throw new Biz("对不起，您已超过该商品的兑换次数！");
        c.addProperty("remnantInventory", J.l(c, "remnantInventory") - num);
        st.addPoints(userId, -cost, "兑换" + J.s(c, "commodityName"));
        long id = st.nextId();
        String qr = "qr" + id + ".png";
        st.files.put(qr, J.png(160, 160, 0xffffff, String.valueOf(id)));
        JsonObject rec = J.obj("id", id, "_userId", userId, "commodityConfigId", String.valueOf(J.l(c, "id")),
                "commodityName", J.s(c, "commodityName"), "commodityThumbnailImgUrl", J.s(c, "commodityThumbnailImgUrl"),
                "commodityImgUrl", J.s(c, "commodityImgUrl"), "commodityType", J.l(c, "commodityType"),
                "needPoint", J.l(c, "needPoint"), "exchangeDate", now, "exchangeOverDate", J.l(c, "exchangeEndTime"),
                "exchangeNum", String.valueOf(num), "exchangeStatus", 1, "acceptStatus", "0",
                "qRCode", String.valueOf(id), "qRCodeFilePath", "/files/" + qr,
                "nickName", J.s(me, "nickName"), "mobile", J.s(me, "mobile"));
        for (String k : extra.keySet()) rec.add(k, extra.get(k));
        return st.insert("exchanges", rec);
    }

    /** The commodity in the CommodityVo (goods configuration) shape. */
    private static JsonElement commodityVo(JsonObject c) {
        long total = J.l(c, "totalStock");
        return J.obj("id", J.l(c, "id"), "goodsType", J.l(c, "commodityType"), "goodsName", J.s(c, "commodityName"),
                "goodsNo", J.s(c, "commodityNum"), "exchangePoints", J.l(c, "needPoint"),
                "exchangeOverDate", String.valueOf(J.l(c, "exchangeEndTime")), "departmentNo", J.s(c, "departmentNo"),
                "orgName", J.s(c, "commodityCompany"), "quota", J.l(c, "exchangeTimes"), "operators", 0,
                "goodsNum", total, "hasExchangeNum", total - J.l(c, "remnantInventory"),
                "goodsDetails", J.s(c, "commodityComment"), "goodsProfile", J.s(c, "commodityComment"),
                "androidGoodsUrl", J.s(c, "commodityImgUrl"), "androidThumbnailImgUrl", J.s(c, "commodityThumbnailImgUrl"));
    }
}
