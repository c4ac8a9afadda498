/*
 * Serializable record of one goods item: id, name, thumbnail URL and full image URL.
 */
package com.aldelin.linkage.api.entity;

import java.io.Serializable;

public class WriteOffGoods implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public long id;
	
	public String commodityName;
	
	public String commodityThumbnailImgUrl;
	
	public String commodityImgUrl;
}
