/*
 * Gateway response carrying one UserBasicInfo object as its typed payload.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.UserBasicInfo;

public class UserBasicInfoResponse extends BaseGatewayResponse<UserBasicInfo>{
}
