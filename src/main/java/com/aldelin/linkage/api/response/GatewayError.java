/*
 * Holds the code and message of a failed gateway call, which BaseGatewayResponse reads when
 * success is false. Also defines the known error code strings.
 */
package com.aldelin.linkage.api.response;

public class GatewayError {

    public static final String URL_ERROR = "000";        // 服务地址非法
    public static final String PARAM_NOT_EXSIT = "001";  // 参数不存在
    public static final String SIGN_ERROR = "002";       // 签名无效
    public static final String SERVICE_NO_PERMISSION = "003"; // 接口无权限
    public static final String SERVICE_NOT_EXIST = "004"; // 接口不存在
    public static final String PERMISSION_BEEN_CLOSED = "005"; //该服务已禁用
    public static final String REQUEST_POST_ONLY = "006";   //仅支持post访问

    public static final String PARAM_LENGTH_ERROR = "101"; // 参数长度错误
    public static final String PARAM_FORMAT_ERROR = "102"; // 参数格式错误
    public static final String PARAM_LACK_ERROR = "103";  // 参数缺失
    public static final String SERVICE_INNER_ERROR = "201"; // 调用服务异常
    /**
     * Message texts that pair with codes 201 and 202 respectively.
     */
    public static final String SERVICE_INNER_MSG = "调用服务异常";
    public static final String GATEWAY_MSG = "网关异常";
    public static final String GATEWAY_ERROR = "202"; // 网关异常

    /**
     * Read by BaseGatewayResponse only when no gateway reply arrived.
     */
    public String errorCode;
    public String errorMsg;
}
