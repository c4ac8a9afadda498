/*
 * Gateway response carrying one ClueStatistics object as its typed payload.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.ClueStatistics;

public class ClueStatisticsResponse extends BaseGatewayResponse<ClueStatistics> {
}
