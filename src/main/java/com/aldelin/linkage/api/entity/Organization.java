/*
 * Serializable organization with an id, name, department number, order among its siblings and
 * level. toString prints every field and quotes the two strings, for example Organization{id=3,
 * orgName='A', departmentNo='01', seq=1, orgLevel=2}; a null name appears as 'null'.
 */
package com.aldelin.linkage.api.entity;

import java.io.Serializable;

/**
 * 组织信息.
 */
public class Organization implements Serializable {

    /**
     * 组织结构的标识id.
     */
    public long id;

    /**
     * 组织名称.
     */
    public String orgName;

    /**
     * 组织编号.
     */
    public String departmentNo;

    /**
     * 组织在同级中的排序值.
     */
    public long seq;

    /**
     * 组织结构的等级.
     */
    public long orgLevel;


    @Override
    public String toString() {
        return "Organization{" +
                "id=" + id +
                ", orgName='" + orgName + '\'' +
                ", departmentNo='" + departmentNo + '\'' +
                ", seq=" + seq +
                ", orgLevel=" + orgLevel +
                '}';
    }
}
