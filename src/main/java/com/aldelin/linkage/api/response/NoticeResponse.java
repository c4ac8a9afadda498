/*
 * Gateway response carrying one NoticeVo object as its typed payload.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.NoticeVo;

public class NoticeResponse extends BaseGatewayResponse<NoticeVo>{
}
