/*
 * Serializable activity prompt: exchange and goods balances, an activity number and two int
 * display settings.
 */
package com.aldelin.linkage.api.entity;

import java.io.Serializable;

public class ActivePromptEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    public long exchangeBalance ;
    public long goodsBalance ;
    public String activityNo ;
    public int pageShowType ;
    public int balanceShow ;
}
