/*
 * Serializable detail payload that pairs one ServiceGuide with its attachments, held both as full
 * file records and as a separate array of names. The getters and setters read and write the three
 * fields directly, with no copying or checks.
 */
package com.aldelin.linkage.api.entity;

import java.util.List;

public class ServiceGuideVo extends BaseVO {

	private static final long serialVersionUID = 1L;

	private List<ServiceGuideAttachFile> attachFiles;

	/**
	 * Set separately from attachFiles; nothing here keeps the names in step with the records or of
	 * equal length.
	 */
	private String[] attachFileNames;

	private ServiceGuide serviceGuide;

	public String[] getAttachFileNames() {
		return attachFileNames;
	}

	public List<ServiceGuideAttachFile> getAttachFiles() {
		return attachFiles;
	}

	public ServiceGuide getServiceGuide() {
		return serviceGuide;
	}

	public void setAttachFileNames(String[] attachFileNames) {
		this.attachFileNames = attachFileNames;
	}

	public void setAttachFiles(List<ServiceGuideAttachFile> attachFiles) {
		this.attachFiles = attachFiles;
	}

	public void setServiceGuide(ServiceGuide serviceGuide) {
		this.serviceGuide = serviceGuide;
	}

}
