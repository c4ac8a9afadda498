/*
 * Gateway response whose payload is a single ActivePromptEntity object.
 */
package com.aldelin.linkage.api.response;

import com.aldelin.linkage.api.entity.ActivePromptEntity;

public class ActivePromptResponse extends BaseGatewayResponse<ActivePromptEntity> {
}
