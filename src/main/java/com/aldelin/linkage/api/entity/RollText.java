package com.aldelin.linkage.api.entity;

/**
 * 轮播文字内容
 */
public class RollText {
    public long jumpId;
    public String contentText;
    /**
     * 1 opens an activity, 2 opens a notice detail and 3 opens a link; jumpId names the target.
     */
    public int jumpType;//      Number      是             1:跳转活动  2：跳转 公告 详情  3跳转为跳转链接
}
