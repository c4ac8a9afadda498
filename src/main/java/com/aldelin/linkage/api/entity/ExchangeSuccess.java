package com.aldelin.linkage.api.entity;

import java.io.Serializable;

/**
 * 兑换成功
 */
public class ExchangeSuccess implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The two times are epoch milliseconds; exchangeNum may be null.
     */
    public String qRCodeFilePath;//   String 是 二维码图片路径 不能
    public long exchangeBeginTime;//   Number 是 兑换开始时间 不能 时间的毫秒数
    public long exchangeEndTime;//   Number 是 兑换结束时间 不能 时间的毫秒数
    public String commodityName;//   String 是 商品名称 不能
    public Integer exchangeNum;//   Number 否 兑换次数 不能
}
