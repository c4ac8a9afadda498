package com.aldelin.linkage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Starts the app here, with Robolectric as its host: the launcher intent, the consent agreed, then
 * each screen the app starts in turn, against the replacement server. Prints the screen reached
 * and its texts. Not part of the test run (see README).
 */
public class HostLauncher extends AppTestBase {

    @Test
    public void run() {
        System.out.println("server: " + server.baseUrl());
        Intent launch = App.getInstance().getPackageManager().getLaunchIntentForPackage(App.getInstance().getPackageName());
        // setup() takes the activity through create, start and resume, so its first dialog is
        // already showing when checked below.
        Activity activity = Robolectric.buildActivity(launcherClass(launch), launch).setup().get();
        Dialog consent = ShadowDialog.getLatestDialog();
        // The dialog is clicked only while it is showing, and start_app only after it. A launch
        // without a showing dialog goes straight to following started screens.
        if (consent != null && consent.isShowing()) {
            consent.findViewById(R.id.tv_agree).performClick();
            activity.findViewById(R.id.start_app).performClick();
        }
        // Each started screen replaces the one inspected. The loop ends at the first screen that
        // starts nothing with a component.
        for (Intent next; (next = nextStarted(activity)) != null; ) {
            activity = Robolectric.buildActivity(launcherClass(next), next).setup().get();
            settle();
            // Moves the main looper's clock three seconds so posts delayed up to then run before
            // the next started screen is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            settle();
        }
        System.out.println("screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    /** The next screen the activity started (requests such as runtime permissions are skipped). */
    private static Intent nextStarted(Activity activity) {
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> launcherClass(Intent intent) {
        try {
            // The cast is unchecked, and a class missing from the test classpath fails as an
            // AssertionError.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void print(View view) {
        // A hidden view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
