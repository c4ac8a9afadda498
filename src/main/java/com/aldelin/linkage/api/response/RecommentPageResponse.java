/*
 * Gateway response whose payload is a PageEntity page of RecommentEntity records.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.PageEntity;
import com.aldelin.linkage.api.entity.RecommentEntity;

public class RecommentPageResponse extends BaseGatewayResponse<PageEntity<RecommentEntity>> {
}
