/*
 * About screen that shows the app version, a disclaimer dialog, and a row that opens the user
 * agreement in ShowWebViewActivity. Clicks on all rows go through the single onClick switch on the
 * view id.
 */
package com.aldelin.linkage.ui.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.aldelin.linkage.R;
import com.aldelin.linkage.dialog.CustomAlertDialog;
import com.aldelin.linkage.util.AppVersionUtil;
import com.aldelin.linkage.util.ToastUtil;

public class AboutActivity extends ActionBarActivity implements View.OnClickListener {

	/**
	 * Built on first use and then kept, so repeated taps show the same dialog instance.
	 */
	private Dialog mDisclaimerDialog;

	private void showDisclaimerDialog() {
		if (mDisclaimerDialog == null) {
			CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
			builder.setTitle(R.string.disclaimer);
			builder.setMessage(R.string.register_agreement_msg);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.ok, null);
			mDisclaimerDialog = builder.create();
		}
		mDisclaimerDialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.about_score://应用评价
				try {
					// The market scheme asks an installed store app to open this package's page.
					// If nothing can handle it, startActivity throws ActivityNotFoundException and
					// a toast is shown instead.
					Uri uri1 = Uri.parse("market://details?id=" + getPackageName());
					Intent intent1 = new Intent(Intent.ACTION_VIEW, uri1);
					intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent1);
				} catch (ActivityNotFoundException e) {
					ToastUtil.showToast(this, R.string.errcode_app_not_found);
				}
				break;
			case R.id.disclaimer://免责声明
				showDisclaimerDialog();
				break;
			case R.id.about_protol://用户协议
				Intent intent = new Intent(this, ShowWebViewActivity.class);
				intent.putExtra("path", "http://appstore.example/user_agreement.html");
				intent.putExtra("title", "用户协议及隐私政策");
				startActivity(intent);
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		setTitle(R.string.about_us);

		findViewById(R.id.about_score).setOnClickListener(this);
		// The listener is attached, but the row is then hidden, so the rating entry cannot be
		// tapped from this screen.
		findViewById(R.id.about_score).setVisibility(View.GONE);
		findViewById(R.id.disclaimer).setOnClickListener(this);
		TextView versionTextView = (TextView) findViewById(R.id.version);
		// The app version string fills the placeholder in the about_version_format resource.
		versionTextView.setText(String.format(getString(R.string.about_version_format), AppVersionUtil.getAppVersion(getApplicationContext())));

		findViewById(R.id.about_protol).setOnClickListener(this);
	}
}
