package com.aldelin.linkage.api.entity;

import java.io.Serializable;

/**
 * 兑换记录
 */
public class ExchangeRecordsVo implements Serializable {
    private static final long serialVersionUID = 1L;

    //	"兑换状态，0-兑换申请，1-兑换成功，2-兑换确认",
    public final static int STATE_CHECK_SUCCESS = 2;
    public final static int STATE_SUCCESS = 1;
    public final static int STATE_FAILED = 0;

    public long id;
    public String mobile;// string 电话
    public Integer needPoint;
    public String nickName;
    public String commodityName;// string 福力体验券
    /**
     * The count arrives as a String, for example "1", not as a number.
     */
    public String exchangeNum;// string 1
    public long exchangeDate;// number 1483417533990
    public long exchangeOverDate;// number 1483417533990
    public String acceptStatus;// string 状态
    /**
     * This Integer may be null; compare it against the STATE constants only after a null check.
     */
    public Integer exchangeStatus;// Integer 0
    public Integer commodityType;// Integer 类型
    public String qRCode;
    public String commodityImgUrl;//      String   是 商品大图片路径
    public String commodityThumbnailImgUrl;//        String   是 商品缩略图
    public String commodityConfigId;// String 否 商品配置Id(对应商品配置的Id)
    public String qRCodeFilePath;
}
