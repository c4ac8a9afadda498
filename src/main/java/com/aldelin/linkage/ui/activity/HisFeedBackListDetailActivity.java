/*
 * Shows one feedback entry fetched by id: the text and its time, up to three image thumbnails, and
 * the reply when there is one. The id comes from the launching intent, which start or getIntent
 * builds. getInfo loads the entry on create and again whenever the reload button is tapped. A
 * successful response fills and shows the data panel, while a network error shows the result panel
 * with the reload button instead. Tapping a thumbnail previews the attached images, starting at
 * that one.
 */
package com.aldelin.linkage.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rey.material.widget.DrawableCenterTextView;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.AttachFile;
import com.aldelin.linkage.api.entity.HisFeedBack;
import com.aldelin.linkage.api.entity.HisFeedBackVo;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.HisFeedBackResponse;
import com.aldelin.linkage.widget.RemoteImageView;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.util.DateFormatter;
import com.aldelin.mobilelibrary.util.StringUtil;
import com.aldelin.photopicker.PhotoPreviewActivity;

import java.util.ArrayList;

public class HisFeedBackListDetailActivity extends ActionBarActivity {

    private LinearLayout ll_data, ll_result, fbContent, dContent, image_layout;
    private TextView tv_error, wfbDetail, dfbDetail, wtime, dtime;
    private DrawableCenterTextView reloadButton;
    private RemoteImageView image_1, image_2, image_3;
    private String id;

    /**
     * Shared click handler for the three thumbnails, reading the ImageTag stored under R.id.index.
     * The preview receives the full path of every attachment, not only the three shown: with five
     * images, tapping the second thumbnail opens a five-image preview at index 1.
     */
    private View.OnClickListener imageOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageTag imageTag = (ImageTag) v.getTag(R.id.index);
            ArrayList<String> urls = new ArrayList<String>(imageTag.feedBack.imgAttachFiles.size());

            for (AttachFile file : imageTag.feedBack.imgAttachFiles) {
                urls.add(file.physicsFullFileName);
            }

            PhotoPreviewActivity.startPreview(HisFeedBackListDetailActivity.this, urls, imageTag.index);
        }
    };

    /**
     * Ties a thumbnail to its feedback entry and to its position in imgAttachFiles.
     */
    class ImageTag {
        final HisFeedBackVo feedBack;
        final int index;

        public ImageTag(HisFeedBackVo feedBack, int index) {
            this.feedBack = feedBack;
            this.index = index;
        }
    }

    private void getInfo() {
        ClueApi.getFeedbackDetail(this, id, new GatewayCallback<HisFeedBackResponse>() {
            @Override
            public void handleResponse(HisFeedBackResponse response) {
                // A failed or empty response only toasts, and the panels keep whatever visibility
                // they already had.
                if (response.isSuccess() && response.response.getModule() != null) {
                    ll_result.setVisibility(View.GONE);
                    ll_data.setVisibility(View.VISIBLE);

                    HisFeedBackVo feedBack = response.response.getModule();
                    HisFeedBack hisFeedBack = feedBack.userFeedBack;
                    String isAnswer = hisFeedBack != null ? hisFeedBack.isReply : null;
                    // A null or empty attachment list hides the whole image row.
                    if (feedBack.imgAttachFiles == null || feedBack.imgAttachFiles.size() == 0) {
                        image_layout.setVisibility(View.GONE);
                    } else {
                        image_layout.setVisibility(View.VISIBLE);
                        // All three slots are reset first, so a reload with fewer images leaves no
                        // stale thumbnails. INVISIBLE keeps their space, so the shown slots stay
                        // in place.
                        image_1.setVisibility(View.INVISIBLE);
                        image_2.setVisibility(View.INVISIBLE);
                        image_3.setVisibility(View.INVISIBLE);
                        // Only the first three attachments get a slot, because the loop breaks
                        // after filling the third.
                        for (int i = 0; i < feedBack.imgAttachFiles.size(); ++i) {
                            AttachFile file = feedBack.imgAttachFiles.get(i);
                            if (i == 0) {
                                image_1.setVisibility(View.VISIBLE);
                                image_1.setTag(R.id.index, new ImageTag(feedBack, 0));
                                image_1.setImageUri(file.thumbnailImgUrl);
                                image_1.setOnClickListener(imageOnClickListener);
                            } else if (i == 1) {
                                image_2.setVisibility(View.VISIBLE);
                                image_2.setTag(R.id.index, new ImageTag(feedBack, 1));
                                image_2.setImageUri(file.thumbnailImgUrl);
                                image_2.setOnClickListener(imageOnClickListener);
                            } else if (i == 2) {
                                image_3.setVisibility(View.VISIBLE);
                                image_3.setTag(R.id.index, new ImageTag(feedBack, 2));
                                image_3.setImageUri(file.thumbnailImgUrl);
                                image_3.setOnClickListener(imageOnClickListener);
                                break;
                            }
                        }
                    }

                    if (hisFeedBack != null) {
                        wfbDetail.setText(hisFeedBack.advice);
                        wtime.setText(DateFormatter.format(hisFeedBack.createDate, "yyyy-MM-dd HH:mm"));
                        // The reply panels show for an isReply of "1" and hide for "0"; any other
                        // value leaves them as laid out.
                        if (!StringUtil.isEmpty(isAnswer) && isAnswer.equals("1")) {
                            fbContent.setVisibility(View.VISIBLE);
                            dContent.setVisibility(View.VISIBLE);
                            dfbDetail.setText(hisFeedBack.replyContent);
                            dtime.setText(DateFormatter.format(hisFeedBack.replyDate, "yyyy-MM-dd HH:mm"));
                        } else if (!StringUtil.isEmpty(isAnswer) && isAnswer.equals("0")) {
                            fbContent.setVisibility(View.GONE);
                            dContent.setVisibility(View.GONE);
                        }
                    }

                } else {
                    toastIfResumed(response.getErrorMessage());
                }

            }

            @Override
            public void onError(ApiException e) {
                // A network failure swaps to the result panel, where the reload button calls
                // getInfo again.
                super.onError(e);
                ll_result.setVisibility(View.VISIBLE);
                ll_data.setVisibility(View.GONE);
                toastIfResumed("网络不可用，请检查网络设置");
            }
        });

    }


    /**
     * Launches the detail screen with the intent built by getIntent.
     */
    public static void start(Activity activity, String id) {
        activity.startActivity(getIntent(activity, id));
    }

    /**
     * id is null when the intent carried no "id" extra.
     */
    private void processIntent(Intent intent) {
        id = intent.getStringExtra("id");
    }

    /**
     * Static and with a different signature from Activity.getIntent(), so the no-argument call in
     * onCreate still returns the launching intent. An empty id is not stored, which leaves the
     * extra absent.
     */
    public static Intent getIntent(Context context, String id) {
        Intent intent = new Intent(context, HisFeedBackListDetailActivity.class);
        if (!StringUtil.isEmpty(id)) {
            intent.putExtra("id", id);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        needSession();
        // The id must be read before getInfo runs at the end of onCreate.
        processIntent(getIntent());
        setContentView(R.layout.activity_list_his_feed_back_detail);

        setTitle(R.string.feed_back_detail);

        ll_data = (LinearLayout) findViewById(R.id.ll_data);
        tv_error = (TextView) findViewById(R.id.tv_error);
        reloadButton = (DrawableCenterTextView) findViewById(R.id.btn_reload);
        ll_result = (LinearLayout) findViewById(R.id.ll_result);
        fbContent = (LinearLayout) findViewById(R.id.ll_fbContent);
        dContent = (LinearLayout) findViewById(R.id.ll_dContent);
        wfbDetail = (TextView) findViewById(R.id.tv_wfbDetail);
        dfbDetail = (TextView) findViewById(R.id.tv_dfbDetail);
        wtime = (TextView) findViewById(R.id.tv_wtime);
        dtime = (TextView) findViewById(R.id.tv_dtime);

        image_layout = (LinearLayout) findViewById(R.id.image_layout);
        image_1 = (RemoteImageView) findViewById(R.id.image_1);
        image_2 = (RemoteImageView) findViewById(R.id.image_2);
        image_3 = (RemoteImageView) findViewById(R.id.image_3);
        // Every view must be bound before getInfo, because its callback writes to them.
        getInfo();
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getInfo();
            }
        });
    }
}
