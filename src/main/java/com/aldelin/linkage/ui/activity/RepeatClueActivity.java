/*
 * Shows an existing clue read-only, with its earlier append if there is one, and lets the user
 * type and publish another append for it. The clue data comes in as one or two InformationVo
 * objects, read from the launch intent or from saved state. onCreate reads that data, builds the
 * action bar, caches the views and fills them. A TextWatcher keeps the character counter and the
 * publish button's selected state in step with the typed text. publishClue sends the trimmed text
 * with the clue's parent id through ClueApi.reSubmitInformation. On success it posts EventBus
 * events and returns to MainActivity on its square tab.
 */
package com.aldelin.linkage.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldelin.linkage.App;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.AttachFile;
import com.aldelin.linkage.api.entity.Information;
import com.aldelin.linkage.api.entity.InformationVo;
import com.aldelin.linkage.api.response.BooleanResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.event.Stamp;
import com.aldelin.linkage.event.TimedItem;
import com.aldelin.linkage.media.VoicePlayer;
import com.aldelin.linkage.widget.ActionBarHost;
import com.aldelin.linkage.widget.AutoGridView;
import com.aldelin.linkage.widget.RemoteCircleImageView;
import com.aldelin.linkage.widget.RemoteImageView;
import com.aldelin.mobilelibrary.a.ListDataAdapter;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.util.DateFormatter;
import com.aldelin.mobilelibrary.util.NetworkUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * Registers itself as the TextWatcher of the append field, so every edit runs
 * updateRightButtonAndRemain.
 */
public class RepeatClueActivity extends ActionBarActivity implements TextWatcher {

    private View mPublishView;

    private RemoteCircleImageView mUserHeadView;
    private ImageView mUserIcon;
    private TextView mUserNameView;
    private TextView mContentTextView;
    private TextView mStatusView;
    private TextView mPublishTimeView;
    private TextView mAddressView;
    private TextView mBrowserCountView;
    private VoicePlayer mRemoteSoundPlayer;

    private ImageView mVoicePlayIcon;
    private View mVoiceLayout;
    private AutoGridView mImageGridView;
    private TextView mRemainInput;
    private EditText mContent;
    /**
     * setContextText reuses this builder and clears it at the start of each call, so text from an
     * earlier call never builds up.
     */
    private SpannableStringBuilder mSpanBuilder = new SpannableStringBuilder();
    /**
     * Created lazily on the first setContextText call from the theme colour, then reused for every
     * later call.
     */
    private ForegroundColorSpan themeSpan;
    /**
     * Read from resources in onCreate and only shown as the denominator of the counter; this class
     * does not cap input length with it.
     */
    private int mMaxLength;
    public static final String KEY_INFORMATION_VO1 = "information_vo1";
    public static final String KEY_INFORMATION_VO2 = "information_vo2";
    /**
     * The first object is required, because processIntent throws without it. The second is
     * optional, and a null value hides the append1 block.
     */
    private InformationVo mInformationVo1;
    private InformationVo mInformationVo2;
    /**
     * Time of the latest publish request. Each callback compares it with the time it captured. For
     * example, after taps at 1000 and 1500 the reply to the 1000 request sees 1500 here and is
     * dropped.
     */
    private long mRequestTime;

    /**
     * Passes both objects as extras under the keys processIntent reads. informationVo2 may be
     * null.
     */
    public static void launch(Activity activity, InformationVo informationVo1, InformationVo informationVo2) {
        Intent intent = new Intent(activity, RepeatClueActivity.class);
        intent.putExtra(KEY_INFORMATION_VO1, informationVo1);
        intent.putExtra(KEY_INFORMATION_VO2, informationVo2);
        activity.startActivity(intent);
    }

    /**
     * Saved state takes precedence over the intent, so a recreated activity uses what
     * onSaveInstanceState stored. A missing first object throws here, before bindInformationView
     * can dereference it.
     */
    private void processIntent(Intent intent, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mInformationVo1 = (InformationVo) savedInstanceState.getSerializable(KEY_INFORMATION_VO1);
            mInformationVo2 = (InformationVo) savedInstanceState.getSerializable(KEY_INFORMATION_VO2);
        } else {
            mInformationVo1 = (InformationVo) intent.getSerializableExtra(KEY_INFORMATION_VO1);
            mInformationVo2 = (InformationVo) intent.getSerializableExtra(KEY_INFORMATION_VO2);
        }
        if (mInformationVo1 == null) {
            throw new RuntimeException();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters. processIntent must fill the objects before bindInformationView reads
        // them. initActionBar must set mPublishView and mRemainInput must be found before onResume
        // calls updateRightButtonAndRemain, which uses both.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repeat_clue);
        mMaxLength = getResources().getInteger(R.integer.append_max_length);
        setTitle(R.string.clue_repeat);
        processIntent(getIntent(), savedInstanceState);
        initActionBar();
        mContent = (EditText) findViewById(R.id.append_content);
        mContent.addTextChangedListener(this);
        mRemainInput = (TextView) findViewById(R.id.remain_input);
        initInformationView();
        bindInformationView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The second object is stored only when present. On restore, getSerializable returns null
        // for the absent key, which keeps the append block hidden.
        outState.putSerializable(KEY_INFORMATION_VO1, mInformationVo1);
        if (mInformationVo2 != null)
            outState.putSerializable(KEY_INFORMATION_VO2, mInformationVo2);
    }

    /**
     * Hides the left icon so the left button shows only a cancel label. The publish action's view
     * is kept in mPublishView, whose selected state later shows whether there is text.
     */
    private void initActionBar() {
        mActionBarHost.getLeftBtn().findViewById(R.id.left_icon).setVisibility(View.GONE);
        mActionBarHost.setLeftText(getString(R.string.cancel));
        ActionBarHost.ActionItem sendItem = new ActionBarHost.ActionItem(getString(R.string.publish), 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publishClue();
            }
        });
        mPublishView = mActionBarHost.addAction(sendItem);
    }

    /**
     * Hides the second append block and the operation button, since this screen only displays the
     * clue, then caches the views that bindInformationView fills.
     */
    private void initInformationView() {
        findViewById(R.id.append2).setVisibility(View.GONE);
        findViewById(R.id.operation_button).setVisibility(View.INVISIBLE);

        mUserHeadView = (RemoteCircleImageView) findViewById(R.id.user_head);
        mUserIcon = (ImageView) findViewById(R.id.v_icon);
        mUserNameView = (TextView) findViewById(R.id.user_name);
        mContentTextView = (TextView) findViewById(R.id.content);

        mPublishTimeView = (TextView) findViewById(R.id.publish_time);
        mStatusView = (TextView) findViewById(R.id.status);
        mImageGridView = (AutoGridView) findViewById(R.id.image_grid);

        mVoiceLayout = findViewById(R.id.voice_btn);
        mVoicePlayIcon = (ImageView) findViewById(R.id.voice_play_icon);

        mAddressView = (TextView) findViewById(R.id.address);
        mBrowserCountView = (TextView) findViewById(R.id.tv_browser);
    }

    private void bindInformationView() {
        // A missing head URL falls back to the default user-head drawable.
        if (mInformationVo1.publishUserHeaderUrl != null)
            mUserHeadView.setImageUri(mInformationVo1.publishUserHeaderUrl);
        else
            mUserHeadView.setImageResource(R.drawable.icon_default_user_head);
        // The certified icon shows when either the clue's certifiedType or the current user's is
        // above 0. For example, 0 and 1 still show it.
        if (mInformationVo1.certifiedType > 0 || user.getCertifiedType() > 0) {
            mUserIcon.setVisibility(View.VISIBLE);
        } else {
            mUserIcon.setVisibility(View.GONE);
        }
        mUserNameView.setText(mInformationVo1.information.nickName);
        setContextText(mContentTextView, mInformationVo1.themeContentName, mInformationVo1.information.contentText);

        // Dates are shown as year-month-day hour:minute. The append block below uses the same
        // pattern for its resubmission date.
        mPublishTimeView.setText(DateFormatter.format(mInformationVo1.information.publishDate, "yyyy-MM-dd HH:mm"));
        mStatusView.setBackgroundColor(ActivityCompat.getColor(this, Information.getStateColorRes(mInformationVo1.information.state)));
        mStatusView.setText(Information.getStateStringRes(mInformationVo1.information.state));

        mAddressView.setText(mInformationVo1.information.address);
        mBrowserCountView.setText(getString(R.string.info_browser) + mInformationVo1.information.views);

        // A null or empty image list hides the grid. Otherwise a fresh adapter is filled with the
        // attachments.
        if (mInformationVo1.imgAttachFiles == null || mInformationVo1.imgAttachFiles.size() == 0) {
            mImageGridView.setVisibility(View.GONE);
        } else {
            mImageGridView.setVisibility(View.VISIBLE);
            // ColorDrawable(0) is fully transparent, so touching a grid cell shows no highlight.
            mImageGridView.setSelector(new ColorDrawable(0));
            ImageGridAdapter ImageGridAdapter = new ImageGridAdapter(this);
            ImageGridAdapter.replaceItems(mInformationVo1.imgAttachFiles);
            mImageGridView.setAdapter(ImageGridAdapter);
        }
        // Only the visibility of the voice section depends on the voice attachments; nothing here
        // wires up playback.
        if (mInformationVo1.voiceAttachFiles == null || mInformationVo1.voiceAttachFiles.size() == 0) {
            mVoiceLayout.setVisibility(View.GONE);
        } else {
            mVoiceLayout.setVisibility(View.VISIBLE);
        }

        // When a previous append exists, its text, resubmission date and state colour and label
        // fill the append1 block.
        if (mInformationVo2 == null) {
            findViewById(R.id.append1).setVisibility(View.GONE);
        } else {
            View append1 = findViewById(R.id.append1);
            TextView status = (TextView) append1.findViewById(R.id.append_status);
            TextView time = (TextView) append1.findViewById(R.id.append_time);
            ((TextView) append1.findViewById(R.id.append_content)).setText(mInformationVo2.information.contentText);
            time.setText(DateFormatter.format(mInformationVo2.information.reSubmitDate, "yyyy-MM-dd HH:mm"));
            status.setBackgroundColor(ActivityCompat.getColor(this, Information.getStateColorRes(mInformationVo2.information.state)));
            status.setText(Information.getStateStringRes(mInformationVo2.information.state));
        }
    }

    /**
     * Builds the theme prefix plus the content, with only the prefix coloured. The theme name is
     * put into theme_link_format, the span covers the whole formatted length, and the content is
     * appended uncoloured. An empty or null theme name yields the content alone.
     */
    private void setContextText(TextView tv, String themeContentName, String contentText) {
        if (themeSpan == null) {
            themeSpan = new ForegroundColorSpan(ActivityCompat.getColor(this, R.color.theme_color));
        }
        mSpanBuilder.clear();
        if (!TextUtils.isEmpty(themeContentName)) {
            String theme = String.format(getString(R.string.theme_link_format), themeContentName);
            SpannableString spanString = new SpannableString(theme);
            // EXCLUSIVE_EXCLUSIVE keeps the colour from spreading to text appended right after the
            // prefix.
            spanString.setSpan(themeSpan, 0, theme.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mSpanBuilder.append(spanString);
        }
        mSpanBuilder.append(contentText);
        tv.setText(mSpanBuilder);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the counter and publish state on every resume, including for text the EditText
        // restored itself.
        updateRightButtonAndRemain();
    }

    /**
     * Rejects empty trimmed text and a missing network with toasts before sending anything. Each
     * accepted tap gets a new request time, so only the newest reply is acted on.
     */
    private void publishClue() {
        final String content = mContent.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            toastIfResumed(R.string.content_empty);
            return;
        }
        if (!NetworkUtil.isNetworkAvailable(this)) {
            toastIfResumed(R.string.errcode_network_unavailable);
            return;
        }
        final long requestTime = System.currentTimeMillis();
        mRequestTime = requestTime;
        ClueApi.reSubmitInformation(this, mInformationVo1.information.parentInforId, content, new GatewayCallback<BooleanResponse>() {
            @Override
            public void handleResponse(BooleanResponse response) {
                // only the response to the latest request is handled
                if (isFinishing() || requestTime != mRequestTime) {
                    return;
                }
                // Success needs both a successful response and a module value of true; anything
                // else takes the error branch.
                if (response.isSuccess() && response.response.getModule()) {
                    toastIfResumed(R.string.add_information_success);
                    // A Stamp is posted only when the clue's department matches the current
                    // area's. It carries the clue's themeContentId.
                    if (mInformationVo1.information.departmentNo.equals(App.getInstance().getAreaEntity().departmentNo)) {
                        Stamp stamp = new Stamp();
                        stamp.themeId = mInformationVo1.information.themeContentId;
                        EventBus.getDefault().post(stamp);
                    }
                    // Posted on every success, whether or not the department matched.
                    EventBus.getDefault().post(new TimedItem(-1L, 1));
                    Intent intent = new Intent(RepeatClueActivity.this, MainActivity.class);
                    // CLEAR_TOP brings back an existing MainActivity and removes the activities
                    // above it. The "tab_square" value is passed under "target", and this activity
                    // then finishes.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("target", "tab_square");
                    startActivity(intent);
                    finish();
                } else {
                    toastIfResumed(response.getErrorMessage());
                    // Besides the toast, one specific error code also opens LoginActivity. This
                    // activity stays open underneath.
                    if ("IOE100-01".equals(response.getErrorCode())) {
                        startActivity(new Intent(RepeatClueActivity.this, LoginActivity.class));
                    }
                }
            }

            @Override
            public void onError(ApiException exception) {
                // Errors are toasted without the request-time check, so an error from an older
                // request still shows.
                super.onError(exception);
                toastIfResumed(exception.getDescription());
            }
        });
    }

    /**
     * Counts the trimmed text. For example, "  ab " counts as 2, the counter shows "2/" followed
     * by mMaxLength, and the publish view is unselected. Empty text marks the publish view
     * selected.
     */
    private void updateRightButtonAndRemain() {
        String content = mContent.getText().toString().trim();
        if (content.length() > 0) {
            mPublishView.setSelected(false);
        } else {
            mPublishView.setSelected(true);
        }
        mRemainInput.setText(content.length() + "/" + mMaxLength);
    }

    /**
     * Required by TextWatcher; the work happens in afterTextChanged instead.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        updateRightButtonAndRemain();
    }

    /**
     * Adapter that shows each image attachment's thumbnail in the grid.
     */
    class ImageGridAdapter extends ListDataAdapter<AttachFile> {
        public ImageGridAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated on every call and convertView is ignored. The layout's root
            // is cast to RemoteImageView, and an empty thumbnail URL shows the default head
            // drawable.
            convertView = RepeatClueActivity.this.getLayoutInflater().inflate(R.layout.item_grid_image, null);
            if (TextUtils.isEmpty(((AttachFile) getItem(position)).thumbnailImgUrl)) {
                ((RemoteImageView) convertView).setImageResource(R.drawable.icon_default_user_head);
            } else {
                ((RemoteImageView) convertView).setImageUri(((AttachFile) getItem(position)).thumbnailImgUrl);
            }
            return convertView;
        }
    }

}
