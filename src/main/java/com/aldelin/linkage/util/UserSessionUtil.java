/*
 * Rebuilds the logged-in user from values stored in UserCache, one key per field, and the cached
 * session id alone decides whether there is a user at all.
 */
package com.aldelin.linkage.util;

import com.aldelin.linkage.api.entity.UserBasicInfo;
import com.aldelin.linkage.cache.UserCache;

/**
 * Reads the logged-in user's session from the user cache.
 */
public class UserSessionUtil {

    /**
     * Returns the cached user, or null when no session id is cached (nobody is logged in). Fields
     * that are not cached keep their defaults.
     */
    public static UserBasicInfo getCurrentUser() {
        UserCache cache = new UserCache();
        String sid = cache.getString("sid", null);
        // Without a sid no other key is read, so leftover cached fields never make up a user on
        // their own.
        if (sid == null) {
            return null;
        }
        // A field whose key is missing gets the default passed to its read: null for text, 0 for
        // the numeric ones.
        UserBasicInfo info = new UserBasicInfo();
        info.sid = sid;
        info.id = cache.getString("id", null);
        info.nickName = cache.getString("nick_name", null);
        info.gender = cache.getString("gender", null);
        info.mobile = cache.getString("mobile", null);
        info.address = cache.getString("address", null);
        info.createDate = cache.getLong("create_date", 0);
        info.messageSwit = cache.getInt("message_swit", 0);
        info.headerUrl = cache.getString("header_url", null);
        info.acceptPermission = cache.getInt("accept_permission", 0);
        // The city, area and street levels each keep an id, name and number under their own keys;
        // the area_ keys fill orgId, orgName and departmentNo.
        info.cityOrgId = cache.getLong("city_id", 0);
        info.cityOrgName = cache.getString("city_name", null);
        info.cityDepartmentNo = cache.getString("city_no", null);
        info.orgId = cache.getLong("area_id", 0);
        info.orgName = cache.getString("area_name", null);
        info.departmentNo = cache.getString("area_no", null);
        info.streetdepartmentNo = cache.getString("street_no", null);
        info.streetOrgId = cache.getLong("street_id", 0);
        info.streetOrgName = cache.getString("street_name", null);
        info.certifiedType = cache.getInt("certified_type", 0);
        info.pcUserId = cache.getString("pc_user_id", null);
        info.pcUserName = cache.getString("pc_username", null);
        info.score = cache.getInt("score", 0);
        info.name = cache.getString("name", null);
        info.identityCard = cache.getString("identity_card", null);
        info.inviteCode = cache.getString("invite_code", null);
        info.inviteState = cache.getInt("invite_state", 0);
        // The object is built fresh on each call, so changing its fields does not change what
        // later calls return.
        return info;
    }
}
