package com.aldelin.linkage.api.entity;

/**
 * 用作 "我" 页面展示数据列表
 */
public class MyInfoBean {
	/**
	 * icon and contentId are resource ids; mClass is the screen to open.
	 */
	public int icon;
	public int contentId;
	public Class mClass;
}
