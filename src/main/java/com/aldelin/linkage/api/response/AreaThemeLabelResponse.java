/*
 * Gateway response carrying one AreaThemeLabel object as its typed payload.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.AreaThemeLabel;

public class AreaThemeLabelResponse extends BaseGatewayResponse<AreaThemeLabel> {
}
