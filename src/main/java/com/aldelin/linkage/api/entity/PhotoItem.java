/*
 * Serializable photo with a path, id, name, date and load and select flags. The three-argument
 * constructor leaves the name null and both flags false.
 */
package com.aldelin.linkage.api.entity;

import java.io.Serializable;

public class PhotoItem implements Serializable{

	private static final long serialVersionUID = 8682674788506891598L;
	
	public String photoPath;
	public int photoID;
	public String photoName;
	public String dateTaken;
	public boolean isLoad;
	public boolean isSelect;
	
    public PhotoItem() {
	}

    public PhotoItem(int photoID, String photoPath, String dateTaken) {
	this.photoID = photoID;
	this.photoPath = photoPath;
	this.dateTaken = dateTaken;
    }

}
