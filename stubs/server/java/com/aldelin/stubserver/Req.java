// Stand-in for the app's real server (which can't be had here): one API call as the handlers see it.
package com.aldelin.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** The params of one call (query and JSON body merged; all values as the app sent them) and its session. */
final class Req {
    final JsonObject p;
    final String sid;
    /** The user of a valid "sid" header, or null. */
    final JsonObject user;

    Req(JsonObject params, String sid, JsonObject user) {
        this.p = params;
        this.sid = sid;
        this.user = user;
    }

    boolean has(String k) {
        return p.has(k) && !p.get(k).isJsonNull();
    }

    String s(String k) {
        return J.s(p, k);
    }

    /** A param that must be present and non-empty (else gateway error 103). */
    String need(String k) {
        String v = s(k);
        if (J.empty(v)) throw new Gw("103", "参数缺失: " + k);
        return v;
    }

    long l(String k, long def) {
        return J.num(s(k), def);
    }

    long l(String k) {
        return l(k, 0);
    }

    double d(String k) {
        return J.d(p, k);
    }

    JsonObject obj(String k) {
        JsonElement e = p.get(k);
        if (e == null || !e.isJsonObject()) throw new Gw("103", "参数缺失: " + k);
        return e.getAsJsonObject();
    }

    JsonArray arr(String k) {
        JsonElement e = p.get(k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** The session user; calls that act for the current user fail with IOE100-01 without one. */
    JsonObject me() {
        if (user == null) throw new Biz(Biz.SESSION, "登录已失效，请重新登录");
        return user;
    }

    long meId() {
        return J.l(me(), "id");
    }

    /** Whose data a public read is about: the session user, else the given user-id param (0 = nobody). */
    long viewer(String param) {
        return user != null ? J.l(user, "id") : l(param, 0);
    }
}
