/*
 * Lets the user edit the nickname held by user in one text field and sends it with
 * ClueApi.updateUser from the action-bar save item. onCreate prefills the field, save validates
 * the input, and the callback updates user and closes the screen on success. mSendingData is
 * shared by save and its callback so a second request cannot start while one is pending.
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

public class UpdateNickActivity extends ActionBarActivity {
    private EditText mContent;
    /**
     * True from just before updateUser until either callback runs; while it is set, save only
     * shows a toast.
     */
    private boolean mSendingData;

    /**
     * 增加saveAction
     */
    private void initActionBar() {
        ActionBarHost.ActionItem itemSave = new ActionBarHost.ActionItem(getString(R.string.save), 0,
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        save();
                    }
                });
        mActionBarHost.addAction(itemSave);
    }

    private void save() {
        // Trimmed, so "  Ann " is compared and sent as "Ann", and input made only of spaces counts
        // as empty.
        final String nick = mContent.getText().toString().trim();
        if (TextUtils.isEmpty(nick)) {
            toastIfResumed(R.string.update_empty_nick);
            return;
        }

        // An unchanged nick closes the screen without any request.
        if (nick.equals(user.getNickName())) {
            finish();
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
        // The nick goes in the sixth argument; every other field argument is null.
        ClueApi.updateUser(this, user.getId(), null, null, null, nick, null, null, null,
                null, null, null, null, new GatewayCallback<BooleanResponse>() {
                    @Override
                    public void handleResponse(BooleanResponse response) {
                        // Both the transport result and the boolean module must be true; otherwise
                        // the server's error message is shown and the screen stays open for
                        // another try.
                        if (response.isSuccess() && response.response.getModule()) {
                            user.updateNickName(nick);
                            toastIfResumed(R.string.update_data_success);
                            finish();
                        } else {
                            toastIfResumed(response.getErrorMessage());
                        }
                        // Cleared after either branch so a failed save can be retried.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_nick);
        needSession();
        setTitle(R.string.nick);
        initActionBar();
        mContent = (EditText) findViewById(R.id.content);
        // An empty stored nick leaves the field blank rather than filling it.
        if (!TextUtils.isEmpty(user.getNickName())) {
            mContent.setText(user.getNickName());
        }
    }
}
