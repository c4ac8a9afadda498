/*
 * Holds the signed-in user's profile as a UserBasicInfo in memory, mirrored to a UserCache and
 * tied to push registration. Construction loads the cached profile; with a session id, push is
 * enabled, otherwise the current session user, if any, is saved, which enables push and writes the
 * cache. Plain setters change only memory, update methods also write one cache key each, and
 * saveUser replaces the profile and rewrites the cache. Logout removes the push alias, disables
 * push, nulls the session id and clears the cache.
 */
package com.aldelin.linkage.api.entity;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.aldelin.linkage.App;
import com.aldelin.linkage.R;
import com.aldelin.linkage.cache.UserCache;
import com.aldelin.linkage.ui.activity.LoginActivity;
import com.aldelin.linkage.util.ToastUtil;
import com.aldelin.linkage.util.UserSessionUtil;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

import java.io.Serializable;

/**
 * 用户信息
 */
public class User implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Persistent store that the constructor loads from and that saveUser, the update methods and
	 * logout write to.
	 */
	UserCache userSP = new UserCache();
	/**
	 * Created in init before the cache is read, and saveUser ignores a null argument, so the
	 * getters and setters below have an object to work on.
	 */
	UserBasicInfo basicInfo;

	/**
	 * Static, so it is shared by every User instance. saveUser copies realNameState into it;
	 * updateRealName can raise it to 1 but never resets it, and logout leaves it alone.
	 */
	public static int realName = 0;

	public User() {
		init();
	}

	/**
	 * Does nothing without a session id. Otherwise it sets sid as the exclusive alias of type
	 * clue, then enables push and sets the same alias again once registration reports success, so
	 * the alias is also applied after registration finishes.
	 */
	private void enablePush() {
		if (basicInfo.sid != null) {
			PushAgent pushAgent = PushAgent.getInstance(App.getInstance());
			pushAgent.setExclusiveAlias(basicInfo.sid, "clue");
			PushAgent.getInstance(App.getInstance()).enable(
					new IUmengRegisterCallback() {
						@Override
						public void onRegistered(String registrationId) {
							// 注册成功后再次设置独占别名
							PushAgent.getInstance(App.getInstance())
									.setExclusiveAlias(basicInfo.sid, "clue");
						}
					});
		}
	}

	/**
	 * 初始化
	 */
	private void init() {
		// Created before loadUser runs so the cache load and the sid check below always have an
		// object to work on.
		basicInfo = new UserBasicInfo();

		// 首先从缓存中查找
		userSP.loadUser(this);

		// A cached session turns push back on straight away. Without one, a session user from
		// UserSessionUtil goes through saveUser, which stores it, enables push and writes the
		// cache.
		if (basicInfo.sid != null) {
			enablePush();
		} else {
			// 没有用户信息
			UserBasicInfo basicInfo = UserSessionUtil.getCurrentUser();
			if (basicInfo != null) {
				saveUser(basicInfo);
			}
		}
	}

	/**
	 * Same test as isLogin, but on failure it shows the please-login toast and starts
	 * LoginActivity from the given activity before returning false.
	 */
	public boolean checkLogin(Activity context) {
		if (basicInfo.sid == null || basicInfo.id == null) {
			ToastUtil.showToast(context, R.string.please_login);
			context.startActivity(new Intent(context, LoginActivity.class));
			return false;
		} else {
			return true;
		}
	}

	public int getAcceptPermission() {
		return basicInfo.acceptPermission;
	}

	public String getAddress() {
		return basicInfo.address;
	}

	public String getBirth() {
		return basicInfo.birth;
	}

	public int getCertifiedType() {
		return basicInfo.certifiedType;
	}

	public String getCityDepartmentNo() {
		return basicInfo.cityDepartmentNo;
	}

	public long getCityOrgId() {
		return basicInfo.cityOrgId;
	}

	public String getCityOrgName() {
		return basicInfo.cityOrgName;
	}

	public long getCreateDate() {
		return basicInfo.createDate;
	}

	public String getDepartmentNo() {
		return basicInfo.departmentNo;
	}

	public String getEmpowerState() {
		return basicInfo.empowerState;
	}

	public String getGender() {
		return basicInfo.gender;
	}

	public String getHeaderUrl() {
		return basicInfo.headerUrl;
	}

	public String getId() {
		return basicInfo.id;
	}

	public String getIdentityCard() {
		return basicInfo.identityCard;
	}

	public String getInviteCode() {
		return basicInfo.inviteCode;
	}

	public int getInviteState() {
		return basicInfo.inviteState;
	}

	public int getMessageSwit() {
		return basicInfo.messageSwit;
	}

	public String getMobile() {
		return basicInfo.mobile;
	}

	public String getName() {
		return basicInfo.name;
	}

	public String getNation() {
		return basicInfo.nation;
	}

	public String getNickName() {
		return basicInfo.nickName;
	}

	public long getOrgId() {
		return basicInfo.orgId;
	}

	public String getOrgName() {
		return basicInfo.orgName;
	}

	public String getPcUserId() {
		return basicInfo.pcUserId;
	}

	public String getPcUserName() {
		return basicInfo.pcUserName;
	}

	public int getScore() {
		return basicInfo.score;
	}

	public String getSid() {
		return basicInfo.sid;
	}

	public long getStreetOrgId() {
		return basicInfo.streetOrgId;
	}

	public String getStreetOrgName() {
		return basicInfo.streetOrgName;
	}

	public String getStreetdepartmentNo() {
		return basicInfo.streetdepartmentNo;
	}

	/**
	 * Needs both sid and id; logout nulls only sid, which is enough to make this false afterwards.
	 */
	public boolean isLogin() {
		return (basicInfo.sid != null && basicInfo.id != null);
	}

	/**
	 * The alias is deleted while sid still holds it; sid is nulled only afterwards. A failure
	 * deleting the alias is printed and does not stop push being disabled or the cache being
	 * cleared. Profile fields other than sid stay in memory.
	 */
	public void logout() {
		try {
			PushAgent.getInstance(App.getInstance()).deleteAlias(basicInfo.sid,
					"clue");// 清除以前的别名
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// 禁用推送
		PushAgent.getInstance(App.getInstance()).disable();

		basicInfo.sid = null;
		userSP.clear();
	}

	/**
	 * A null argument keeps the current profile but still calls enablePush and rewrites the cache.
	 * Otherwise the given object becomes the profile itself, not a copy, and its realNameState
	 * becomes the shared realName. Push is enabled before the cache is written.
	 */
	public void saveUser(UserBasicInfo basicInfo) {
		if (null != basicInfo) {
			this.basicInfo = basicInfo;
			realName = basicInfo.realNameState;
		}

		enablePush();

		userSP.saveUser(this);
	}

	/**
	 * Setters from here on change only the in-memory profile; nothing reaches the cache until
	 * saveUser runs.
	 */
	public void setAcceptPermission(int acceptPermission) {
		this.basicInfo.acceptPermission = acceptPermission;
	}

	public void setAddress(String address) {
		basicInfo.address = address;
	}

	public void setBirth(String birth) {
		basicInfo.birth = birth;
	}

	public void setCertifiedType(int certifiedType) {
		basicInfo.certifiedType = certifiedType;
	}

	public void setCityDepartmentNo(String cityDepartmentNo) {
		basicInfo.cityDepartmentNo = cityDepartmentNo;
	}

	public void setCityOrgId(long cityOrgId) {
		basicInfo.cityOrgId = cityOrgId;
	}

	public void setCityOrgName(String cityOrgName) {
		basicInfo.cityOrgName = cityOrgName;
	}

	public void setCreateDate(long createDate) {
		basicInfo.createDate = createDate;
	}

	public void setDepartmentNo(String departmentNo) {
		basicInfo.departmentNo = departmentNo;
	}

	public void setGender(String gender) {
		basicInfo.gender = gender;
	}

	public void setHeaderUrl(String headerUrl) {
		basicInfo.headerUrl = headerUrl;
	}

	public void setId(String id) {
		basicInfo.id = id;
	}

	public void setIdentityCard(String identityCard) {
		basicInfo.identityCard = identityCard;
	}

	public void setInviteCode(String inviteCode) {
		basicInfo.inviteCode = inviteCode;
	}

	public void setInviteState(int inviteState) {
		basicInfo.inviteState = inviteState;
	}

	public void setMessageSwit(int messageSwit) {
		basicInfo.messageSwit = messageSwit;
	}

	public void setMobile(String mobile) {
		basicInfo.mobile = mobile;
	}

	public void setName(String name) {
		basicInfo.name = name;
	}

	public void setNation(String nation) {
		basicInfo.nation = nation;
	}

	public void setNickName(String nickName) {
		basicInfo.nickName = nickName;
	}

	public void setOrgId(long orgId) {
		basicInfo.orgId = orgId;
	}

	public void setOrgName(String orgName) {
		basicInfo.orgName = orgName;
	}

	public void setPcUserId(String pcUserId) {
		basicInfo.pcUserId = pcUserId;
	}

	public void setPcUserName(String pcUserName) {
		basicInfo.pcUserName = pcUserName;
	}

	public void setScore(int score) {
		basicInfo.score = score;
	}

	public void setSid(String sid) {
		basicInfo.sid = sid;
	}

	public void setStreetOrgId(long streetOrgId) {
		basicInfo.streetOrgId = streetOrgId;
	}

	public void setStreetOrgName(String streetOrgName) {
		basicInfo.streetOrgName = streetOrgName;
	}

	public void setStreetdepartmentNo(String streetdepartmentNo) {
		basicInfo.streetdepartmentNo = streetdepartmentNo;
	}

	/**
	 * Each update method sets one field and writes just that value to the cache under a fixed key,
	 * for example header_url for the header URL, without rewriting the rest of the profile.
	 */
	public void updateAddress(String address) {
		basicInfo.address = address;
		userSP.putString("address", address);
	}

	public void updateBirth(String birth) {
		basicInfo.birth = birth;
		userSP.putString("birth", birth);
	}

	public void updateGender(String gender) {
		basicInfo.gender = gender;
		userSP.putString("gender", gender);
	}

	public void updateHeaderUrl(String headerUrl) {
		basicInfo.headerUrl = headerUrl;
		userSP.putString("header_url", headerUrl);
	}

	public void updateIdentityCard(String identityCard) {
		basicInfo.identityCard = identityCard;
		userSP.putString("identity_card", identityCard);
	}

	public void updateMessageSwit(int messageSwit) {
		basicInfo.messageSwit = messageSwit;
		userSP.putInt("message_swit", messageSwit);
	}

	public void updateName(String name) {
		basicInfo.name = name;
		userSP.putString("name", name);
	}

	public void updateNation(String nation) {
		basicInfo.nation = nation;
		userSP.putString("nation", nation);
	}

	public void updateNickName(String nickName) {
		basicInfo.nickName = nickName;
		userSP.putString("nick_name", nickName);
	}

	/**
	 * Copies the city, community and street levels from item into the profile, then writes all
	 * nine values to the cache; item must not be null. The cache keys call the community level
	 * area while the profile fields use orgId, orgName and departmentNo.
	 */
	public void updateOrganization(AreaSpecialEntity item) {
		basicInfo.cityOrgId = item.cityOrgId;
		basicInfo.cityDepartmentNo = item.cityDepartmentNo;
		basicInfo.cityOrgName = item.cityOrgName;

		basicInfo.orgId = item.orgId;
		basicInfo.departmentNo = item.departmentNo;
		basicInfo.orgName = item.orgName;

		basicInfo.streetOrgId = item.streetOrgId;
		basicInfo.streetOrgName = item.streetOrgName;
		basicInfo.streetdepartmentNo = item.streetdepartmentNo;

		userSP.putLong("city_id", item.cityOrgId);
		userSP.putString("city_name", item.cityOrgName);
		userSP.putString("city_no", item.cityDepartmentNo);

		userSP.putLong("area_id", item.orgId);
		userSP.putString("area_name", item.orgName);
		userSP.putString("area_no", item.departmentNo);

		userSP.putLong("street_id", item.streetOrgId);
		userSP.putString("street_name", item.streetOrgName);
		userSP.putString("street_no", item.streetdepartmentNo);
	}

	/**
	 * Sets the shared realName to 1 only when address, gender, name and identity card are all
	 * non-null and non-empty; otherwise it is left as it was. Example: an empty gender with the
	 * other three filled leaves realName unchanged.
	 */
	public void updateRealName() {
		if ((basicInfo.address != null) && (basicInfo.gender != null)
				&& (basicInfo.name != null) && (basicInfo.identityCard != null)) {
			if (!TextUtils.isEmpty(basicInfo.address)
					&& !TextUtils.isEmpty(basicInfo.gender)
					&& !TextUtils.isEmpty(basicInfo.name)
					&& !TextUtils.isEmpty(basicInfo.identityCard)) {
				realName = 1;
			}
		}
	}
}
