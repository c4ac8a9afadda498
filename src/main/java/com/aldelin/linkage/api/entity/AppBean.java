/*
 * Plain holder pairing an int id with an icon string and a function name.
 */
package com.aldelin.linkage.api.entity;

public class AppBean {
    public int id;
    public String icon;
    public String funcName;
}
