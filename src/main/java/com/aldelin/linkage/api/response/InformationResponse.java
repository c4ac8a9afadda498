/*
 * Gateway response carrying one InformationVo object as its typed payload.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.InformationVo;

public class InformationResponse extends BaseGatewayResponse<InformationVo>{
}
