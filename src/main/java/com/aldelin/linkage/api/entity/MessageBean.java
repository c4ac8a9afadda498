package com.aldelin.linkage.api.entity;

import java.io.Serializable;

/**
 * 消息bean
 */
public class MessageBean implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * These are public static fields that are not final, so any code can reassign them. They are
     * read as if they were constants.
     */
    public static int COMMENT_TYPE_COMMENT = 0;
    public static int COMMENT_TYPE_REPLY = 1;
    public static int COMMENT_TYPE_FEEDBACK = 9;

    /**
     * Compare these against messageType with equals, not ==.
     */
    public static String MESSAGE_TYPE_ORG = "completed"; //有新的回复消息
    public static String MESSAGE_TYPE_COMMENT = "replyComment";//有新的回复评论消息
    public static String MESSAGE_TYPE_SYSTEM = "systemMessage";//系统消息

    /**
     * 消息id
     */
    public long id;
    /**
     * 消息对应详情id
     */
    public long informationId;
    /**
     * 消息类型，引用成员变量
     */
    public String messageType;
    /**
     * 消息创建时间
     */
    public long createDate;
    /**
     * 是否已读，0未读，1已读
     */
    public int isRead;
    /**
     * 发送内容
     */
    public String content;

    public int certifiedType;// 0平民 1军人 2 线上验证 3置灰
    public String nickName;
    public String headerUrl;
    public String infoContent;

    /**
     * MessageBean COMMENT_TYPE_COMMENT 评论
     * MessageBean COMMENT_TYPE_REPLY 回复 COMMENT_TYPE_FEEDBACK 反馈发送评论
     */
    public int commentType;
    /**
     * 	状态，1.待受理 2.办理中 3.已办结 5.被领取
     */
    public int infoState;

    public int inforDelState;
    /**
     * 信息类型，0发现的线索，1 通知公告,9 投诉建议 -1隐藏的问题
     */
    public int infoType;

}
