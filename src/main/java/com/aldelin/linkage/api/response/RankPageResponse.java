/*
 * Gateway response whose payload is a PageEntity page of Rank records.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.PageEntity;
import com.aldelin.linkage.api.entity.Rank;

public class RankPageResponse extends BaseGatewayResponse<PageEntity<Rank>> {

}
