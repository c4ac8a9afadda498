package com.aldelin.linkage.api.entity;

import java.io.Serializable;

/**
 * One casual-talk topic as returned by the server; coordinates and dates are kept as strings.
 */
public class Topic implements Serializable {
	private static final long serialVersionUID = 1L;
	public long id;
	/**
	 * Baidu coordinates are kept apart from the plain x/y pair below.
	 */
	public String baiduX;// 百度经度
	public String baiduY;// 百度纬度
	public String title;// 话题标题
	public String topState;// 置顶时间
	public String contentText;
	public long praiseNum;
	public long commentNum;
	public String publishDate;// 话题发布时间
	public long publishUserId;// 话题发布人Id
	public String officialReply;// 官方回复信息
	public String nickName;// 用户昵称
	public long state;// 状态
	public long showState;// 是否显示
	public String mobile;// 发布人联系方式
	public String address; // 话题所属地址
	public long orgId;// 话题所属归属社区ID
	public String departmentNo;
	public int delState;
	public String x;// 经度
	public String y;// 纬度
	public long themeContentId;// 内容主题标识
	public String themeContentName;// 话题标签
	public long score;// 话题分值
	public long infoType;// 信息类型
	public long issueId;// 发布通道
	public long views;// 信息浏览量
	public long concernNum;
}
