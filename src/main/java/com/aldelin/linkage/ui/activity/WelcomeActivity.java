/*
 * Splash screen that shows "V" followed by the app's version name, then opens MainActivity after
 * two seconds and finishes itself.
 */
package com.aldelin.linkage.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.aldelin.linkage.App;
import com.aldelin.linkage.R;
import com.aldelin.linkage.util.AppVersionUtil;

public class WelcomeActivity extends Activity {
    private TextView versionText;
    /**
     * Delay in milliseconds before navigateToMain runs.
     */
    private int delayMillis = 2000;

    /**
     * The delayed task is posted on the App object rather than on a view, so it can still run
     * after the user has left; the isFinishing check skips navigation in that case.
     */
    private void navigateToMain() {
        if (isFinishing()) {
            return;
        }
        Intent intent = new Intent(this, MainActivity.class);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        // CLEAR_TOP removes activities above an existing MainActivity instead of stacking a second
        // one on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        versionText = (TextView) findViewById(R.id.version);
        versionText.setText("V" + AppVersionUtil.getVersionName(getApplicationContext()));
        App.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                navigateToMain();
            }
        }, delayMillis);
    }
}
