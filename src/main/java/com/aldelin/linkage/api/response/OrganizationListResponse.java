/*
 * Gateway response whose payload is an ArrayList of Organization records.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.Organization;

import java.util.ArrayList;

public class OrganizationListResponse extends BaseGatewayResponse<ArrayList<Organization>>{
}
