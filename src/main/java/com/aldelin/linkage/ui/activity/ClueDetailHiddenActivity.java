/*
 * Loads one clue by the id passed in its launch intent and shows its issue details and
 * attachments. onCreate reads the id and calls loadOrBindDetailInfo, which checks the network and
 * requests the issue through ClueApi. Only after a successful response with a module does it
 * inflate the detail layout, look up the views in initView and fill them in bindViewData, in that
 * order. Attachments are split by file extension: image files open a photo preview, and other
 * files are downloaded and then announced to the media scanner. Every failure is reported only as
 * a toast through showErrorView.
 */
package com.aldelin.linkage.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rey.material.widget.DrawableCenterTextView;
import com.rey.material.widget.RelativeLayout;
import com.aldelin.linkage.App;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.AttachFile;
import com.aldelin.linkage.api.entity.Information;
import com.aldelin.linkage.api.entity.InformationVoHidden;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.InformationHiddenResponse;
import com.aldelin.linkage.widget.AutoGridView;
import com.aldelin.linkage.widget.CustomTextView;
import com.aldelin.linkage.widget.RemoteCircleImageView;
import com.aldelin.linkage.widget.RemoteImageView;
import com.aldelin.linkage.widget.UnderLineTextView;
import com.aldelin.mobilelibrary.a.ListDataAdapter;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.d.TimedRequestFactory;
import com.aldelin.mobilelibrary.d.TimingException;
import com.aldelin.mobilelibrary.d.TimedRequest;
import com.aldelin.mobilelibrary.util.DateFormatter;
import com.aldelin.mobilelibrary.util.NetworkUtil;
import com.aldelin.photopicker.PhotoPreviewActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Detail screen for a single clue; its state is the clue id from the intent and the module
 * returned by the server.
 */
public class ClueDetailHiddenActivity extends ActionBarActivity {

    /**
     * Views looked up in initView stay null until a successful response inflates the detail
     * layout, so nothing may touch them earlier.
     */
    private RelativeLayout dataView;
    private ImageView v_icon;
    private RemoteCircleImageView userHeadView;
    private TextView userNameView;
    private TextView contentTextView;
    private TextView timeView;
    private TextView statusView;
    private ImageView operationButton;
    private DrawableCenterTextView reloadButton;
    private TextView textError;
    private ImageView voicePlayIcon;
    private UnderLineTextView praiseButton;
    private UnderLineTextView publicCommentButton;
    private UnderLineTextView officialCommentButton;
    private TextView infoView;
    private LinearLayout notData;
    /**
     * Read from the "clue_id" extra in processIntent and sent unchanged to ClueApi.getFalseIssue.
     */
    private String clueId;
    /**
     * Null until handleResponse stores a non-null module; bindViewData reads its falseIssue and
     * its two attachment lists.
     */
    private InformationVoHidden module;
    private AutoGridView otherGridView;
    private AutoGridView completeOtherGridView;
    private AutoGridView imageGridView;
    private AutoGridView completeGridView;
    private View voiceLayout;
    private View videoBtn;
    private TextView completeContent;
    private CustomTextView tvOrganizer;
    private CustomTextView tvCompleteDate;
    /**
     * Cache subfolder "video" under the app cache directory; the non-image click handlers create
     * it on demand before each download.
     */
    File baseMediaCacheDir = new File(App.getInstance().getAppCacheDir().getAbsolutePath() + File.separator + "video" + File.separator);


    /**
     * Convenience starter that builds the intent with getIntent so the extra key matches what
     * processIntent reads.
     */
    public static void launch(Activity activity, String clueId) {
        Intent mIntent = getIntent(activity, clueId);
        activity.startActivity(mIntent);
    }

    /**
     * Stores the id under "clue_id", the same key processIntent reads back.
     */
    public static Intent getIntent(Context context, String clueId) {
        Intent intent = new Intent(context, ClueDetailHiddenActivity.class);
        intent.putExtra("clue_id", clueId);
        return intent;
    }


    /**
     * Does nothing when module is null; otherwise fills the text fields from falseIssue, then
     * binds the issue attachments and the completion attachments to their own grids.
     */
    private void bindViewData() {
        if (module != null) {
            InformationVoHidden.InformationIssue data = module.falseIssue;
            if (data != null) {
                userNameView.setText(data.nickName);
                // getSpannerText puts a bold, black label in front of the value, so each field
                // reads as "label: value".
                contentTextView.setText(getSpannerText("诉求内容:", data.content));
                // Minute precision with a 24-hour clock; the same pattern is used for the
                // completion date below.
                timeView.setText(DateFormatter.format(data.createDate, "yyyy-MM-dd HH:mm"));
                // Colour and label both come from Information helpers keyed by showState, so the
                // two always match; initView sets this view to GONE and nothing here makes it
                // visible.
                statusView.setBackgroundColor(ActivityCompat.getColor(this, Information.getStateColorRes(data.showState)));
                statusView.setText(Information.getStateStringRes(data.showState));
                completeContent.setText(getSpannerText("办理结果:", data.completeContent));
                tvOrganizer.setText(getSpannerText("承办单位:", data.organizer));
                tvCompleteDate.setText(getSpannerText("办结时间:", DateFormatter.format(data.completeDate, "yyyy-MM-dd HH:mm")));
                // Only a null URL falls back to the default head drawable; any non-null value,
                // even an empty one, goes to setImageUri.
                if (data.publishUserHeaderUrl != null) {
                    userHeadView.setImageUri(data.publishUserHeaderUrl);
                } else {
                    userHeadView.setImageResource(R.drawable.icon_default_user_head);
                }
                // Any positive certifiedType shows the badge; zero or negative hides it.
                if (data.certifiedType > 0) {
                    v_icon.setVisibility(View.VISIBLE);
                } else {
                    v_icon.setVisibility(View.GONE);
                }
            } else {
                // A missing issue only raises a toast; the attachment lists below are still bound.
                showErrorView("暂无数据，请重试");
            }
            // Issue attachments; when the list is null the two grids keep whatever visibility the
            // layout gives them.
            ArrayList<AttachFile> contentFiles = module.contentFilesA;
            final ArrayList<AttachFile> imageFiles = new ArrayList();
            final ArrayList<AttachFile> otherFiles = new ArrayList();
            if (contentFiles != null) {
                for (AttachFile contentFile : contentFiles) {
                    // Classified only by file name suffix, so "scan.JPG" fails the lowercase check
                    // and lands in the non-image grid.
                    if (isImage(contentFile.fileName))
                        imageFiles.add(contentFile);
                    else
                        otherFiles.add(contentFile);
                }
                // The grid is hidden when no image files are left after the split.
                if (imageFiles.size() == 0) {
                    imageGridView.setVisibility(View.GONE);
                } else {
                    imageGridView.setVisibility(View.VISIBLE);
                    ImageFileAdapter adapter = new ImageFileAdapter(this);
                    adapter.replaceItems(imageFiles);
                    imageGridView.setAdapter(adapter);
                    imageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Builds the URL list in the same order as the adapter's items, so
                            // position maps to the tapped image; tapping the third cell passes
                            // position 2 and opens the preview on the third URL.
                            if (imageFiles != null) {
                                ArrayList<String> imgUrls = new ArrayList<>(imageFiles.size());
                                for (AttachFile file : imageFiles) {
                                    imgUrls.add(file.physicsFullFileName);
                                }
                                PhotoPreviewActivity.startPreview(ClueDetailHiddenActivity.this, imgUrls, position);
                            }
                        }
                    });
                }
                // The non-image grid is hidden when every attachment was an image.
                if (otherFiles.size() == 0) {
                    otherGridView.setVisibility(View.GONE);
                } else {
                    otherGridView.setVisibility(View.VISIBLE);
                    OtherFileAdapter otherFileAdapter = new OtherFileAdapter(this);
                    otherFileAdapter.replaceItems(otherFiles);
                    otherGridView.setAdapter(otherFileAdapter);
                    otherGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (otherFiles != null) {
                                // Creates the cache folder, with any missing parents, before
                                // starting the download.
                                if (!baseMediaCacheDir.exists()) {
                                    baseMediaCacheDir.mkdirs();
                                }
                                // position indexes otherFiles directly because the adapter was
                                // filled with this same list in the same order.
                                String filePath = otherFiles.get(position).physicsFullFileName;
                                download(baseMediaCacheDir, filePath);
                            }
                        }
                    });
                }
            }
            // Completion attachments get the same image/other split and the same click behaviour,
            // but in the two completion grids.
            ArrayList<AttachFile> completeFiles = module.completeContentFilesA;
            final ArrayList<AttachFile> completeImageFiles = new ArrayList();
            final ArrayList<AttachFile> completeOtherFiles = new ArrayList();
            if (completeFiles != null) {
                for (AttachFile contentFile : completeFiles) {
                    if (isImage(contentFile.fileName))
                        completeImageFiles.add(contentFile);
                    else
                        completeOtherFiles.add(contentFile);
                }
                if (completeImageFiles.size() == 0) {
                    completeGridView.setVisibility(View.GONE);
                } else {
                    // Each bind builds a fresh adapter, so a repeated bind replaces the previous
                    // items instead of adding to them.
                    completeGridView.setVisibility(View.VISIBLE);
                    ImageFileAdapter adapter = new ImageFileAdapter(this);
                    adapter.replaceItems(completeImageFiles);
                    completeGridView.setAdapter(adapter);
                    completeGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (completeImageFiles != null) {
                                ArrayList<String> imgUrls = new ArrayList<>(completeImageFiles.size());
                                for (AttachFile file : completeImageFiles) {
                                    imgUrls.add(file.physicsFullFileName);
                                }
                                PhotoPreviewActivity.startPreview(ClueDetailHiddenActivity.this, imgUrls, position);
                            }
                        }
                    });
                }
                if (completeOtherFiles.size() == 0) {
                    completeOtherGridView.setVisibility(View.GONE);
                } else {
                    completeOtherGridView.setVisibility(View.VISIBLE);
                    OtherFileAdapter otherFileAdapter = new OtherFileAdapter(this);
                    otherFileAdapter.replaceItems(completeOtherFiles);
                    completeOtherGridView.setAdapter(otherFileAdapter);
                    completeOtherGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (completeOtherFiles != null) {
                                if (!baseMediaCacheDir.exists()) {
                                    baseMediaCacheDir.mkdirs();
                                }
                                // Same index mapping as the issue grid: completeOtherFiles is the
                                // list held by this grid's adapter.
                                String filePath = completeOtherFiles.get(position).physicsFullFileName;
                                download(baseMediaCacheDir, filePath);
                            }
                        }
                    });
                }

            }

        }
    }

    /**
     * Set to true when a download starts and back to false in onResume, onFinish, onSuccess and
     * onError; no method shown reads it.
     */
    private boolean isDownloading = false;

    /**
     * Starts a timed request that saves url into the folder from getDownloadFilePath; the callback
     * ends the download state and reports the result as a toast.
     */
    private void download(File videoCacheDir, String url) {
        isDownloading = true;
        TimedRequestFactory.createTimedRequest(url, getDownloadFilePath(), new TimedRequest.HttpMethod() {
            @Override
            public void onStart(String startPoint) {

            }

            @Override
            public void onResume(String fileName, final long totalFileSize, final long startPoint) {
                // Resetting the flag here means a resumed transfer is no longer counted as
                // downloading.
                isDownloading = false;

            }

            @Override
            public void onProgress(long totalFileSize, long progress, int status) {

            }

            @Override
            public void onFinish(File result, TimedRequest.Response response) {
                isDownloading = false;


            }

            @Override
            public void onSuccess(File result, TimedRequest.Response response) {
                // On success the saved file is handed to the media scanner so other apps can see
                // it.
                isDownloading = false;

                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    scanIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    contentUri = FileProvider.getUriForFile(ClueDetailHiddenActivity.this, getPackageName() + ".fileprovider", result);//通过FileProvider创建一个content类型的Uri
                } else {
                    // Older versions accept a plain file URI for the scan broadcast.
                    contentUri = Uri.fromFile(result);
                }
                scanIntent.setData(contentUri);
                sendBroadcast(scanIntent);

                // Success is reported with the same toast helper that error messages use.
                toastIfResumed("附件下载成功！");
            }

            @Override
            public void onError(TimingException ex) {
                // Any failure clears the flag and shows a fixed failure message; the exception
                // details are not shown.
                isDownloading = false;
                toastIfResumed("附件下载失败！");
            }
        });
    }

    /**
     * Returns "<external storage>/appfiles"; mkdir creates only that last folder, and its result
     * is ignored, so the path is returned even if creation failed.
     */
    private String getDownloadFilePath() {
        File file = new File(Environment.getExternalStorageDirectory().toString() + "/appfiles");
        if (!file.exists()) {
            file.mkdir();
        }
        return file.getAbsolutePath();
    }

    /**
     * Wraps the label in a ClickableSpan whose click does nothing and whose updateDrawState paints
     * black, bold and without underline, so the label looks like a heading rather than a link; the
     * value is appended with no styling.
     */
    private SpannableStringBuilder getSpannerText(String title, String contentStr) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        SpannableStringBuilder titleBuilder = new SpannableStringBuilder(title);
        titleBuilder.setSpan(new ClickableSpan() {

            @Override
            public void onClick(@NonNull View widget) {
            }

            //不让显示成链接
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.black));
                ds.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                ds.setUnderlineText(false);      //无下划线
            }
        }, 0, titleBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  //范围
        stringBuilder.append(titleBuilder);
        stringBuilder.append(contentStr);
        return stringBuilder;
    }

    /**
     * Must run after setContentView with the detail layout, since every lookup searches the
     * current content view.
     */
    private void initView() {
        dataView = (RelativeLayout) findViewById(R.id.rl_data);
        userHeadView = (RemoteCircleImageView) findViewById(R.id.user_head);
        v_icon = (ImageView) findViewById(R.id.v_icon);
        userNameView = (TextView) findViewById(R.id.user_name);
        contentTextView = (TextView) findViewById(R.id.content);
        timeView = (TextView) findViewById(R.id.publish_time);
        statusView = (TextView) findViewById(R.id.status);
        // The status badge starts hidden; bindViewData sets its colour and text but leaves it
        // GONE.
        statusView.setVisibility(View.GONE);
        operationButton = (ImageView) findViewById(R.id.operation_button);
        imageGridView = (AutoGridView) findViewById(R.id.image_grid);
        infoView = (TextView) findViewById(R.id.tv_browser);
        videoBtn = findViewById(R.id.video_btn);
        otherGridView = (AutoGridView) findViewById(R.id.image_other_grid);
        completeGridView = (AutoGridView) findViewById(R.id.complete_grid_view);
        completeOtherGridView = (AutoGridView) findViewById(R.id.complete_other_grid_view);
        completeContent = (TextView) findViewById(R.id.completeContent);
        tvOrganizer = (CustomTextView) findViewById(R.id.tv_organizer);
        tvCompleteDate = (CustomTextView) findViewById(R.id.tv_completeDate);
    }

    /**
     * Accepts only the lowercase suffixes .jpg, .gif, .png and .jpeg; a null name throws a
     * NullPointerException from endsWith.
     */
    private boolean isImage(String imagePath) {
        if (imagePath.endsWith(".jpg") || imagePath.endsWith(".gif") || imagePath.endsWith(".png") || imagePath.endsWith(".jpeg"))
            return true;
        else
            return false;
    }

    private void loadOrBindDetailInfo() {

        // Without a network no request is sent; the user only sees a toast and the layout is never
        // inflated.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            showErrorView(getString(R.string.errcode_network_unavailable));
            return;
        }

        ClueApi.getFalseIssue(null, clueId,
                new GatewayCallback<InformationHiddenResponse>() {

                    @Override
                    public void handleResponse(InformationHiddenResponse response) {
                        // Skips all view work when the activity is already finishing, since the
                        // response can arrive after the user has left.
                        if (isFinishing()) {
                            return;
                        }

                        // Requires both a success flag and a non-null module; either missing falls
                        // through to the error toast.
                        if (response.isSuccess() && response.response.getModule() != null) {
                            module = response.response.getModule();
                            // Inflate first, then look up the views, then bind; bindViewData would
                            // dereference null views if the order changed.
                            setContentView(R.layout.activity_clue_detail_hidden);
                            initView();
                            bindViewData();
                        } else {
                            showErrorView(response.getErrorMessage());
                        }
                    }

                    @Override
                    public void onError(ApiException error) {
                        // Calls the superclass handler first, then shows the error description as
                        // a toast.
                        super.onError(error);
                        showErrorView(error.getDescription());
                    }
                });
    }


    /**
     * Reads the id from the activity's launch intent with getIntent(); the intent argument itself
     * is not read.
     */
    private void processIntent(Intent intent) {
        clueId = getIntent().getStringExtra("clue_id");
    }

    /**
     * Errors are shown only as a toast; no error layout is displayed.
     */
    private void showErrorView(String errorMessage) {
        toastIfResumed(errorMessage);

    }


    /**
     * needSession and processIntent run before loadOrBindDetailInfo, because the request needs
     * clueId to be set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        needSession();
        processIntent(getIntent());
        setTitle(R.string.clue_detail);
        // The left action bar button closes the screen.
        setLeftButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        loadOrBindDetailInfo();

    }

    /**
     * Grid adapter for non-image attachments that shows only the file name.
     */
    class OtherFileAdapter extends ListDataAdapter<AttachFile> {

        public OtherFileAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call and ignores convertView, so rows are never
            // recycled.
            convertView = ClueDetailHiddenActivity.this.getLayoutInflater().inflate(R.layout.item_grid_other, null);
            TextView textView = (TextView) convertView.findViewById(R.id.tv_name);
            textView.setText(getItem(position).fileName);
            return convertView;
        }
    }

    /**
     * Grid adapter for image attachments; the root view of item_grid_image must be a
     * RemoteImageView or the cast fails.
     */
    class ImageFileAdapter extends ListDataAdapter<AttachFile> {

        public ImageFileAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = ClueDetailHiddenActivity.this.getLayoutInflater().inflate(R.layout.item_grid_image, null);
            RemoteImageView imageView = (RemoteImageView) convertView;
            // An empty or null thumbnail URL falls back to the default head drawable; the preview
            // opened on tap still uses the full file URL.
            if (TextUtils.isEmpty(getItem(position).thumbnailImgUrl))
                imageView.setImageResource(R.drawable.icon_default_user_head);
            else
                imageView.setImageUri(getItem(position).thumbnailImgUrl);
            return convertView;
        }
    }

    /**
     * Only defers to the superclass; an ongoing download is not stopped when the screen pauses.
     */
    @Override
    public void onPause() {
        super.onPause();

    }


}
