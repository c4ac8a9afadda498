/*
 * Gateway response whose payload is a PageEntity page of HistorySignEntity records.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.HistorySignEntity;
import com.aldelin.linkage.api.entity.PageEntity;

public class HistorySignPageResponse extends BaseGatewayResponse<PageEntity<HistorySignEntity>> {
}
