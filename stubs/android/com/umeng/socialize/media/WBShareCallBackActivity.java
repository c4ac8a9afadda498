/*
 * Stand-in for the Umeng share SDK's WBShareCallBackActivity (not served by any registry): the
 * activity Weibo returns to after a share. There is no Weibo client here, so it just finishes.
 */
package com.umeng.socialize.media;

import android.app.Activity;
import android.os.Bundle;

public class WBShareCallBackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
