/*
 * Walks a first launch from the consent dialog on the guide screen, through the welcome screen, to
 * the home screen with its main tab selected.
 */
package com.aldelin.linkage.ui.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.aldelin.linkage.AppTestBase;
import com.aldelin.linkage.R;
import com.aldelin.linkage.cache.AppPrefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class StartTest extends AppTestBase {

    @Test
    public void launcherAgreedReachesHomeThroughWelcome() {
        GuideActivity guide = start(GuideActivity.class);
        Dialog consent = ShadowDialog.getLatestDialog();
        consent.findViewById(R.id.tv_agree).performClick();
        assertTrue(AppPrefs.isGuideShown());

        guide.findViewById(R.id.start_app).performClick();
        WelcomeActivity welcome = follow(guide, WelcomeActivity.class);
        // Advances the main looper clock by three seconds so that messages posted within that
        // window run, which the step to the home screen waits on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        MainActivity main = follow(welcome, MainActivity.class);
        assertTrue(main.findViewById(R.id.tab_main).isSelected());
    }
}
