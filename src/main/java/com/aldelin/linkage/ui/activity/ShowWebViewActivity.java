/*
 * Shows a web page in a WebView with JavaScript enabled. The "title" and "path" intent extras give
 * the bar title and the page address, and the left button closes the screen.
 */
package com.aldelin.linkage.ui.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.aldelin.linkage.R;

public class ShowWebViewActivity extends Activity {

	private String url = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_layout2);

		String title = getIntent().getStringExtra("title");
		url = getIntent().getStringExtra("path");
		
    TextView titleView = (TextView) findViewById(R.id.action_bar_title);
    titleView.setText(title);
    findViewById(R.id.left_btn).setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        finish();
      }
    });

		WebView webImage = (WebView) findViewById(R.id.image);

		final WebSettings settings = webImage.getSettings();
		settings.setJavaScriptEnabled(true);
		// Below API 16 the background is fully transparent. From API 16 on it is black with alpha
		// 1 of 255, which is almost transparent.
		if (Build.VERSION.SDK_INT < 16) {
			webImage.setBackgroundColor(0x00000000);
		} else {
			webImage.setBackgroundColor(Color.argb(1, 0, 0, 0));
		}
		settings.setDefaultTextEncodingName("UTF-8");
		webImage.loadUrl(url);
	}
}
