/*
 * Stand-in for the Umeng share SDK's WXCallbackActivity (not served by any registry): the
 * activity WeChat returns to after a share. There is no WeChat client here, so it just finishes.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
