/*
 * Detail screen for one ActiveScoreEntity, passed as a Serializable extra under "active_score".
 * onCreate reads the entity, finds the views, shows its title and renders its HTML contentText in
 * a WebView with JavaScript enabled.
 */
package com.aldelin.linkage.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.aldelin.linkage.R;
import com.aldelin.linkage.api.entity.ActiveScoreEntity;

public class ActiveScoreDetailActivity extends ActionBarActivity {

	private TextView mTitle;

	private WebView mWebView;

	private ActiveScoreEntity mActivityScore;

	public static Intent getIntent(Context context, ActiveScoreEntity scoreEntity) {
		Intent intent = new Intent(context, ActiveScoreDetailActivity.class);
		// With a null entity no extra is added; processIntent then reads null and initData returns
		// early, so the title and web view stay empty.
		if (scoreEntity != null) {
			intent.putExtra("active_score", scoreEntity);
		}
		return intent;
	}

	private void initData() {
		if (mActivityScore == null) {
			return;
		}
		mTitle.setText(mActivityScore.title);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("utf-8");
		// With a null base URL the HTML has no origin, so relative links in contentText have
		// nothing to resolve against.
		mWebView.loadDataWithBaseURL(null, mActivityScore.contentText, "text/html", "utf-8", null);
	}

	private void initView() {
		mTitle = (TextView) findViewById(R.id.tv_title);
		mWebView = (WebView) findViewById(R.id.webview);
	}

	public static void launch(Activity activity, ActiveScoreEntity scoreEntity) {
		activity.startActivity(getIntent(activity, scoreEntity));
	}

	private void processIntent(Intent intent) {
		mActivityScore = (ActiveScoreEntity) intent.getSerializableExtra("active_score");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_score_active_detail);
		processIntent(getIntent());
		//设置标题
		setTitle(R.string.active_score_detail);

		// Must run after setContentView has inflated the layout and before initData, which uses
		// the views found here.
		initView();
		initData();
	}
}
