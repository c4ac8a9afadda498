// Stand-in for the app's real server (which can't be had here): login, users, areas, feedback, check-ins.
package com.aldelin.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Login, user, area, feedback and the position check-in. */
final class UserApis {
    private UserApis() {
    }

    static void register(StubServer s) {
        Store st = s.store;
        Views v = s.views;
        String login = "/api/clue/loginDubboService/", user = "/api/clue/userDubboService/";
        String area = "/api/clue/areaAcquisitionDubboService/";

        s.get(login + "loginNew", r -> {
            JsonObject u = st.userBy("mobile", r.s("mobile"));
            if (u == null || !r.need("password").equals(J.s(u, "_password"))) throw new Biz("手机号或密码错误");
            return v.user(u, st.openSession(u));
        });
        s.get(login + "loginOut", r -> {
            if (r.sid != null) st.sessions.remove(r.sid);
            return StubServer.TRUE;
        });
        s.post(login + "getPcitureValidate", r -> {
            String mobile = r.need("mobile");
            String code = String.format("%04d", st.rnd.nextInt(10_000));
            st.captchas.put(mobile, code);
            String name = "captcha" + st.nextId() + ".png";
            st.files.put(name, J.png(120, 48, 0xf0f0f0, code));
            System.out.println("Picture captcha for " + mobile + ": " + code);
            return J.el("/files/" + name);
        });
        s.post(login + "getValidateCodeForRegister", r -> smsCode(st, r, true));
        s.post(login + "getValidateCodeForReset", r -> smsCode(st, r, false));

        s.post(user + "addUser", r -> {
            String mobile = r.need("mobile");
            if (st.userBy("mobile", mobile) != null) throw new Biz("该手机号已注册");
            st.useSmsCode(mobile, r.s("validateCode"));
            JsonObject u = J.obj("id", st.nextId(), "mobile", mobile, "_password", r.need("password"),
                    "nickName", "用户" + mobile.substring(Math.max(0, mobile.length() - 4)),
                    "gender", J.empty(r.s("gender")) ? null : r.s("gender"), "createDate", System.currentTimeMillis(),
                    "inviteCode", st.newInviteCode(), "inviteState", 0, "empowerState", "0",
                    "_mobileKey", r.s("mobileKey"));
            st.setOrgFields(u, r.need("departmentNo"));
            String invite = r.s("inviteCode");
            if (!J.empty(invite)) {
                JsonObject inviter = st.userBy("inviteCode", invite.toUpperCase());
                if (inviter == null) throw new Biz("邀请码不存在");
                u.addProperty("_invitedBy", J.l(inviter, "id"));
                u.addProperty("inviteState", 1);
            }
            st.insert("users", u);
            return v.user(u, st.openSession(u));
        });
        s.post(user + "updateUser", r -> {
            JsonObject u = r.me();
            for (String k : new String[]{"name", "nickName", "gender", "address", "identityCard", "nation"}) {
                if (r.has(k)) u.addProperty(k, r.s(k));
            }
            if (r.has("mobile") && !r.s("mobile").equals(J.s(u, "mobile"))) {
                if (st.userBy("mobile", r.s("mobile")) != null) throw new Biz("该手机号已注册");
                u.addProperty("mobile", r.s("mobile"));
            }
            if (r.has("departmentNo")) st.setOrgFields(u, r.s("departmentNo"));
            if (r.has("headerUrl")) {
                String data = r.s("headerUrl");
                String name = J.empty(r.s("headerFileName")) ? "header.jpg" : r.s("headerFileName");
                u.addProperty("headerUrl", data.startsWith("http") ? data : "/files/" + st.saveFile(name, J.base64(data)));
            }
            if (r.has("password")) {
                u.addProperty("_password", r.s("password"));
                st.closeSessions(J.l(u, "id"));
            }
            return StubServer.TRUE;
        });
        s.get(user + "getUserById", r -> {
            JsonObject u = st.user(r.l("id"));
            if (u == null) throw new Biz("用户不存在");
            return v.user(u, u == r.user ? r.sid : null);
        });
        s.post(user + "resetpassword", r -> {
            String mobile = r.need("mobile");
            JsonObject u = st.userBy("mobile", mobile);
            if (u == null) throw new Biz("该手机号未注册");
            st.useSmsCode(mobile, r.s("validateCode"));
            u.addProperty("_password", r.need("password"));
            st.closeSessions(J.l(u, "id"));
            return v.user(u, null);
        });
        s.post(user + "updateUserMessageSwit", r -> {
            r.me().addProperty("messageSwit", r.l("messageSwit"));
            return StubServer.TRUE;
        });
        s.post(user + "addUserInviteCode", r -> {
            JsonObject me = r.me();
            if (me.has("_invitedBy") || J.l(me, "inviteState") == 1) throw new Biz("您已填写过邀请码");
            JsonObject inviter = st.userBy("inviteCode", r.need("inviteCode").toUpperCase());
            if (inviter == null) throw new Biz("邀请码不存在");
            if (inviter == me) throw new Biz("不能填写自己的邀请码");
            me.addProperty("_invitedBy", J.l(inviter, "id"));
            me.addProperty("inviteState", 1);
            return StubServer.TRUE;
        });
        s.post(user + "findInviteUserListPageForMobile", r -> {
            long uid = r.viewer("userId");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject u : st.t("users")) {
                if (J.l(u, "_invitedBy") == uid && uid != 0) rows.add(u);
            }
            rows.sort(Store.newestFirst("createDate"));
            return Views.page(rows, r, 10, u -> v.user(u, null));
        });

        // 4.13 feedback
        s.post(user + "addUserFeedBack", r -> {
            JsonObject me = r.me();
            JsonObject fb = r.obj("userFeedBack");
            if (J.empty(J.s(fb, "advice"))) throw new Biz("反馈内容不能为空");
            List<JsonObject> files = InfoApis.attachments(st, r.arr("files"));
            JsonObject row = st.insert("feedback", J.obj("advice", J.s(fb, "advice"),
                    "mobile", J.empty(J.s(fb, "mobile")) ? J.s(me, "mobile") : J.s(fb, "mobile"),
                    "createDate", System.currentTimeMillis(), "isReply", "0", "replyContent", null, "replyDate", 0,
                    "_userId", J.l(me, "id")));
            InfoApis.own(st, files, "feedback:" + J.l(row, "id"), J.l(row, "id"));
            return StubServer.TRUE;
        });
        s.post(user + "findUserFeedBackListPageForMobile", r -> {
            JsonElement fb = r.p.get("userFeedBack");
            String mobile = fb != null && fb.isJsonObject() ? J.s(fb.getAsJsonObject(), "mobile") : null;
            if (J.empty(mobile)) mobile = J.s(r.me(), "mobile");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject f : st.t("feedback")) {
                if (mobile.equals(J.s(f, "mobile"))) rows.add(f);
            }
            rows.sort(Store.newestFirst("createDate"));
            return Views.page(rows, r, 10, v::feedbackVo);
        });
        s.post(user + "getUserFeedBackByIdForMobile", r -> {
            JsonObject fb = st.byId("feedback", r.l("id"));
            if (fb == null) throw new Biz("反馈不存在");
            return v.feedbackVo(fb);
        });
        // back-office stand-in for tests: reply to a feedback (and tell its author)
        s.any("/admin/feedbackReply", r -> {
            JsonObject fb = st.byId("feedback", r.l("id"));
            if (fb == null) throw new Biz("反馈不存在");
            fb.addProperty("isReply", "1");
            fb.addProperty("replyContent", r.need("reply"));
            fb.addProperty("replyDate", System.currentTimeMillis());
            st.message(J.l(fb, "_userId"), J.obj("messageType", "systemMessage", "informationId", J.l(fb, "id"),
                    "infoType", 9, "content", r.s("reply"), "infoContent", J.s(fb, "advice"), "nickName", "系统消息"));
            return StubServer.TRUE;
        });

        // 4.14 duty check-in with position
        s.post(user + "addUserPosition", r -> {
            JsonObject me = r.me();
            st.insert("positions", J.obj("_userId", J.l(me, "id"), "mobile", J.s(me, "mobile"), "address", r.s("address"),
                    "pcUserId", r.s("pcUserId"), "baiduX", r.d("baiduX"), "baiduY", r.d("baiduY"),
                    "x", r.d("x"), "y", r.d("y"), "createDate", String.valueOf(System.currentTimeMillis())));
            return StubServer.TRUE;
        });
        s.post(user + "findUserPositionsByUserIdForPage", r -> {
            long uid = r.viewer("userId");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject p : st.t("positions")) {
                if (J.l(p, "_userId") == uid && uid != 0) rows.add(p);
            }
            rows.sort(Store.newestFirst("createDate"));
            return Views.page(rows, r, 10, p -> J.obj("address", J.s(p, "address"), "createDate", J.s(p, "createDate")));
        });

        // 4.3 areas
        s.get(area + "findCityOrganizations", r -> orgs(st.orgsOfLevel(1)));
        s.get(area + "findCountyOrganizationsByCityOrgId", r -> {
            JsonObject city = st.org(r.l("cityOrgId"));
            return city == null ? new JsonArray() : orgs(st.children(city));
        });
        s.get(area + "findStreetOrganizationsByCountyOrgId", r -> {
            JsonObject county = st.org(r.l("countyOrgId"));
            return county == null ? new JsonArray() : orgs(st.children(county));
        });
        s.post(area + "getAreaCapture", r -> nullable(st.area(r.d("x"), r.d("y"), false)));
        s.post(area + "getRegisterAreaCapture", r -> nullable(st.area(r.d("x"), r.d("y"), true)));
    }

    static JsonElement nullable(JsonElement e) {
        return e == null ? JsonNull.INSTANCE : e;
    }

    private static JsonArray orgs(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        list.forEach(a::add);
        return a;
    }

    /** Issues an SMS code for the mobile the app sent encrypted (CryptoUtil). */
    private static JsonElement smsCode(Store st, Req r, boolean register) {
        String mobile = J.decryptMobile(r.need("mobile"));
        if (!mobile.matches("1\\d{10}")) throw new Biz("手机号格式错误");
        String pic = r.s("pictureValidate");
        if (!J.empty(pic) && !pic.equalsIgnoreCase(st.captchas.get(mobile))) throw new Biz("图片验证码错误");
        boolean exists = st.userBy("mobile", mobile) != null;
        if (register && exists) throw new Biz("该手机号已注册");
        if (!register && !exists) throw new Biz("该手机号未注册");
        st.issueSmsCode(mobile);
        return StubServer.TRUE;
    }
}
