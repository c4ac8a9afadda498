/*
 * Bundles the steps of one information item with its official reply, score, overall state, an
 * opinion switch, its id and a mobile string.
 */
package com.aldelin.linkage.api.entity;

import java.io.Serializable;
import java.util.List;

public class InformationStepVo implements Serializable{

    private static final long serialVersionUID = 1L;

    public List<InformationStep> informationSteps;

    public String officialReply;
    
    //信息被领取时产生的积分值
    public long score;

    public long informationState;

    public int opinionSwit;

    public long informationId;

    public String tqmobile;
}
