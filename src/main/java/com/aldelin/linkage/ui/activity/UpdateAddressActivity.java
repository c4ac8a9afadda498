/*
 * Lets the user edit their address and save it through the action bar's Save item. onCreate fills
 * the field from the session user. save checks the input and then sends only the address through
 * ClueApi.updateUser. mSendingData blocks overlapping requests until a callback clears it. On
 * success the local user copy is updated and the screen closes.
 */
package com.aldelin.linkage.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.response.BooleanResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.widget.ActionBarHost;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.util.NetworkUtil;

public class UpdateAddressActivity extends ActionBarActivity {

    private EditText mContent;
    /**
     * True from the moment a request is sent until either callback runs.
     */
    private boolean mSendingData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_address);
        needSession();
        setTitle(R.string.permanent_address);
        initActionBar();
        mContent = (EditText) findViewById(R.id.content);
        if (!TextUtils.isEmpty(user.getAddress()))
            mContent.setText(user.getAddress());
    }

    private void initActionBar() {
        ActionBarHost.ActionItem item = new ActionBarHost.ActionItem(getString(R.string.save), 0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
        mActionBarHost.addAction(item);
    }

    /**
     * Checks run in this order: an empty address shows a toast, an unchanged address closes
     * without a request, a request in flight shows a toast, and no network shows a toast. The
     * input is trimmed first, so " x " against a stored "x" counts as unchanged.
     */
    private void save() {
        final String address = mContent.getText().toString().trim();
        if (TextUtils.isEmpty(address)) {
            toastIfResumed(R.string.update_empty_address);
        } else if (address.equals(user.getAddress())) {
            finish();
        } else if (mSendingData) {
            toastIfResumed(R.string.errcode_have_accessing);
        } else if (!NetworkUtil.isNetworkAvailable(this)) {
            toastIfResumed(R.string.errcode_network_unavailable);
        } else {
            mSendingData = true;
            // The address is the only non-null value in the field arguments.
            ClueApi.updateUser(this, user.getId(), null, null, null, null, null,
                    null, null, address, null, null, null, new GatewayCallback<BooleanResponse>() {
                        @Override
                        public void handleResponse(BooleanResponse response) {
                            if (response.isSuccess() && response.response.getModule()) {
                                user.updateAddress(address);
                                toastIfResumed(R.string.update_data_success);
                                finish();
                            } else {
                                toastIfResumed(response.getErrorMessage());
                            }
                            // Cleared on both success and failure, so the user can retry after a
                            // failed save.
                            mSendingData = false;
                        }

                        @Override
                        public void onError(ApiException e) {
                            // Runs GatewayCallback's own error handling before the description
                            // toast.
                            super.onError(e);
                            toastIfResumed(e.getDescription());
                            mSendingData = false;
                        }
                    });
        }
    }
}
