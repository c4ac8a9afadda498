/*
 * Serializable feedback entry: the user's advice and its creation time, plus the reply text, the
 * reply time and a string reply flag.
 */
package com.aldelin.linkage.api.entity;

import java.io.Serializable;

/**
 * 意见反馈信息.
 */
public class HisFeedBack implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    public String replyContent;// 回复内容
    public long replyDate;// 回复时间
    public String advice;// 用户填写的
    public String isReply;// 是否回复，0否1是
    public long createDate;
}
