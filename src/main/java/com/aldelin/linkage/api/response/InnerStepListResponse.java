/*
 * Gateway response whose payload is an ArrayList of InnerStepVo records.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.InnerStepVo;

import java.util.ArrayList;

public class InnerStepListResponse extends BaseGatewayResponse<ArrayList<InnerStepVo>> {
}
