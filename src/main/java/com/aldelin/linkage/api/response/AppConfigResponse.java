/*
 * Gateway response carrying one AppConfig object as its typed payload.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.AppConfig;

public class AppConfigResponse extends BaseGatewayResponse<AppConfig> {
}
