/*
 * Gateway response carrying one WriteOffGoods object as its typed payload.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.WriteOffGoods;

public class WriteOffGoodsResponse extends BaseGatewayResponse<WriteOffGoods> {

}
