/*
 * Serializable bean for one weekly selection entry: title, description, image, link and share
 * URLs, click count, ordering, state and times. Private fields sit behind paired getters and
 * setters that store and return values exactly as given, with no validation.
 */
package com.aldelin.linkage.api.entity;

import java.io.Serializable;

public class WeeklySelection implements Serializable {

	private static final long serialVersionUID = 1L;
	private String caseImgUrl;
	private String caseType;
	/**
	 * The boxed Long fields (clickNum, id, operationNoticeId, seq, state) are null when unset, so
	 * unboxing one into a long throws NullPointerException; check for null before doing arithmetic
	 * on them.
	 */
	private Long clickNum;
	private String departmentNo;
	private String description;
	private Long id;
	private String linkUrl;
	private Long operationNoticeId;
	private Long seq;
	private String shareUrl;
	/**
	 * Primitive long, like updateDate, so an unset time reads as 0 rather than null, unlike the
	 * boxed fields.
	 */
	private long startTime;
	private Long state;
	private String title;
	private long updateDate;
	private String userName;

	public String getCaseImgUrl() {
		return caseImgUrl;
	}

	public String getCaseType() {
		return caseType;
	}

	public Long getClickNum() {
		return clickNum;
	}

	public String getDepartmentNo() {
		return departmentNo;
	}

	public String getDescription() {
		return description;
	}

	public Long getId() {
		return id;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public Long getOperationNoticeId() {
		return operationNoticeId;
	}

	public Long getSeq() {
		return seq;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public long getStartTime() {
		return startTime;
	}

	public Long getState() {
		return state;
	}

	public String getTitle() {
		return title;
	}

	public long getUpdateDate() {
		return updateDate;
	}

	public String getUserName() {
		return userName;
	}

	public void setCaseImgUrl(String caseImgUrl) {
		this.caseImgUrl = caseImgUrl;
	}

	public void setCaseType(String caseType) {
		this.caseType = caseType;
	}

	public void setClickNum(Long clickNum) {
		this.clickNum = clickNum;
	}

	public void setDepartmentNo(String departmentNo) {
		this.departmentNo = departmentNo;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	public void setOperationNoticeId(Long operationNoticeId) {
		this.operationNoticeId = operationNoticeId;
	}

	public void setSeq(Long seq) {
		this.seq = seq;
	}

	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setState(Long state) {
		this.state = state;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUpdateDate(long updateDate) {
		this.updateDate = updateDate;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

}
