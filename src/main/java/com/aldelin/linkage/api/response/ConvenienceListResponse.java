/*
 * Gateway response whose payload is an ArrayList of ConvenienceVo records.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.ConvenienceVo;

import java.util.ArrayList;

public class ConvenienceListResponse extends BaseGatewayResponse<ArrayList<ConvenienceVo>>{
}
