/*
 * Gateway response whose payload is a List, not ArrayList, of ThemeLabel records.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.ThemeLabel;

import java.util.List;

public class ThemeLabelListResponse extends BaseGatewayResponse<List<ThemeLabel>>{
}
