/*
 * Gateway response carrying one Rank object as its typed payload.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.Rank;

public class RankResponse extends BaseGatewayResponse<Rank> {
}
