/*
 * Gateway response carrying one CommodityVo object as its typed payload.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.CommodityVo;

public class CommodityVoResponse extends BaseGatewayResponse<CommodityVo> {
}
