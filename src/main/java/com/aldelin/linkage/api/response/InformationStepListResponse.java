/*
 * Gateway response whose payload is an ArrayList of InformationStepVo records.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.InformationStepVo;

import java.util.ArrayList;

public class InformationStepListResponse extends BaseGatewayResponse<ArrayList<InformationStepVo>>{
}
