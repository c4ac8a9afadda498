/*
 * Hosts three tabs over one fragment container; each tab is a TextView with its own underline
 * view. onCreate adds a ServiceFragment on first creation only. onClick then marks the tapped tab
 * by showing one underline, colouring its label blue and greying the other two, and replaces the
 * container with a new fragment for that tab.
 */
package com.aldelin.linkage.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.aldelin.linkage.R;
import com.aldelin.linkage.ui.fragment.GuideFragment;
import com.aldelin.linkage.ui.fragment.SafeFragment;
import com.aldelin.linkage.ui.fragment.ServiceFragment;

public class ConvenienceListActivity extends ActionBarActivity implements View.OnClickListener {
    private TextView common_phone;
    private TextView guide;
    private TextView form_center;
    private View line1;
    private View line2;
    private View line3;
    private FrameLayout fram;

    private void initView() {
        // The field named common_phone holds the safe_page tab.
        common_phone = (TextView) findViewById(R.id.safe_page);
        guide = (TextView) findViewById(R.id.guide);
        form_center = (TextView) findViewById(R.id.form_center);
        line1 = findViewById(R.id.line_1);
        line2 = findViewById(R.id.line_2);
        line3 = findViewById(R.id.line_3);
        common_phone.setOnClickListener(this);
        guide.setOnClickListener(this);
        form_center.setOnClickListener(this);

    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_convenience);
        setTitle("便民服务");
        initView();
        // On recreation the FragmentManager restores the fragment already in the container, so
        // adding another here would stack a second one.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // The first fragment is added once, at first creation. Tab clicks then replace
            // whatever is in the container.
            fragmentTransaction.add(R.id.fragment, new ServiceFragment());
            fragmentTransaction.commit();
        }
    }

    @Override public void onClick(View v) {
        // Tabs do not match underlines by order. safe_page shows line3 and SafeFragment, guide
        // shows line2 and GuideFragment, and form_center shows line1 and ServiceFragment, the
        // fragment shown at start.
        switch (v.getId()) {
            case R.id.safe_page:
                line1.setVisibility(View.GONE);
                line2.setVisibility(View.GONE);
                line3.setVisibility(View.VISIBLE);
                common_phone.setTextColor(Color.parseColor("#1596FC"));
                guide.setTextColor(Color.parseColor("#838383"));
                form_center.setTextColor(Color.parseColor("#838383"));
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Each tap creates a fresh fragment, even when the same tab is tapped again.
                fragmentTransaction.replace(R.id.fragment, new SafeFragment());
                fragmentTransaction.commit();
                break;
            case R.id.guide:
                line2.setVisibility(View.VISIBLE);
                line1.setVisibility(View.GONE);
                line3.setVisibility(View.GONE);
                guide.setTextColor(Color.parseColor("#1596FC"));
                common_phone.setTextColor(Color.parseColor("#838383"));
                form_center.setTextColor(Color.parseColor("#838383"));
                FragmentManager fragmentManager1 = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction1 = fragmentManager1.beginTransaction();
                fragmentTransaction1.replace(R.id.fragment, new GuideFragment());
                fragmentTransaction1.commit();
                break;
            case R.id.form_center:
                line3.setVisibility(View.GONE);
                line1.setVisibility(View.VISIBLE);
                line2.setVisibility(View.GONE);
                form_center.setTextColor(Color.parseColor("#1596FC"));
                common_phone.setTextColor(Color.parseColor("#838383"));
                guide.setTextColor(Color.parseColor("#838383"));
                FragmentManager fragmentManager2 = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction2 = fragmentManager2.beginTransaction();
                fragmentTransaction2.replace(R.id.fragment, new ServiceFragment());
                fragmentTransaction2.commit();
                break;

        }
    }
}
