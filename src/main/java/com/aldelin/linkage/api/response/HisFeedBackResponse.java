/*
 * Gateway response carrying one HisFeedBackVo object as its typed payload.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.HisFeedBackVo;

public class HisFeedBackResponse extends BaseGatewayResponse<HisFeedBackVo>{
}
