/*
 * Serializable inner detail of one information step, keyed by informationStepId: a description, a
 * string date, an opinion and an opinion switch.
 */
package com.aldelin.linkage.api.entity;

import java.io.Serializable;

public class InnerStep implements Serializable{
    private static final long serialVersionUID = 1L;
    
    public long informationStepId;
    public String description;
    public String createDate;
    public String opinion;
    public int opinionSwit;

}
