/*
 * Gateway response whose payload is a PageEntity page of TopicVo records.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.PageEntity;
import com.aldelin.linkage.api.entity.TopicVo;

public class TopicPageResponse extends BaseGatewayResponse<PageEntity<TopicVo>>{
}
