/*
 * Serializable record of one operation notice or activity entry: its image, text, a jump type, and
 * link and share URLs.
 */
package com.aldelin.linkage.api.entity;

import java.io.Serializable;

public class ActiveEntity implements Serializable{

    private static final long serialVersionUID = 1L;
    
    public long id;
    public long operationNoticeId;
    public String androidImgUrl;
    public String description;
    public String title;
    public int jumpType ;
    public String linkUrl ;
    public String shareUrl ;
}
