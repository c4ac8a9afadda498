/*
 * Pair of scores, a daily one and a bonus one.
 */
package com.aldelin.linkage.api.entity;

public class SignScore {
    public int dailyScore;
    public int bonusScore;
}
