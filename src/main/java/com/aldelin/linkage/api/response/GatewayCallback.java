package com.aldelin.linkage.api.response;

import com.aldelin.linkage.App;
import com.aldelin.linkage.event.Spare;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.b.ResponseCallback;

import org.greenrobot.eventbus.EventBus;

/**
 * Callback base that also logs the user out when the server reports the token code IOE100-01.
 */
public abstract class GatewayCallback <T extends GatewayResult> extends ResponseCallback{

    @Override
    public void onError(ApiException exception) {
        super.onError(exception);
    }

    @Override
    public void onSuccess(Object obj){
        // Unchecked cast: the parsed object must already be of type T, or a ClassCastException is
        // thrown here.
        T result = (T) obj;
        // The token-expiry check runs here, before handleResponse, so it holds for every
        // subclass, whether or not its override of handleResponse calls super.
        if (!result.isSuccess()){
            // Compared as constant-first so a null error code is simply not a match.
            if ("IOE100-01".equals(result.getErrorCode())){
                // Logout comes before the event so listeners of Spare already see the logged-out
                // user.
                App.getInstance().getUser().logout();
                //token失效操作
                EventBus.getDefault().post(new Spare());
            }
        }
        handleResponse(result);
    }

    public void handleResponse(T result){
        super.onParsed(result);
    }
}
