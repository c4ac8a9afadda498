/*
 * Serializable area at three levels (city, organization and street), each with an id, a name and a
 * department number, plus a QR code and a home page image string. copyEntity overwrites this
 * instance with the values of another one.
 */
package com.aldelin.linkage.api.entity;

import java.io.Serializable;

/**
 * 访问专区
 */
public class AreaSpecialEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    public String qRCode;
    public String streetdepartmentNo;
    public long streetOrgId;
    public String streetOrgName;
    public String departmentNo;
    public long orgId;
    public String orgName;
    public long cityOrgId;
    public String cityOrgName;
    public String cityDepartmentNo;
    public String homePageImg;

    /**
     * Copies all eleven fields one by one, so the instance is updated in place. A null argument
     * throws NullPointerException on the first read, before any field changes.
     */
    public void copyEntity(AreaSpecialEntity areaSpecialEntity) {
        this.cityOrgId = areaSpecialEntity.cityOrgId;
        this.cityOrgName = areaSpecialEntity.cityOrgName;
        this.cityDepartmentNo = areaSpecialEntity.cityDepartmentNo;
        this.orgId = areaSpecialEntity.orgId;
        this.orgName = areaSpecialEntity.orgName;
        this.departmentNo = areaSpecialEntity.departmentNo;
        this.streetOrgId = areaSpecialEntity.streetOrgId;
        this.streetOrgName = areaSpecialEntity.streetOrgName;
        this.streetdepartmentNo = areaSpecialEntity.streetdepartmentNo;
        this.homePageImg = areaSpecialEntity.homePageImg;
        this.qRCode = areaSpecialEntity.qRCode;
    }
}
