package com.aldelin.linkage.api.entity;

import java.io.Serializable;

/**
 * 每个电话的实体.
 */
public class CommonPhone implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The value 0 means the id was never set.
     */
    public long id;//Long 主键 不能 无
    public String companyName;//   String 是 公司名称 不能
    public String telePhone;//   String 是 电话号码 不能
    public String userName;//   String 是 联系人 不能
    public String remark;//   String 是 备注 不能
    /**
     * Epoch milliseconds.
     */
    public long updateDate;//   Number 是 时间 不能 时间 00:00 的毫秒数
    public String orgName;
    public String departmentNo;
    /**
     * Sort order within a category.
     */
    public int seq ;
}
