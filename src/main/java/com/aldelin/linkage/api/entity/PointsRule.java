/*
 * Serializable holder for the text of a points rule.
 */
package com.aldelin.linkage.api.entity;

import java.io.Serializable;

public class PointsRule implements Serializable{

    private static final long serialVersionUID = 1L;

    public String ruleDetail;
}
