/*
 * Serializable information item, such as a clue, notice or feedback, told apart by the infoType
 * constants. It carries counters, location, publisher and handling state. The static helpers map a
 * clue's state and reSubmit flag to an Android color resource and a string resource. Both helpers
 * use the same case mapping, so a label and its color stay matched for the listed states.
 */
package com.aldelin.linkage.api.entity;

import com.aldelin.linkage.R;

import java.io.Serializable;

/**
 * 信息实体类.
 */
public class Information implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 投诉建议（反馈投诉）
     */
    public static final int INFOTYPE_FEEDBACK = 9;
    /**
     * 隐藏的线索
     */
    public static final int INFOTYPE_CLUE_HIDE = -1;
    /**
     * 发现的线索
     */
    public static final int INFOTYPE_CLUE = 0;
    /**
     * 通知公告
     */
    public static final int INFOTYPE_NOTICE = 1;
    /**
     * 公告
     */
    public static final int INFOTYPE_NOTICE_APP = 99;
    /**
     * 平安通告
     */
    public static final int INFOTYPE_NOTICE_PEACE = 4;
    /**
     * 聚焦
     */
    public static final int INFOTYPE_TOPIC = 5;

    /**
     * 信息的唯一标识Id
     */
    public long id;

    /**
     * 标题
     */
    public String title;

    /**
     * 发布时间
     */
    public long publishDate;

    /**
     * 浏览数
     */
    public long views;

    /**
     * 是否展示，0不展示，1展示
     */
    public long showState;

    /**
     * 发布人用户Id
     */
    public long publishUserId;

    /**
     * 发布人手机号码
     */
    public String mobile;

    /**
     * 信息浏览总分
     */
    public long score;

    /**
     * 关注次数
     */
    public long concernNum;

    /**
     * 评论数
     */
    public long commentNum;

    /**
     * 点赞数
     */
    public long praiseNum;

    /**
     * 父信息id
     */
    public long parentInforId;

    /**
     * 文字内容
     */
    public String contentText;

    /**
     * 所在级别 0 1 其中0为省级别
     */
    public long issueId;

    /**
     * 所在组织id
     */
    public long orgId;

    /**
     * 主题内容id
     */
    public long themeContentId;

    /**
     * 信息类型
     */
    public int infoType;

    /**
     * 用户昵称
     */
    public String nickName;

    /**
     * 图片内容
     */
    public String contentImgs;
    public String contentPlainText;
    public String departmentNo;
    public String officialReply;
    /**
     * Two coordinate pairs are kept: baiduX and baiduY as doubles, and x and y below as strings.
     */
    public double baiduX;
    public double baiduY;
    public String address;
    public String x;
    public String y;

    public int delState;

    /**
     * 线索办理状态
     */
    public int state;

    /**
     * 是否驳回状态，0未驳回，1已驳回
     */
    public int reSubmit;

    public long reSubmitDate;

    /**
     * 是否有处理权限，0无权限，1有权限
     */
    public int stepNum;

    /**
     * Shorthand for the case with no resubmission: reSubmit 0 skips the repeat branch, so only
     * state picks the color.
     */
    public static int getStateColorRes(int state) {
        return getStateColorRes(state, 0);
    }

    /**
     * A reSubmit of 1 overrides any state and gives the repeat color. Otherwise states 1 and 5
     * share the accepted color, 0 gives added, 2 gives finish and 3 gives handled. Any other
     * state, for example 4, keeps the initial added color because the switch has no default.
     * Example: state 2 with reSubmit 0 gives clue_state_finish.
     */
    public static int getStateColorRes(int state, int reSubmit) {
        int idRes = R.color.clue_state_added;
        if (reSubmit == 1) {
            idRes = R.color.clue_state_repeat;
        } else {
            switch (state) {
                case 1:
                case 5:
                    idRes = R.color.clue_state_accepted;
                    break;
                case 0:
                    idRes = R.color.clue_state_added;
                    break;
                case 2:
                    idRes = R.color.clue_state_finish;
                    break;
                case 3:
                    idRes = R.color.clue_state_handled;
                    break;
            }
        }
        return idRes;
    }

    /**
     * Shorthand with reSubmit 0, so the state alone picks the text.
     */
    public static int getStateStringRes(int state) {
        return getStateStringRes(state, 0);
    }

    /**
     * Follows getStateColorRes case for case, except that an unlisted state such as 4 or -1 maps
     * to the unknow string. Such a clue therefore shows the added color with an unknown label.
     */
    public static int getStateStringRes(int state, int reSubmit) {
        int idRes = R.string.clue_state_added;
        if (reSubmit == 1) {
            idRes = R.string.clue_state_repeat;
        } else {
            switch (state) {
                case 1:
                case 5:
                    idRes = R.string.clue_state_accepted;
                    break;
                case 0:
                    idRes = R.string.clue_state_added;
                    break;
                case 2:
                    idRes = R.string.clue_state_finish;
                    break;
                case 3:
                    idRes = R.string.clue_state_handled;
                    break;
                default:
                    idRes = R.string.unknow;
                    break;
            }
        }

        return idRes;
    }
}
