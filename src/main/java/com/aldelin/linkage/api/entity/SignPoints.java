/*
 * Pair of point counts, a daily one and a bonus one.
 */
package com.aldelin.linkage.api.entity;

public class SignPoints {
    public int dailyPoint;
    public int bonusPoint;
}
