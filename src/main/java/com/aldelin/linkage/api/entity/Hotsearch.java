/*
 * Serializable hot search entry carrying a single keyword string.
 */
package com.aldelin.linkage.api.entity;

import java.io.Serializable;

public class Hotsearch implements Serializable{
    private static final long serialVersionUID = 1L;

    public String keyword;
}
