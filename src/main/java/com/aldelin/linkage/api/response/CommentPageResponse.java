/*
 * Gateway response whose payload is a PageEntity page of Comment records.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.Comment;
import com.aldelin.linkage.api.entity.PageEntity;

public class CommentPageResponse extends BaseGatewayResponse<PageEntity<Comment>>{
}
