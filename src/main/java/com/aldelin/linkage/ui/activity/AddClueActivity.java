/*
 * Drives a screen for composing a clue post: body text, a theme picked from a list that depends on
 * the chosen location, up to six photo or video attachments, one recorded audio clip, and a
 * location returned by another screen. Form state lives in fields that onSaveInstanceState writes
 * and processIntent reads back, and onResume redraws the views from those fields. Publishing
 * checks the form, builds UploadAttach objects on a worker thread, then calls upload; when a video
 * is attached, uploadVideo sends it first and then uploadClue posts the clue. mRequestTime ties
 * background results to the latest request, so cancelling the loading dialog makes pending results
 * be dropped.
 */
package com.aldelin.linkage.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tbruyelle.rxpermissions.RxPermissions;
import com.aldelin.linkage.App;
import com.aldelin.linkage.Analytics;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.Gps;
import com.aldelin.linkage.api.entity.ThemeLabel;
import com.aldelin.linkage.api.entity.UploadAttach;
import com.aldelin.linkage.api.response.BooleanResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.event.Stamp;
import com.aldelin.linkage.event.TimedItem;
import com.aldelin.linkage.media.AudioPlayer;
import com.aldelin.linkage.media.AudioRecordView;
import com.aldelin.linkage.util.AttachUtil;
import com.aldelin.linkage.util.CollectionUtil;
import com.aldelin.linkage.util.GpsConverter;
import com.aldelin.linkage.util.InputMethodUtil;
import com.aldelin.linkage.util.LogUtil;
import com.aldelin.linkage.util.TextFormatUtil;
import com.aldelin.linkage.util.ToastUtil;
import com.aldelin.linkage.util.VideoRecordActivity;
import com.aldelin.linkage.widget.ActionBarHost;
import com.aldelin.linkage.widget.AutoGridLayoutManager;
import com.aldelin.linkage.widget.RemoteImageView;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.b.ResponseCallback;
import com.aldelin.mobilelibrary.util.NetworkUtil;
import com.aldelin.mobilelibrary.util.StorageUtil;
import com.aldelin.mobilelibrary.widget.LoadingDialog;
import com.aldelin.photopicker.Photo;
import com.aldelin.photopicker.PhotoGridActivity;
import com.aldelin.photopicker.PhotoPreviewActivity;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

public class AddClueActivity extends ActionBarActivity implements MediaPlayer.OnCompletionListener, TextWatcher, View.OnClickListener, AudioPlayer.PlayFailListener {

    /**
     * Bundle keys for the saved form state; KEY_TARGET_THEME_ID is also the Intent extra that
     * launch writes and processIntent reads on a fresh start.
     */
    private static final String KEY_CHOOSE_THEME_ID = "theme_id";
    private static final String KEY_TARGET_THEME_ID = "target_theme_id";
    private static final String KEY_PHOTO_LIST = "photo_list";
    private static final String KEY_RECORD_FILE = "record_file";
    private static final String KEY_RECORD_MILLIS = "record_millis";
    private static final String KEY_LOCATION_ADDRESS = "location_address";
    private static final String KEY_LOCATION_LON = "location_lon";
    private static final String KEY_LOCATION_LAT = "location_lat";
    private static final String KEY_LOCATION_DEPARTMENT_NO = "location_department_no";
    private static final String KEY_LOCATION_ORG_NAME = "location_org_name";
    private static final String KEY_EDIT_CONTENT = "edit_content";
    /**
     * 最多允许用户选择的附件数量
     */
    private static final int MAX_ATTACH = 6;
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes; only the recorded audio file is checked against this
     * limit, in the record-finish listener.
     */
    private static final int MAX_ATTACH_SIZE = 5 * 1024 * 1024;
    /**
     * Key for the theme list in the saved state; onSaveInstanceState skips it when the list is
     * empty.
     */
    public static final String KEY_THEME_LIST = "theme_list";
    /**
     * Themes offered for the current location; onChooseLoacationResult either leaves it empty or
     * puts mEmptyTheme at index 0 followed by the returned themes.
     */
    private ArrayList<ThemeLabel> mThemeList;

    /**
     * Theme asked for by the caller; the first location result applies it once and then resets it
     * to 0, so later location changes keep the user's own choice.
     */
    private long mTargetThemeId;
    /**
     * Id of the selected theme; 0 matches mEmptyTheme and is the value setThemeById falls back to
     * when the id is not in mThemeList.
     */
    private long mChooseThemeId;
    /**
     * True while the recorded clip is playing; it sets the progress ticker to 250 ms instead of
     * 1000 ms and picks the play or stop branch when the playback row is tapped.
     */
    private boolean mPlayerRunning;
    /**
     * The accepted audio recording, or null when there is none; attachChange shows the record
     * button or the playback row based on this.
     */
    private File mRecorderFile;
    /**
     * Length of the recording in milliseconds as reported by AudioRecordView; getTimeString scales
     * it by the playback percentage.
     */
    private int mRecorderMillis;
    private AudioRecordView mRecordView;
    private View mRecordSource;
    private TextView mRecordTime;
    private ProgressBar mRecordProgressBar;
    private RecyclerView mAttachView;
    private RecyclerView mThemeView;
    private ThemeAdapter mThemeAdapter;
    private AttachAdapter mAttachAdapter;
    /**
     * Local paths of the attached photos and videos in display order; a path ending in ".mp4" is
     * sent as a plain file and opened in a video player, and any other path is treated as an
     * image.
     */
    private ArrayList<String> mAttachList;
    private TextView mLocationView;
    private EditText mContent;
    private View mPublishView;
    private View mRequiredField;
    private String mLocationAddress;
    private double mLocationLon;
    private double mLocationLat;
    private String mLocationDepartmentNo;
    private String mLocationOrgName;
    /**
     * Set after the first text edit so the edit analytics event is sent once per compose session,
     * including across recreation.
     */
    private boolean mEditContent;
    private LoadingDialog mLoadingDialog;
    /**
     * Time stamp of the latest request; the worker thread and the upload callback capture it and
     * drop their result if it has changed, and cancelling the dialog sets it to 0.
     */
    private long mRequestTime;
    /**
     * Set while the addInformation call is in flight so a second tap on publish returns at once.
     */
    private boolean mPublishing;
    /**
     * Placeholder theme with id 0 that is put first in any non-empty theme list so the user can
     * post without a theme.
     */
    private ThemeLabel mEmptyTheme;
    private final Handler mHandler = new Handler();
    /**
     * Repeats while the screen is resumed and lines the next tick up with a whole multiple of the
     * delay. Example: at 1,100 ms of playback the delay is 250, 1100 % 250 = 100, so the next run
     * is 150 ms later at 1,250. When nothing plays, setProgress returns 0 and the ticker waits a
     * full 1,000 ms.
     */
    private final Runnable mProgressChecker = new Runnable() {
        @Override
        public void run() {
            int millis = setProgress();
            int delay = mPlayerRunning ? 250 : 1000;
            mHandler.postDelayed(mProgressChecker, delay - (millis % delay));
        }
    };
    private PopupWindow mPublicWindow;
    private ImageView videoBtn;
    /**
     * Recomputed by videoChange from mAttachList; hides the video button and sends upload down the
     * path that uploads the video first.
     */
    private boolean hasVideo = false;
    /**
     * File the video recorder is told to write to; it is null when the file could not be created.
     */
    public File mCameraStorage;

    /**
     * A themeId of 0 or less is left out of the Intent, and processIntent then reads the default
     * 0, meaning no target theme.
     */
    public static void launch(Activity activity, long themeId) {
        Intent intent = new Intent(activity, AddClueActivity.class);
        if (themeId > 0) {
            intent.putExtra(KEY_TARGET_THEME_ID, themeId);
        }
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_clue);
        setTitle(R.string.clue);
        processIntent(getIntent(), savedInstanceState);
        initEmptyTheme();
        initActionBar();
        initRecordView();
        mThemeView = (RecyclerView) findViewById(R.id.recyclerviwe_theme);
        mThemeAdapter = new ThemeAdapter();
        mThemeView.setLayoutManager(new AutoGridLayoutManager(this, 4));
        mThemeView.setAdapter(mThemeAdapter);

        mAttachView = (RecyclerView) findViewById(R.id.recyclerviwe_attach);
        mAttachAdapter = new AttachAdapter();
        mAttachView.setLayoutManager(new AutoGridLayoutManager(this, 3));
        mAttachView.setAdapter(mAttachAdapter);
        mContent = (EditText) findViewById(R.id.content);
        mLocationView = (TextView) findViewById(R.id.choose_location);
        mRequiredField = findViewById(R.id.required_field);
        mLocationView.setOnClickListener(this);
        // With a restored theme list this keeps the saved selection if its id is still listed;
        // otherwise it resets the choice to 0.
        setThemeById(mChooseThemeId);
        mContent.addTextChangedListener(this);

        // The video button asks for storage, camera and audio permissions together and opens the
        // bottom chooser only when the emitted result is true.
        videoBtn = (ImageView) findViewById(R.id.video);
        videoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 检查权限
                RxPermissions.getInstance(AddClueActivity.this).request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).subscribe(new rx.functions.Action1<Boolean>() {
                    @Override
                    public void call(Boolean granted) {
                        if (granted) {
                            // 已经获取权限
                            showBottomDialog();
                        }
                    }
                });
            }
        });
    }

    /**
     * Bottom-aligned, full-width chooser with three actions: record a new video (request code 3),
     * pick one from the device's videos (request code 5), or cancel. onActivityResult handles both
     * request codes.
     */
    private void showBottomDialog() {
        final Dialog dialog = new Dialog(this, R.style.DialogTheme);
        View view = View.inflate(this, R.layout.dialog_bottom_choose, null);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();

        dialog.findViewById(R.id.tv_take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddClueActivity.this, VideoRecordActivity.class);
                try {
                    // The file name follows the pattern yyyy-MM-dd_HH-mm-ss with ".mp4" appended,
                    // placed under the app's temp recording directory; the leading slash joins it
                    // to the directory path.
                    String fileSrc = StorageUtil.getStorageDir("linkage/temp/recording", App.getInstance()).getAbsolutePath();
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                    Date date = new Date(System.currentTimeMillis());
                    String fileName = "/" + dateFormat.format(date) + ".mp4";
                    mCameraStorage = creatNewFileInSdcard(fileSrc + fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    mCameraStorage = null;
                }
                // If the file could not be created, or creation threw, the recorder is not
                // started, but the dialog is still dismissed below.
                if (mCameraStorage != null) {
                    intent.putExtra("videoPath", mCameraStorage.getAbsolutePath());
                    startActivityForResult(intent, 3);
                }

                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.tv_take_pic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a picker on the media store's external videos; the chosen item comes back
                // under request code 5 as a content Uri that onActivityResult resolves through a
                // cursor.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                intent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
                startActivityForResult(intent, 5);

                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Returns null when the SD card is unavailable or a directory or file cannot be made, returns
     * an existing file as it is, and throws IOException for a path with no "/" or for unmounted or
     * read-only storage. Parent directories are rebuilt from the external storage root: with root
     * "/storage/emulated/0" (4 segments after splitting) and path
     * "/storage/emulated/0/linkage/temp/x.mp4" (7 segments), the loop appends segments 4 and 5,
     * giving "/storage/emulated/0/linkage/temp". This works only when the path starts with that
     * root.
     */
    public File creatNewFileInSdcard(String path) throws IOException {
        File file = null;

        if (!StorageUtil.isSdCardAvailable()) {
            System.out.println("sdcard unavailiable");
            return file;
        } else {
            file = new File(path);

            if (!file.exists()) {
                String[] splits = path.split("/");
                int nDepth = splits.length;

                // A path without any "/" splits into a single segment and is rejected before
                // storage state is checked.
                if (nDepth == 1) {
                    throw new IOException("permission denied");
                } else {
                    if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState()) || Environment.MEDIA_UNMOUNTED.equals(Environment.getExternalStorageState())) {
                        throw new IOException("SdCard unmounted or read-only");
                    } else {
                        String pathExternal = Environment.getExternalStorageDirectory().getPath();
                        String[] splitsPathExternal = pathExternal.split("/");
                        int nSplits = splitsPathExternal.length;
                        String strTemp = pathExternal;

                        for (int i = nSplits; i < splits.length - 1; i++) {
                            strTemp = strTemp + "/" + splits[i];
                        }

                        File dir = new File(strTemp);
                        if (dir.exists() || dir.mkdirs()) {
                            file = new File(path);

                            // createNewFile returning false with the file still absent leaves the
                            // caller with null rather than an exception.
                            if (!file.exists() && !file.createNewFile()) {
                                file = null;
                            }
                        } else {
                            file = null;
                        }
                    }
                }
            }
        }

        return file;
    }

    /**
     * Id 0 matches the default mChooseThemeId, so the placeholder label shows as selected when
     * nothing else is chosen; its description becomes the content hint when it is picked.
     */
    private void initEmptyTheme() {
        mEmptyTheme = new ThemeLabel();
        mEmptyTheme.id = 0;
        mEmptyTheme.isHot = -1;
        mEmptyTheme.name = getString(R.string.theme_empty);
        mEmptyTheme.description = getString(R.string.clue_input_content_hint);
    }

    /**
     * Turns the title into a dropdown trigger with an arrow icon, replaces the back icon with a
     * cancel label, and adds the publish action, whose view updateRightButton later toggles
     * through its selected state.
     */
    private void initActionBar() {
        mActionBarHost.getTitleView().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_arrow_down_white, 0);

        mActionBarHost.getTitleView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTitleClick();
            }
        });
        mActionBarHost.getLeftBtn().findViewById(R.id.left_icon).setVisibility(View.GONE);
        mActionBarHost.setLeftText(getString(R.string.cancel));
        ActionBarHost.ActionItem actionPublish = new ActionBarHost.ActionItem(getString(R.string.publish), 0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.onEvent(AddClueActivity.this, "EVENT_ADD_CLUE_PUBLISH");
                publishClue();
            }
        });
        mPublishView = mActionBarHost.addAction(actionPublish);
    }

    /**
     * The finish listener shows errMsg when there is one. Otherwise it keeps a recording only when
     * time is non-zero, the path is non-empty, the file exists and the file is no larger than
     * MAX_ATTACH_SIZE; an oversized file is deleted. attachChange then swaps the record button for
     * the playback row.
     */
    private void initRecordView() {
        mRecordSource = findViewById(R.id.record_source);
        mRecordTime = (TextView) findViewById(R.id.record_time);
        mRecordProgressBar = (ProgressBar) findViewById(R.id.record_progressbar);
        mRecordView = (AudioRecordView) findViewById(R.id.record);
        mRecordSource.setOnClickListener(this);
        mRecordView.setOnClickListener(this);
        findViewById(R.id.record_delete).setOnClickListener(this);
        mRecordView.setonAudioFinishRecorderListener(new AudioRecordView.AudioFinishListener() {
            @Override
            public void onAudioFinish(long time, String path, String errMsg) {
                if (!TextUtils.isEmpty(errMsg)) {
                    toastIfResumed(errMsg);
                } else {
                    if (time != 0 && !TextUtils.isEmpty(path)) {
                        File file = new File(path);
                        if (!file.exists()) {
                            toastIfResumed(R.string.errcode_attach_record_noexists);
                        } else {
                            if (file.length() > MAX_ATTACH_SIZE) {
                                toastIfResumed(R.string.errcode_attach_record_overflowwer);
                                file.delete();
                            } else {
                                mRecorderFile = file;
                                // The reported duration is narrowed from long to int milliseconds,
                                // which getTimeString later scales.
                                mRecorderMillis = (int) time;
                                attachChange();
                            }

                        }
                    }
                }
            }
        });
    }

    /**
     * Saved state takes precedence over the Intent, and the target theme comes from the Intent
     * only on a fresh start. The location fields are read only if the address key exists, which
     * matches onSaveInstanceState writing them only for a non-empty address. Both lists are then
     * defaulted to empty so later code can call size and add without null checks.
     */
    private void processIntent(Intent intent, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mChooseThemeId = savedInstanceState.getLong(KEY_CHOOSE_THEME_ID, 0);
            mTargetThemeId = savedInstanceState.getLong(KEY_TARGET_THEME_ID, 0);
            mThemeList = savedInstanceState.getParcelableArrayList(KEY_THEME_LIST);
            mAttachList = (ArrayList<String>) savedInstanceState.getSerializable(KEY_PHOTO_LIST);
            mRecorderFile = (File) savedInstanceState.getSerializable(KEY_RECORD_FILE);
            mRecorderMillis = savedInstanceState.getInt(KEY_RECORD_MILLIS);
            if (savedInstanceState.containsKey(KEY_LOCATION_ADDRESS)) {
                mLocationAddress = savedInstanceState.getString(KEY_LOCATION_ADDRESS);
                mLocationLon = savedInstanceState.getDouble(KEY_LOCATION_LON, 0);
                mLocationLat = savedInstanceState.getDouble(KEY_LOCATION_LAT, 0);
                mLocationDepartmentNo = savedInstanceState.getString(KEY_LOCATION_DEPARTMENT_NO);
                mLocationOrgName = savedInstanceState.getString(KEY_LOCATION_ORG_NAME);
            }
            mEditContent = savedInstanceState.getBoolean(KEY_EDIT_CONTENT);
        } else {
            mTargetThemeId = intent.getLongExtra(KEY_TARGET_THEME_ID, 0);
        }
        if (mThemeList == null) {
            mThemeList = new ArrayList<>();
        }
        if (mAttachList == null) {
            mAttachList = new ArrayList<>();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(KEY_CHOOSE_THEME_ID, mChooseThemeId);
        outState.putLong(KEY_TARGET_THEME_ID, mTargetThemeId);
        if (!CollectionUtil.isEmpty(mAttachList)) {
            outState.putSerializable(KEY_PHOTO_LIST, mAttachList);
        }
        if (!CollectionUtil.isEmpty(mThemeList)) {
            outState.putParcelableArrayList(KEY_THEME_LIST, mThemeList);
        }
        if (mRecorderFile != null) {
            outState.putSerializable(KEY_RECORD_FILE, mRecorderFile);
            outState.putInt(KEY_RECORD_MILLIS, mRecorderMillis);
        }
        if (!TextUtils.isEmpty(mLocationAddress)) {
            outState.putString(KEY_LOCATION_ADDRESS, mLocationAddress);
            outState.putDouble(KEY_LOCATION_LON, mLocationLon);
            outState.putDouble(KEY_LOCATION_LAT, mLocationLat);
            outState.putString(KEY_LOCATION_DEPARTMENT_NO, mLocationDepartmentNo);
            outState.putString(KEY_LOCATION_ORG_NAME, mLocationOrgName);
        }
        outState.putBoolean(KEY_EDIT_CONTENT, mEditContent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                // The photo picker returns a list of Photo under "photo_list"; only each photo's
                // path is kept, appended after the existing attachments.
                ArrayList<Photo> photo_list = (ArrayList<Photo>) data.getSerializableExtra("photo_list");
                for (Photo photo : photo_list) {
                    mAttachList.add(photo.path);
                }
                mAttachAdapter.notifyDataSetChanged();
            } else if (requestCode == 1) {
                onChooseLoacationResult(data);
            } else if (requestCode == 3) {
                // The recorder returns the output path under the same "videoPath" key that
                // showBottomDialog used to launch it.
                String fileName = data.getStringExtra("videoPath");
                Log.e("-------", "onActivityResult: " + fileName);
                mAttachList.add(fileName);
                mAttachAdapter.notifyDataSetChanged();
            } else if (requestCode == 5) {
                Uri uri = data.getData();
                // Only the file path from the DATA column is added; the name, size and mime type
                // are read just for the log line.
                String[] proj = {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.MIME_TYPE};
                Cursor cursor = this.getContentResolver().query(uri, proj, null,
                        null, null);
                cursor.moveToFirst();
                String name = cursor.getString(cursor
                        .getColumnIndex(proj[0]));
                String url = cursor.getString(cursor
                        .getColumnIndex(proj[1]));
                String size = cursor.getString(cursor
                        .getColumnIndex(proj[2]));
                String mime = cursor.getString(cursor
                        .getColumnIndex(proj[3]));
                cursor.close();
                Log.e("-------1", "onActivityResult: " + name + "-" + url + "-" + size + "-" + mime);
                mAttachList.add(url);
                mAttachAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Replaces all location fields and rebuilds the theme list: it is cleared, and if the result
     * carries a non-empty list, mEmptyTheme is put first followed by the returned themes. A
     * pending target theme is applied once and then cleared; otherwise the current choice is
     * applied again and falls back to 0 if the new list lacks it.
     */
    private void onChooseLoacationResult(Intent data) {
        mLocationAddress = data.getStringExtra("tag_location");
        mLocationLon = data.getDoubleExtra("tag_longitude", 0);
        mLocationLat = data.getDoubleExtra("tag_latitude", 0);
        mLocationDepartmentNo = data.getStringExtra("tag_department_no");
        mLocationOrgName = data.getStringExtra("tag_org_name");
        mThemeList.clear();
        if (data.getExtras().containsKey("tag_theme_list")) {
            ArrayList<ThemeLabel> themeList = data.getParcelableArrayListExtra("tag_theme_list");
            if (!CollectionUtil.isEmpty(themeList)) {
                mThemeList.add(0, mEmptyTheme);
                mThemeList.addAll(themeList);
            }
        }
        if (mTargetThemeId > 0) {
            setThemeById(mTargetThemeId);
            mTargetThemeId = 0;
        } else {
            setThemeById(mChooseThemeId);
        }
        updateLocationView();
        // Warns, naming the organisation, when the chosen location's department differs from the
        // department of the app's current area.
        if (!TextUtils.isEmpty(mLocationDepartmentNo)
                && !mLocationDepartmentNo.equals(App.getInstance().getAreaEntity().departmentNo)) {
            ToastUtil.showToast(this, String.format(getString(R.string.clue_adding_format), mLocationOrgName));
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        mPlayerRunning = false;
        attachChange();
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (!mEditContent) {
            mEditContent = true;
            Analytics.onEvent(this, "EVENT_ADD_CLUE_EDIT_CONTENT");
        }
        updateRightButton();
    }

    /**
     * On a match it stores the id, shows that theme's description as the hint and rebinds the
     * grid. With no match it stores 0 and leaves the hint as it was. Example: list [placeholder 0,
     * theme 12]; id 12 selects theme 12, and id 30 selects the placeholder, since its id is 0.
     */
    private void setThemeById(long id) {
        if (!CollectionUtil.isEmpty(mThemeList)) {
            for (ThemeLabel themeLabel : mThemeList) {
                if (themeLabel.id == id) {
                    mChooseThemeId = id;
                    mContent.setHint(themeLabel.description);
                    mThemeAdapter.notifyDataSetChanged();
                    return;
                }
            }
        }
        mChooseThemeId = 0;
        mThemeAdapter.notifyDataSetChanged();
    }

    /**
     * With no address it shows the hint icon and the required-field marker and leaves the text
     * untouched; otherwise it shows the address. Publish state depends on the address, so it is
     * refreshed here too.
     */
    private void updateLocationView() {
        if (TextUtils.isEmpty(mLocationAddress)) {
            mLocationView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_location_hint, 0, 0, 0);
            mRequiredField.setVisibility(View.VISIBLE);
        } else {
            mLocationView.setText(mLocationAddress);
            mLocationView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_location, 0, 0, 0);
            mRequiredField.setVisibility(View.GONE);
        }
        updateRightButton();
    }

    /**
     * The publish view is unselected only when both an address and non-blank content exist; a
     * missing address or whitespace-only text selects it.
     */
    private void updateRightButton() {
        if (TextUtils.isEmpty(mLocationAddress)) {
            mPublishView.setSelected(true);
        } else if (mContent.getText().toString().trim().length() > 0) {
            mPublishView.setSelected(false);
        } else {
            mPublishView.setSelected(true);
        }
    }

    /**
     * The popup is built on the first title tap and reused afterwards. It fills the screen with a
     * translucent background, and a touch reported as ACTION_OUTSIDE dismisses it. Returning false
     * lets the popup still handle every touch itself.
     */
    private void onTitleClick() {
        if (mPublicWindow == null) {
            mPublicWindow = new PopupWindow(this);
            View selectView = LayoutInflater.from(this).inflate(R.layout.dialog_menu_bottom_publish, null);
            selectView.setOnClickListener(this);
            selectView.findViewById(R.id.add_clue).setOnClickListener(this);
            selectView.findViewById(R.id.add_topic).setOnClickListener(this);
            selectView.findViewById(R.id.cancel).setOnClickListener(this);
            mPublicWindow.setContentView(selectView);
            mPublicWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            mPublicWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            ColorDrawable dw = new ColorDrawable(getResources().getColor(R.color.translucent));
            mPublicWindow.setBackgroundDrawable(dw);
            mPublicWindow.setOutsideTouchable(true);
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
     * Checks run in order: publish already in flight, empty trimmed content, no location,
     * user.checkLogin, network. Without attachments or a recording the text is uploaded at once
     * with null attachments; otherwise the attachments are built first. Blank lines in the content
     * are collapsed before sending.
     */
    private void publishClue() {
        if (mPublishing) {
            return;
        }
        String content = mContent.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            toastIfResumed(R.string.content_empty);
        } else if (TextUtils.isEmpty(mLocationAddress)) {
            toastIfResumed(R.string.choose_location_empty);
        } else if (user.checkLogin(this)) {
            if (!NetworkUtil.isNetworkAvailable(this)) {
                toastIfResumed(R.string.errcode_network_unavailable);
            } else if (CollectionUtil.isEmpty(mAttachList) && mRecorderFile == null) {
                Analytics.onEvent(this, "EVENT_ADD_CLUE_UPLOAD");
                upload(TextFormatUtil.collapseBlankLines(content), mChooseThemeId, mLocationDepartmentNo, null);
            } else {
                Analytics.onEvent(this, "EVENT_ADD_CLUE_UPLOAD");
                compressAttachAndUpload(TextFormatUtil.collapseBlankLines(content), mChooseThemeId, mLocationDepartmentNo);
            }
        }
    }

    /**
     * Copies mAttachList so the worker thread iterates a snapshot that the user cannot change. The
     * recording is added first, so when one exists index 0 of attachments is the audio; upload
     * depends on this when it numbers a failed item. Paths ending in ".mp4" become plain-file
     * attachments and all others become image attachments.
     */
    private void compressAttachAndUpload(final String content, final long themeId, final String departmentNo) {
        showDialog();
        final long requestTime = mRequestTime = System.currentTimeMillis();
        final ArrayList<UploadAttach> attachments = new ArrayList<>();
        final ArrayList<String> attachPaths = new ArrayList<>();
        attachPaths.addAll(mAttachList);
        new Thread() {
            @Override
            public void run() {
                if (mRecorderFile != null) {
                    attachments.add(AttachUtil.createAttachFromFile(mRecorderFile));
                }
                for (String path : attachPaths) {
                    // Checked for each path so that cancelling the dialog or finishing the
                    // activity stops conversion of the remaining files.
                    if (!isFinishing() && requestTime == mRequestTime) {
                        if (path.endsWith(".mp4")) {
                            attachments.add(AttachUtil.createPlainFileAttach(path));
                        } else {
                            attachments.add(AttachUtil.createImageAttach(path));
                        }

                    }
                }
                for (UploadAttach attach : attachments) {
                    if (attach != null) {
                        LogUtil.debug("CJH",attach.fileName +":" + attach.size);
                    }
                }
                // Hands the result to App.getInstance().post only if the request is still current,
                // so a cancelled build never reaches upload.
                if (!isFinishing() && requestTime == mRequestTime) {
                    App.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            dismissDialog();
                            upload(content, themeId, departmentNo, attachments);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * The dialog is created once. Cancelling it sets mRequestTime to 0, which no captured request
     * time can equal, so the worker thread and the clue callback drop their results.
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
     * A null entry means building that attachment failed, and its number is shown. Without a
     * recording the number is i + 1; with one it is i, because the audio sits at index 0. Example:
     * recording plus two photos with the second photo null at i = 2 shows 2. A total size above
     * 52,428,800 bytes (50 MiB) is rejected. Then, when hasVideo is set, uploadVideo is called for
     * each attachment whose name ends in ".mp4"; otherwise the clue is posted directly.
     */
    private void upload(final String content, final long themeId, final String departmentNo, final ArrayList<UploadAttach> attachments) {
        if (attachments != null) {
            long size = 0;
            for (int i = 0, isize = attachments.size(); i < isize; i++) {
                if (attachments.get(i) == null) {
                    if (mRecorderFile == null) {
                        toastIfResumed(getString(R.string.errcode_compress_image, i + 1));
                    } else {
                        toastIfResumed(getString(R.string.errcode_compress_image, i));
                    }
                    return;
                }
                size = size + attachments.get(i).size;
            }
            if (size > 1024 * 1024 * 50) {
                toastIfResumed("附件太大,不能超过50M");
                return;
            }

        }
        if (attachments != null) {
            if (hasVideo) {
                for (UploadAttach attach : attachments) {
                    if (attach.fileName.endsWith(".mp4")) {
                        uploadVideo(attach, content, themeId, departmentNo, attachments);
                    }
                }
            } else {
                uploadClue(content, themeId, departmentNo, attachments);
            }
        } else {
            uploadClue(content, themeId, departmentNo, attachments);
        }
    }

    /**
     * Starts a new request time, so any earlier pending result becomes stale. It sends the stored
     * coordinates together with the pair from GpsConverter.bd09ToWgs84. mPublishing is cleared
     * before the staleness check, so a stale response still re-enables publishing.
     */
    private void uploadClue(final String content, final long themeId, final String departmentNo, final ArrayList<UploadAttach> attachments) {
        final long requestTime = mRequestTime = System.currentTimeMillis();
        Gps gps = GpsConverter.bd09ToWgs84(mLocationLat, mLocationLon);
        mPublishing = true;
        ClueApi.addInformation(this, content, mLocationAddress, mLocationLon, mLocationLat, gps.getWgLon(),
                gps.getWgLat(), themeId, attachments, new GatewayCallback<BooleanResponse>() {
                    @Override
                    public void handleResponse(BooleanResponse response) {
                        mPublishing = false;
                        if (!isFinishing() && requestTime == mRequestTime) {
                            // Success needs both a successful response and a true module value.
                            // The Stamp event is posted only when the department is null or
                            // matches the app's area, while the TimedItem event is posted every
                            // time. The app then returns to the main screen's square tab with
                            // CLEAR_TOP, and this screen finishes.
                            if (response.isSuccess() && response.response.getModule()) {
                                toastIfResumed(R.string.add_information_success);
                                if (departmentNo == null
                                        || departmentNo.equals(App.getInstance().getAreaEntity().departmentNo)) {
                                    Stamp stamp = new Stamp();
                                    stamp.themeId = themeId;
                                    EventBus.getDefault().post(stamp);
                                }
                                EventBus.getDefault().post(new TimedItem(-1, 1));
                                Intent intent = new Intent(AddClueActivity.this, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("target", "tab_square");
                                startActivity(intent);
                                finish();
                            } else {
                                toastIfResumed(response.getErrorMessage());
                                // This error code also opens the login screen after the error
                                // message is shown.
                                if ("IOE100-01".equals(response.getErrorCode())) {
                                    startActivity(new Intent(AddClueActivity.this, LoginActivity.class));
                                }
                            }
                        }
                    }

                    // Errors clear the in-flight flag and show the description without checking
                    // the request time.
                    @Override
                    public void onError(ApiException e) {
                        super.onError(e);
                        mPublishing = false;
                        toastIfResumed(e.getDescription());
                    }
                });
    }

    /**
     * Uploads the video file on its own first. The returned name replaces fileName on every
     * attachment ending in ".mp4", and then the clue is posted with the updated list. An empty
     * returned name shows a failure toast and nothing is posted.
     */
    private void uploadVideo(UploadAttach attach, final String content, final long themeId, final String departmentNo, final ArrayList<UploadAttach> attachments) {
        File file = new File(attach.filePath);
        ClueApi.uploadAttachment(AddClueActivity.this, file, attach.fileName, new ResponseCallback<String>() {
            @Override
            public void onError(ApiException e) {
                super.onError(e);
                toastIfResumed(e.getDescription());
            }

            @Override
            public void onSuccess(String filename) {
                if (!TextUtils.isEmpty(filename)) {
                    for (UploadAttach oattach : attachments) {
                        if (oattach.fileName.endsWith(".mp4")) {
                            oattach.fileName=filename;
                        }
                    }
                    uploadClue(content, themeId, departmentNo, attachments);
                } else {
                    toastIfResumed("上传视频失败");
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.choose_location:
                Analytics.onEvent(this, "EVENT_ADD_CLUE_CHOOSE_ADDRESS");
                startActivityForResult(new Intent(this, ChooseLocationActivity.class), 1);
                break;
            case R.id.record:
                // Tapping the record view only asks for permissions and shows a hint, which says
                // whether a recording already exists; the recording itself is handled inside
                // AudioRecordView.
                RxPermissions.getInstance(this).request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO).subscribe(new rx.functions.Action1<Boolean>() {
                    @Override
                    public void call(Boolean granted) {
                        if (granted) {
                            if (mRecorderFile != null) {
                                toastIfResumed(R.string.errcode_attach_had_record);
                            } else {
                                toastIfResumed(R.string.record_pressed_start);
                            }
                        } else {
                            toastIfResumed("请授予权限");
                        }
                    }
                });
                break;
            case R.id.record_source:
                // Toggles playback; the flag is set before attachChange so the row redraws in the
                // new state. The activity itself is passed as the listener objects, so
                // onCompletion or onFail clear the flag later.
                if (mPlayerRunning) {
                    mPlayerRunning = false;
                    attachChange();
                    AudioPlayer.stop();
                } else {
                    mPlayerRunning = true;
                    attachChange();
                    AudioPlayer.play(this, mRecorderFile.getAbsolutePath(), this, this);
                }
                break;
            case R.id.record_delete:
                // Playback is stopped before the file reference is dropped, and attachChange then
                // shows the record button again.
                if (mPlayerRunning) {
                    mPlayerRunning = false;
                    AudioPlayer.stop();
                }
                mRecorderFile = null;
                mRecorderMillis = 0;
                attachChange();
                break;
            case R.id.menu_publish:
                mPublicWindow.dismiss();
                break;
            case R.id.add_topic:
                mPublicWindow.dismiss();
                // Switching to topic composing opens that screen and finishes this one, discarding
                // the current form.
                AddTopicActivity.launch(AddClueActivity.this, 0);
                finish();
                break;
            case R.id.add_clue:
            case R.id.cancel:
                mPublicWindow.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Exactly one of the record button and the playback row is visible, depending on whether a
     * recording is held; setProgress then refreshes the time and bar.
     */
    private void attachChange() {
        if (mRecorderFile != null) {
            mRecordView.setRecordState(false);
            mRecordView.setVisibility(View.GONE);
            mRecordSource.setVisibility(View.VISIBLE);
        } else {
            mRecordView.setRecordState(true);
            mRecordView.setVisibility(View.VISIBLE);
            mRecordSource.setVisibility(View.GONE);
        }
        setProgress();
    }

    /**
     * Does work only while the playback row is visible. The percentage comes from the player
     * position over its duration and is clamped at 100; a duration of 0 gives 0. Example: position
     * 3,000 ms of 12,000 ms gives 25. The return value is the position in milliseconds, or 0 when
     * not playing, and feeds the ticker's alignment.
     */
    private int setProgress() {
        int millis = 0;
        if (mRecordSource != null && mRecordSource.getVisibility() == View.VISIBLE) {
            if (mPlayerRunning) {
                int currentPosition = AudioPlayer.getPosition();
                int duration = AudioPlayer.getDuration();
                int percent = 0;
                if (duration > 0) {
                    if (currentPosition >= duration) {
                        percent = 100;
                    } else {
                        percent = currentPosition * 100 / duration;
                    }
                }
                mRecordTime.setText(getTimeString(percent));
                mRecordProgressBar.setProgress(percent);
                millis = currentPosition;
            } else {
                mRecordProgressBar.setProgress(0);
                mRecordTime.setText(getTimeString(0));
            }
        }
        return millis;
    }

    /**
     * Time comes from the percentage and mRecorderMillis rather than the player position, so it
     * moves in steps of 1% of the clip. Example: 25% of 12,000 ms gives 3,000 ms, shown as
     * "00:03". Anything over one hour gains an hours field.
     */
    private String getTimeString(int percent) {
        long time = percent * mRecorderMillis / 100;
        if (time > 3600 * 1000) {
            return String.format("%02d:%02d:%02d", time / (3600 * 1000), (time % (3600 * 1000)) / (60 * 1000), (time % (60 * 1000)) / 1000);
        }
        return String.format("%02d:%02d", (time % (3600 * 1000)) / (60 * 1000), (time % (60 * 1000)) / 1000);
    }

    @Override
    public void onFail() {
        mPlayerRunning = false;
        attachChange();
    }

    /**
     * Shows the attachments followed by one "add" cell, capped at MAX_ATTACH cells in total.
     * Example: 2 attachments give 3 cells, 5 give 6 with the add cell last, and 6 give 6 cells
     * with no add cell, because index 6 is never bound.
     */
    class AttachAdapter extends RecyclerView.Adapter implements View.OnClickListener {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createAttachHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            bindAttachHolder((AttachViewHolder) viewHolder, i);
        }

        @Override
        public int getItemCount() {
            if (CollectionUtil.isEmpty(mAttachList)) {
                return 1;
            }
            return Math.min(MAX_ATTACH, mAttachList.size() + 1);
        }

        public void bindAttachHolder(AttachViewHolder holder, int i) {
            // The position equal to the list size is the trailing add cell; it has no delete
            // button.
            if (i == mAttachList.size()) {
                holder.imageView.setImageResource(R.drawable.add_photo);
                holder.deleteButton.setVisibility(View.GONE);
            } else {
                holder.imageView.setImageUri(mAttachList.get(i));
                holder.deleteButton.setVisibility(View.VISIBLE);
            }
            // Positions are stored in the view tags so this adapter's single click handler can
            // tell which cell was tapped.
            holder.imageView.setTag(R.id.position, i);
            holder.imageView.setOnClickListener(this);
            holder.deleteButton.setTag(R.id.position, i);
            holder.deleteButton.setOnClickListener(this);
        }

        public AttachViewHolder createAttachHolder(ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.from(AddClueActivity.this).inflate(R.layout.item_image_view, viewGroup, false);
            RemoteImageView imageView = (RemoteImageView) itemView.findViewById(R.id.image_view);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            // Cell height is set to a third of the screen width to match the three-column grid.
            layoutParams.height = getResources().getDisplayMetrics().widthPixels / 3;
            imageView.setLayoutParams(layoutParams);
            return new AttachViewHolder(itemView);
        }

        @Override
        public void onClick(View view) {
            final int position = (Integer) view.getTag(R.id.position);
            switch (view.getId()) {
                case R.id.image_view:
                    InputMethodUtil.hideKeyboard(mContent);
                    // The add cell asks for permissions and then opens the picker with the
                    // remaining capacity. Example: 2 attachments allow 4 more; videos count toward
                    // the limit too.
                    if (position == mAttachList.size()) {
                        RxPermissions.getInstance(AddClueActivity.this).request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA).subscribe(new rx.functions.Action1<Boolean>() {
                            @Override
                            public void call(Boolean granted) {
                                if (granted) {
                                    // 已经获取权限
                                    PhotoGridActivity.launchForPick(AddClueActivity.this, 0, MAX_ATTACH - mAttachList.size());

                                } else {
                                    toastIfResumed("请授予权限");
                                }
                            }
                        });
                    } else {
                        // Videos open in an external player. From Android N a FileProvider content
                        // Uri with authority package name + ".fileprovider" and a read grant is
                        // used; earlier versions get a plain file Uri.
                        if (mAttachList.get(position).endsWith(".mp4")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                //包名.fileprovider
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                Uri contentUri = FileProvider.getUriForFile(AddClueActivity.this, AddClueActivity.this.getPackageName() + ".fileprovider", new File(mAttachList.get(position)));
                                intent.setDataAndType(contentUri, "video/*");
                            } else {
                                intent.setDataAndType(Uri.fromFile(new File(mAttachList.get(position))), "video/*");
                            }
                            startActivity(intent);
                        } else {
                            // The preview gets the whole attachment list and the tapped index.
                            PhotoPreviewActivity.startPreview(AddClueActivity.this, mAttachList, position);
                        }
                    }
                    break;
                case R.id.delete:
                    // videoChange runs after the removal so the video button comes back once the
                    // last video is gone. The full rebind refreshes the position tags, which would
                    // otherwise still hold the old indexes.
                    mAttachList.remove(position);
                    videoChange();
                    mAttachAdapter.notifyItemRemoved(position);
                    mAttachAdapter.notifyDataSetChanged();
                    break;
                default:
                    // do nothing;
                    break;
            }
        }
    }

    /**
     * One label per theme, selected when its id equals mChooseThemeId. A tap stores that theme's
     * id, shows its description as the hint and rebinds every label so only one stays selected.
     */
    class ThemeAdapter extends RecyclerView.Adapter implements View.OnClickListener {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createThemeHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            bindThemeHolder((ThemeViewHolder) viewHolder, i);
        }

        @Override
        public int getItemCount() {
            return CollectionUtil.isEmpty(mThemeList) ? 0 : mThemeList.size();
        }

        public void bindThemeHolder(ThemeViewHolder holder, int i) {
            ThemeLabel entity = mThemeList.get(i);
            if (entity.isHot()) {
                holder.hotBadge.setVisibility(View.VISIBLE);
            } else {
                holder.hotBadge.setVisibility(View.GONE);
            }
            holder.label.setText(entity.name);
            if (entity.id == mChooseThemeId) {
                holder.label.setSelected(true);
            } else {
                holder.label.setSelected(false);
            }
            holder.label.setTag(R.id.position, i);
            holder.label.setOnClickListener(this);
        }

        public ThemeViewHolder createThemeHolder(ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.from(AddClueActivity.this).inflate(R.layout.item_theme_label, viewGroup, false);
            return new ThemeViewHolder(itemView);
        }

        @Override
        public void onClick(View view) {
            Analytics.onEvent(AddClueActivity.this, "EVENT_ADD_CLUE_CHOOSE_THEME");
            int position = (Integer) view.getTag(R.id.position);
            mChooseThemeId = mThemeList.get(position).id;
            mContent.setHint(mThemeList.get(position).description);
            notifyDataSetChanged();
        }
    }

    /**
     * Holds the image and delete views of an attachment cell, looked up once by id.
     */
    class AttachViewHolder extends RecyclerView.ViewHolder {

        RemoteImageView imageView;
        View deleteButton;

        public AttachViewHolder(View itemView) {
            super(itemView);
            imageView = (RemoteImageView) itemView.findViewById(R.id.image_view);
            deleteButton = itemView.findViewById(R.id.delete);
        }
    }

    /**
     * Holds the label text and the hot badge of a theme cell.
     */
    class ThemeViewHolder extends RecyclerView.ViewHolder {

        TextView label;
        View hotBadge;

        public ThemeViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.theme_label);
            hotBadge = itemView.findViewById(R.id.hot);
        }
    }

    /**
     * Stops any playback still running when the screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AudioPlayer.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateLocationView();
        attachChange();
        videoChange();
        mHandler.post(mProgressChecker);
    }

    /**
     * Sets hasVideo when any path contains "mp4" and stops at the first match; otherwise,
     * including for an empty list, it clears the flag and shows the video button.
     */
    private void videoChange() {
        if (mAttachList==null||mAttachList.size()==0) {
            hasVideo = false;
            videoBtn.setVisibility(View.VISIBLE);
        }else{
            for (String path : mAttachList) {
                if (path.contains("mp4")) {
                    hasVideo = true;
                    videoBtn.setVisibility(View.GONE);
                    break;
                }else{
                    hasVideo = false;
                    videoBtn.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacksAndMessages(null);
        mPlayerRunning = false;
        AudioPlayer.stop();
    }
}
