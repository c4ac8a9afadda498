/*
 * Gateway response carrying one AreaSpecialEntity object as its typed payload.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.AreaSpecialEntity;

public class AreaSpecialResponse extends BaseGatewayResponse<AreaSpecialEntity> {

}
