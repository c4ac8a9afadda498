package com.aldelin.linkage.api.entity;

import com.aldelin.linkage.api.response.BaseGatewayResponse;

/**
 * 服务指南详情
 */
public class ServiceGuideVoResponse extends BaseGatewayResponse<ServiceGuideVo> {
}
