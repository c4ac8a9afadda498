/*
 * Gates the first launch behind a protocol dialog, then shows a swipeable guide before
 * WelcomeActivity. If the guide flag in AppPrefs is already set, startApp runs at once. Otherwise
 * agreeing in the dialog starts it, its protocol link opens an agreement page, and disagreeing
 * closes the screen. startApp initializes SDKs and services, records the flag, and builds the
 * pager through loadPages and then showPages. Pages come from comma-separated saved image paths,
 * with the bundled drawables as the fallback when none decode.
 */
package com.aldelin.linkage.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.aldelin.linkage.App;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.entity.AreaSpecialEntity;
import com.aldelin.linkage.cache.AppPrefs;
import com.aldelin.linkage.service.EnterService;
import com.aldelin.linkage.service.SelfParamsDealService;
import com.aldelin.linkage.util.CollectionUtil;
import com.aldelin.linkage.widget.DotView;
import com.aldelin.linkage.widget.ProtocolDialog;
import com.aldelin.mobilelibrary.util.StringUtil;

import java.util.ArrayList;

public class GuideActivity extends Activity {

    /**
     * Bundled fallback pages, used when no saved navigation image decodes.
     */
    private int[] guidePageIds = {R.drawable.boot_page_1, R.drawable.boot_page_2,
            R.drawable.boot_page_3, R.drawable.boot_page_4};

    private ArrayList<View> pageViews;
    private ViewPager viewPager;
    private GuidePagerAdapter pagerAdapter;
    private String[] imagePaths;
    private View loadingView;
    private DotView dotView;
    private View startButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppPrefs.isGuideShown()) {
            startApp();
        } else {
            ProtocolDialog dialog = new ProtocolDialog(this);
            dialog.setListener(new ProtocolDialog.ProtocolListener() {
                @Override
                public void onAgree() {
                    startApp();
                }

                @Override
                public void onProtocolClick() {
                    Intent intent = new Intent(GuideActivity.this, ShowWebViewActivity.class);
                    intent.putExtra("path", "http://agreement.example/user_agreement.html");
                    intent.putExtra("title", "用户协议及隐私政策");
                    startActivity(intent);
                }

                @Override
                public void onDisagree() {
                    finish();
                }
            });
            dialog.show();
        }
    }

    private void startApp() {
        App.getInstance().initThirdPartySdks();
        startService(new Intent(this, SelfParamsDealService.class));
        App.getInstance().getAreaEntity().copyEntity(new AreaSpecialEntity());
        startService(new Intent(this, EnterService.class));
        // On a later launch this goes on to WelcomeActivity; on the first it records the flag, so
        // the dialog is skipped next time.
        if (AppPrefs.isGuideShown()) {
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
        } else {
            AppPrefs.setGuideShown(true);
        }

        setContentView(R.layout.activity_frist_loading);
        loadingView = findViewById(R.id.delay_view);
        pagerAdapter = new GuidePagerAdapter();
        viewPager = (ViewPager) findViewById(R.id.loading_viewpager);
        dotView = (DotView) findViewById(R.id.dots);
        // The dots start hidden and nothing here shows them, though they still track the page
        // index.
        dotView.setVisibility(View.GONE);
        startButton = findViewById(R.id.start_app);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(GuideActivity.this, WelcomeActivity.class));
                finish();
            }
        });
        loadPages();
    }

    private void loadPages() {
        pageViews = new ArrayList<View>();

        String imagePath = AppPrefs.getNavigationImage();
        // Paths are comma-separated; blank entries and files that fail to decode are skipped, so
        // a,,b yields at most two pages.
        if (!TextUtils.isEmpty(imagePath)) {
            imagePaths = imagePath.split(",");
            for (int i = 0; i < imagePaths.length; i++) {
                if (!TextUtils.isEmpty(imagePaths[i])) {
                    Bitmap bitmap = BitmapFactory.decodeFile(StringUtil.join(imagePaths[i]));
                    if (bitmap != null) {
                        ImageView imageView = new ImageView(this);
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView.setImageBitmap(bitmap);
                        pageViews.add(imageView);
                    }
                }
            }
        }

        // Falls back to the four bundled pages when no saved image produced a view.
        if (CollectionUtil.isEmpty(pageViews)) {
            for (int i = 0; i < guidePageIds.length; i++) {
                ImageView image = new ImageView(this);
                image.setScaleType(ImageView.ScaleType.FIT_XY);
                image.setImageResource(guidePageIds[i]);
                pageViews.add(image);
            }
        }

        showPages();
    }

    private void showPages() {
        // Runs only while the loading view is still visible and then hides it, so a repeat call
        // does nothing.
        if (loadingView.getVisibility() == View.VISIBLE) {
            loadingView.setVisibility(View.GONE);
            // With one page there is nothing to swipe to, so the start button shows at once; with
            // more pages it waits for the last one.
            if (pageViews.size() <= 1) {
                startButton.setVisibility(View.VISIBLE);
            } else {
                startButton.setVisibility(View.GONE);
            }
            dotView.setTotal(pageViews.size());
            dotView.setIndex(0);
            viewPager.setAdapter(pagerAdapter);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int arg0) {
                    // The start button shows only on the last page, e.g. index 3 of four pages.
                    if (arg0 == pageViews.size() - 1) {
                        startButton.setVisibility(View.VISIBLE);
                    } else {
                        startButton.setVisibility(View.GONE);
                    }
                    dotView.setIndex(arg0);
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }
            });
            viewPager.setCurrentItem(0);
        }
    }

    /**
     * Serves the prebuilt views in pageViews. Each view is its own key object, which
     * isViewFromObject compares by identity.
     */
    private class GuidePagerAdapter extends PagerAdapter {

        public GuidePagerAdapter() {

        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view instantiateItem added, so it can be added again when that page
            // comes back.
            viewPager.removeView(pageViews.get(position));
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageViews.get(position), new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return pageViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }
}
