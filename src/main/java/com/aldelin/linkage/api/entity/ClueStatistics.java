/*
 * Four int counters: a statistics switch, today's additions, and weekly province and county
 * completions.
 */
package com.aldelin.linkage.api.entity;

public class ClueStatistics {
    public int brokeStatisticsSwitc;
    public int todayAdd;
    public int provinceWeekComplete;
    public int countyWeekComplete;
}
