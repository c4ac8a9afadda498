/*
 * Gateway response whose payload is a single String value.
 */
package com.aldelin.linkage.api.response;

public class StringResponse extends BaseGatewayResponse<String> {

}
