/*
 * Serializable handling step of one information item, linked by informationId. It holds the step
 * state, reply text, string dates, the handling organization and user, and the attached
 * StepAttachFiles.
 */
package com.aldelin.linkage.api.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 咨询办理步骤信息实体类 包含信息id
 */
public class InformationStep implements Serializable {
    private static final long serialVersionUID = 1L;

    public long id;

    public long informationId;
    // 状态 1：受理，2：办结
    public long state;
    /**
     * 回复
     */
    public String replyContent;
    public String createDate;
    public String updateDate;
    public String orgName;
    public String userName;
    public String officialreply;
    public List<StepAttachFiles> stepAttachFiles;
    public int opinionSwit;
}
