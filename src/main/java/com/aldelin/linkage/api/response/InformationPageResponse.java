/*
 * Gateway response whose payload is a PageEntity page of InformationVo records.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.InformationVo;
import com.aldelin.linkage.api.entity.PageEntity;

public class InformationPageResponse extends BaseGatewayResponse<PageEntity<InformationVo>> {
}
