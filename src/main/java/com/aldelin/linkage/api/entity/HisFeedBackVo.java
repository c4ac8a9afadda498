/*
 * Wraps one HisFeedBack with a flag for image attachments and the list of those AttachFile images.
 */
package com.aldelin.linkage.api.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 用户意见反馈最新数据
 */
public class HisFeedBackVo implements Serializable {
    private static final long serialVersionUID = 1L;

    public HisFeedBack userFeedBack;
    public boolean hasImgAttach;
    public ArrayList<AttachFile> imgAttachFiles;
}
