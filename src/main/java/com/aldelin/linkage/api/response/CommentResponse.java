/*
 * Gateway response carrying one Comment object as its typed payload.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.Comment;

public class CommentResponse extends BaseGatewayResponse<Comment>{
}
