/*
 * Gateway response whose payload is an ArrayList of Hotsearch records.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.Hotsearch;

import java.util.ArrayList;

public class HotsearchListResponse extends BaseGatewayResponse<ArrayList<Hotsearch>>{
}
