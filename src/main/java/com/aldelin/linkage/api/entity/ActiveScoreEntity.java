/*
 * Serializable score activity with a title, text, an image URL with its width and height, and
 * start and end times kept as strings.
 */
package com.aldelin.linkage.api.entity;

import java.io.Serializable;

public class ActiveScoreEntity implements Serializable{

    private static final long serialVersionUID = 1L;
    
    public long id;
    public String activeStartTime;
    public String activeEndtTime;
    public String androidImgUrl;
    public String title;
    public String contentText;
    public int androidImgWidth;
    public int androidImgHeight;

}
