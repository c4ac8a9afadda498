/*
 * Gateway response whose payload is a PageEntity page of UserBasicInfo records.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.PageEntity;
import com.aldelin.linkage.api.entity.UserBasicInfo;

public class UserBasicInfoPageResponse extends BaseGatewayResponse<PageEntity<UserBasicInfo>>{
}
