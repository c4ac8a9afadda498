/*
 * Lets the user fill in the real-name verification fields: name, ID card and address are edited on
 * separate screens, and gender in a picker dialog. onResume redraws the four fields from the
 * shared user object, so values saved elsewhere appear on return. The commit button calls
 * user.updateRealName, reads the static User.realName, shows a reminder toast when it is not 1,
 * and closes the screen. The selection callback sends its value through update, which on success
 * stores it on the user as the gender and shows it.
 */
package com.aldelin.linkage.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.UploadAttach;
import com.aldelin.linkage.api.entity.User;
import com.aldelin.linkage.api.response.BooleanResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.widget.GenderPickerDialog;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.util.NetworkUtil;

/**
 * 实名认证页面
 */
public class RealApproveActivity extends ActionBarActivity
        implements View.OnClickListener, GenderPickerDialog.GenderSelectListener {

    private TextView mNameView;
    private TextView mGenderView;
    private TextView mIdcardView;
    private TextView mAddressView;
    /**
     * Created on the first gender tap and reused afterwards.
     */
    private GenderPickerDialog mChooseGenderDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.real_name_activity);
        setTitle("实名认证");
        mNameView = (TextView) findViewById(R.id.user_name);
        mGenderView = (TextView) findViewById(R.id.user_gener);
        mIdcardView = (TextView) findViewById(R.id.user_idCard);
        mAddressView = (TextView) findViewById(R.id.user_address);

        // The commit button shares this listener with the four field rows.
        findViewById(R.id.user_name_layout).setOnClickListener(this);
        findViewById(R.id.user_gender_layout).setOnClickListener(this);
        findViewById(R.id.user_idCard_layout).setOnClickListener(this);
        findViewById(R.id.user_address_layout).setOnClickListener(this);
        findViewById(R.id.real_name_commit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_name_layout://点击真实姓名
                startActivity(new Intent(this, UpdateNameActivity.class));
                break;
            case R.id.user_gender_layout://点击性别
                showChooseGenderDialog();
                break;
            case R.id.user_address_layout://点击地址
                startActivity(new Intent(this, UpdateAddressActivity.class));
                break;
            case R.id.user_idCard_layout://点击身份证号
                startActivity(new Intent(this, InputIdNumActivity.class));
                break;
            case R.id.real_name_commit://完成
                // realName is read only after updateRealName has run; the screen closes whatever
                // the value is.
                user.updateRealName();
                if (User.realName != 1) {
                    toastIfResumed("请尽快完善实名认证");
                }
                finish();
                break;
        }
    }

    private void showChooseGenderDialog() {
        if (mChooseGenderDialog == null) {
            mChooseGenderDialog = new GenderPickerDialog(this, this);
        }
        // The user's current gender is handed to the picker each time it is shown.
        mChooseGenderDialog.show(user.getGender());
    }

    @Override
    public void onOrganizationSelect(String selectedOrganization) {
        // The value is sent only when a network is available; otherwise a toast appears and
        // nothing changes.
        if (NetworkUtil.isNetworkAvailable(this)) {
            update(null, selectedOrganization);
        } else {
            toastIfResumed(R.string.errcode_network_unavailable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on every return, so values saved by the editing screens started from onClick
        // appear.
        updateView();
    }

    private void updateView() {
        mNameView.setText(user.getName());
        mIdcardView.setText(user.getIdentityCard());
        mGenderView.setText(user.getGender());
        mAddressView.setText(user.getAddress());
    }

    /**
     * The only caller passes a null attach, so the image data and file name stay null and only the
     * gender slot carries a value.
     */
    private void update(final UploadAttach attach, final String selectedGender) {
        String data = null, fileName = null;
        if (attach != null) {
            data = attach.data;
            fileName = attach.fileName;
        }
        ClueApi.updateUser(this, user.getId(), data, fileName, null, null,
                selectedGender, null, null, null, null, null, null,
                new GatewayCallback<BooleanResponse>() {
                    @Override
                    public void onError(ApiException error) {
                        super.onError(error);
                        toastIfResumed(error.getDescription());
                    }

                    @Override
                    public void handleResponse(BooleanResponse response) {
                        // Success requires both a successful call and a true module flag;
                        // otherwise the server's message is shown and the user is left unchanged.
                        if (!response.isSuccess() || !response.response.getModule()) {
                            toastIfResumed(response.getErrorMessage());
                            return;
                        }
                        // A null or empty value skips the local update, but the success toast
                        // still appears.
                        if (!TextUtils.isEmpty(selectedGender)) {
                            user.updateGender(selectedGender);
                            mGenderView.setText(selectedGender);
                        }
                        toastIfResumed(R.string.update_data_success);
                    }
                });
    }
}
