/*
 * Shows one weekly selection as a web page loaded from the item's link URL. onCreate reads the
 * item from the "data" extra, sets the title from it, looks up the views, adds a share button to
 * the action bar, then configures and loads the WebView. That order matters: initData uses
 * mWebView and notData, which initView fills only after setContentView has inflated the layout.
 * Each finished page gets a script that shrinks images to the screen width, and the share button
 * opens an InviteShare dialog built from the item.
 */
package com.aldelin.linkage.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rey.material.widget.DrawableCenterTextView;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.entity.WeeklySelection;
import com.aldelin.linkage.dialog.InviteShare;
import com.aldelin.linkage.util.HtmlUtil;
import com.aldelin.linkage.widget.ActionBarHost;

public class ChoiceHtmlDetailActivity extends ActionBarActivity implements View.OnClickListener {
    private WeeklySelection mData;
    private TextView textError;
    private LinearLayout notData;
    private DrawableCenterTextView reloadButton;
    private ScrollView dataView;
    private WebView mWebView;
    private TextView mDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The item comes from the "data" extra, which ChoiceListActivity sets when it opens this
        // screen for case type "1".
        mData = (WeeklySelection) intent.getSerializableExtra("data");
        setContentView(R.layout.activity_choice_html_detail);
        setTitle(mData.getTitle());
        initView();
        initRight();
        initData();
    }

    /**
     * 重置图片宽度
     */
    private void imgReset() {
        // Runs an inline script in the current page that caps every img at 100% of its container's
        // width and sets its height to auto, so the aspect ratio is kept; the img elements must
        // already exist, which is why onPageFinished calls it.
        mWebView.loadUrl("javascript:(function(){" +
                "var objs = document.getElementsByTagName('img'); " +
                "for(var i=0;i<objs.length;i++)  " +
                "{" +
                "var img = objs[i];       " +
                "img.style.maxWidth = '100%'; img.style.height = 'auto';  " +
                "}" +
                "})()");
    }

    private void initData() {
        // The WebView is set up only when an item was received; the reload layout is hidden
        // because a page is about to be shown.
        if (null != mData) {
            notData.setVisibility(View.GONE);
            WebSettings mWebSettings = mWebView.getSettings();
            // JavaScript must be on, or the javascript: URL that imgReset loads would not run.
            mWebSettings.setJavaScriptEnabled(true);
            mWebSettings.setDefaultTextEncodingName("utf-8");
            mWebView.setWebViewClient(new HtmlWebViewClient());
            mWebView.loadUrl(mData.getLinkUrl());
        }
    }

    private void initRight() {
        addRightButton(new ActionBarHost.ActionItem(R.drawable.share_aboutus_icon, mShareListener));
    }

    private void initView() {
        notData = (LinearLayout) findViewById(R.id.ll_reload);
        mWebView = (WebView) findViewById(R.id.webview);
    }

    private void showErrorView(String errorMessage) {
        toastIfResumed(errorMessage);
        dataView.setVisibility(View.GONE);
        notData.setVisibility(View.VISIBLE);
        textError = (TextView) findViewById(R.id.tv_error);
        textError.setText(errorMessage);
        reloadButton = (DrawableCenterTextView) findViewById(R.id.btn_reload);
        reloadButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_reload: {
                break;
            }
        }
    }

    private View.OnClickListener mShareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The description is stripped of HTML tags so the share dialog receives plain text,
            // while the share URL and title are passed as they are.
            InviteShare share = new InviteShare(ChoiceHtmlDetailActivity.this, mData.getShareUrl(),
                    mData.getTitle(), HtmlUtil.stripHtml(mData.getDescription()), "", null, "notice");
            share.show();
        }
    };

    private class HtmlWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Resizing runs after every finished page, including pages reached by following links
            // through shouldOverrideUrlLoading.
            imgReset();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads each followed link in this same WebView and returns true, so the link does not
            // leave this screen.
            view.loadUrl(url);
            return true;
        }
    }

}
