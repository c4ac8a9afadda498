/*
 * Gateway response carrying one TopicVo object as its typed payload.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.TopicVo;

public class TopicResponse extends BaseGatewayResponse<TopicVo>{
}
