/*
 * Lets the user set a new password, typed twice, and submits it through ClueApi.updateUser from
 * the action-bar OK item. commit checks length and match, uses mSendingData to block a second
 * request while one is pending, and on success calls user.logout before closing the screen.
 */
package com.aldelin.linkage.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.response.BooleanResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.widget.ActionBarHost;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.util.NetworkUtil;
import com.aldelin.mobilelibrary.util.StringUtil;

public class UpdatePasswordActivity extends ActionBarActivity {
    /**
     * Set right before the request and cleared in both callbacks; while it is true, commit only
     * shows a toast.
     */
    private boolean mSendingData;
    private EditText mPassword1;
    private EditText mPassword2;

    private void commit() {
        // Both inputs are trimmed, so surrounding spaces neither count toward the length nor break
        // the match.
        String password1 = mPassword1.getText().toString().trim();
        String password2 = mPassword2.getText().toString().trim();
        // At least 6 characters after trimming: "abc12" (5) is rejected, "abc123" passes.
        if (TextUtils.isEmpty(password1) || password1.length() < 6) {
            toastIfResumed(R.string.login_error_password);
            return;
        }
        // Only password1 is length-checked; password2 just has to equal it exactly.
        if (!password1.equals(password2)) {
            toastIfResumed(R.string.password_no_same);
            return;
        }
        if (mSendingData) {
            toastIfResumed(R.string.errcode_have_accessing);
            return;
        }
        if (!NetworkUtil.isNetworkAvailable(this)) {
            toastIfResumed(R.string.errcode_network_unavailable);
            return;
        }
        mSendingData = true;
        // The password is passed through StringUtil.md5 before sending and is never sent as
        // typed.
        ClueApi.updateUser(this, user.getId(), null, null, null, null, null, null, null,
                null, StringUtil.md5(password1), null, null,
                new GatewayCallback<BooleanResponse>() {
                    @Override
                    public void handleResponse(BooleanResponse response) {
                        // Success needs both isSuccess and a true module; only then does
                        // user.logout run before the screen closes, and any other outcome keeps
                        // the screen open with the server's message.
                        if (response.isSuccess() && response.response.getModule()) {
                            toastIfResumed(R.string.update_data_success);
                            user.logout();
                            finish();
                        } else {
                            toastIfResumed(response.getErrorMessage());
                        }
                        // Cleared after either branch so a failed attempt can be retried.
                        mSendingData = false;
                    }

                    @Override
                    public void onError(ApiException exception) {
                        super.onError(exception);
                        toastIfResumed(exception.getDescription());
                        mSendingData = false;
                    }
                });
    }

    private void initActionBar() {
        ActionBarHost.ActionItem itemSave = new ActionBarHost.ActionItem(getString(R.string.ok), 0,
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UpdatePasswordActivity.this.commit();
                    }
                });
        mActionBarHost.addAction(itemSave);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_password);
        needSession();
        setTitle(R.string.update_password);
        initActionBar();
        mPassword1 = (EditText) findViewById(R.id.password1);
        mPassword2 = (EditText) findViewById(R.id.password2);
    }

}
