/*
 * Gateway response whose payload is an ArrayList of ActiveScoreEntity records.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.ActiveScoreEntity;

import java.util.ArrayList;

public class ActiveScoreListResponse extends BaseGatewayResponse<ArrayList<ActiveScoreEntity>> {
}
