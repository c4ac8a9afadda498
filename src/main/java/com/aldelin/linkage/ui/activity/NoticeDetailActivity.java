/*
 * Shows one notice fetched by id. onCreate reads the info type and id from the launch intent,
 * picks a title, binds the views, then asks ClueApi for the notice. A successful response whose
 * notice is not deleted fills the title, renders the HTML body in a WebView and inflates one
 * clickable thumbnail per image attachment. A deleted one posts a Progress event carrying its type
 * and id and closes the screen. Once the page finishes loading, injected scripts shrink images to
 * the view width and send image taps through the JavaScript bridge to ShowWebImageActivity.
 */
package com.aldelin.linkage.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.AttachFile;
import com.aldelin.linkage.api.entity.InformationVo;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.InformationResponse;
import com.aldelin.linkage.event.Progress;
import com.aldelin.linkage.util.DateFormatUtil;
import com.aldelin.linkage.util.ToastUtil;
import com.aldelin.linkage.widget.RemoteImageView;
import com.aldelin.mobilelibrary.b.ApiException;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;

/**
 * 消息公告详情
 */
public class NoticeDetailActivity extends ActionBarActivity {
    private TextView mTitle;
    private WebView mMsg;
    private TextView mDate;
    private LinearLayout mPics;
    /**
     * Holds the module from the last successful response; initData does nothing while it is still
     * null.
     */
    private InformationVo mData;
    /**
     * Read from the intent in processIntent; -1 when the extra is absent, which falls through
     * every title branch.
     */
    private int mInfoType;
    /**
     * Read from the intent in processIntent; -1 when the extra is absent, which getInfo treats as
     * a deleted notice.
     */
    private long mNoticeId;

    public static void launch(Activity activity, int infoType, long noticeId) {
        activity.startActivity(getIntent(activity, infoType, noticeId));
    }

    /**
     * The extra keys "notice_infotype" and "notice_id" must match the keys read back in
     * processIntent.
     */
    public static Intent getIntent(Context context, int infoType, long noticeId) {
        Intent intent = new Intent(context, NoticeDetailActivity.class);
        intent.putExtra("notice_infotype", infoType);
        intent.putExtra("notice_id", noticeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_detail);
        // Must run before the title choice and getInfo, since both read the fields it sets.
        processIntent(getIntent());
        // Info types 1, 4 and 10 each get their own title; any other value, including -1, keeps
        // the default title.
        if (mInfoType == 1) {
            setTitle(R.string.notice_detail);
        } else if (mInfoType == 4) {
            setTitle(R.string.module_propaganda);
        } else if (mInfoType == 10) {
            setTitle("创城在线");
        }
        // Views are bound before the request so the response callback can fill them.
        initView();
        getInfo(mNoticeId);
    }

    private void processIntent(Intent intent) {
        mInfoType = intent.getIntExtra("notice_infotype", -1);
        mNoticeId = getIntent().getLongExtra("notice_id", -1l);
    }

    private void getInfo(Long id) {
        // The boxed Long is unboxed for this comparison; -1 means no id was passed, so the screen
        // toasts and closes without any request.
        if (id == -1) {
            ToastUtil.showToast(NoticeDetailActivity.this, "该信息已被删除！");
            finish();
        } else {
            ClueApi.getNoticeDetail(this, id, new GatewayCallback<InformationResponse>() {

                @Override
                public void handleResponse(InformationResponse data) {
                    // A response arriving after the user has left is dropped, so no views of a
                    // finishing activity are touched.
                    if (isFinishing()) return;
                    if (data.isSuccess()) {
                        mData = data.response.getModule();
                        // delState 1 is handled as deleted: the Progress event lets a listening
                        // list drop the row with this id before this screen closes.
                        if (mData.information.delState == 1) {
                            ToastUtil.showToast(NoticeDetailActivity.this, R.string.info_deleted_remind);
                            Progress checkProgress = new Progress();
                            checkProgress.infoType = mData.information.infoType;
                            checkProgress.noticeId = mData.information.id;
                            EventBus.getDefault().post(checkProgress);
                            finish();
                        } else {
                            initData();
                        }
                    } else {
                        // A server-side failure only toasts, and only while resumed; the screen
                        // stays open with its views unfilled.
                        toastIfResumed(data.getErrorMessage());
                    }
                }

                @Override
                public void onError(ApiException exception) {
                    // The base callback handles the exception first, then the description is
                    // toasted if the screen is resumed.
                    super.onError(exception);
                    toastIfResumed(exception.getDescription());
                }
            });
        }
    }

    private void initView() {
        mTitle = (TextView) findViewById(R.id.tv_title);
        mMsg = (WebView) findViewById(R.id.tv_msg);
        mDate = (TextView) findViewById(R.id.tv_date);
        mPics = (LinearLayout) findViewById(R.id.ll_pics);
    }

    /**
     * Fills the views from mData, so call it only after a successful response. JavaScript is
     * enabled and the bridge is registered under "imagelistner" before the HTML loads, so the
     * scripts injected in onPageFinished can call openImage.
     */
    @SuppressLint("JavascriptInterface")
    private void initData() {
        if (mData != null) {
            mTitle.setText(mData.information.title);
            WebSettings webSettings = mMsg.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDefaultTextEncodingName("utf-8");

            mMsg.addJavascriptInterface(new MyJavascriptInterface(this), "imagelistner");
            mMsg.setWebViewClient(new PageWebViewClient());
            // A null base URL loads the HTML string as given; when it finishes,
            // PageWebViewClient.onPageFinished injects the scripts.
            mMsg.loadDataWithBaseURL(null, mData.information.contentText, "text/html", "utf-8", null);

            // publishDate is taken as epoch milliseconds; the text is set, but the date view is
            // then hidden.
            mDate.setText(DateFormatUtil.dateMinuteFormat.format(new Date(mData.information.publishDate)));
            mDate.setVisibility(View.GONE);
            // The picture row stays visible only when the notice flags image attachments and the
            // list is non-null and non-empty; otherwise it is hidden.
            if (mData.hasImgAttach) {
                if (mData.imgAttachFiles != null && mData.imgAttachFiles.size() > 0) {
                    for (AttachFile file : mData.imgAttachFiles) {
                        View view = LayoutInflater.from(this).inflate(R.layout.item_net_image, null);
                        RemoteImageView remoteImageView = (RemoteImageView) view.findViewById(R.id.image);
                        // Backslashes become forward slashes, so a path such as a\b.jpg is loaded
                        // as a/b.jpg.
                        remoteImageView.setImageUri(file.physicsFullFileName.replace("\\", "/"));
                        mPics.addView(view);
                        // The final copy lets the click listener capture this iteration's file.
                        final AttachFile attachFile = file;
                        view.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Opens the same normalized path under the "image" extra, the key
                                // that openImage also uses.
                                Intent intent = new Intent();
                                // "图片的路径"
                                intent.putExtra("image", attachFile.physicsFullFileName.replace("\\", "/"));
                                intent.setClass(NoticeDetailActivity.this, ShowWebImageActivity.class);
                                startActivity(intent);
                            }
                        });
                    }
                } else {
                    mPics.setVisibility(View.GONE);
                }
            } else {
                mPics.setVisibility(View.GONE);
            }
        }
    }

    // 注入js函数监听 获取webview中点击的img
    private void addImageClickListner() {
        // 这段js函数的功能就是，遍历所有的img几点，并添加onclick函数，在还是执行的时候调用本地接口传递url过去
        mMsg.loadUrl("javascript:(function(){" + "var objs = document.getElementsByTagName(\"img\"); "
            + "for(var i=0;i<objs.length;i++)  " + "{" + "    objs[i].onclick=function()  " + "    { "
            + "         window.imagelistner.openImage(this.src);  " + // 通过js代码找到标签为img的代码块，设置点击的监听事件与本地java接口映射，其余的参数ding为当前img的url地址
            "    }  " + "}" + "})()");
    }

    // js通信接口
    public class MyJavascriptInterface {

        /**
         * Context used to start the image screen from the bridge.
         */
        private Context context;

        public MyJavascriptInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void openVideo(String url) {

        }

        /**
         * Called from page JavaScript with the clicked img's src. JavascriptInterface methods run
         * on the WebView's bridge thread, not the UI thread; this one only builds an Intent and
         * starts it through the stored context.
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
            // Images are resized first, then click handlers are attached; both scripts need the
            // loaded DOM, which is why they run here and not right after loadDataWithBaseURL.
            super.onPageFinished(view, url);
            imgReset();// 重置webview中img标签的图片大小
            addImageClickListner();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 跳转到外部页面时不再向其暴露本地接口
            view.removeJavascriptInterface("imagelistner");
            // The link is loaded in this same WebView; returning true tells WebView the app
            // handled the navigation, and the bridge was removed just before so the new page
            // cannot reach it.
            view.loadUrl(url);
            return true;
        }

    }

    // 对图片进行重置大小，宽度就是手机屏幕宽度，高度根据宽度比便自动缩放
    private void imgReset() {
        // Caps each img at 100% of the page width with auto height, so the aspect ratio holds: a
        // 1200x800 image in a 400px-wide view shows at about 400x267.
        mMsg.loadUrl("javascript:(function(){" + "var objs = document.getElementsByTagName('img'); " + "for(var i=0;i<objs.length;i++)  " + "{"
                + "var img = objs[i];       " + "img.style.maxWidth = '100%'; img.style.height = 'auto';  " + "}" + "})()");
    }

}
