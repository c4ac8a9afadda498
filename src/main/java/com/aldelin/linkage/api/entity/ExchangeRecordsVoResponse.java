package com.aldelin.linkage.api.entity;

import com.aldelin.linkage.api.response.BaseGatewayResponse;

/**
 * 兑换记录
 *
 */
public class ExchangeRecordsVoResponse extends BaseGatewayResponse<PageEntity<ExchangeRecordsVo>> {

}
