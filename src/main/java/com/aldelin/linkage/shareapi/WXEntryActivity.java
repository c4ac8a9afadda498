/*
 * Empty subclass that places Umeng's WXCallbackActivity under this app's package.
 */
package com.aldelin.linkage.shareapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {

}
