package com.aldelin.linkage.api.entity;

/**
 * Raw user record as returned by login and kept in the cache.
 */
public class UserBasicInfo {
	public String id;// id
	public String mobile;// 手机号码
	public String pcUserId;// 用户Id
	public String pcUserName;// 用户名称
	public String name;// 真实姓名(实名制姓名)
	public String nickName;// 昵称
	public String gender;// 性别
	public String birth;// 出生日期
	public String address;// 地址
	public String identityCard;// 身份证号码
	public long createDate;// 创建时间
	/**
	 * 0 means no invite code confirmed, 1 means a code is held but unused and usable, and 2 means
	 * a code is held, already used and still usable.
	 */
	public int inviteState = 0;// 邀请码状态 0 未确认无邀请码，1拥有邀请码但未使用且可用 2
								// 拥有邀请码已经使用且可用
	public String inviteCode;// 邀请码
	public String headerUrl;// 头像地址
	public String empowerState;// 是否邀请认证状态
	public long orgId;// 所属社区组织id（自身认证）
	public long streetOrgId;// 所属街道组织id（自身认证）
	public long cityOrgId;// 用户身份信息的城市id（自身认证）
	public String orgName;// 所属社区组织名称（自身认证）
	public String streetOrgName;// 所属街道组织名称（自身认证）
	public String cityOrgName;// 所属城市组织名称（自身认证）
	public String departmentNo;// 所属社区组织编号（自身认证）
	public String streetdepartmentNo;// 所属街道组织编号（自身认证）
	public String cityDepartmentNo;// 所属城市组织编号（自身认证）
	public String nation;// 民族
	public String sid;// 登录会话id
	public int messageSwit;// 短信开关
	public int realNameState;// 是否实名 0对应实名未认证 1对应实名已认证
	public int acceptPermission;// 用户是否有信件受理权限 0:否 1：有
	/**
	 * Has one more value than TopicVo.certifiedType: 4 means under review.
	 */
	public int certifiedType = 0;// 0为未认证，1为使用者,2为导入数据,3为已认证,4为审核中
	public int score;// 用户积分
}
