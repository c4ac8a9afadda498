/*
 * Builds its layout in code: a bare FrameLayout with a generated id holds the fragment. A Baidu
 * LocationClient is started at the end of onCreate and stopped by the first location callback or
 * by onDestroy, whichever comes first.
 */
package com.aldelin.linkage.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.aldelin.linkage.ui.fragment.AroundListFragment;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * The clues around the user's position, as a list (the map's list view): takes one fix, then
 * hosts AroundListFragment for all states within the fragment's distance.
 */
public class AroundClueActivity extends ActionBarActivity {
    private LocationClient mLocClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FrameLayout container = new FrameLayout(this);
        // replace() finds its target by id, so the container needs one, and generateViewId gives
        // one that does not clash with resource ids.
        container.setId(View.generateViewId());
        setContentView(container);
        setTitle("附近线索");
        mLocClient = new LocationClient(this);
        mLocClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                // Stopping here limits the client to one fix, and a callback after the screen
                // began finishing adds no fragment.
                mLocClient.stop();
                if (isFinishing()) {
                    return;
                }
                AroundListFragment fragment = new AroundListFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("progress_state", -1);
                bundle.putDouble("progress_x", location.getLongitude());
                bundle.putDouble("progress_y", location.getLatitude());
                fragment.setArguments(bundle);
                // A callback can arrive after onSaveInstanceState, where a plain commit would
                // throw.
                getSupportFragmentManager().beginTransaction().replace(container.getId(), fragment)
                        .commitAllowingStateLoss();
            }
        });
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        // A scan span of 0 asks for a single location, not periodic updates.
        option.setScanSpan(0);
        mLocClient.setLocOption(option);
        mLocClient.start();
    }

    @Override
    protected void onDestroy() {
        mLocClient.stop();
        super.onDestroy();
    }
}
