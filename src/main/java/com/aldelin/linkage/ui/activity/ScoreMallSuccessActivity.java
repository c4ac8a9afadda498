/*
 * Confirmation screen after an exchange, built from a CommodityVo passed as the "commodity" extra.
 * initData chooses the headline, notice and balance label by goodsType, and shows the remaining
 * score as the user's score minus exchangePoints. Two links open the exchange-record list or the
 * mall list.
 */
package com.aldelin.linkage.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.aldelin.linkage.R;
import com.aldelin.linkage.api.entity.CommodityVo;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ScoreMallSuccessActivity extends ActionBarActivity implements View.OnClickListener {
    private CommodityVo successData;

    private TextView tv_type,mResidueScore, tv_be_careful, tv_score_balance;
    private TextView tv_check,tv_continue_to_exchange;


    public static Intent getIntent(Context context, CommodityVo info) {
        Intent intent = new Intent(context, ScoreMallSuccessActivity.class);
        // A null info leaves the extra out, so successData stays null and initData fills nothing.
        if (info != null) intent.putExtra("commodity", info);
        return intent;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        needSession();
        processIntent(getIntent());
        setTitle(R.string.order_confirm);
        setContentView(R.layout.activity_score_mall_success);
        initView();
        initData();
    }

    private void processIntent(Intent intent) {
        successData = (CommodityVo) intent.getSerializableExtra("commodity");
    }

    private void initView() {
        tv_type = (TextView) findViewById(R.id.tv_type);
        tv_be_careful = (TextView) findViewById(R.id.tv_be_careful);
        tv_score_balance = (TextView) findViewById(R.id.tv_score_balance);

        mResidueScore = (TextView) findViewById(R.id.tv_score);

        tv_check = (TextView) findViewById(R.id.tv_check);
        tv_continue_to_exchange = (TextView) findViewById(R.id.tv_continue_to_exchange);

        tv_check.setOnClickListener(this);
        tv_continue_to_exchange.setOnClickListener(this);

    }

    private void initData() {
        if (successData != null) {
            // goodsType 0 shows the submitted texts, and 1 shows the pickup-code texts with a
            // deadline; other values set only the remaining score.
            if (successData.goodsType == 0) {
                tv_type.setText("成功提交");
                tv_be_careful.setText("具体充值规则，详见积分规则特别说明");
                tv_score_balance.setText(getString(R.string.score_remain_detail_card));
            } else if (successData.goodsType == 1) {
                tv_type.setText("取货验证码已经发送至您的手机");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                // exchangeOverDate holds epoch milliseconds as a decimal string, formatted as
                // yyyy-MM-dd in the device's default time zone.
                String date = sdf.format(new Date(Long.parseLong(successData.exchangeOverDate)));
                tv_be_careful.setText("请于" + date + "日前携带短信前往所在社区领取奖品");
                tv_score_balance.setText(getString(R.string.score_remain_detail_goods));
            }
            // The remaining score is computed locally, e.g. a score of 500 and exchangePoints of
            // 150 show "350".
            mResidueScore.setText(String.valueOf(user.getScore() - (successData.exchangePoints)));
        }
    }

    public static void launch(Activity activity, CommodityVo info) {
        activity.startActivity(getIntent(activity, info));
    }


    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Both links start a new activity without finishing this one.
        if(id == R.id.tv_check){//查看兑换记录
            startActivity(new Intent(this,ScoreMallRecordListActivity.class));
        }else if(id == R.id.tv_continue_to_exchange){//继续兑换
            startActivity(new Intent(this,ScoreMallListActivity.class));
        }
    }



}
