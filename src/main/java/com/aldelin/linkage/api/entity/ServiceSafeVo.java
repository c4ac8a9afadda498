/*
 * Detail payload with the same shape as ServiceGuideVo: one ServiceGuide plus its attachments, as
 * file records and as a name array, behind plain accessors.
 */
package com.aldelin.linkage.api.entity;

import java.util.List;

public class ServiceSafeVo extends BaseVO {

	private static final long serialVersionUID = 1L;

	private List<ServiceGuideAttachFile> attachFiles;

	private String[] attachFileNames;

	/**
	 * Read and written through getServiceGuide and setServiceGuide, so the accessor names differ
	 * from this field's own name.
	 */
	private ServiceGuide safetyKnowledge;

	public String[] getAttachFileNames() {
		return attachFileNames;
	}

	public List<ServiceGuideAttachFile> getAttachFiles() {
		return attachFiles;
	}

	public ServiceGuide getServiceGuide() {
		return safetyKnowledge;
	}

	public void setAttachFileNames(String[] attachFileNames) {
		this.attachFileNames = attachFileNames;
	}

	public void setAttachFiles(List<ServiceGuideAttachFile> attachFiles) {
		this.attachFiles = attachFiles;
	}

	public void setServiceGuide(ServiceGuide safetyKnowledge) {
		this.safetyKnowledge = safetyKnowledge;
	}

}
