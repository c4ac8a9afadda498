/*
 * Groups a list of ThemeLabel entries under one organization's name and department number.
 */
package com.aldelin.linkage.api.entity;

import java.util.ArrayList;

public class AreaThemeLabel {
    public String departmentNo;
    public String orgName;
    public ArrayList<ThemeLabel> themeContentMobileVo;
}
