/*
 * Gateway response carrying one SignPoints object as its typed payload.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.SignPoints;

public class SignPointsResponse extends BaseGatewayResponse<SignPoints> {
}
