/*
 * Gateway response whose payload is one page of CategoryPhoneEntity records, wrapped in
 * PageEntity.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.CategoryPhoneEntity;
import com.aldelin.linkage.api.entity.PageEntity;

public class CategoryPhonePageResponse extends BaseGatewayResponse<PageEntity<CategoryPhoneEntity>>{
}
