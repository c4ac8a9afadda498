/*
 * Serializable view of one information item. It holds the Information itself, its image, video and
 * voice attachment lists with has-image and has-voice flags, the publisher's avatar, praise and
 * concern state ints, a certified type, a theme name and a share URL.
 */
package com.aldelin.linkage.api.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 咨询实体类
 */
public class InformationVo implements Serializable {
    private static final long serialVersionUID = 1L;

    public Information information;
    public ArrayList<AttachFile> imgAttachFiles;
    public ArrayList<AttachFile> videoAttachFiles;
    public ArrayList<AttachFile> voiceAttachFiles;
    public boolean hasImgAttach;
    public boolean hasVoiceAttach;
    public String publishUserHeaderUrl;// 发布人头像
    public int praiseState;// 点赞状态
    public int concernState; // 是否被关注
    public int type; // 是否被我评论 没用到这个字段

    /**
     * 0平民 1军人 2线上认证 3置灰 4 blue 5
     */
    public int certifiedType = 0;

    public String themeContentName;

    /**
     * 分享地址
     */
    public String shareUrl;
}
