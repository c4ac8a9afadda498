/*
 * One file attached to a step, with its file name, stored full name and thumbnail URL.
 */
package com.aldelin.linkage.api.entity;

public class StepAttachFiles {

	public String fileName;

	public int id;

	public int informationStepId;

	public String physicsFullFileName;

	public int stepType;

	public String thumbnailImgUrl;
}
