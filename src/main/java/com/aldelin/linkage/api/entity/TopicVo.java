/*
 * Serializable view of one topic: the Topic itself plus the viewer's like and follow states, a
 * share link, and image and voice attachment lists.
 */
package com.aldelin.linkage.api.entity;

import java.io.Serializable;
import java.util.List;

public class TopicVo implements Serializable {
	private static final long serialVersionUID = 1L;
	public int type = 0;// 0为待解决，1为已解决,2为已关闭
	public int certifiedType = 0;// 0为未认证，1为使用者,2为导入数据,3为已认证
	public String shareUrl;// 分享链接
	public String publishUserHeaderUrl;// 发布者头像链接
	public Topic casualTalk;// 闲谈话题内容
	public int praiseState;// 是否点赞状态
	public int concernState;// 是否关注状态
	public List<AttachFile> imgAttachFiles;
	public List<AttachFile> voiceAttachFiles;
	/**
	 * These flags are set on their own; nothing here derives them from the attachment lists.
	 */
	public boolean hasImgAttach;
	public boolean hasVoiceAttach;
}
