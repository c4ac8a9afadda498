/*
 * Shows the details of a points-mall commodity passed as a Serializable CommodityConfig under
 * "info", with an Intent built by getIntent and started by launch. onCreate reads the extra before
 * inflating the layout, binds the views, then fills them from that object. The OK button opens
 * ScoreMallPurchaseDetailActivity for the same commodity. getInfo checks the id and the network,
 * then calls ClueApi.getGoodsConfig and either redraws the details or swaps to the error panel
 * with a message.
 */
package com.aldelin.linkage.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rey.material.widget.DrawableCenterTextView;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.CommodityConfig;
import com.aldelin.linkage.api.response.CommodityVoResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.util.ToastUtil;
import com.aldelin.linkage.widget.RemoteImageView;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.util.NetworkUtil;

public class ScoreMallDetailActivity extends ActionBarActivity implements
        View.OnClickListener {
    private long mCommodityId;
    private RemoteImageView imageView;
    private TextView tv_type, tv_exchange, tv_integral, tv_stock, tv_details;
    private ImageView iv_ok;

    private CommodityConfig commodityConfig;
    private TextView textError;
    private DrawableCenterTextView reloadButton;
    private LinearLayout notData;
    private ScrollView dataView;
    /**
     * An id of -1 marks a deleted commodity: a toast, then the screen closes. With no network the
     * error panel is shown and no request is made. On success the views are redrawn from the
     * commodityConfig field.
     */
    private void getInfo(Long mLCommodityId) {
        // The Long is unboxed for this comparison, so a null id throws.
        if (mLCommodityId == -1) {
            ToastUtil.showToast(this,"该商品信息已被删除！");
            finish();
            return;
        }
        if (!NetworkUtil.isNetworkAvailable(this)) {
            showErrorView(getString(R.string.errcode_network_unavailable));
            return;
        }
        ClueApi.getGoodsConfig(this, mLCommodityId, new GatewayCallback<CommodityVoResponse>() {

            @Override
            public void handleResponse(CommodityVoResponse response) {
                // Skips view updates when the response arrives after the activity has begun
                // finishing.
                if (isFinishing())
                    return;
                if (response.isSuccess()) {
                    initData();
                } else {
                    showErrorView(response.getErrorMessage());
                }
            }

            @Override
            public void onError(ApiException e) {
                super.onError(e);
                showErrorView(e.getDescription());
            }
        });
    }
    /**
     * A static helper with its own parameters, so it does not replace the instance getIntent()
     * that onCreate reads; "activity_no" is added only for a non-null number.
     */
    public static Intent getIntent(Context context, CommodityConfig obj,
                                   String activityNo) {
        Intent intent = new Intent(context, ScoreMallDetailActivity.class);
        intent.putExtra("info", obj);
        if (activityNo != null) {
            intent.putExtra("activity_no", activityNo);
        }
        return intent;
    }

    /**
     * A null commodityConfig leaves the views as inflated; null image URL, name and comment fall
     * back to a default image and fixed texts.
     */
    private void initData() {
        if (commodityConfig != null) {
            dataView.setVisibility(View.VISIBLE);
            notData.setVisibility(View.GONE);
            if (commodityConfig.commodityImgUrl != null) {
                imageView.setImageUri(commodityConfig.commodityImgUrl);
            } else {
                imageView.setImageResource(R.drawable.default_image_loading);
            }
            tv_type.setText(commodityConfig.commodityName != null ? commodityConfig.commodityName : "无商品名");
            tv_integral.setText(commodityConfig.needPoint + "积分");
            // The exchanged count is total stock minus what is left, e.g. 100 total and 35
            // remaining shows "65已兑换".
            tv_exchange.setText((commodityConfig.totalStock - commodityConfig.remnantInventory)
                    + "已兑换");
            tv_stock.setText("库存" + commodityConfig.remnantInventory + "件");
            tv_details.setText(commodityConfig.commodityComment != null ? commodityConfig.commodityComment : "无商品简介");

        }
    }

    private void initView() {
        dataView = (ScrollView) findViewById(R.id.sv_data);
        notData = (LinearLayout) findViewById(R.id.ll_reload);
        imageView = (RemoteImageView) findViewById(R.id.imageView);
        tv_type = (TextView) findViewById(R.id.tv_type);
        tv_integral = (TextView) findViewById(R.id.tv_integral);
        tv_exchange = (TextView) findViewById(R.id.tv_exchange);
        tv_stock = (TextView) findViewById(R.id.tv_stock);
        tv_details = (TextView) findViewById(R.id.tv_details);
        iv_ok = (ImageView) findViewById(R.id.iv_ok);
        iv_ok.setOnClickListener(this);

    }

    public static void launch(Activity activity, CommodityConfig obj,
                              String activityNo) {
        activity.startActivity(getIntent(activity, obj, activityNo));
    }

    private void processIntent(Intent intent) {
        commodityConfig = (CommodityConfig) intent
                .getSerializableExtra("info");
    }

    /**
     * Hides the details, shows the reload panel with the message both as a toast and as text, and
     * sets this activity as the reload button's listener.
     */
    private void showErrorView(String msg) {
        toastIfResumed(msg);
        dataView.setVisibility(View.GONE);
        notData.setVisibility(View.VISIBLE);
        textError = (TextView) findViewById(R.id.tv_error);
        textError.setText(msg);
        reloadButton = (DrawableCenterTextView) findViewById(R.id.btn_reload);
        reloadButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_ok:
                // Does nothing until a commodity is loaded; the purchase screen gets an empty
                // activity number.
                if (commodityConfig != null) {
                    ScoreMallPurchaseDetailActivity.launch(this, commodityConfig, "");
                }
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        needSession();
        // The commodity is read before the layout is set, and initView must run before initData
        // because initData writes to the bound views.
        processIntent(getIntent());
        setContentView(R.layout.activity_score_mall_detail);
        setTitle(R.string.score_gift_detail);
        initView();
		initData();
    }
}
