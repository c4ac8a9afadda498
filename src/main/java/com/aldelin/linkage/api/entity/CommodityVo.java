package com.aldelin.linkage.api.entity;

import java.io.Serializable;

/**
 * Goods item for the exchange list; goodsType 1 means a material reward and 0 a non-material one.
 */
public class CommodityVo implements Serializable {
    private static final long serialVersionUID = 1L;

    public long id;
    public String androidGoodsUrl;// string 否 安卓商品详情 相对路径
    public int goodsType;// number 是 商品类型（1或0）是兑换时输入 1：物质激励 0 否 精神激励
    public String goodsName;// String 商品名称
    public long goodsNum;// Number 货号
    public long hasExchangeNum;// number 是 已经兑换的数量 是兑换商品时输入
    /**
     * Text date, filled only when goodsType is 1.
     */
    public String exchangeOverDate;// string 兑换结束日期 是（1或0）1时输入
    public String goodsNo;// String 商品号码
    public String goodsDetails;//   String 是 商品详情 不能 此字段暂时没用
    /**
     * Points needed for one item.
     */
    public long exchangePoints;//   number 是 每件所需积分 不能 每件商品所需要的积分
    public String orgName;
    public String departmentNo;
    public long quota;
    public int operators;//   number 否 操作者id 不能
    public String goodsProfile;// String 商品简介
    public String androidThumbnailImgUrl;// String 商品缩略图
}
