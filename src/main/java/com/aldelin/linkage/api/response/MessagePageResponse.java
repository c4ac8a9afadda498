/*
 * Gateway response whose payload is a PageEntity page of MessageBean records.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.MessageBean;
import com.aldelin.linkage.api.entity.PageEntity;

public class MessagePageResponse extends BaseGatewayResponse<PageEntity<MessageBean>> {

}
