package com.aldelin.linkage.api.entity;

import com.aldelin.linkage.api.response.BaseGatewayResponse;

/**
 * 服务指南列表
 */
public class ServiceGuideListResponse extends BaseGatewayResponse<PageEntity<ServiceGuide>> {
}
