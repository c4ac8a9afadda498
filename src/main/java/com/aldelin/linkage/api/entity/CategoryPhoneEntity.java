/*
 * Serializable service hotline category: an id and a name that group a list of CommonPhone
 * entries.
 */
package com.aldelin.linkage.api.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 服务热线返回的数据实体.
 */
public class CategoryPhoneEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    public long id;
    public String categoryName;
    public List<CommonPhone> companyPhones;
}
