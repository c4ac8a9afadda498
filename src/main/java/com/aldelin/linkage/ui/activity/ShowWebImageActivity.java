package com.aldelin.linkage.ui.activity;

import android.os.Bundle;
import android.widget.ImageView;

import com.aldelin.linkage.R;
import com.bumptech.glide.Glide;

/**
 * Shows one image of a web page full size; the page's JavaScript bridge passes its URL as "image".
 */
public class ShowWebImageActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        setContentView(imageView);
        // Glide ties the load to this activity, so it stops when the screen is destroyed. The
        // placeholder shows until the image arrives.
        Glide.with(this).load(getIntent().getStringExtra("image"))
                .placeholder(R.drawable.default_image_loading).into(imageView);
    }
}
