/*
 * Serializable comment or reply on an information item. It holds the commenter's and replier's
 * ids, names, avatars and dates, the deletion states of the comment and of the item, and a
 * certified type.
 */
package com.aldelin.linkage.api.entity;

import java.io.Serializable;

/**
 * 评论实体类.
 */
public class Comment implements Serializable {

    private static final long serialVersionUID = 1L;

    public long id;
    public long commentUserId;
    public String commentNickName;
    public long commentDate;//日期毫秒值
    public long commentType; //0.评论 1.回复
    public String contentText;
    public long replyUserId;
    public long replyDate;
    public String replyNickName;
    public long delState;
    public String commentHeaderUrl;
    public String replyHeaderUrl;
    public long informationId;
    public String inforContent;
    public long inforDelState;
    public long certifiedType = 0;//0平民 1军人 2官方blue 3专家 -1不显示

}
