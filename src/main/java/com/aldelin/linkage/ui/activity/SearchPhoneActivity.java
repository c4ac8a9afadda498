/*
 * Hosts PhonesSearchFragment under a custom search bar. The search button passes the trimmed,
 * non-empty query to the fragment through setCompanyName, and the back arrow finishes the
 * activity.
 */
package com.aldelin.linkage.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.aldelin.linkage.R;
import com.aldelin.linkage.ui.fragment.PhonesSearchFragment;

public class SearchPhoneActivity extends FragmentActivity{
    private EditText searchText;
    private ImageView left_back;
    private PhonesSearchFragment fragment;
    private Button searchBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_phone);
        searchText = (EditText) findViewById(R.id.seach_edit);
        left_back = (ImageView) findViewById(R.id.left_back);
        searchBtn = (Button) findViewById(R.id.right_btn);
        // After recreation the fragment manager restores the fragment, so a new one is added only
        // when none is found in the container; this keeps copies from stacking.
        fragment = (PhonesSearchFragment) getSupportFragmentManager().findFragmentById(R.id.phoneList);
        if (fragment == null) {
            fragment = new PhonesSearchFragment();

            //初始化并加载fragment
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.phoneList, fragment);
            transaction.commit();
        }
        left_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strData = searchText.getText().toString().trim();
                // Empty or whitespace-only queries are ignored.
                if(!TextUtils.isEmpty(strData)) {
                    setData(strData);
                }
            }
        });

    }

    /**
     * onCreate always assigns fragment, so it is non-null from then on.
     */
    public void setData(String data) {
        fragment.setCompanyName(data);
    }

}
