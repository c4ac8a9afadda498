/*
 * Shows one operation notice fetched by id, with a share button and a reload panel for failures.
 * onCreate reads the id, binds the views and calls getInfo, which checks connectivity before
 * asking ClueApi. Success adds the share action and renders the title, HTML body and date. A
 * failure swaps the content scroll view for an error panel whose reload button calls getInfo
 * again. After the page loads, the WebView gets the same resize and image-click scripts, with
 * clicks sent through a JavaScript bridge to ShowWebImageActivity.
 */
package com.aldelin.linkage.ui.activity;

import android.app.Activity;
import android.content.Context;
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
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.NoticeVo;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.NoticeResponse;
import com.aldelin.linkage.dialog.InviteShare;
import com.aldelin.linkage.util.DateFormatUtil;
import com.aldelin.linkage.util.ToastUtil;
import com.aldelin.linkage.widget.ActionBarHost;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.util.NetworkUtil;

import java.util.Date;

/**
 * 运营公告详情
 */
public class OperationNoticeDetailActivity extends ActionBarActivity implements android.view.View.OnClickListener {
    private TextView mTitle;
    private WebView mWebView;
    private TextView mDate;
    /**
     * Null until a response succeeds; the share listener reads it.
     */
    private NoticeVo mData;
    private long mNoticeId;
    private ScrollView dataView;
    private LinearLayout notData;
    private DrawableCenterTextView reloadButton;
    private TextView textError;
    /**
     * Shares shareUrl, title, list text and the id as a string with the tag "notice". It is
     * attached only in initRight, after mData is set, so mData is filled whenever it runs.
     */
    private View.OnClickListener mShareListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            InviteShare invite = new InviteShare(OperationNoticeDetailActivity.this, mData.shareUrl, mData.title, mData.listContentText, Long
                .toString(mData.id), null, "notice");
            invite.show();
        }
    };

    public static void launch(Activity activity, long noticeId) {
        activity.startActivity(getIntent(activity, noticeId));
    }

    /**
     * The "notice_id" key must match the one read in processIntent.
     */
    public static Intent getIntent(Context context, long noticeId) {
        Intent intent = new Intent(context, OperationNoticeDetailActivity.class);
        intent.putExtra("notice_id", noticeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id is read first because getInfo below depends on it.
        processIntent(getIntent());
        setContentView(R.layout.activity_operation_notice_detail);
        setTitle(R.string.notice_detail);
        initView();
        getInfo(mNoticeId);
    }

    private void processIntent(Intent intent) {
        mNoticeId = intent.getLongExtra("notice_id", -1l);
    }

    private void getInfo(Long id) {
        // -1 means no id was passed: toast and close without any request.
        if (id == -1) {
            ToastUtil.showToast(OperationNoticeDetailActivity.this, "该公告信息已被删除！");
            finish();
        } else {
            // When offline, the error panel is shown at once and no request is sent; the reload
            // button retries through this same check.
            if (!NetworkUtil.isNetworkAvailable(OperationNoticeDetailActivity.this)) {
                showErrorView(getString(R.string.errcode_network_unavailable));
                return;
            }
            ClueApi.getOperationNotice(this, id, new GatewayCallback<NoticeResponse>() {

                @Override
                public void handleResponse(NoticeResponse data) {
                    if (isFinishing()) return;
                    if (data.isSuccess()) {
                        mData = data.response.getModule();
                        // The share button is added only once data exists, because its listener
                        // reads mData.
                        initRight();
                        initData();
                    } else {
                        // Server-side failure shows the error panel with the server's message.
                        showErrorView(data.getErrorMessage());
                    }
                }

                @Override
                public void onError(ApiException exception) {
                    super.onError(exception);
                    showErrorView(exception.getDescription());
                }
            });
        }
    }

    private void initView() {
        dataView = (ScrollView) findViewById(R.id.sv_data);
        notData = (LinearLayout) findViewById(R.id.ll_reload);
        mTitle = (TextView) findViewById(R.id.tv_title);
        mWebView = (WebView) findViewById(R.id.webview);
        mDate = (TextView) findViewById(R.id.tv_date);
    }

    private void initRight() {
        addRightButton(new ActionBarHost.ActionItem(R.drawable.share_aboutus_icon, mShareListener));

    }

    private void initData() {
        if (mData != null) {
            // Shows the content and hides the error panel, undoing an earlier showErrorView after
            // a successful reload.
            dataView.setVisibility(View.VISIBLE);
            notData.setVisibility(View.GONE);

            String title = mData.title;
            // The same cut as the list: titles over 30 characters keep 29 plus "...".
            if (title.length() > 30) {
                title = title.substring(0, 29) + "...";
            }
            mTitle.setText(title);
            WebSettings webSettings = mWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDefaultTextEncodingName("utf-8");
            // The bridge is registered before loading so the scripts injected in onPageFinished
            // can call openImage.
            mWebView.addJavascriptInterface(new MyJavascriptInterface(this), "imagelistner");
            mWebView.setWebViewClient(new PageWebViewClient());
            mWebView.loadDataWithBaseURL(null, mData.contentText, "text/html", "utf-8", null);
            // publishDate is taken as epoch milliseconds and formatted with dateFormat.
            mDate.setText(DateFormatUtil.dateFormat.format(new Date(mData.publishDate)));
        }
    }

    // 注入js函数监听 获取webview中点击的img
    private void addImageClickListner() {
        // 这段js函数的功能就是，遍历所有的img几点，并添加onclick函数，在还是执行的时候调用本地接口传递url过去
        mWebView.loadUrl("javascript:(function(){" + "var objs = document.getElementsByTagName(\"img\"); "
            + "for(var i=0;i<objs.length;i++)  " + "{" + "    objs[i].onclick=function()  " + "    { "
            + "         window.imagelistner.openImage(this.src);  " + // 通过js代码找到标签为img的代码块，设置点击的监听事件与本地java接口映射，其余的参数for
            // 当前img的url地址
            "    }  " + "}" + "})()");
    }

    // js通信接口
    public class MyJavascriptInterface {

        private Context context;

        public MyJavascriptInterface(Context context) {
            this.context = context;
        }

        /**
         * Called from page JavaScript on the WebView's bridge thread with the clicked img's src,
         * which is passed on under the "image" extra.
         */
        @android.webkit.JavascriptInterface
        public void openImage(String img) {
            System.out.println(img);
            Intent intent = new Intent();
            intent.putExtra("image", img);// "图片的路径"
            intent.setClass(context, ShowWebImageActivity.class);
            context.startActivity(intent);
            System.out.println(img);
        }
    }

    private class PageWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // Resizes images and then attaches click handlers, both after the DOM exists.
            super.onPageFinished(view, url);
            imgReset();// 重置webview中img标签的图片大小
            addImageClickListner();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 跳转到外部页面时不再向其暴露本地接口
            view.removeJavascriptInterface("imagelistner");
            // Loads the link in this WebView after removing the bridge; true marks the navigation
            // as handled by the app.
            view.loadUrl(url);
            return true;
        }

    }

    // 对图片进行重置大小，宽度就是手机屏幕宽度，高度根据宽度比便自动缩放
    private void imgReset() {
        // Caps images at the page width with auto height: an 800x600 image in a 400px-wide view
        // shows at 400x300.
        mWebView.loadUrl("javascript:(function(){" + "var objs = document.getElementsByTagName('img'); "
            + "for(var i=0;i<objs.length;i++)  " + "{" + "var img = objs[i];       " + "img.style.maxWidth = '100%'; img.style.height = 'auto';  "
            + "}" + "})()");
    }

    /**
     * 显示错误层，单击重新加载
     * 
     * @param errorMessage
     */
    private void showErrorView(String errorMessage) {
        // The toast shows only while resumed, but the panel swap always happens, so the error text
        // stays on screen either way.
        toastIfResumed(errorMessage);
        dataView.setVisibility(View.GONE);
        notData.setVisibility(View.VISIBLE);
        textError = (TextView) findViewById(R.id.tv_error);
        textError.setText(errorMessage);
        reloadButton = (DrawableCenterTextView) findViewById(R.id.btn_reload);
        // The activity itself handles the click, in onClick.
        reloadButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only btn_reload is handled; it reruns getInfo with the same id, connectivity check
        // included.
        switch (v.getId()) {
            case R.id.btn_reload:
                getInfo(mNoticeId);
                break;

            default:
                break;
        }
    }
}
