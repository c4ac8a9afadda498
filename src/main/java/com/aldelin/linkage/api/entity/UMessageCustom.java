/*
 * Turns the string key/value map carried by a push message into typed fields; the no-arg
 * constructor leaves every field at its Java default.
 */
package com.aldelin.linkage.api.entity;

import java.util.Map;

/**
 * 友盟推送消息附带参数
 */
public class UMessageCustom {

	public int infoType;// 1:形象进度子列表或信息详情 2:直接跳到信件详情
	public long informationId;// 信件ID
	public long umMessageId;
	public String type; // 1:必选 view page

	/**
	 * 信息版本，表示该消息的类型 1.信件 2.走访信件；未提供时为-1
	 */
	public int messageVer;

	public UMessageCustom() {

	}

	/**
	 * Keys are parsed in a fixed order inside one try block, so a value that fails to parse ends
	 * parsing: the fields after it keep their defaults. A null map, or a failure before the last
	 * key, leaves messageVer at 0 rather than -1.
	 */
	public UMessageCustom(Map<String, String> param) {

		try {
			if (param != null) {
				if (param.containsKey("infoType")) {
					infoType = Integer.parseInt(param.get("infoType"));
				}

				if (param.containsKey("type")) {
					type = param.get("type");
				}

				if (param.containsKey("informationId")) {
					informationId = Long.parseLong(param.get("informationId"));
				}

				if (param.containsKey("umMessageId")) {
					umMessageId = Long.parseLong(param.get("umMessageId"));
				}

				if (param.containsKey("messageVer")) {
					messageVer = Integer.parseInt(param.get("messageVer"));
				} else {
					messageVer = -1;
				}
			}
		} catch (Exception e) {

		}
	}

}
