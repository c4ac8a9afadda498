/*
 * Serializable points total for one user, with that user's nickname and mobile.
 */
package com.aldelin.linkage.api.entity;

import java.io.Serializable;

public class Points implements Serializable {

    private static final long serialVersionUID = 1L;

    public int points;// 积分参数
    public String nickName;
    public String mobile;

}
