/*
 * Signs a user in with an account and password that are checked on the device before any network
 * call. onClick validates the fields in a fixed order and stops at the first failure with a toast.
 * When a network is available, login hashes the password with md5 and sends it through
 * ClueApi.login. A successful reply saves the returned user and closes the screen, and onResume
 * also closes it whenever a session already exists.
 */
package com.aldelin.linkage.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.UserBasicInfoResponse;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.util.NetworkUtil;
import com.aldelin.mobilelibrary.util.StringUtil;

public class LoginActivity extends ActionBarActivity implements
		View.OnClickListener
{

	private EditText mAccount;
	private EditText mPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		setTitle(R.string.login);
		mAccount = (EditText) findViewById(R.id.login_account);
		mPassword = (EditText) findViewById(R.id.login_password);
		findViewById(R.id.registe_btn).setOnClickListener(this);
		findViewById(R.id.login_btn).setOnClickListener(this);
		findViewById(R.id.login_reset_password).setOnClickListener(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Closes the screen on every resume once a session exists, so returning here while logged
		// in does not leave it open.
		if (user.isLogin())
		{
			finish();
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.login_btn:
				String account = mAccount.getText().toString().trim();
				String password = mPassword.getText().toString().trim();
				// The checks run in order and stop at the first failure: empty account, account
				// not exactly 11 characters, empty password, then password shorter than 6
				// characters. For example, a 10-character account stops at the second check.
				if (TextUtils.isEmpty(account))
				{
					toastIfResumed(R.string.login_empty_account);
					return;
				}
				else if (account.length() != 11)
				{
					toastIfResumed(R.string.login_error_account);
					return;
				}
				if (TextUtils.isEmpty(password))
				{
					toastIfResumed(R.string.login_empty_password);
					return;
				}
				else if (password.length() < 6)
				{
					toastIfResumed(R.string.login_error_password);
					return;
				}
				// The request is sent only when a network is available; otherwise the network
				// message is shown instead.
				if (NetworkUtil.isNetworkAvailable(LoginActivity.this))
				{
					login(account, password);
				}
				else
				{
					toastIfResumed(R.string.errcode_network_unavailable);
				}
				break;
			case R.id.registe_btn:
			{
				Intent intent = new Intent(LoginActivity.this,
						RegisterActivity.class);
				startActivity(intent);
			}
				break;
			case R.id.login_reset_password:

				Intent intent = new Intent(LoginActivity.this,
						ResetPasswordActivity.class);
				startActivity(intent);
				break;
		}
	}

	private void login(String account, String password)
	{
		// Only the md5 of the trimmed password is passed to ClueApi.login, never the typed text.
		password = StringUtil.md5(password);
		ClueApi.login(LoginActivity.this, account, password,
				new GatewayCallback<UserBasicInfoResponse>()
		{
			@Override
			public void handleResponse(UserBasicInfoResponse result)
			{
				// On success the returned user is saved before finishing, so the next screen
				// already sees the new session.
				if (result.isSuccess())
				{
					toastIfResumed(R.string.login_success);
					user.saveUser(result.response.getModule());
					LoginActivity.this.finish();
				}
				else
				{
					toastIfResumed(result.getErrorMessage());
				}
			}

			@Override
			public void onError(ApiException error)
			{
				super.onError(error);
				toastIfResumed(error.getDescription());
			}
		});
	}
}
