/*
 * Resets a forgotten password by phone number and SMS code, then logs in with the new password.
 * requestCode encrypts the phone number and asks ClueApi for a reset code; on success it starts
 * the countdown button. requestRestPassword checks the form and sends the hashed new password with
 * the code. On success autoLogin logs in with the same hash, saves the user and finishes.
 * initEmpty builds an underlined contact line whose tap asks before starting a phone call.
 */
package com.aldelin.linkage.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.response.BooleanResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.UserBasicInfoResponse;
import com.aldelin.linkage.dialog.CustomAlertDialog;
import com.aldelin.linkage.util.CryptoUtil;
import com.aldelin.linkage.widget.CountDownButton;
import com.aldelin.linkage.widget.IpAddressUtils;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.util.NetworkUtil;
import com.aldelin.mobilelibrary.util.StringUtil;

public class ResetPasswordActivity extends ActionBarActivity implements View.OnClickListener {

    private EditText mPhoneNumber;
    private EditText mMsmCode;
    private EditText mPassword1;
    private EditText mPassword2;
    /**
     * Doubles as the send-code trigger, so onClick routes its clicks to requestCode.
     */
    private CountDownButton mCountdDownButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        setTitle(R.string.reset_password);
        setContentView(R.layout.activity_reset_password);
        mPhoneNumber = (EditText) findViewById(R.id.phone_number);
        mMsmCode = (EditText) findViewById(R.id.msm_authcode);
        mPassword1 = (EditText) findViewById(R.id.password1);
        mPassword2 = (EditText) findViewById(R.id.password2);
        mCountdDownButton = (CountDownButton) findViewById(R.id.count_down_button);

        findViewById(R.id.commit).setOnClickListener(this);
        mCountdDownButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.commit:
                requestRestPassword();
                break;
            case R.id.count_down_button:
                requestCode();
                break;
        }
    }

    /**
     * An empty number shows the empty-account toast, and fewer than 11 characters the
     * account-error toast; for example, a 10-character entry is rejected. Then the network is
     * checked. If encryption throws, an unknown-error toast is shown and nothing is sent.
     */
    private void requestCode() {
        final String phoneNumber = mPhoneNumber.getText().toString().trim();
        if (TextUtils.isEmpty(phoneNumber)) {
            toastIfResumed(R.string.login_empty_account);
            return;
        } else if (phoneNumber.length() < 11) {
            toastIfResumed(R.string.login_error_account);
            return;
        }
        if (!NetworkUtil.isNetworkAvailable(this)) {
            toastIfResumed(R.string.errcode_network_unavailable);
            return;
        }
        String encryPhoneNumber;
        try {
            encryPhoneNumber = CryptoUtil.encrypt(phoneNumber);
        } catch (Exception e) {
            toastIfResumed(R.string.unknow_error);
            return;
        }
        // The encrypted number is sent, together with a false flag and the device's current IP
        // address.
        ClueApi.requestResetCode(this, encryPhoneNumber, false, IpAddressUtils.getCurrentIpAddress(), new GatewayCallback<BooleanResponse>() {

            @Override
            public void handleResponse(BooleanResponse response) {
                if (response.isSuccess() && response.response.getModule()) {
                    toastIfResumed(R.string.msm_send_sussess);
                    // After a confirmed send, starts the button's countdown with 120.
                    mCountdDownButton.start(120);
                } else {
                    toastIfResumed(response.getErrorMessage());
                }
            }

            @Override
            public void onError(ApiException exception) {
                toastIfResumed(exception.getDescription());
            }
        });
    }

    /**
     * The checks run in order, and only the first failure is toasted: phone of at least 11
     * characters, code of at least 6, password of at least 6, matching passwords, then the
     * network. For example, "abc12" fails the length check even if both fields match.
     */
    private void requestRestPassword() {
        final String phoneNumber = mPhoneNumber.getText().toString().trim();
        final String msmCode = mMsmCode.getText().toString().trim();
        final String password1 = mPassword1.getText().toString().trim();
        final String password2 = mPassword2.getText().toString().trim();
        if (TextUtils.isEmpty(phoneNumber) || phoneNumber.length() < 11) {
            toastIfResumed(R.string.login_error_account);
            return;
        }
        if (TextUtils.isEmpty(msmCode) || msmCode.length() < 6) {
            toastIfResumed(R.string.msm_error_code);
            return;
        }
        if (TextUtils.isEmpty(password1) || password1.length() < 6) {
            toastIfResumed(R.string.login_error_password);
            return;
        }
        // Both fields are trimmed before comparing, so "abc123 " and "abc123" count as equal.
        if (!password1.equals(password2)) {
            toastIfResumed(R.string.password_no_same);
            return;
        }
        if (!NetworkUtil.isNetworkAvailable(this)) {
            toastIfResumed(R.string.errcode_network_unavailable);
            return;
        }
        // The password is sent as a hash, and the same hash is sent again in autoLogin. Both sides
        // therefore have to use StringUtil.md5 on the same trimmed text.
        ClueApi.resetPassword(this, phoneNumber, StringUtil.md5(new String[]{password1}), msmCode, new GatewayCallback<UserBasicInfoResponse>() {

            @Override
            public void handleResponse(UserBasicInfoResponse response) {
                if (response.isSuccess()) {
                    // The plain trimmed password is passed on, and autoLogin hashes it again.
                    autoLogin(phoneNumber, password1);
                } else {
                    toastIfResumed(response.getErrorMessage());
                }
            }
        });
    }

    /**
     * On success it saves the returned user module and finishes; on failure it toasts and stays on
     * the screen.
     */
    private void autoLogin(String phoneNumber, String newPassword) {
        ClueApi.login(this, phoneNumber, StringUtil.md5(new String[]{newPassword}), new GatewayCallback<UserBasicInfoResponse>() {
            @Override
            public void handleResponse(UserBasicInfoResponse response) {
                if (response.isSuccess()) {
                    toastIfResumed(R.string.reset_password_success);
                    user.saveUser(response.response.getModule());
                    finish();
                } else {
                    toastIfResumed(response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Underlines characters 10 to 22 of a fixed message and adds an empty ClickableSpan over the
     * same range. The tap handling is on the whole TextView, which opens the call confirmation.
     */
    private void initEmpty() {
        TextView tv = (TextView) findViewById(R.id.link_admin_tx);
        SpannableString spanString = new SpannableString("请联系管理员，电话：023-12345678");
        spanString.setSpan(new UnderlineSpan(), 10, 22, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan clickable = new ClickableSpan() {

            @Override
            public void onClick(View v) {

            }
        };
        spanString.setSpan(clickable, 10, 22, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(spanString);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call();
            }
        });
    }

    //拨打电话
    private void call() {
        // The negative button has no listener, so it only closes the dialog. The positive button
        // starts ACTION_CALL with a fixed tel: URI, which Android allows only with the CALL_PHONE
        // permission.
        new CustomAlertDialog.Builder(this).setTitle("提示").setMessage(
                "是否拨打电话？").setNegativeButton("否", null).setPositiveButton("拨打",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:02312345678"));
                        startActivity(intent);
                    }
                }).show();
    }
}
