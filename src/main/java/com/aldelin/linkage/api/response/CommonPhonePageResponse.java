/*
 * Gateway response whose payload is a PageEntity page of CommonPhone records.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.CommonPhone;
import com.aldelin.linkage.api.entity.PageEntity;

public class CommonPhonePageResponse extends BaseGatewayResponse<PageEntity<CommonPhone>>{
}
