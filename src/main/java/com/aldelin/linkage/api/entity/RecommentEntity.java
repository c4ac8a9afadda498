package com.aldelin.linkage.api.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 用于推荐信息实体
 *
 */
public class RecommentEntity implements Serializable{

    /**
     * 信息的唯一标识Id
     */
    public  long informationId = 0;
    /**
     * 主题内容ID
     */

    public long themeContentId;
    /**
     * 信息类型
     */
    public int infoType;
    /**
     * 标题
     */
    public String title;
    
    /**
     * 状态
     */
    public int state;
    
    /**
     * 文字内容
     */
    public String contentText;
    
    /**
     * 图片内容
     */
    public ArrayList<AttachFile> imgAttachFiles;
    
    /**
     * 用户昵称
     */
    public String nickName;
    /**
     * 用户头像
     */
    public String headerUrl;
    /**
     * 主题内容名
     */
    public String themeContentName;
    /**
     * 评论数
     */
    public int commentNum;
    
    /**
     * 点赞数
     */
    public int praiseNum;
    /**
     * 信息发布时间.
     */
    public long publishDate;
    
    
    /**
     * 是否有图片附件.
     */
    public boolean hasImgAttach;
    /**
     * 是否是重办线索
     */
    public int reSubmit;
    /**
     * 重办时间
     */
    public long reSubmitDate;
    /**
     * 0平民 1军人 2线上验证 3置灰 4平民 5平民v
     */
    public int certifiedType;
    
}
