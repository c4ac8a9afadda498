/*
 * Persists the signed-in user's profile as separate preference entries under the "USER" prefix.
 * saveUser copies fields from a User into the store, loadUser fills a User back from those entries
 * with null or zero defaults, and clear deletes the same set of keys. Because saveUser skips
 * fields that are empty or out of range, a partial User updates only the fields it carries and
 * leaves earlier stored values in place.
 */
package com.aldelin.linkage.cache;

import android.text.TextUtils;

import com.aldelin.linkage.api.entity.User;

public class UserCache extends PrefsStore {

    public UserCache() {
        super("USER");
    }

    /**
     * Each removal goes straight to memory and the preferences; remove adds the prefix, so these
     * bare names match those used by saveUser and loadUser.
     */
    public void clear() {
        remove("sid");
        remove("id");
        remove("create_date");
        remove("header_url");
        remove("nick_name");
        remove("gender");
        remove("mobile");
        remove("address");
        remove("certified_type");
        remove("pc_username");
        remove("pc_user_id");
        remove("score");
        remove("name");
        remove("identity_card");
        remove("invite_code");
        remove("invite_state");
        remove("city_id");
        remove("city_no");
        remove("city_name");
        remove("area_id");
        remove("area_no");
        remove("area_name");
        remove("street_id");
        remove("street_no");
        remove("street_name");
        remove("message_swit");
        remove("accept_permission");
    }

    /**
     * Each getter falls back to its default when the key was never saved or was cleared, so after
     * clear the user gets null strings and zero numbers.
     */
    public void loadUser(User user) {
        user.setSid(getString("sid", null));
        user.setId(getString("id", null));
        user.setNickName(getString("nick_name", null));
        user.setGender(getString("gender", null));
        user.setMobile(getString("mobile", null));
        user.setAddress(getString("address", null));
        user.setCreateDate(getLong("create_date", 0));
        user.setMessageSwit(getInt("message_swit", 0));
        user.setHeaderUrl(getString("header_url", null));
        user.setAcceptPermission(getInt("accept_permission", 0));
        user.setCityOrgId(getLong("city_id", 0));
        user.setCityOrgName(getString("city_name", null));
        user.setCityDepartmentNo(getString("city_no", null));
        user.setOrgId(getLong("area_id", 0));
        user.setOrgName(getString("area_name", null));
        user.setDepartmentNo(getString("area_no", null));
        user.setStreetdepartmentNo(getString("street_no", null));
        user.setStreetOrgId(getLong("street_id", 0));
        user.setStreetOrgName(getString("street_name", null));
        user.setCertifiedType(getInt("certified_type", 0));
        user.setPcUserId(getString("pc_user_id", null));
        user.setPcUserName(getString("pc_username", null));
        user.setScore(getInt("score", 0));
        user.setName(getString("name", null));
        user.setIdentityCard(getString("identity_card", null));
        user.setInviteCode(getString("invite_code", null));
        user.setInviteState(getInt("invite_state", 0));
    }

    public void saveUser(User user) {
        // The sid is only overwritten when the new User carries one.
        if (user.getSid() != null) {
            putString("sid", user.getSid());
        }
        // The creation date is written together with the id, only when an id is present.
        if (user.getId() != null) {
            putString("id", user.getId());
            putLong("create_date", user.getCreateDate());
        }
        // The certification fields are written only for a positive certification type.
        if (user.getCertifiedType() > 0) {
            putInt("certified_type", user.getCertifiedType());
            putString("pc_username", user.getPcUserName());
            putString("pc_user_id", user.getPcUserId());
        }
        // The region is saved as a hierarchy: area fields only when the city id is positive,
        // street fields only when the area id is also positive. Example: city 5, area 0, street 9
        // saves only the city fields and leaves any stored area and street untouched.
        if (user.getCityOrgId() > 0) {
            putLong("city_id", user.getCityOrgId());
            putString("city_name", user.getCityOrgName());
            putString("city_no", user.getCityDepartmentNo());
            if (user.getOrgId() > 0) {
                putLong("area_id", user.getOrgId());
                putString("area_name", user.getOrgName());
                putString("area_no", user.getDepartmentNo());
                if (user.getStreetOrgId() > 0) {
                    putLong("street_id", user.getStreetOrgId());
                    putString("street_name", user.getStreetOrgName());
                    putString("street_no", user.getStreetdepartmentNo());
                }
            }
        }
        // Zero is saved here and only negative values are skipped, unlike score below, where zero
        // is skipped.
        if (user.getMessageSwit() >= 0) {
            putInt("message_swit", user.getMessageSwit());
        }
        if (user.getAcceptPermission() >= 0) {
            putInt("accept_permission", user.getAcceptPermission());
        }
        // Text fields are saved only when non-empty, so an empty string never clears a stored
        // value.
        if (!TextUtils.isEmpty(user.getHeaderUrl())) {
            putString("header_url", user.getHeaderUrl());
        }
        if (!TextUtils.isEmpty(user.getNickName())) {
            putString("nick_name", user.getNickName());
        }
        if (!TextUtils.isEmpty(user.getGender())) {
            putString("gender", user.getGender());
        }
        if (!TextUtils.isEmpty(user.getMobile())) {
            putString("mobile", user.getMobile());
        }
        if (!TextUtils.isEmpty(user.getAddress())) {
            putString("address", user.getAddress());
        }
        if (user.getScore() != 0) {
            putInt("score", user.getScore());
        }
        if(!TextUtils.isEmpty(user.getName())){
        	putString("name", user.getName());
        }
        if(!TextUtils.isEmpty(user.getIdentityCard())){
        	putString("identity_card", user.getIdentityCard());
        }
        if(!TextUtils.isEmpty(user.getInviteCode())){
        	putString("invite_code", user.getInviteCode());
        }
        if(user.getInviteState()>=0){
        	putInt("invite_state", user.getInviteState());
        }
    }
}
