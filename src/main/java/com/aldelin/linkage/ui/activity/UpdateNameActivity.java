/*
 * Lets the user edit their real name and save it through the action bar's Save item. It reuses the
 * address layout, hiding the content field and showing the name field instead. save checks the
 * input and then sends only the name through ClueApi.updateUser. mSendingData blocks overlapping
 * requests until a callback clears it. On success the local user copy is updated and the screen
 * closes.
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

public class UpdateNameActivity extends ActionBarActivity {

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
        setTitle("真实姓名");
        initActionBar();
        // The shared layout's content field is hidden, and the name field is used as the only
        // input.
        findViewById(R.id.content).setVisibility(View.GONE);
        mContent = (EditText) findViewById(R.id.name);
        mContent.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(user.getName()))
            mContent.setText(user.getName());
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
     * Checks run in this order: an empty name shows a toast, an unchanged name closes without a
     * request, a request in flight shows a toast, and no network shows a toast. The input is
     * trimmed first, so surrounding spaces never count as a change.
     */
    private void save() {
        final String name = mContent.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            toastIfResumed("所填姓名不能为空");
        } else if (name.equals(user.getName())) {
            finish();
        } else if (mSendingData) {
            toastIfResumed(R.string.errcode_have_accessing);
        } else if (!NetworkUtil.isNetworkAvailable(this)) {
            toastIfResumed(R.string.errcode_network_unavailable);
        } else {
            mSendingData = true;
            // The name is the only non-null value in the field arguments, placed in a different
            // slot from the address screen's value.
            ClueApi.updateUser(this, user.getId(), null, null, name, null, null,
                    null, null, null, null, null, null, new GatewayCallback<BooleanResponse>() {
                        @Override
                        public void handleResponse(BooleanResponse response) {
                            if (response.isSuccess() && response.response.getModule()) {
                                user.updateName(name);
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
