/*
 * Shows a weekly selection whose body is HTML held in the item's description. The HTML is rendered
 * in a WebView between a title and a formatted start date. When the page finishes loading, two
 * scripts are injected: one fits images to the width, and the other makes each image call the Java
 * object registered as "imagelistner" when tapped. That object opens ShowWebImageActivity for the
 * tapped image. The interface and the WebViewClient are installed before the content is loaded, so
 * both are in place for that load.
 */
package com.aldelin.linkage.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rey.material.widget.DrawableCenterTextView;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.entity.WeeklySelection;
import com.aldelin.linkage.util.DateFormatUtil;

import java.util.Date;

public class ChoiceImageDetailActivity extends ActionBarActivity implements View.OnClickListener {
    private WeeklySelection mData;
    private TextView textError;
    private LinearLayout notData;
    private DrawableCenterTextView reloadButton;
    private ScrollView dataView;
    private WebView mWebView;
    private TextView mDate;
    private TextView mTitle;
    private long mNoticeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The item comes from the "data" extra, which ChoiceListActivity sets for case type "2".
        mData = (WeeklySelection) intent.getSerializableExtra("data");
        setContentView(R.layout.activity_choice_detail);
        setTitle(mData.getTitle());
        initView();
        initData();
    }

    public class MyJavascriptInterface {
        private Context context;

        public MyJavascriptInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void openImage(String img) {
            System.out.println(img);
            Intent intent = new Intent();
            intent.putExtra("image", img);
            intent.setClass(context, ShowWebImageActivity.class);
            context.startActivity(intent);
            System.out.println(img);
        }
    }

    private class ImageWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            imgReset();//重置webview中img标签的图片大小
            // Click handlers are attached only after loading finishes, because they bind to img
            // elements that must already exist in the page.
            addImageClickListner();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    private void addImageClickListner() {
        // Sets each img's onclick to call window.imagelistner.openImage(this.src); the name must
        // stay equal to the one passed to addJavascriptInterface in initData.
        mWebView.loadUrl("javascript:(function(){" +
                "var objs = document.getElementsByTagName(\"img\"); " +
                "for(var i=0;i<objs.length;i++)  " +
                "{" +
                "    objs[i].onclick=function()  " +
                "    {  " +
                "        window.imagelistner.openImage(this.src);  " +
                "    }  " +
                "}" +
                "})()");
    }

    /**
     * 重置图片宽度
     */
    private void imgReset() {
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
        if (null != mData) {
            dataView.setVisibility(View.VISIBLE);
            notData.setVisibility(View.GONE);
            mTitle.setText(mData.getTitle());
            WebSettings mWebSettings = mWebView.getSettings();
            mWebSettings.setJavaScriptEnabled(true);
            mWebSettings.setDefaultTextEncodingName("utf-8");
            // Registered before loadDataWithBaseURL so that the page being loaded can reach the
            // object under the name "imagelistner".
            mWebView.addJavascriptInterface(new MyJavascriptInterface(this), "imagelistner");
            mWebView.setWebViewClient(new ImageWebViewClient());
            // Renders the description string itself as UTF-8 HTML instead of fetching a URL; the
            // base URL is null.
            mWebView.loadDataWithBaseURL(null, mData.getDescription(), "text/html", "utf-8", null);
            // The start time is passed to new Date, which treats it as milliseconds since the
            // epoch.
            mDate.setText(DateFormatUtil.dateFormat.format(new Date(mData.getStartTime())));
        }
    }

    private void initView() {
        dataView = (ScrollView) findViewById(R.id.sv_data);
        notData = (LinearLayout) findViewById(R.id.ll_reload);
        mTitle = (TextView) findViewById(R.id.tv_title);
        mWebView = (WebView) findViewById(R.id.webview);
        mDate = (TextView) findViewById(R.id.tv_date);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_reload: {
                break;
            }
        }
    }

}
