/*
 * Collects a feedback text and up to three image attachments and submits them through
 * ClueApi.addFeedback. Attachment paths live in mAttachList. The list is restored from saved state
 * and shown by AttachAdapter as a grid ending in an add tile. The photo picker result fills it and
 * the delete buttons trim it. Committing checks login, non-empty text and network, then either
 * uploads at once or first compresses the images on a worker thread. The mRequestTime token is
 * shared by the worker, the network callback and the loading dialog: each new request stamps it,
 * canceling the dialog zeroes it, and stale callbacks compare it and quit.
 */
package com.aldelin.linkage.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tbruyelle.rxpermissions.RxPermissions;
import com.aldelin.linkage.App;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.UploadAttach;
import com.aldelin.linkage.api.response.BooleanResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.util.CollectionUtil;
import com.aldelin.linkage.util.AttachUtil;
import com.aldelin.linkage.widget.ActionBarHost;
import com.aldelin.linkage.widget.AutoGridLayoutManager;
import com.aldelin.linkage.widget.RemoteImageView;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.util.NetworkUtil;
import com.aldelin.mobilelibrary.widget.LoadingDialog;
import com.aldelin.photopicker.Photo;
import com.aldelin.photopicker.PhotoGridActivity;
import com.aldelin.photopicker.PhotoPreviewActivity;

import java.util.ArrayList;

/**
 * 意见反馈
 */
public class FeedbackActivity extends ActionBarActivity implements TextWatcher {

    /**
     * Bundle key used both for saving the attachment paths and for reading the photo list out of
     * the picker result in onActivityResult.
     */
    private static final String KEY_PHOTO_LIST = "photo_list";

    /**
     * Caps the attachment count and also sets the grid column count and the divisor for the tile
     * height.
     */
    private static final int MAX_ATTACH = 3;

    /**
     * Local file paths of the chosen images, in tile order; never null once processIntent has run
     * in onCreate.
     */
    private ArrayList<String> mAttachList;

    private EditText mContent;
    private RecyclerView mAttachView;
    private AttachAdapter mAttachAdapter;

    private TextView question;
    private TextView hisfeed;
    private View mPublishView;

    private LoadingDialog mLoadingDialog;

    /**
     * Request token: set to the current time when compression or upload starts and reset to 0 when
     * the dialog is canceled. Async callbacks go on only while their captured copy still equals
     * it.
     */
    private long mRequestTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        needSession();
        setContentView(R.layout.activity_feedback);

        setTitle(R.string.feedback);
        // Must run before the adapter is set up, since the adapter reads mAttachList for its count
        // and bindings.
        processIntent(getIntent(), savedInstanceState);
        // Creates mPublishView, which updateRightButton needs; the text listener added below and
        // onResume both call that method.
        initActionBar();

        mAttachView = (RecyclerView) findViewById(R.id.recyclerviwe_attach);
        mAttachAdapter = new AttachAdapter();
        AutoGridLayoutManager layoutManager = new AutoGridLayoutManager(this, MAX_ATTACH);
        mAttachView.setLayoutManager(layoutManager);
        mAttachView.setAdapter(mAttachAdapter);

        mContent = (EditText) findViewById(R.id.content);
        mContent.addTextChangedListener(this);

        question = (TextView) findViewById(R.id.tv_question);
        hisfeed = (TextView) findViewById(R.id.tv_hisfeed);

        question.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BrowserActivity.launch(FeedbackActivity.this, getString(R.string.faq),
                        ClueApi.resolveCenterUrl("/mobilehtml/commonProblem/comProblem.html"));
            }
        });

        hisfeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The history list opens only when checkLogin returns true.
                if (!user.checkLogin(FeedbackActivity.this)) {
                    return;
                }
                startActivity(new Intent(FeedbackActivity.this, HisFeedBackListActivity.class));
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-syncs the commit button with whatever text is present when the screen comes back to
        // the foreground.
        updateRightButton();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An empty list is not saved; processIntent then falls back to a new empty list.
        if (!CollectionUtil.isEmpty(mAttachList)) {
            outState.putSerializable(KEY_PHOTO_LIST, mAttachList);
        }
    }

    private void processIntent(Intent intent, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mAttachList = (ArrayList<String>) savedInstanceState
                    .getSerializable(KEY_PHOTO_LIST);
        }
        // Covers a fresh start and a saved state without the key, so later code can add to and
        // index the list without null checks.
        if (mAttachList == null) {
            mAttachList = new ArrayList<>();
        }
    }

    private void initActionBar() {
        ActionBarHost.ActionItem actionItem = new ActionBarHost.ActionItem(getString(R.string.commit), 0,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        commit();
                    }
                });
        mPublishView = mActionBarHost.addAction(actionItem);
    }

    /**
     * Checks run in order: login, trimmed text, then network. The first that fails stops with a
     * toast, or the login screen for login. Without attachments, upload gets null and skips its
     * size checks.
     */
    private void commit() {
        String content = mContent.getText().toString().trim();
        if (!user.isLogin()) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        if (TextUtils.isEmpty(content)) {
            toastIfResumed(R.string.content_empty);
            return;
        }

        if (!NetworkUtil.isNetworkAvailable(this)) {
            toastIfResumed(R.string.errcode_network_unavailable);
            return;
        }

        if (CollectionUtil.isEmpty(mAttachList)) {
            upload(content, null);
        } else {
            compressAttachAndUpload(content);
        }
    }

    /**
     * 压缩图片
     */
    private void compressAttachAndUpload(final String content) {
        showDialog();
        // Stamps a new token, and the worker keeps a copy, so a dialog cancel or a later request
        // makes this run stop.
        final long requestTime = mRequestTime = System.currentTimeMillis();
        final ArrayList<UploadAttach> uploadAttaches = new ArrayList<>();
        // Snapshot of the paths, so adds or deletes made while the worker runs don't change what
        // it iterates.
        final ArrayList<String> attachs = new ArrayList<>();
        attachs.addAll(mAttachList);
        new Thread() {
            @Override
            public void run() {
                for (String path : attachs) {
                    // Checked before each image, so a cancel or exit stops the work between files
                    // rather than partway through one.
                    if (isFinishing() || requestTime != mRequestTime) {
                        return;
                    }
                    uploadAttaches.add(AttachUtil.createImageAttach(path));
                }
                if (isFinishing() || requestTime != mRequestTime) {
                    return;
                }
                // Hands the result back through App.post, so the dialog and the upload call run
                // off the worker thread.
                App.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog();
                        upload(content, uploadAttaches);
                    }
                });
            }
        }.start();
    }

    private void updateRightButton() {
        // Whitespace-only text counts as empty, so the button stays disabled; commit rejects such
        // text too.
        if (mContent.getText().toString().trim().length() > 0) {
            mPublishView.setEnabled(true);
        } else {
            mPublishView.setEnabled(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the one passed to PhotoGridActivity.launchForPick by the adapter.
        // Picked paths are appended after the existing ones.
        if (resultCode == RESULT_OK && requestCode == 0) {
            ArrayList<Photo> photos = (ArrayList<Photo>) data
                    .getSerializableExtra(KEY_PHOTO_LIST);
            for (Photo photo : photos) {
                mAttachList.add(photo.path);
            }
            mAttachAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A null list means no attachments. Otherwise each entry must be non-null and the sizes must
     * sum to at most 5 * 1024 * 1024 = 5,242,880 bytes, or the upload stops with a toast.
     */
    private void upload(String content, final ArrayList<UploadAttach> uploadAttachs) {
        if (uploadAttachs != null) {
            long totalsize = 0;
            for (int i = 0; i < uploadAttachs.size(); i++) {
                if (uploadAttachs.get(i) == null) {
                    // The reported image number is 1-based: a null at index 1 is reported as image
                    // 2.
                    toastIfResumed(getString(R.string.errcode_compress_image, (i + 1)));
                    return;
                }
                totalsize += uploadAttachs.get(i).size;
            }
            if (totalsize > 5 * 1024 * 1024) {
                toastIfResumed(R.string.errcode_attach_overflowwer);
                return;
            }
        }
        // Restamps the token, so the response is ignored if the screen is finishing or the token
        // has since changed.
        final long requestTime = mRequestTime = System.currentTimeMillis();
        ClueApi.addFeedback(this, user.getMobile(), content, uploadAttachs,
                new GatewayCallback<BooleanResponse>() {
                    @Override
                    public void handleResponse(BooleanResponse response) {
                        if (isFinishing() || requestTime != mRequestTime) {
                            return;
                        }
                        // Success needs both the response success flag and a true module value;
                        // anything else falls to the error branch.
                        if (response.isSuccess() && response.response.getModule()) {
                            toastIfResumed(R.string.add_information_success);
                            finish();
                        } else {
                            toastIfResumed(response.getErrorMessage());
                            // Besides the error toast, this one error code also sends the user to
                            // the login screen.
                            if ("IOE100-01".equals(response.getErrorCode())) {
                                startActivity(new Intent(FeedbackActivity.this, LoginActivity.class));
                            }
                        }
                    }

                    @Override
                    public void onError(ApiException error) {
                        // The base callback's error handling runs first, then the error
                        // description is toasted.
                        super.onError(error);
                        toastIfResumed(error.getDescription());
                    }
                });
    }

    private void dismissDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    private void showDialog() {
        // Built once and reused. Touches outside can't cancel it, but the back key can.
        if (mLoadingDialog == null) {

            mLoadingDialog = new LoadingDialog(this);
            mLoadingDialog.setCanceledOnTouchOutside(false);
            mLoadingDialog.setCancelable(true);
            mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    // Zeroing the token makes a running compression worker exit at its next check
                    // and drops its result, so no upload follows.
                    mRequestTime = 0;
                }
            });

        }
        mLoadingDialog.show();
    }

    /**
     * Each edit re-evaluates whether commit is enabled.
     */
    @Override
    public void afterTextChanged(Editable arg0) {
        updateRightButton();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Grid adapter over mAttachList: positions below the list size show photos, and the position
     * equal to the size shows the add tile.
     */
    class AttachAdapter extends RecyclerView.Adapter implements View.OnClickListener {

        @Override
        public int getItemCount() {
            // Photo count plus one add tile, capped at MAX_ATTACH: 0 photos gives 1, 2 gives 3,
            // and 3 gives min(3, 4) = 3, so a full list shows no add tile.
            return CollectionUtil.isEmpty(mAttachList) ? 1 : Math.min(MAX_ATTACH,
                    mAttachList.size() + 1);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ImageViewHolder) holder, position);
        }

        public void bindItem(ImageViewHolder holder, int position) {
            if (position == mAttachList.size()) {
                holder.imageView.setImageResource(R.drawable.add_photo);
                holder.deleteButton.setVisibility(View.GONE);
            } else {
                holder.imageView.setImageUri(mAttachList.get(position));
                holder.deleteButton.setVisibility(View.VISIBLE);
            }
            // The position tag lets the shared onClick tell which tile was tapped; it is rewritten
            // on every bind, so recycled views stay correct.
            holder.imageView.setTag(R.id.position, position);
            holder.imageView.setOnClickListener(this);
            holder.deleteButton.setTag(R.id.position, position);
            holder.deleteButton.setOnClickListener(this);
        }

        public ImageViewHolder createItemView(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(FeedbackActivity.this).inflate(
                    R.layout.item_image_view, parent, false);
            RemoteImageView imageView = (RemoteImageView) view.findViewById(R.id.image_view);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView
                    .getLayoutParams();
            // Tile height is a third of the screen width: a 1080-pixel-wide screen gives
            // 360-pixel-high tiles.
            layoutParams.height = getResources().getDisplayMetrics().widthPixels / MAX_ATTACH;
            imageView.setLayoutParams(layoutParams);
            return new ImageViewHolder(view);
        }

        @Override
        public void onClick(View view) {
            final int position = (int) view.getTag(R.id.position);
            switch (view.getId()) {
            case R.id.image_view:
                // Tapping the add tile requests storage and camera permissions, then opens the
                // picker with only the free slots; one attached photo leaves 3 - 1 = 2.
                if (position == mAttachList.size()) {
                    RxPermissions.getInstance(FeedbackActivity.this).request("android.permission.READ_EXTERNAL_STORAGE",
                            "android.permission.WRITE_EXTERNAL_STORAGE",
                            "android.permission.CAMERA").subscribe(new rx.functions.Action1<Boolean>() {
                        @Override
                        public void call(Boolean granted) {
                            if (granted) {
                                PhotoGridActivity.launchForPick(FeedbackActivity.this, 0,
                                        MAX_ATTACH - mAttachList.size());
                            } else {
                                toastIfResumed("请授予权限");
                            }
                        }
                    });
                } else {
                    // Tapping a photo opens a preview of the whole list, starting at that photo.
                    PhotoPreviewActivity.startPreview(FeedbackActivity.this, mAttachList, position);
                }
                break;
            case R.id.delete:
                // Removal shifts later tiles left; the full refresh rebinds their position tags
                // and can bring back the add tile.
                mAttachList.remove(position);
                mAttachAdapter.notifyItemRemoved(position);
                mAttachAdapter.notifyDataSetChanged();
                break;
            }
        }

    }

    /**
     * Holds the image tile and its delete button from one item_image_view row.
     */
    class ImageViewHolder extends RecyclerView.ViewHolder {

        RemoteImageView imageView;
        View deleteButton;

        public ImageViewHolder(View view) {
            super(view);
            imageView = (RemoteImageView) view.findViewById(R.id.image_view);
            deleteButton = view.findViewById(R.id.delete);
        }
    }
}
