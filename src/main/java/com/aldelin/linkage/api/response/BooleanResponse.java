/*
 * Gateway response whose payload is a single Boolean value.
 */
package com.aldelin.linkage.api.response;

public class BooleanResponse extends BaseGatewayResponse<Boolean> {
}
