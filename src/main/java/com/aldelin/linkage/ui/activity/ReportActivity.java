/*
 * Lets the user report either a clue or a topic, chosen by an integer type from the intent: 0 for
 * a clue, 5 for a topic. Picking a reason in the radio group sets a numeric report code and makes
 * the submit view clickable. Submitting checks the network and login, then calls
 * ClueApi.reportInformation with the item's fields, the current user's id and mobile, and the
 * code. A success toasts and finishes; a failure or error toasts and allows another try.
 */
package com.aldelin.linkage.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.InformationVo;
import com.aldelin.linkage.api.entity.TopicVo;
import com.aldelin.linkage.api.response.BooleanResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.util.ToastUtil;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.util.NetworkUtil;

public class ReportActivity extends ActionBarActivity implements View.OnClickListener {

    /**
     * 0 means a clue and 5 a topic; a missing extra gives -1. The same value is also sent to the
     * server.
     */
    private int mInforType;
    private InformationVo mClue;
    private TopicVo mTopic;

    private RadioGroup mRadiogroup;
    private RadioButton mRadio0;
    private RadioButton mRadio1;
    private RadioButton mRadio2;
    private RadioButton mRadio3;
    private RadioButton mRadio4;
    private TextView mSubmit;
    /**
     * Stays 0 until a radio button is picked, and the submit view is not clickable until then.
     */
    private int mReportType;

    /**
     * Gates submission. A successful report sets it false just before finishing, while a failure
     * or error sets it back to true.
     */
    private boolean unClick = true;

    /**
     * Each object is added only when non-null. processIntent reads only the one that matches the
     * type.
     */
    public static Intent getIntent(Context context, int infortype, InformationVo mClue, TopicVo mTopic) {
        Intent intent = new Intent(context, ReportActivity.class);
        intent.putExtra("infor_type", infortype);
        if (mClue != null) {
            intent.putExtra("clue", mClue);
        }
        if (mTopic != null) {
            intent.putExtra("topic", mTopic);
        }
        return intent;
    }

    public static void launch(Activity activity, int infortype, InformationVo mClue, TopicVo mTopic) {
        activity.startActivity(getIntent(activity, infortype, mClue, mTopic));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        needSession();
        // If the type is invalid, processIntent calls finish, but finish does not stop onCreate,
        // so the title and views are still set up.
        processIntent(getIntent());
        setTitle(R.string.report);
        setContentView(R.layout.activity_report);
        initView();
    }

    /**
     * For example, an infor_type of 3 shows the failure toast and finishes without reading either
     * object.
     */
    private void processIntent(Intent intent) {
        mInforType = intent.getIntExtra("infor_type", -1);
        if (mInforType == 0) {
            mClue = (InformationVo) intent.getSerializableExtra("clue");
        } else if (mInforType == 5) {
            mTopic = (TopicVo) intent.getSerializableExtra("topic");
        } else {
            ToastUtil.showToast(this, "获取信息失败");
            finish();
        }
    }

    private void initView() {
        mRadiogroup = (RadioGroup) findViewById(R.id.rg_content);
        mRadio0 = (RadioButton) findViewById(R.id.radio_button0);
        mRadio1 = (RadioButton) findViewById(R.id.radio_button1);
        mRadio2 = (RadioButton) findViewById(R.id.radio_button2);
        mRadio3 = (RadioButton) findViewById(R.id.radio_button3);
        mRadio4 = (RadioButton) findViewById(R.id.radio_button4);
        mSubmit = (TextView) findViewById(R.id.tv_submit);

        mRadiogroup.setOnCheckedChangeListener(onRadioGroupChecked);
        mSubmit.setOnClickListener(this);
        // Submit starts unclickable so nothing can be sent without a reason.
        mSubmit.setClickable(false);
    }

    private RadioGroup.OnCheckedChangeListener onRadioGroupChecked = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            // The buttons map in order to codes 1 to 4, and the fifth maps to 99.
            if (checkedId == mRadio0.getId()) {
                mReportType = 1;
            } else if (checkedId == mRadio1.getId()) {
                mReportType = 2;
            } else if (checkedId == mRadio2.getId()) {
                mReportType = 3;
            } else if (checkedId == mRadio3.getId()) {
                mReportType = 4;
            } else if (checkedId == mRadio4.getId()) {
                mReportType = 99;
            }
            // The first pick switches the submit background to the theme drawable and makes it
            // clickable.
            mSubmit.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_submit_theme));
            mSubmit.setClickable(true);
        }
    };


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_submit:
                if (unClick && mInforType == 0) {
                    doReport(mClue.information.id, mClue.information.publishDate, mClue.information.mobile, mClue.information.themeContentId);
                } else if (unClick && mInforType == 5) {
                    // A topic keeps its publish date as a string, which is parsed to long here.
                    // Long.parseLong throws NumberFormatException if the string is not numeric.
                    doReport(mTopic.casualTalk.id, Long.parseLong(mTopic.casualTalk.publishDate), mTopic.casualTalk.mobile, mTopic.casualTalk.themeContentId);
                }
                break;
        }
    }

    /**
     * Checks the network first, then login, where checkLogin returning false aborts. Only then
     * does it send the item's id, date, mobile and theme id with the type and the chosen code.
     */
    private void doReport(long informationID, long publishDate, String mobile, long themeContentId) {
        if (!NetworkUtil.isNetworkAvailable(this)) {
            toastIfResumed(R.string.errcode_network_unavailable);
            return;
        }
        if (!user.checkLogin(this)) {
            return;
        }
        ClueApi.reportInformation(this, informationID, mInforType, publishDate, mobile, themeContentId, user.getId(), user.getMobile(), mReportType, new GatewayCallback<BooleanResponse>() {
            @Override
            public void handleResponse(BooleanResponse response) {
                // Replies arriving after the activity has started finishing are ignored.
                if (isFinishing()) {
                    return;
                }
                if (response.isSuccess() && response.response.getModule()) {
                    ToastUtil.showToast(ReportActivity.this, "举报成功");
                    unClick = false;
                    finish();
                } else {
                    toastIfResumed(response.getErrorMessage());
                    unClick = true;
                }
            }

            @Override
            public void onError(ApiException exception) {
                super.onError(exception);
                toastIfResumed(exception.getDescription());
                unClick = true;
            }
        });
    }
}
