/*
 * Gateway response whose payload is a PageEntity page of PriseUser records.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.PageEntity;
import com.aldelin.linkage.api.entity.PriseUser;

public class PriseUserPageResponse extends BaseGatewayResponse<PageEntity<PriseUser>> {
}
