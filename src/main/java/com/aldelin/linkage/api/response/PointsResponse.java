/*
 * Gateway response carrying one Points object as its typed payload.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.Points;

public class PointsResponse extends BaseGatewayResponse<Points> {
}
