/*
 * Shows the result of a completed exchange: the commodity name, the quantity, the points string, a
 * validity range and a QR code image loaded with Glide. The launchers put a serialized
 * ExchangeSuccess and the points into the intent, processIntent reads them back and initView binds
 * them, so processIntent must run before initView.
 */
package com.aldelin.linkage.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.entity.ExchangeSuccess;
import com.aldelin.linkage.util.DateFormatUtil;

public class ExchangeSuccessActivity extends ActionBarActivity {
    private TextView name;
    private TextView count;
    private TextView point;
    private TextView date;
    private ImageView img;
    private String pointNeed;
    private ExchangeSuccess successData;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        needSession();
        processIntent(getIntent());
        setTitle(R.string.order_confirm);
        setContentView(R.layout.activity_exchange_success);
        initView();
    }

    private void initView() {
        name = (TextView) findViewById(R.id.name);
        count = (TextView) findViewById(R.id.count);
        point = (TextView) findViewById(R.id.point);
        date = (TextView) findViewById(R.id.date);
        img = (ImageView) findViewById(R.id.img);
        point.setText(pointNeed);
        name.setText(successData.commodityName);
        // Appending an empty string turns the value into a String, so the text overload of setText
        // is called.
        count.setText(successData.exchangeNum + "");
        // The range reads as the begin date, the character 至, then the end date, with both dates
        // formatted by DateFormatUtil.
        date.setText(DateFormatUtil.formatDate(successData.exchangeBeginTime) + "至" + DateFormatUtil.formatDate(successData.exchangeEndTime));
        Glide.with(this).load(successData.qRCodeFilePath).into(img);
    }

    public static Intent getIntent(Context context, ExchangeSuccess success, String points) {
        Intent intent = new Intent(context, ExchangeSuccessActivity.class);
        // Both extras are written only for a non-null success, so a null success also drops the
        // points.
        if (success != null) {
            intent.putExtra("commodity", success);
            intent.putExtra("points", points);
        }
        return intent;
    }

    public static void launch(Activity activity, ExchangeSuccess success, String points) {
        activity.startActivity(getIntent(activity, success, points));
    }

    private void processIntent(Intent intent) {
        successData = (ExchangeSuccess) intent.getSerializableExtra("commodity");
        pointNeed = intent.getStringExtra("points");
    }
}
