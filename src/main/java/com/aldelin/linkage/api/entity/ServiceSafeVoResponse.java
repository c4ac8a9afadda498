package com.aldelin.linkage.api.entity;

import com.aldelin.linkage.api.response.BaseGatewayResponse;

/**
 * 平安服务详情
 */
public class ServiceSafeVoResponse extends BaseGatewayResponse<ServiceSafeVo> {
}
