/*
 * Gateway response whose payload is a PageEntity page of CommodityConfig records.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.CommodityConfig;
import com.aldelin.linkage.api.entity.PageEntity;

public class CommodityConfigPageResponse extends BaseGatewayResponse<PageEntity<CommodityConfig>> {
}
