/*
 * Shows the user's invitation QR code and lets them share an invite or enter someone else's invite
 * code. initView chooses between the remote QR image and a local default image, and wires both
 * buttons to onClick(View). The code-entry button opens a dialog whose button comes back through
 * onClick(DialogInterface, int), which checks the typed text before inputCode sends it with
 * ClueApi.addInviteCode. A successful reply sets the user's invite state to 1 and hides the entry
 * button.
 */
package com.aldelin.linkage.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldelin.linkage.App;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.response.BooleanResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.dialog.CustomAlertDialog;
import com.aldelin.linkage.dialog.InviteShare;
import com.aldelin.linkage.util.ToastUtil;
import com.aldelin.linkage.widget.RemoteImageView;
import com.aldelin.mobilelibrary.b.ApiException;

public class InviteFriendsActivity extends ActionBarActivity implements
		DialogInterface.OnClickListener, View.OnClickListener
{
	/**
	 * Holds the input field of the most recently built entry dialog; it stays null until
	 * showEnterDialog has run, and both the dialog callback and inputCode read it.
	 */
	private EditText tv_input;
	private TextView tv_code;
	private Button mState;
	private Button mInvite;
	private ImageView defaultImg;
	/**
	 * Remote QR image; the local custom_ercode drawable is shown both while it loads and when
	 * loading fails.
	 */
	private RemoteImageView ercode;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invitation_friends);
		needSession();
		setTitle(getString(R.string.invite_friends_title));
		initView();
	}

	private void initView()
	{
		tv_code = (TextView) findViewById(R.id.tv_code);
		ercode = (RemoteImageView) findViewById(R.id.ercode);
		ercode.setDefaultImageResource(R.drawable.custom_ercode);
		ercode.setErrorImageResource(R.drawable.custom_ercode);
		mState = (Button) findViewById(R.id.btn_code);
		mInvite = (Button) findViewById(R.id.btn_invitation);
		defaultImg = (ImageView) findViewById(R.id.default_code);
		// A non-empty qRCode on the current area entity selects the remote image, otherwise the
		// plain default image is shown in its place.
		if (!TextUtils.isEmpty(App.getInstance().getAreaEntity().qRCode))
		{
			ercode.setImageUri(App.getInstance().getAreaEntity().qRCode);
			defaultImg.setVisibility(View.GONE);
			ercode.setVisibility(View.VISIBLE);
		}
		else
		{
			defaultImg.setVisibility(View.VISIBLE);
			ercode.setVisibility(View.GONE);
			ercode.setImageResource(R.drawable.custom_ercode);
		}

		// The invite code is appended after the label text; with no code, only the label is shown.
		if (!TextUtils.isEmpty(user.getInviteCode()))
		{
			tv_code.setText(getString(R.string.my_invitation_code)
					+ user.getInviteCode());
		}
		else
		{
			tv_code.setText(R.string.my_invitation_code);
		}
		if (user.getInviteState() == 1)
		{
			mState.setVisibility(View.GONE);
		}
		else
		{
			mState.setVisibility(View.VISIBLE);
		}
		tv_code.setVisibility(View.GONE);
		mState.setVisibility(View.GONE);
		mState.setOnClickListener(this);
		mInvite.setOnClickListener(this);
	}

	private void inputCode()
	{
		// The trimmed text is sent as is, so the caller must already have rejected an empty value.
		ClueApi.addInviteCode(this, user.getId(),
				tv_input.getText().toString().trim(),
				new GatewayCallback<BooleanResponse>()
		{
			@Override
			public void handleResponse(BooleanResponse result)
			{
				// The reply can arrive after the screen has closed, so a finishing activity is
				// left untouched.
				if (isFinishing())
				{
					return;
				}
				// Success needs both a successful call and a true module value; setting invite
				// state 1 and hiding the entry button keeps the screen in step with the stored
				// user.
				if (result.isSuccess()
						&& result.response.getModule().booleanValue())
				{
					ToastUtil.showToast(InviteFriendsActivity.this, "邀请成功!");
					user.setInviteState(1);
					mState.setVisibility(View.GONE);
				}
				else toastIfResumed(result.getErrorMessage());
			}

			@Override
			public void onError(ApiException error)
			{
				super.onError(error);
				toastIfResumed(error.getDescription());
			}
		});
	}

	private void showEnterDialog()
	{
		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
		View view = LayoutInflater.from(this).inflate(
				R.layout.view_enter_invitation_code_dialog,
				null);
		tv_input = (EditText) view.findViewById(R.id.tv_input);
		// Limits typed characters to those in the letters_and_numbers string resource, which is
		// read again each time the listener asks.
		tv_input.setKeyListener(new DigitsKeyListener()
		{
			@Override
			protected char[] getAcceptedChars()
			{
				char[] value = getResources().getString(
						R.string.letters_and_numbers).toCharArray();
				return value;
			}

			@Override
			public int getInputType()
			{
				return InputType.TYPE_TEXT_VARIATION_PASSWORD;
			}
		});
		builder.setCustomView(view);
		// The dialog's only button reports back through onClick(DialogInterface, int) on this
		// activity.
		builder.setNegativeButton(R.string.ok, this);
		builder.setCancelable(true);
		builder.setCanceledOnTouchOutside(true);
		builder.create().show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (!TextUtils.isEmpty(tv_input.getText().toString().trim()))
		{
			inputCode();
		}
		else
		{
			ToastUtil.showToast(this, "邀请码不能为空!");
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.btn_code)
		{
			showEnterDialog();
		}
		else if (v.getId() == R.id.btn_invitation)
		{
			// Sharing is refused while the app-wide user has no invite code.
			if (TextUtils.isEmpty(App.getInstance().getUser().getInviteCode()))
			{
				ToastUtil.showToast(this, "您暂未获取到邀请码，请重新登录！");
			}
			else
			{
				new InviteShare(this, null, null, null, null, null, "invite").show();
			}
		}
	}
}
