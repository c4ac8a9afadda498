/*
 * Empty subclass that places Umeng's WBShareCallBackActivity under this app's package.
 */
package com.aldelin.linkage.shareapi;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {

}
