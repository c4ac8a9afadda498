/*
 * Stand-in for the Umeng push SDK's UmengBaseIntentService (not served by any registry): an
 * IntentService that hands every push intent it is started with to onMessage, which the app's
 * service overrides.
 */
package com.umeng.message;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public class UmengBaseIntentService extends IntentService {

    public UmengBaseIntentService() {
        super("UmengBaseIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            onMessage(this, intent);
        }
    }

    protected void onMessage(Context context, Intent intent) {
    }
}
