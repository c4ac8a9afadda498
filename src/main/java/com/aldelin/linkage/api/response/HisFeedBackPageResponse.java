/*
 * Gateway response whose payload is a PageEntity page of HisFeedBackVo records.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.HisFeedBackVo;
import com.aldelin.linkage.api.entity.PageEntity;

public class HisFeedBackPageResponse extends BaseGatewayResponse<PageEntity<HisFeedBackVo>>{
}
