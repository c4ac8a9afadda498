package com.aldelin.linkage.api.entity;

import java.io.Serializable;

public class ServiceGuide implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * All fields are boxed, so any of them may be null when the server omits it.
     */
    public Long id;
    public String serviceTitle;
    public String textContent;
    public Long updateDate;
    public String orgName;
    public String departmentNo;
    public String userName;
    public Long seq;

//	id	Number	主键	否	无
//	serviceTitle	String	标题	是
//	textContent	String	文字内容	是
//	updateDate	Number	操作时间	否
//	orgName	String	组织名称	否
//	departmentNo	String	组织代码	否
//	userName	String	操作人	否
//	seq	Number	排序	否
}
