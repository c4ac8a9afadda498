/*
 * Notice record with a title, publish time, detail and list texts, an image URL and size, home
 * page and close flags, a type, the publishing organization and user, and a share URL.
 */
package com.aldelin.linkage.api.entity;

import java.io.Serializable;

public class NoticeVo implements Serializable {
    public long id;
    public String title;
    public long publishDate;//发布时间
    public String contentText;//详情
    public String androidImgUrl;//图片路径
    public int androidImgWidth;
    public int androidImgHeight;
    public long homePageShow;
    public long closeState;
    public long noticeType; //	通知类型（数据字典）
    public String orgName;
    public String userName;
    public String departmentNo;//不能	用户归属code
    //	推荐
    public String listContentText;
    public String shareUrl;//	是	轮播跳转展示图的时候使用
}
