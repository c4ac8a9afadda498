/*
 * Gateway response carrying one PointsRule object as its typed payload.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.PointsRule;

public class PointsRuleResponse extends BaseGatewayResponse<PointsRule> {
}
