/*
 * Both launch overloads pack the page into intent extras, and onCreate reads them back. The title
 * goes to the action bar and the URL to a WebView that is the whole content view. Only when share
 * is true do the share link, title and description feed an InviteShare dialog opened from a right
 * action button.
 */
package com.aldelin.linkage.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.aldelin.linkage.R;
import com.aldelin.linkage.dialog.InviteShare;
import com.aldelin.linkage.widget.ActionBarHost;

/**
 * A web page with the app's action bar; with share, a share button offers the page's share link.
 */
public class BrowserActivity extends ActionBarActivity {

    public static void launch(FragmentActivity activity, String title, String url) {
        // Without sharing, shareUrl and description stay null, and onCreate never reads them in
        // that case.
        launch(activity, title, url, null, null, false);
    }

    public static void launch(FragmentActivity activity, String title, String url, String shareUrl,
                              String description, boolean share) {
        Intent intent = new Intent(activity, BrowserActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        intent.putExtra("shareUrl", shareUrl);
        intent.putExtra("description", description);
        intent.putExtra("share", share);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        // Final so the click listener can read the share extras when the button is tapped, after
        // onCreate has returned.
        final Intent intent = getIntent();
        setTitle(intent.getStringExtra("title"));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        // A plain WebViewClient keeps navigation inside this WebView instead of handing links to
        // an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(intent.getStringExtra("url"));
        if (intent.getBooleanExtra("share", false)) {
            addRightButton(new ActionBarHost.ActionItem(R.drawable.share_aboutus_icon, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The share reuses the page title as its own title.
                    new InviteShare(BrowserActivity.this, intent.getStringExtra("shareUrl"),
                            intent.getStringExtra("title"), intent.getStringExtra("description"), null, null,
                            "notice").show();
                }
            }));
        }
    }
}
