package com.aldelin.linkage.api.entity;

import java.io.Serializable;

/**
 * 商品兑换列表
 */
public class CommodityConfig implements Serializable {
    /**
     * Most fields are boxed types, so any of them can be null when the server omits it. Unboxing
     * one without checking throws a NullPointerException.
     */
    private static final long serialVersionUID = 1L;

    public long id;
    public Long exchangeBeginTime;//   Number 否 兑换开始时间 不能输入秒以后的时间 不能
    public Long exchangeEndTime;//   Number 否 兑换结束时间 不能输入秒以后的时间 不能
    public Long exchangeTimes;//   number 否 每人兑换次数 不能 兑换多少次数
    public Integer needPoint;//   number 是 单次需要积分 不能 单词兑换商品所需要的积分
    public String commodityName;//   string 是 商品名称 不能 商品名称
    public Integer commodityType;//   number 是 商品类型 不能 商品类型 0：精神激励1：物质奖励
    public String commodityImgUrl;//   String 是 商品图片 不能 商品图片路径
    public String commodityThumbnailImgUrl;//   String 是 商品缩略图路径 不能 商品缩略图
    public String commodityNum;//   String 是 商品货号 不能 商品货号
    public String commodityCompany;//   String 是 商品来源 不能 商品来源，相关公司
    public String commodityComment;//   String 是 商品简介 不能 商品简介
    public Long remnantInventory;//   number 是 总库存数目 不能 商品库存
    public Integer exchangeProceeds;//   number 是 已经兑换的数量 不能
    /**
     * totalStock is a Long here even though the note beside it says String.
     */
    public Long totalStock;// String 是 总库存 不能
    public Integer status;// number 是 状态 不能
    public Integer isDelete;// number 是 是否删除 不能
}
