package com.aldelin.linkage.api.entity;

import java.io.Serializable;

/**
 * 兑换记录实体
 */
public class ExchangeRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * State codes used by exchangeState. They differ from the codes in ExchangeRecordsVo, where 2
     * means confirmed rather than failed.
     */
    public static final int STATE_APPLY = 0; // 申请
    public static final int STATE_SUCCESS = 1; // 兑换成功
    public static final int STATE_FAILED = 2; // 兑换失败

    public long id;
    //--------------  列表字段  ---------------//
    public int exchangeState;//   int 是 兑换状态 不能 STATE_APPLY STATE_SUCCESS   STATE_FAILED
    public long exchangeDate;// number 是 兑换日期 可
    public String goodsName;//   string 是 物品名称 可
    public int exchangeNum;//   Int 是 兑换数量 不能 一般是 1
    public int exchangePoints;//   number 是 兑换积分 不能 商品所却需要的积分
    /**
     * Epoch milliseconds.
     */
    public long exchangeOverDate;//   number 否 兑换到期时间 可 2或的 时间的毫秒数

    //--------------  详情字段  ---------------//
    public String exchangeCode;//   String 否 兑换码
    public String confirmUser;//   String 否 确认人
    /**
     * Held as text, unlike the long millisecond dates in the list fields.
     */
    public String confirmExchangeDate;//   String 是 确认日期 不能 确认兑换的时间，字符串
    public int operators;//   number 否 操作者id 不能
    public String orgName;//   String 所属机构名称 可
    public String departmentNo;//   String 所属机构编号 可
    public int quota;//   number 操作指标 可
    public String userNickName;//   String 否 用户名称
    public String userMobile;//   String 否 用户电话
    public int goodsType;//   number 是 商品类型（1或0）1为是 1：物质激励 0 否 精神激励
    public long goodsConfigurationId;// number 是 商品配置Id 不能输入 商品配置的id
}
