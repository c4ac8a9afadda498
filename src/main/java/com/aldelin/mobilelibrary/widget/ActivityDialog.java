/*
 * Dialog base whose show and dismiss do nothing while the Activity it was built from is finishing.
 * A context that is not an Activity leaves the guard off, so both calls always go through.
 */
package com.aldelin.mobilelibrary.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public abstract class ActivityDialog  extends Dialog{
    private Activity activity;
    public ActivityDialog(Context context, int theme) {
        super(context, theme);
        captureActivity(context);
    }

    private void captureActivity(Context context) {
        if(context instanceof  Activity){
            activity = (Activity) context;
        }
    }

    @Override
    public void dismiss() {
        if(activity == null || (!activity.isFinishing())){
            super.dismiss();
        }
    }

    @Override
    public void show() {
        if(activity == null || (!activity.isFinishing())){
            super.show();
        }
    }
}
