/*
 * Gateway response carrying one ExchangeSuccess object as its typed payload.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.ExchangeSuccess;

public class ExchangeSuccessResponse extends BaseGatewayResponse<ExchangeSuccess> {
}
