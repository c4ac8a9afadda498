/*
 * Gateway response carrying one InformationVoHidden object as its typed payload.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.InformationVoHidden;

public class InformationHiddenResponse  extends BaseGatewayResponse<InformationVoHidden>{

}
