/*
 * Lets the user compose and publish a topic made of emoticon-capable text, an optional theme label
 * and up to six local images. onCreate runs processIntent to restore saved state or read the
 * launcher's target theme, then builds a 4-column theme grid and a 3-column attachment grid, and
 * getThemeLabel fetches the theme list for the current department. The two inner adapters read and
 * change the activity's mThemeList, mAttachList and mChooseThemeId directly. Publishing goes
 * publishTopic, then compressAttachAndUpload on a background thread when images exist, then
 * upload. The shared mRequestTime stamp lets a cancel or a newer request make older callbacks do
 * nothing.
 */
package com.aldelin.linkage.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.keyboard.view.EmoticonsEditText;
import com.aldelin.linkage.App;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.ThemeLabel;
import com.aldelin.linkage.api.entity.UploadAttach;
import com.aldelin.linkage.api.response.BooleanResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.ThemeLabelListResponse;
import com.aldelin.linkage.event.TimedItem;
import com.aldelin.linkage.event.Timer;
import com.aldelin.linkage.util.CollectionUtil;
import com.aldelin.linkage.util.TextFormatUtil;
import com.aldelin.linkage.util.AttachUtil;
import com.aldelin.linkage.widget.ActionBarHost;
import com.aldelin.linkage.widget.AutoGridLayoutManager;
import com.aldelin.linkage.widget.EmojiKeyboard;
import com.aldelin.linkage.widget.RemoteImageView;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.util.NetworkUtil;
import com.aldelin.mobilelibrary.widget.LoadingDialog;
import com.aldelin.photopicker.Photo;
import com.aldelin.photopicker.PhotoGridActivity;
import com.aldelin.photopicker.PhotoPreviewActivity;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Serves as its own text watcher, which toggles the publish action; as the click listener for the
 * title menu and the emoji button; and as the dismiss listener of the emoji keyboard.
 */
public class AddTopicActivity extends ActionBarActivity implements TextWatcher, View.OnClickListener,
    PopupWindow.OnDismissListener {

    private static final String KEY_CHOOSE_THEME_ID = "theme_id";
    /**
     * Used here only as a saved-state key for the theme list.
     */
    public static final String KEY_THEME_LIST = "theme_list";
    private static final String KEY_PHOTO_LIST = "photo_list";
    /**
     * Serves as both the intent extra written by launch and the saved-state key for the pending
     * target theme.
     */
    private static final String KEY_TARGET_THEME_ID = "target_theme_id";

    /**
     * Holds one attachment cell: the image, plus a delete button that is hidden on the trailing
     * add cell.
     */
    class ImageHolder extends RecyclerView.ViewHolder {

        RemoteImageView image;
        View deleteView;

        public ImageHolder(View view) {
            super(view);
            image = (RemoteImageView) view.findViewById(R.id.image_view);
            deleteView = view.findViewById(R.id.delete);
        }
    }

    /**
     * Lists the attached image paths followed by one extra add cell, whose position equals
     * mAttachList.size().
     */
    class AttachAdapter extends RecyclerView.Adapter implements View.OnClickListener {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ImageHolder) holder, position);
        }

        @Override
        public void onClick(View view) {
            // The position comes from the tag set in bindHolder, so it is only correct if every
            // cell was rebound after the list last changed.
            int position = (int) view.getTag(R.id.position);
            switch (view.getId()) {
                case R.id.image_view:
                    // A tap on the add cell asks for storage and camera permissions first. It then
                    // opens the picker with request code 0, limited to the free slots; with 2
                    // images attached, up to 4 more can be picked. The picked paths come back in
                    // onActivityResult.
                    if (position == mAttachList.size()) {
                        RxPermissions.getInstance(AddTopicActivity.this)
                            .request(Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA)
                            .subscribe(new rx.functions.Action1<Boolean>() {
                                @Override
                                public void call(Boolean granted) {
                                    if (granted) {
                                        PhotoGridActivity.launchForPick(AddTopicActivity.this, 0,
                                            MAX_ATTACH - mAttachList.size());
                                    } else {
                                        toastIfResumed("请授予权限");
                                    }
                                }
                            });
                    } else {
                        // A tap on an existing image opens a preview of the whole list, starting
                        // at that image.
                        PhotoPreviewActivity.startPreview(AddTopicActivity.this, mAttachList,
                            position);
                    }

                    break;
                case R.id.delete:
                    mAttachList.remove(position);
                    // The full notifyDataSetChanged after the removal rebinds every cell, so the
                    // position tags and the add cell's index shift down by one.
                    mAttachAdapter.notifyItemRemoved(position);
                    mAttachAdapter.notifyDataSetChanged();
                    break;
            }

        }

        public ImageHolder createHolder(ViewGroup parent, int viewType) {
            View onlyView = LayoutInflater.from(AddTopicActivity.this).inflate(
                R.layout.item_image_view, parent, false);
            RemoteImageView ivAvator = (RemoteImageView) onlyView.findViewById(R.id.image_view);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivAvator.getLayoutParams();
            // Sets the cell height to a third of the screen width, matching the 3-column grid so
            // cells come out roughly square.
            params.height = getResources().getDisplayMetrics().widthPixels / 3;
            ivAvator.setLayoutParams(params);
            return new ImageHolder(onlyView);
        }

        public void bindHolder(ImageHolder holder, int position) {
            // Uses the same rule as onClick: the index one past the last path is the add cell.
            if (position == mAttachList.size()) {
                holder.image.setImageResource(R.drawable.add_photo);
                holder.deleteView.setVisibility(View.GONE);
            } else {
                holder.image.setImageUri(mAttachList.get(position));
                holder.deleteView.setVisibility(View.VISIBLE);
            }
            holder.image.setTag(R.id.position, position);
            holder.image.setOnClickListener(this);
            holder.deleteView.setTag(R.id.position, position);
            holder.deleteView.setOnClickListener(this);

        }

        @Override
        public int getItemCount() {
            // Shows one cell per image plus the add cell, capped at MAX_ATTACH. For example, 3
            // images give 4 cells and 5 images give 6, with the add cell at 5. With 6 images there
            // are still 6 cells, so the add cell at index 6 is never bound and no more can be
            // picked.
            return CollectionUtil.isEmpty(mAttachList) ? 1 : Math.min(MAX_ATTACH,
                mAttachList.size() + 1);
        }

    }

    /**
     * Holds one theme label cell, plus a marker shown for hot themes.
     */
    class ThemeHolder extends RecyclerView.ViewHolder {

        TextView label;
        View hotView;

        public ThemeHolder(View view) {
            super(view);
            label = (TextView) view.findViewById(R.id.theme_label);
            hotView = view.findViewById(R.id.hot);
        }

    }

    /**
     * Shows a single-choice grid of themes. The selection lives in mChooseThemeId, not in the
     * adapter, so setThemeById and this adapter stay in step.
     */
    class ThemeAdapter extends RecyclerView.Adapter implements View.OnClickListener {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ThemeHolder) holder, position);
        }

        @Override
        public void onClick(View view) {
            int position = (int) view.getTag(R.id.position);
            // Selecting a theme records its id and shows its description as the text hint. The
            // rebind then updates the selected state of every label.
            mChooseThemeId = mThemeList.get(position).id;
            mContent.setHint(mThemeList.get(position).description);
            notifyDataSetChanged();
        }

        public ThemeHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(AddTopicActivity.this).inflate(
                R.layout.item_theme_label, parent, false);
            return new ThemeHolder(view);
        }

        public void bindHolder(ThemeHolder holder, int position) {
            ThemeLabel item = mThemeList.get(position);
            if (item.isHot()) {
                holder.hotView.setVisibility(View.VISIBLE);
            } else {
                holder.hotView.setVisibility(View.GONE);
            }
            holder.label.setText(item.name);
            // Selection is matched by id. The placeholder theme has id 0 and mChooseThemeId
            // defaults to 0, so the placeholder shows as selected until another theme is chosen.
            if (item.id == mChooseThemeId) {
                holder.label.setSelected(true);
            } else {
                holder.label.setSelected(false);
            }
            holder.label.setTag(R.id.position, position);
            holder.label.setOnClickListener(this);
        }

        @Override
        public int getItemCount() {
            return CollectionUtil.isEmpty(mThemeList) ? 0 : mThemeList.size();
        }

    }

    /**
     * Caps both the number of images the picker may return and the number of cells in the
     * attachment grid.
     */
    private static final int MAX_ATTACH = 6;

    private View mRootView;
    private View mPublishView;
    /**
     * A spacer view shown while the emoji keyboard is open and hidden again in onDismiss.
     */
    private View mKeyBoardHeight;
    private RecyclerView mThemeView;
    private ThemeAdapter mThemeAdapter;

    private RecyclerView mAttachView;
    private AttachAdapter mAttachAdapter;
    private EmoticonsEditText mContent;

    /**
     * Holds either nothing, or the placeholder at index 0 followed by the labels from the server.
     */
    private ArrayList<ThemeLabel> mThemeList;
    /**
     * Holds local image paths, shared by the attachment adapter, the picker result, the preview
     * and compression.
     */
    private ArrayList<String> mAttachList;
    private PopupWindow mPublicWindow;

    private EmojiKeyboard mEmoticonsKeyBoardPopWindow;

    /**
     * Only a positive themeId is passed on, so 0 or a negative value opens the screen with no
     * preselected theme.
     */
    public static void launch(Activity context, long themeId) {
        Intent intent = new Intent(context, AddTopicActivity.class);
        if (themeId > 0) {
            intent.putExtra(KEY_TARGET_THEME_ID, themeId);
        }
        context.startActivity(intent);
    }

    private ThemeLabel mEmptyTheme;

    /**
     * Holds the id of the selected theme, where 0 means the placeholder; this id is sent along
     * with the topic.
     */
    private long mChooseThemeId;
    /**
     * Holds the theme asked for by the launcher; getThemeLabel applies it once after the list
     * loads and then clears it to 0.
     */
    private long mTargetThemeId;
    private String mDepartmentNo;

    /**
     * Holds the time stamp of the latest compress or upload request. Callbacks compare their
     * captured copy against it, and cancelling the loading dialog sets it to 0 so no pending copy
     * matches.
     */
    private long mRequestTime;

    /**
     * Is true while the publish API call is outstanding, so further publish taps are ignored.
     */
    private boolean mPublishing;

    private LoadingDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_topic);
        setTitle(R.string.topic);
        // Runs first so the restored lists and theme ids are in place before the adapters and
        // getThemeLabel read them.
        processIntent(getIntent(), savedInstanceState);
        // Must run before getThemeLabel, whose callback inserts this placeholder into the list.
        initEmptyTheme();
        initActionBar();
        mThemeView = (RecyclerView) findViewById(R.id.recyclerviwe_theme);
        mThemeAdapter = new ThemeAdapter();
        AutoGridLayoutManager layoutManager = new AutoGridLayoutManager(this, 4);
        mThemeView.setLayoutManager(layoutManager);
        mThemeView.setAdapter(mThemeAdapter);

        mAttachView = (RecyclerView) findViewById(R.id.recyclerviwe_attach);
        mAttachAdapter = new AttachAdapter();
        AutoGridLayoutManager layoutManager2 = new AutoGridLayoutManager(this, 3);
        mAttachView.setLayoutManager(layoutManager2);
        mAttachView.setAdapter(mAttachAdapter);

        mContent = (EmoticonsEditText) findViewById(R.id.content);
        mContent.addTextChangedListener(this);
        mKeyBoardHeight = findViewById(R.id.keyboard_height);
        mRootView = findViewById(R.id.content_layout);
        findViewById(R.id.btn_face).setOnClickListener(this);
        // Runs last because its callback updates mContent and mThemeAdapter, which must already
        // exist.
        getThemeLabel();
    }

    private void processIntent(Intent intent, Bundle savedInstanceState) {
        // Takes the department from the app-wide area. If it is empty, the user is sent to area
        // selection and this screen finishes.
        mDepartmentNo = App.getInstance().getAreaEntity().departmentNo;
        if (TextUtils.isEmpty(mDepartmentNo)) {
            startActivity(new Intent(this, SelectAreaActivity.class));
            finish();
        } else {
            // On re-creation the saved bundle wins over the intent. A restored non-empty theme
            // list makes getThemeLabel skip the network call.
            if (savedInstanceState != null) {
                mChooseThemeId = savedInstanceState.getLong(KEY_CHOOSE_THEME_ID, 0);
                mTargetThemeId = savedInstanceState.getLong(KEY_TARGET_THEME_ID, 0);
                mThemeList = savedInstanceState.getParcelableArrayList(KEY_THEME_LIST);
                mAttachList = (ArrayList) savedInstanceState.getSerializable(KEY_PHOTO_LIST);
            } else {
                mTargetThemeId = intent.getLongExtra(KEY_TARGET_THEME_ID, 0);
            }
            // onSaveInstanceState skips empty lists, so these fall back to new empty lists.
            if (mThemeList == null) {
                mThemeList = new ArrayList<ThemeLabel>();
            }
            if (mAttachList == null) {
                mAttachList = new ArrayList<String>();
            }
        }

    }

    /**
     * Turns the title into a menu toggle with a down arrow and makes the left button show cancel
     * text without its icon. It also keeps the publish action view so updateRightButton can enable
     * or disable it.
     */
    private void initActionBar() {
        mActionBarHost.getTitleView().setCompoundDrawablesWithIntrinsicBounds(0, 0,
            R.drawable.icon_arrow_down_white, 0);
        mActionBarHost.getTitleView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTitleClick();
            }
        });
        mActionBarHost.getLeftBtn().findViewById(R.id.left_icon).setVisibility(View.GONE);
        mActionBarHost.setLeftText(getString(R.string.cancel));
        ActionBarHost.ActionItem menuAction = new ActionBarHost.ActionItem(
            getString(R.string.publish), 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publishTopic();
            }
        });
        mPublishView = mActionBarHost.addAction(menuAction);

    }

    /**
     * Builds a full-screen translucent popup on first use and reuses it afterwards; its buttons
     * are routed to onClick.
     */
    private void onTitleClick() {
        if (mPublicWindow == null) {
            mPublicWindow = new PopupWindow(AddTopicActivity.this);
            View content = LayoutInflater.from(AddTopicActivity.this).inflate(
                R.layout.dialog_menu_bottom_publish, null);
            content.setOnClickListener(this);
            content.findViewById(R.id.add_clue).setOnClickListener(this);
            content.findViewById(R.id.add_topic).setOnClickListener(this);
            content.findViewById(R.id.cancel).setOnClickListener(this);
            mPublicWindow.setContentView(content);
            mPublicWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            mPublicWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            mPublicWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this,
                R.color.translucent)));
            mPublicWindow.setOutsideTouchable(true);
            // Dismisses on touches outside the window. It returns false so the touch is still
            // handled normally.
            mPublicWindow.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        mPublicWindow.dismiss();
                    }
                    return false;
                }
            });
        }
        mPublicWindow.showAsDropDown(mActionBarHost.getTopBar());
    }

    /**
     * Its id of 0 matches the default mChooseThemeId, and its description becomes the default hint
     * when it is selected.
     */
    private void initEmptyTheme() {
        mEmptyTheme = new ThemeLabel();
        mEmptyTheme.id = 0;
        mEmptyTheme.isHot = -1;
        mEmptyTheme.name = getString(R.string.theme_empty);
        mEmptyTheme.description = getString(R.string.topic_input_content_hint);
    }

    /**
     * Empty lists are not stored; processIntent turns their absence back into empty lists.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putLong(KEY_CHOOSE_THEME_ID, mChooseThemeId);
        savedInstanceState.putLong(KEY_TARGET_THEME_ID, mTargetThemeId);
        if (!CollectionUtil.isEmpty(mAttachList)) {
            savedInstanceState.putSerializable(KEY_PHOTO_LIST, mAttachList);
        }
        if (!CollectionUtil.isEmpty(mThemeList)) {
            savedInstanceState.putParcelableArrayList(KEY_THEME_LIST, mThemeList);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open emoji keyboard and only leaves the screen if none is showing.
        if (mEmoticonsKeyBoardPopWindow != null
            && mEmoticonsKeyBoardPopWindow.isShowing())
            mEmoticonsKeyBoardPopWindow.dismiss();
        else
            super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Choosing the current topic type or cancel just closes the menu. Choosing add_clue
            // switches to the clue screen and finishes this one.
            case R.id.add_topic:
            case R.id.cancel:
            case R.id.menu_publish:
                mPublicWindow.dismiss();
                break;
            case R.id.add_clue:
                mPublicWindow.dismiss();
                AddClueActivity.launch(this, 0);
                finish();
                break;
            case R.id.btn_face:
                // Creates the emoji keyboard once, bound to mContent. Its dismiss callback is
                // onDismiss, which hides the spacer again.
                if (mEmoticonsKeyBoardPopWindow == null) {
                    mEmoticonsKeyBoardPopWindow = new EmojiKeyboard(this);
                    mEmoticonsKeyBoardPopWindow.setOnDismissListener(this);
                    mEmoticonsKeyBoardPopWindow.setEmoticons(com.keyboard.d.d.getEmoticons(this));
                    mEmoticonsKeyBoardPopWindow.setEditText(mContent);
                }
                mEmoticonsKeyBoardPopWindow.show(mRootView);
                // The spacer is shown together with the keyboard so the layout makes room for it.
                mKeyBoardHeight.setVisibility(View.VISIBLE);
                break;
        }

    }

    /**
     * Fetches themes only while the list is empty.
     */
    private void getThemeLabel() {
        if (CollectionUtil.isEmpty(mThemeList)) {
            if (!NetworkUtil.isNetworkAvailable(this)) {
                toastIfResumed(R.string.errcode_network_unavailable);
            } else {
                // Keeps the department of this request, so a reply for a department that is no
                // longer current is ignored.
                final String departmentNo = mDepartmentNo;
                ClueApi.loadThemeContentByDepartment(this, departmentNo, 5, new GatewayCallback<ThemeLabelListResponse>() {
                    @Override
                    public void handleResponse(ThemeLabelListResponse response) {
                        if (!isFinishing() && departmentNo.equals(mDepartmentNo)) {
                            if (response.isSuccess()) {
                                // On success the list is rebuilt. The placeholder is added only
                                // when the server returned labels, so an empty reply leaves the
                                // grid empty.
                                mThemeList.clear();
                                List<ThemeLabel> courseList = response.response.getModule();
                                if (!CollectionUtil.isEmpty(courseList)) {
                                    mThemeList.add(0, mEmptyTheme);
                                    mThemeList.addAll(courseList);
                                }
                                // The launcher's target theme is applied once, then cleared.
                                // Otherwise the chosen theme is applied again, which resets it to
                                // 0 if it is no longer in the list.
                                if (mTargetThemeId > 0) {
                                    setThemeById(mTargetThemeId);
                                    mTargetThemeId = 0;
                                } else {
                                    setThemeById(mChooseThemeId);
                                }
                            } else {
                                toastIfResumed(response.getErrorMessage());
                            }
                        }
                    }

                    @Override
                    public void onError(ApiException e) {
                        super.onError(e);
                        toastIfResumed(e.getDescription());
                    }
                });
            }
        }
    }

    /**
     * Searches the list for the id. If found, that theme becomes selected and its description
     * becomes the hint. If not, the selection falls back to 0 and the hint is left as it is; for
     * example, a target of 7 missing from the list leaves the placeholder selected.
     */
    private void setThemeById(long themeId) {
        boolean founded = false;
        if (!CollectionUtil.isEmpty(mThemeList)) {
            for (ThemeLabel themeLabel : mThemeList) {
                if (themeLabel.id == themeId) {
                    founded = true;
                    mChooseThemeId = themeId;
                    mContent.setHint(themeLabel.description);
                    mThemeAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
        if (!founded) {
            mChooseThemeId = 0;
            mThemeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Checks, in this order, the publishing flag, login, non-empty trimmed text and network. Only
     * after that does it choose a path: text only, or compressing the images first. Blank lines in
     * the text are collapsed before it is sent.
     */
    private void publishTopic() {
        if (mPublishing) {
            return;
        }
        String content = mContent.getText().toString().trim();
        if (!user.isLogin()) {
            startActivity(new Intent(this, LoginActivity.class));
        } else if (TextUtils.isEmpty(content)) {
            toastIfResumed(R.string.content_empty);
        } else if (!NetworkUtil.isNetworkAvailable(this)) {
            toastIfResumed(R.string.errcode_network_unavailable);
        } else if (CollectionUtil.isEmpty(mAttachList)) {
            upload(TextFormatUtil.collapseBlankLines(content), mChooseThemeId, null);
        } else {
            compressAttachAndUpload(TextFormatUtil.collapseBlankLines(content), mChooseThemeId);
        }
    }

    /**
     * Shows the loading dialog and records a new request stamp before starting the background
     * work.
     */
    private void compressAttachAndUpload(final String content, final long themeId) {
        showDialog();
        final long requestTime = mRequestTime = System.currentTimeMillis();
        final ArrayList<UploadAttach> compressed = new ArrayList<UploadAttach>();
        // The thread works on a copy of the paths, so later edits to mAttachList on the UI thread
        // do not affect the loop.
        final ArrayList<String> attachCopy = new ArrayList<String>();
        attachCopy.addAll(mAttachList);
        // Compress in the background; results are dropped if the request was cancelled or replaced
        new Thread() {
            @Override
            public void run() {
                for (String path : attachCopy) {
                    // Each path is compressed only while the activity is alive and this request is
                    // still current. A cancel stops further work, and no result is posted.
                    if (!isFinishing() && requestTime == mRequestTime) {
                        // A failed compression may add null; upload reports the first null by its
                        // 1-based position.
                        compressed.add(AttachUtil.createImageAttach(path));
                    }
                }
                if (!isFinishing() && requestTime == mRequestTime) {
                    // Hands the results back to the main thread. There the dialog is closed and
                    // upload runs with the compressed list.
                    App.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            dismissDialog();
                            upload(content, themeId, compressed);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * The dialog can be cancelled with back but not by touching outside it. Cancelling zeroes
     * mRequestTime, which makes any running compression and any pending upload reply do nothing.
     */
    private void showDialog() {
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(this);
            mLoadingDialog.setCanceledOnTouchOutside(false);
            mLoadingDialog.setCancelable(true);
            mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    dialogInterface.dismiss();
                    mRequestTime = 0;
                }
            });
        }
        mLoadingDialog.show();
    }

    private void dismissDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    /**
     * A null compressed list means a text-only topic. Otherwise any null entry aborts with its
     * 1-based index, and the sum of size fields must not exceed 5242880, which is 5 × 1024 × 1024.
     */
    private void upload(String content, final long themeId, ArrayList<UploadAttach> compressed) {
        if (compressed != null) {
            long totalSize = 0;
            for (int i = 0; i < compressed.size(); i++) {
                if (compressed.get(i) == null) {
                    toastIfResumed(getString(R.string.errcode_compress_image, i + 1));
                    return;
                }
                totalSize += compressed.get(i).size;
            }
            if (totalSize > 5242880L) {
                toastIfResumed(R.string.errcode_attach_overflowwer);
                return;
            }
        }
        // The new stamp means the reply is acted on only if no later request or cancel happened in
        // the meantime.
        final long requestTime = mRequestTime = System.currentTimeMillis();
        mPublishing = true;
        ClueApi.addCasualTalk(this, content, mDepartmentNo, themeId, compressed,
            new GatewayCallback<BooleanResponse>() {
            @Override
            public void handleResponse(BooleanResponse response) {
                // The flag is cleared before the stamp check, so publishing is possible again even
                // when the reply is ignored.
                mPublishing = false;
                if (!isFinishing() && requestTime == mRequestTime) {
                    // Success needs both a successful response and a true module value. It then
                    // posts a Timer carrying the theme id and a TimedItem on EventBus, opens the
                    // main screen on its square tab with CLEAR_TOP, and finishes this screen.
                    if (response.isSuccess() && response.response.getModule()) {
                        toastIfResumed(R.string.add_information_success);
                        Timer timer = new Timer();
                        // The posted Timer carries the theme id.
                        timer.themeId = themeId;
                        EventBus.getDefault().post(timer);
                        EventBus.getDefault().post(new TimedItem(-1l, 2));
                        Intent intent = new Intent(AddTopicActivity.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("target", "tab_square");
                        startActivity(intent);
                        finish();
                    } else {
                        toastIfResumed(response.getErrorMessage());
                        // For the error code compared here, the login screen is also opened after
                        // the toast.
                        if ("IOE100-01".equals(response.getErrorCode())) {
                            startActivity(new Intent(AddTopicActivity.this, LoginActivity.class));
                        }
                    }

                }
            }

            @Override
            public void onError(ApiException e) {
                // Network errors clear the publishing flag and show the error description, without
                // checking the stamp.
                super.onError(e);
                mPublishing = false;
                toastIfResumed(e.getDescription());
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        updateRightButton();
    }

    /**
     * Publishing is enabled only when the trimmed text is non-empty; for example, input of only
     * spaces keeps the action disabled.
     */
    private void updateRightButton() {
        if (mContent.getText().toString().trim().length() > 0) {
            mPublishView.setEnabled(true);
        } else {
            mPublishView.setEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checks the text again on resume, which covers text restored after re-creation.
        updateRightButton();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only accepts results from the picker, request code 0, that came back OK. The picked
        // paths are appended, and the picker was already limited to the free slots.
        if (resultCode == RESULT_OK && requestCode == 0) {
            ArrayList<Photo> photos = (ArrayList<Photo>) data
                .getSerializableExtra("photo_list");
            for (Photo photo : photos) {
                mAttachList.add(photo.path);
            }
            mAttachAdapter.notifyDataSetChanged();

        }
    }

    @Override
    public void onDismiss() {
        // Hides the spacer that was shown when the emoji keyboard opened.
        mKeyBoardHeight.setVisibility(View.GONE);

    }

}
