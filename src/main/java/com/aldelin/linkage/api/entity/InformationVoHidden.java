/*
 * Serializable holder for a hidden issue: attachment lists for the reported content and the
 * completion content, plus the issue itself as an InformationIssue.
 */
package com.aldelin.linkage.api.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class InformationVoHidden implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Declared as a non-static inner class, so each instance holds a reference to an enclosing
     * InformationVoHidden and can only be created through one. Dates are split between the long
     * createDate and completeDate and the string reportDate.
     */
    public class InformationIssue implements Serializable {
        public String id;
        public long createDate;
        public long completeDate;
        /**
         * 上报时间
         */
        public String reportDate;
        public String completeContent;
        public String content;
        public String publishUserHeaderUrl;
        public String nickName;

        public String organizer; //	无	组织者
        public String createUser; //	无	上报人
        public String publishUserId; //	无	发布人id
        public String departmentNo;
        public int certifiedType;
        public int showState;


    }

    public ArrayList<AttachFile> contentFilesA;
    public ArrayList<AttachFile> completeContentFilesA;
    public InformationIssue falseIssue;
}
