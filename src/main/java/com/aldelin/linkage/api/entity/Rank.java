/*
 * One leaderboard row: the user's PointsStatistics, certified type, organization, display position
 * and avatar URL, plus page and rows ints.
 */
package com.aldelin.linkage.api.entity;

import java.io.Serializable;

/**
 * 排行榜
 *
 */
public class Rank implements Serializable{

    private static final long serialVersionUID = 1L;
    public PointsStatistics pointsStatistics;
    public int certifiedType;
    /**
     * 组织名称
     */
    public String orgName;
    /**
     * 展现顺序
     */
    public int rankingNo;
    public int page;
    public int rows;

    public String userHeaderUrl;
}
