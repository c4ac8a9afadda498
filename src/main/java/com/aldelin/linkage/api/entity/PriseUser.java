/*
 * Serializable user record for a praise. It holds account and profile fields, the praise date as a
 * string, a deletion state, a certified type that starts at 0, and the avatar URL and file name.
 */
package com.aldelin.linkage.api.entity;

import java.io.Serializable;

public class PriseUser implements Serializable {

    private static final long serialVersionUID = 1L;

    public long id;
    public String mobile;
    public String password;
    public String nickName;
    public long state;
    public String address;
    public String gender;
    public String praiseDate;
    public String validateCode;
    public long delState;
    /**
     * 0平民 1军人 2专家 3 blue 4 / 5没有登录不显示认证图标
     */
    public long certifiedType = 0;
    public String headerUrl;
    public String headerFileName;
}
