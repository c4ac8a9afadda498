/*
 * Shows the points rules for the user's selected area as HTML in a WebView. getInfo reads the
 * area's departmentNo; with none set it opens SelectAreaActivity and closes, otherwise it requests
 * the rule detail. The returned HTML is stored in mData, and initData loads it. After each page
 * finishes loading, RuleWebViewClient runs imgReset so that images scale to the view's width.
 */
package com.aldelin.linkage.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.aldelin.linkage.App;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.PointsRuleResponse;
import com.aldelin.linkage.util.ToastUtil;
import com.aldelin.mobilelibrary.b.ApiException;

public class ScoreRuleActivity extends ActionBarActivity {
    private TextView mTextView;
    private WebView mMsg;
    private String mData;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score_rule);
        needSession();
        setTitle(R.string.score_rule);
        mMsg = (WebView) findViewById(R.id.tv_msg);
        getInfo();

    }

    private void getInfo(){
        // Reads the area held by the App singleton; an empty or null departmentNo counts as no
        // area selected.
        String departmentNo = App.getInstance().getAreaEntity().departmentNo;

        if (TextUtils.isEmpty(departmentNo)) {
            startActivity(new Intent(this, SelectAreaActivity.class));
            ToastUtil.showToast(this, R.string.module_select_area);
            // Finishing right after starting the area picker keeps this screen from staying behind
            // it.
            finish();
        } else {
            ClueApi.searchPointRuleDetail(this,departmentNo, new GatewayCallback<PointsRuleResponse>() {
                @Override
                public void handleResponse(PointsRuleResponse pointsRuleResponse) {
                    if (!isFinishing()) {
                        if (pointsRuleResponse.isSuccess()) {
                            // ruleDetail holds the HTML body that initData loads.
                            mData = pointsRuleResponse.response.getModule().ruleDetail ;
                            initData();
                        } else {
                            ToastUtil.showToast(ScoreRuleActivity.this,
                                pointsRuleResponse.getErrorMessage());
                        }
                    }
                }

                @Override public void onError(ApiException ex) {
                    super.onError(ex);
                    ToastUtil.showToast(ScoreRuleActivity.this, ex.getDescription());
                }

            });
        }
    }

    /**
     * 图片自适应
     */
    private void imgReset() {
        // Injects a script that caps each img element at 100% width with auto height, so images
        // keep their aspect ratio; this needs JavaScript, which initData enables before loading.
        mMsg.loadUrl(
            "javascript:(function(){" + "var objs = document.getElementsByTagName('img'); " + "for(var i=0;i<objs.length;i++)  " + "{"
                + "var img = objs[i];       " + "img.style.maxWidth = '100%'; img.style.height = 'auto';  " + "}" + "})()");
    }

    private void initData() {
        if (mData != null) {
            WebSettings webSettings = mMsg.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDefaultTextEncodingName("utf-8");

            mMsg.setWebViewClient(new RuleWebViewClient());

            // Loads the HTML as UTF-8 with no base URL.
            mMsg.loadDataWithBaseURL(null, mData, "text/html", "utf-8", null);
        }
    }
    private class RuleWebViewClient extends WebViewClient {
        @Override public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            /**
             * 重新适应webview 中图片的大小*/
            imgReset();
        }

        /**
         * Loading the URL in the same view and returning true keeps link navigation inside this
         * WebView.
         */
        @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
