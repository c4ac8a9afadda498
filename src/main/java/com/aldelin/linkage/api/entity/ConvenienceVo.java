/*
 * Serializable convenience service entry: a title, image and link URLs, and a local image id
 * filled in on the client.
 */
package com.aldelin.linkage.api.entity;

import java.io.Serializable;

/**
 * 便民服务
 */
public class ConvenienceVo implements Serializable {
    private static final long serialVersionUID = 1L;

    public long id;
    public String title;
    public String androidImgUrl;
    public String linkUrl;
    public int resId; //图片本地id 前端使用
}
