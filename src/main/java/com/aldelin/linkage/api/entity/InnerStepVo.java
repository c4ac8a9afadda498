/*
 * Pairs one InnerStep with the list of StepAttachFiles attached to that step.
 */
package com.aldelin.linkage.api.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 办理步骤内部详情
 *
 */
public class InnerStepVo implements Serializable{
    private static final long serialVersionUID = 1L;
    
    public InnerStep innerStep;
    public List<StepAttachFiles> stepAttachFiles;

}
