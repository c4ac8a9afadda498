/*
 * Gateway response whose payload is an ArrayList of ActiveEntity records.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.ActiveEntity;

import java.util.ArrayList;

public class ActiveListResponse extends BaseGatewayResponse<ArrayList<ActiveEntity>> {
}
