/*
 * Gateway response whose payload is a PageEntity page of WeeklySelection records.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.PageEntity;
import com.aldelin.linkage.api.entity.WeeklySelection;

public class WeeklySelectionPageResponse extends BaseGatewayResponse<PageEntity<WeeklySelection>> {
}
