/*
 * Describes one file to upload; type is meant to hold one of the TYPE_ constants.
 */
package com.aldelin.linkage.api.entity;

public class UploadAttach {
	public final static int TYPE_IMAGE = 0;
	public final static int TYPE_RECORD = 1;
	public final static int TYPE_VIDEO = 2;

	public int type;
	public long size;
	public long width;
	public long height;
	public String filePath;
	public String fileName;
	public String data;
}
