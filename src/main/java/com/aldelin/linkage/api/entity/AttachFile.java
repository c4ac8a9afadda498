/*
 * Serializable attachment file: its id, display name and stored path, the information it belongs
 * to, a type code compared with the IMAGE and RECORD constants, the image dimensions and a
 * thumbnail URL.
 */
package com.aldelin.linkage.api.entity;

import java.io.Serializable;

/**
 * 附件文件信息实体类.
 */
public class AttachFile implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * 照片.
     */
    public static final long IMAGE = 0;
    /**
     * 录音文件.
     */
    public static final long RECORD = 1;
    /**
     * 附件文件的唯一标识Id号
     */
    public String id;

    /**
     * 附件文件的名称
     */
    public String fileName;

    /**
     * 物理全文件名称
     */
    public String physicsFullFileName;

    /**
     * 信息id
     */
    public String informationId;

    /**
     * 0为照片 1为录音文件 详细见常量值.
     */
    public int attachType;

    public long imgHeight;
    public long imgWidth;

    public String thumbnailImgUrl;//缩略图路径
}
