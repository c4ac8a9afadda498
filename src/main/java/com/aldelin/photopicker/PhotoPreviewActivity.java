/*
 * A full-screen viewer that pages through image paths passed in the launching Intent, starting at
 * a given index and showing a position/total counter. Paths that start with "http" are fetched as
 * bitmaps, with a spinner and an empty view on failure. A long press on them opens a save sheet.
 * Other paths load from local files. Tapping a photo closes the viewer. The pager's lock flag is
 * carried across saved instance state.
 */
package com.aldelin.photopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bm.library.PhotoView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.rey.material.widget.ProgressView;
import com.aldelin.mobilelibrary.R;
import com.aldelin.mobilelibrary.util.StorageUtil;
import com.aldelin.mobilelibrary.util.StringUtil;
import com.aldelin.mobilelibrary.widget.ActionSheetDialog;
import com.aldelin.mobilelibrary.widget.ActionSheetHelper;
import com.aldelin.mobilelibrary.widget.HackyViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Photo preview functions
 */
public class PhotoPreviewActivity extends Activity implements View.OnClickListener {
    /**
     * Intent extra keys that startPreview writes and onCreate reads.
     */
    private static final String KEY_LIST = "pic_list";
    private static final String KEY_INDEX = "pic_index";
    private List<String> photoList;

    private TextView counterView;
    /**
     * Zero-based, so the counter shows this value plus one.
     */
    private int currentIndex;
    private ViewPager pagerView;
    /**
     * Set by a long press on a remote photo and read when Save is tapped. It is cleared whenever
     * any page is destroyed, and a later Save then does nothing.
     */
    private View longPressedView;
    /**
     * Created on the first long press and reused for later ones.
     */
    private ActionSheetDialog saveDialog;

    /**
     * Wraps a single path in a one-item list starting at index 0.
     */
    public static void startPreview(Context context, String path) {
        ArrayList<String> list = new ArrayList<String>();
        list.add(path);
        startPreview(context, list, 0);
    }

    public static void startPreview(Context context, ArrayList<String> list, int index) {
        // A null or empty list starts nothing, and the index is forwarded as given.
        if (list == null || list.size() == 0) return;
        Intent intent = new Intent(context, PhotoPreviewActivity.class);
        intent.putExtra(KEY_INDEX, index);
        intent.putStringArrayListExtra(KEY_LIST, list);
        context.startActivity(intent);
    }

    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

        @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override public void onPageSelected(int position) {
            // Keeps the counter in step with swipes.
            currentIndex = position;
            updateCounter();
        }

        @Override public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Guards the cast used when saving the lock state.
     */
    private boolean isHackyPager() {
        return pagerView != null && pagerView instanceof HackyViewPager;
    }

    public class SamplePagerAdapter extends PagerAdapter {
        /**
         * onCreate passes the activity's own list, so both names refer to the same data.
         */
        private List<String> photoList;

        public SamplePagerAdapter(List<String> photoList) {
            this.photoList = photoList;
        }

        @Override public void destroyItem(ViewGroup container, int position, Object object) {
            // ViewPager destroys off-screen pages. Dropping the reference here stops Save from
            // reading a view that was removed.
            longPressedView = null;
            container.removeView((View) object);
        }

        @Override public int getCount() {
            return photoList != null ? photoList.size() : 0;
        }

        /**
         * Each page is inflated, added to the container and returned as its own key, and
         * isViewFromObject compares that key by identity.
         */
        @Override public View instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(PhotoPreviewActivity.this).inflate(R.layout.item_preview_photo, container, false);
            final PhotoView photoView = (PhotoView) view.findViewById(R.id.photo_view);
            photoView.enable();
            final TextView emptyView = (TextView) view.findViewById(R.id.empty_image);
            container.addView(view);
            final String path = photoList.get(position);
            // Only paths starting with "http" (which covers "https") get the spinner, failure view
            // and long-press save. Anything else is treated as a local file path.
            if (path.startsWith("http")) {
                final ProgressView progressView = (ProgressView) view.findViewById(R.id.loading_progressbar);
                // A SimpleTarget leaves the view states to this code: loading shows the spinner,
                // success shows the photo, and failure shows the empty view.
                Glide.with(PhotoPreviewActivity.this).load(path).asBitmap().into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                        progressView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.INVISIBLE);
                        photoView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
                        showBitmap(bitmap, anim);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        photoView.setVisibility(View.INVISIBLE);
                        progressView.setVisibility(View.INVISIBLE);
                        emptyView.setVisibility(View.VISIBLE);
                    }

                    public void showBitmap(Bitmap result, GlideAnimation<? super Bitmap> glideAnimation) {
                        emptyView.setVisibility(View.INVISIBLE);
                        progressView.setVisibility(View.INVISIBLE);
                        photoView.setVisibility(View.VISIBLE);
                        photoView.setImageBitmap(result);
                    }
                });
                // The URL goes in the tag so that saveCurrentImage can derive a file name from it.
                photoView.setTag(path);
                photoView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override public boolean onLongClick(View v) {
                        longPressedView = v;
                        showSaveDialog();
                        return false;
                    }
                });
            } else {
                // Local files use Glide's placeholder and error drawables instead of the spinner
                // and empty view, and they get no save option.
                Glide.with(PhotoPreviewActivity.this).load(new File(path)).placeholder(R.drawable.ic_default).error(R.drawable.ic_picture_load_failed).into(photoView);
            }
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // A single tap on any page closes the viewer.
                    finish();
                }
            });
            return view;
        }

        @Override public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * The Save and Cancel buttons both route to this activity's onClick.
     */
    private void showSaveDialog() {
        if (saveDialog == null) {
            View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_save_image, null);
            contentView.findViewById(R.id.save).setOnClickListener(this);
            contentView.findViewById(R.id.cancel).setOnClickListener(this);
            saveDialog = ActionSheetHelper.createActionSheet(this, contentView);
        }
        saveDialog.show();
    }

    private void saveCurrentImage() {
        if (longPressedView != null) {
            // The long-pressed view is the PhotoView filled through setImageBitmap, so its
            // drawable is read as a BitmapDrawable.
            ImageView iv = (ImageView) longPressedView;
            BitmapDrawable bitmap = (BitmapDrawable) iv.getDrawable();
            String fileName = StringUtil.toFileName((String) iv.getTag());
            // The result code selects one of three toasts: saved, file already exists, or failed.
            int ret = StorageUtil.insertImage(getContentResolver(), null, fileName, bitmap.getBitmap());
            if (ret == StorageUtil.SAVE_SUCCESS) {
                Toast.makeText(this, R.string.photo_save_success, Toast.LENGTH_SHORT).show();
            } else if (ret == StorageUtil.FILE_EXISTS) {
                Toast.makeText(this, R.string.photo_save_file_exists, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.photo_save_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    protected void updateCounter() {
        // For example, currentIndex 2 with 5 photos shows "3/5". A null list shows a total of 0.
        counterView.setText(String.format("%1$d/%2$d", currentIndex + 1, photoList != null ? photoList.size() : 0));
    }

    @Override public void onClick(View v) {
        int i = v.getId();
        // The image is saved before the sheet closes. saveDialog exists here because these buttons
        // live inside its content view.
        if (i == R.id.save) {
            saveCurrentImage();
            saveDialog.dismiss();

        } else if (i == R.id.cancel) {
            saveDialog.dismiss();

        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is null if the activity was started without the KEY_LIST extra, and the pager
        // then has no pages.
        photoList = getIntent().getStringArrayListExtra(KEY_LIST);
        currentIndex = getIntent().getIntExtra(KEY_INDEX, 0);
        setContentView(R.layout.activity_photo_preview);
        counterView = (TextView) findViewById(R.id.tv_desc);
        // The layout's pager is cast to HackyViewPager, which the lock restore below depends on.
        pagerView = (HackyViewPager) findViewById(R.id.view_pager);
        pagerView.setAdapter(new SamplePagerAdapter(photoList));
        // The jump happens before the listener is added, so it does not go through onPageSelected.
        // The updateCounter call at the end covers it instead.
        pagerView.setCurrentItem(currentIndex);
        pagerView.addOnPageChangeListener(pageListener);
        // The lock is restored only when the activity is recreated, using the key that
        // onSaveInstanceState writes.
        if (savedInstanceState != null) {
            boolean isLocked = savedInstanceState.getBoolean("isLocked", false);
            ((HackyViewPager) pagerView).setLocked(isLocked);
        }
        updateCounter();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        if (isHackyPager()) {
            // Added before super is called, so the value is stored in the bundle with the rest of
            // the state.
            outState.putBoolean("isLocked", ((HackyViewPager) pagerView).isLocked());
        }
        super.onSaveInstanceState(outState);
    }
}
