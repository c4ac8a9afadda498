/*
 * Shows one points-mall item passed in as a serialized CommodityConfig, lets the user pick a
 * quantity for goods-type items (commodityType 0), and submits the exchange. onCreate reads the
 * intent, binds the views, fills them from the config, then calls getInfo, which fetches a
 * CommodityVo into data; if that fails, showErrorView swaps the scroll view for a reload panel.
 * The quantity lives in the tv_number text, which onClick reads back at the start of every click.
 * Confirming checks stock and the user's score, then either calls addExchangeGoods or opens
 * IdInformationActivity with data.
 */
package com.aldelin.linkage.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rey.material.widget.DrawableCenterTextView;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.CommodityConfig;
import com.aldelin.linkage.api.entity.CommodityVo;
import com.aldelin.linkage.api.entity.ExchangeSuccess;
import com.aldelin.linkage.api.response.CommodityVoResponse;
import com.aldelin.linkage.api.response.ExchangeSuccessResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.event.Toggle;
import com.aldelin.linkage.util.ToastUtil;
import com.aldelin.linkage.widget.RemoteImageView;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.util.NetworkUtil;

import org.greenrobot.eventbus.EventBus;

public class ScoreMallPurchaseDetailActivity extends ActionBarActivity implements View.OnClickListener {
    private ScrollView dataView;
    private RemoteImageView imageView;
    private TextView tv_type, tv_integral,tv_number,tv_all_integral,tv_details;
    private ImageView iv_jian, iv_plus;
    private Button bt_ok;
    /**
     * Set once from the "info" extra; while it is null no views are filled and every click is
     * ignored.
     */
    private CommodityConfig commodityConfig;

    private long mCommodityId;
    private CommodityVo data;
    private DrawableCenterTextView reloadButton;
    private TextView textError;
    private LinearLayout notData, mGoods, mCard;

    /**
     * Quantity being exchanged; each click first resets it from tv_number (goods) or to 1 (other
     * types), and addExchangeGoods sends the latest value.
     */
    private long number;
    /**
     * Points the confirm click requires: needPoint times number for goods, needPoint alone for
     * other types.
     */
    private long totalScore;

    /**
     * The mode is stored under "activity_no" only when it is non-null; this class never reads that
     * extra back.
     */
    public static Intent getIntent(Context context, CommodityConfig info, String mode) {
        Intent intent = new Intent(context, ScoreMallPurchaseDetailActivity.class);
        intent.putExtra("info", info);
        if (mode != null) {
            intent.putExtra("activity_no", mode);
        }
        return intent;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        needSession();
        processIntent(getIntent());
        setContentView(R.layout.activity_score_mall_purchase_detail);
        setTitle(R.string.score_gift_detail);
        initView();
        initData();
        // getInfo runs after initData, so the views already show the intent's config while the
        // request is in flight.
        if (commodityConfig != null) {
            getInfo(commodityConfig.id);
        }
    }

    private void processIntent(Intent intent) {
        commodityConfig = (CommodityConfig) intent.getSerializableExtra("info");
    }

    private void initView() {
        dataView = (ScrollView) findViewById(R.id.sv_data);
        notData = (LinearLayout) findViewById(R.id.ll_reload);
        mGoods = (LinearLayout) findViewById(R.id.ll_goods);
        mCard = (LinearLayout) findViewById(R.id.ll_card);
        imageView = (RemoteImageView) findViewById(R.id.imageView);
        tv_type = (TextView) findViewById(R.id.tv_type);
        tv_integral = (TextView) findViewById(R.id.tv_integral);
        iv_jian = (ImageView) findViewById(R.id.iv_jian);
        tv_number = (TextView) findViewById(R.id.tv_number);
        iv_plus = (ImageView) findViewById(R.id.iv_plus);
        tv_all_integral = (TextView) findViewById(R.id.tv_all_integral);
        tv_details = (TextView) findViewById(R.id.tv_details);
        bt_ok = (Button) findViewById(R.id.bt_ok);

        iv_jian.setOnClickListener(this);
        iv_plus.setOnClickListener(this);
        bt_ok.setOnClickListener(this);
    }

    private void initData() {
        if (commodityConfig != null) {
            dataView.setVisibility(View.VISIBLE);
            notData.setVisibility(View.GONE);

            if (commodityConfig.commodityThumbnailImgUrl != null) {
                imageView.setImageUri(commodityConfig.commodityThumbnailImgUrl);
            } else {
                imageView.setImageResource(R.drawable.default_image_loading);
            }

            tv_type.setText(commodityConfig.commodityName != null ? commodityConfig.commodityName : "无商品名");
            tv_integral.setText(commodityConfig.needPoint + "积分");

            // Type 0 shows the quantity stepper starting at 1 with a total of needPoint; any other
            // type shows the card panel with the comment text or a fallback. Because initData runs
            // again after a successful fetch, that second run also resets the quantity to 1.
            if (commodityConfig.commodityType == 0){
                mGoods.setVisibility(View.VISIBLE);
                mCard.setVisibility(View.GONE);

                tv_number.setText("1");
                tv_all_integral.setText(commodityConfig.needPoint + "积分");
            }else {
                mGoods.setVisibility(View.GONE);
                mCard.setVisibility(View.VISIBLE);
                tv_details.setText(commodityConfig.commodityComment != null ? commodityConfig.commodityComment: "暂无详情");
            }

        }
    }

    private void getInfo(Long commodityId) {
        // commodityId is a boxed Long, so the comparison unboxes it; -1 marks a deleted item,
        // which shows a toast and closes the screen.
        if (commodityId == -1) {
            ToastUtil.showToast(this, "该商品信息已被删除！");
            finish();
        } else {
            // With no network the error panel appears at once and no request is sent.
            if (!NetworkUtil.isNetworkAvailable(this)) {
                showErrorView(getString(R.string.errcode_network_unavailable));
                return;
            }
            ClueApi.getGoodsConfig(this, commodityId, new GatewayCallback<CommodityVoResponse>() {
                @Override public void handleResponse(CommodityVoResponse response) {
                    // Responses that arrive after the activity has started finishing are dropped.
                    if (!isFinishing()) {
                        if (response.isSuccess()) {
                            // Keeps the fetched module in data, which the non-goods confirm path
                            // passes on, then refills the views.
                            data = response.response.getModule();
                            initData();
                        } else {
                            showErrorView(response.getErrorMessage());
                        }
                    }
                }

                @Override public void onError(ApiException ex) {
                    super.onError(ex);
                    showErrorView(ex.getDescription());
                }
            });
        }
    }

    private void showErrorView(String errorMsg) {
        toastIfResumed(errorMsg);
        dataView.setVisibility(View.GONE);
        notData.setVisibility(View.VISIBLE);
        // The error text and reload button are looked up on each call; the button uses this
        // activity as its listener, so onClick routes a tap back to getInfo.
        textError = (TextView) findViewById(R.id.tv_error);
        textError.setText(errorMsg);
        reloadButton = (DrawableCenterTextView) findViewById(R.id.btn_reload);
        reloadButton.setOnClickListener(this);
    }

    public static void launch(Activity context, CommodityConfig info, String mode) {
        context.startActivity(getIntent(context, info, mode));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(commodityConfig != null){
            if(commodityConfig.commodityType == 0){
                // The quantity is parsed from the on-screen text, which only initData and the
                // stepper write. Trace: needPoint 50, text "2", plus with exchangeTimes 3 gives
                // number 3 and a total of 150.
                number = Long.parseLong(tv_number.getText().toString());
            }else{
                number = 1;
            }
            if (id == R.id.iv_jian) {
                // Minus stops at 1; at 1 the same value is written back.
                if (number > 1) {
                    number--;
                }
                tv_number.setText(Long.toString(number));
                tv_all_integral.setText(commodityConfig.needPoint * number + "积分");
            } else if (id == R.id.iv_plus) {

                // exchangeTimes caps the quantity; at the cap a plus click changes nothing.
                if (number < commodityConfig.exchangeTimes) {
                    number++;
                    tv_number.setText(Long.toString(number));
                    tv_all_integral.setText(commodityConfig.needPoint * number + "积分");
                }
            } else if (id == R.id.bt_ok) {
                //判断是否大于用户的总分
                totalScore = (commodityConfig.commodityType == 0)? (commodityConfig.needPoint * number) : commodityConfig.needPoint;
                // Stock must be positive and at least the quantity, which is always 1 for
                // non-goods. Example: remnantInventory 2 and number 3 show the stock toast.
                if(commodityConfig.remnantInventory > 0 && commodityConfig.remnantInventory >= number){
                    if(totalScore > user.getScore()){
                        ToastUtil.showToast(this, "对不起，您的积分不足！");
                    } else{
                        //提交订单
                        if(commodityConfig.commodityType == 0){
                            addExchangeGoods();
                        }else{
                            // Non-goods items go on to IdInformationActivity with the goods
                            // configuration that getInfo fetched.
                            IdInformationActivity.launch(this, data, "");
                        }
                    }
                }else {
                    ToastUtil.showToast(this, "对不起，商品库存不足！");
                }
            } else if (id == R.id.btn_reload) {
                // Reload repeats the fetch with the same config id.
                getInfo(commodityConfig.id);
            }
        }

    }

    private void addExchangeGoods() {
        // The quantity is sent as its decimal string.
        ClueApi.exchangeCommodity(this, commodityConfig.id, user.getId(),
            String.valueOf(number), new GatewayCallback<ExchangeSuccessResponse>() {
                @Override
                public void handleResponse(ExchangeSuccessResponse successResponse) {
                    if (!isFinishing()) {
                        if (successResponse.isSuccess()) {
                            com.aldelin.linkage.api.entity.ExchangeSuccess exchangeSuccess =  successResponse.response.getModule();
                            ToastUtil.showToast(ScoreMallPurchaseDetailActivity.this, "兑换成功");
                            // Posts a Toggle with checked set to true on the default EventBus so
                            // that subscribers learn an exchange went through.
                            Toggle toggle = new Toggle();
                            toggle.checked = true;
                            EventBus.getDefault().post(toggle);

                            // Points spent are recomputed as needPoint times number, e.g. 50 × 3
                            // gives "150".
                            String value = "" + (commodityConfig.needPoint * number);
                            ExchangeSuccessActivity.launch(ScoreMallPurchaseDetailActivity.this, exchangeSuccess,value);
                            // Finishing here means Back from the success screen skips this page.
                            finish();
                            return;
                        } else {
                            toastIfResumed(successResponse.getErrorMessage());
                        }
                    }
                }

                @Override
                public void onError(ApiException codeException) {
                    super.onError(codeException);
                    toastIfResumed(codeException.getDescription());
                }
            });
    }


}
