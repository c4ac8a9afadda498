/*
 * Gateway response whose payload is an ArrayList of InformationVo records.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.InformationVo;

import java.util.ArrayList;

public class InformationListResponse extends BaseGatewayResponse<ArrayList<InformationVo>>{
}
