/*
 * Serializable points total per user, with a record id, the user's id and name, and a department
 * number.
 */
package com.aldelin.linkage.api.entity;

import java.io.Serializable;

/**
 * 用于积分分析及使用
 *
 */
public class PointsStatistics implements Serializable{
    private static final long serialVersionUID = 1L;

    public int id;
    public int sumPoints;// 积分参数
    public int userId;
    public String userName;
    public String departmentNo;
    
}
