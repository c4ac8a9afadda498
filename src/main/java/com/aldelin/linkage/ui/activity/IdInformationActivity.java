/*
 * Collects a real name and an ID card number before a commodity is redeemed, prefilling both from
 * the session `user`. The commodity and activity number arrive as intent extras built by
 * `getIntent`. The submit button becomes clickable only while both fields hold non-blank text. A
 * click captures the texts and checks them with `submitCheck`. If they pass and both extras are
 * present, they go with the commodity's details to `ClueApi.addExchangeRecord`, and a successful
 * reply stores them on the user, posts a checked `Toggle`, opens the success screen and finishes.
 */
package com.aldelin.linkage.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.CommodityVo;
import com.aldelin.linkage.api.response.CommodityVoResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.event.Toggle;
import com.aldelin.linkage.util.IdCardValidator;
import com.aldelin.linkage.util.ToastUtil;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.util.StringUtil;

import java.text.ParseException;

import org.greenrobot.eventbus.EventBus;

public class IdInformationActivity extends ActionBarActivity implements TextWatcher, View.OnClickListener {

    private EditText mName;
    private EditText mIdCard;
    private TextView mSubmit;

    private String mUserName;
    private String mUserIdCard;
    private CommodityVo commodityVo;
    private String mActivityNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        needSession();
        processIntent(getIntent());
        setTitle(R.string.id_information);
        setContentView(R.layout.activity_id_information);
        initView();
    }

    private void processIntent(Intent intent) {
        // Either extra may be absent, leaving its field null; `onClick` then never submits.
        commodityVo = (CommodityVo) intent.getSerializableExtra("commodity");
        mActivityNo = intent.getStringExtra("activity_no");
    }

    private void initView() {
        mName = (EditText) findViewById(R.id.tv_name);
        mIdCard = (EditText) findViewById(R.id.tv_idCard);
        mSubmit = (TextView) findViewById(R.id.tv_submit);
        mName.addTextChangedListener(this);
        mIdCard.addTextChangedListener(this);
        mSubmit.setOnClickListener(this);
        // The button starts disabled. The listeners are added before the prefill below, so each
        // `setText` runs `afterTextChanged`, which enables the button when both prefilled values
        // are non-blank.
        mSubmit.setClickable(false);

        if (!TextUtils.isEmpty(user.getName())) {
            mName.setText(user.getName());
        }
        if (!TextUtils.isEmpty(user.getIdentityCard())) {
            mIdCard.setText(user.getIdentityCard());
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Both fields share this handler, so each change re-evaluates both fields whichever one
        // changed. Text is trimmed, so "   " in the name counts as empty and leaves the button
        // disabled.
        if (mName.getText().toString().trim().length() > 0) {
            if (mIdCard.getText().toString().trim().length() > 0) {
                mSubmit.setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.btn_submit_theme));
                mSubmit.setClickable(true);
            } else {
                mSubmit.setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.btn_submit_fourth));
                mSubmit.setClickable(false);
            }
        } else {
            mSubmit.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_submit_fourth));
            mSubmit.setClickable(false);
        }
    }

    public static void launch(Activity activity, CommodityVo commodityVo, String activityNo) {
        activity.startActivity(getIntent(activity, commodityVo, activityNo));
    }

    public static Intent getIntent(Context context, CommodityVo commodityVo, String activityNo) {
        Intent intent = new Intent(context, IdInformationActivity.class);
        // Extras are only put when non-null, so `processIntent` reads null for a missing one.
        if (commodityVo != null) {
            intent.putExtra("commodity", commodityVo);
        }
        if (activityNo != null) {
            intent.putExtra("activity_no", activityNo);
        }
        return intent;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // The texts are read on every click, before the id check, so the values sent are those at
        // click time. Only the ID is upper-cased, so "12x" is validated and sent as "12X"; the
        // name is not trimmed.
        mUserName = mName.getText().toString();
        mUserIdCard = mIdCard.getText().toString().toUpperCase();

        if (id == R.id.tv_submit) {
            // `submitCheck` returns true on error, so the negation means the input passed.
            if (!submitCheck() && commodityVo != null && mActivityNo != null) {
                addExchangeCard();
            }
        }
    }

    private void addExchangeCard() {
        // `Long.parseLong` throws `NumberFormatException` if the user id is null or not numeric.
        ClueApi.addExchangeRecord(this, user.getNickName(), Long.parseLong(user.getId()), user.getMobile(),
                commodityVo.goodsName, commodityVo.goodsType, commodityVo.exchangePoints,
                commodityVo.departmentNo, commodityVo.orgName, 1L, commodityVo.id,
                commodityVo.quota, commodityVo.operators, mUserName, mUserIdCard,
                commodityVo.goodsNo, mActivityNo,
                new GatewayCallback<CommodityVoResponse>() {
                    @Override
                    public void handleResponse(CommodityVoResponse response) {
                        // The reply can arrive after the activity started finishing; nothing is
                        // updated then.
                        if (isFinishing()) {
                            return;
                        }
                        if (response.isSuccess()) {
                            // This local shadows the field: the success screen gets the commodity
                            // from the reply, not the one from the intent.
                            final CommodityVo commodityVo = response.response.getModule();
                            ToastUtil.showToast(IdInformationActivity.this, "兑换成功");
                            // Storing the submitted values on the user means the next opening of
                            // this screen prefills them.
                            user.setName(mUserName);
                            user.setIdentityCard(mUserIdCard);

                            Toggle toggle = new Toggle();
                            toggle.checked = true;
                            EventBus.getDefault().post(toggle);

                            ScoreMallSuccessActivity
                                    .launch(IdInformationActivity.this, commodityVo);
                            IdInformationActivity.this.finish();
                        } else {
                            toastIfResumed(response.getErrorMessage());
                        }
                    }

                    @Override
                    public void onError(ApiException exception) {
                        super.onError(exception);
                        toastIfResumed(exception.getDescription());
                    }
                });
    }

    /**
     * Returns true when input is invalid. The name is checked first, so only one toast appears
     * even if both values are bad. A `ParseException` from the validator is printed and leaves
     * `errText` null, so the ID then passes this check.
     */
    private boolean submitCheck() {
        boolean error = false;
        String errText = null;
        try {
            errText = IdCardValidator.validate(mUserIdCard);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        if (!StringUtil.isValidName(mUserName)) {
            ToastUtil.showToast(this, getString(R.string.name_error));
            error = true;
        } else if (!TextUtils.isEmpty(errText)) {
            ToastUtil.showToast(this, errText);
            error = true;
        }
        return error;
    }
}
