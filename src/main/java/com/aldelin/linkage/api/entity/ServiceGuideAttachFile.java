/*
 * Serializable record of one attached file: display name, file URL and owning guide id.
 */
package com.aldelin.linkage.api.entity;

import java.io.Serializable;

public class ServiceGuideAttachFile implements Serializable {

	public String fileActualUrl;

	public String fileName;

	public Long serviceGuideId;
}
