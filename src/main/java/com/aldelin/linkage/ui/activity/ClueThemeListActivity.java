/*
 * Shows a paged, pull-to-refresh list of clues for one theme, picked by the id and name in the
 * launching intent. onCreate reads the intent, then initView wires a ClueListAdapter whose page
 * requests go through loadPageData to ClueApi.loadInformations. Results come back through
 * onDataSuccess or onDataError, which pick the adapter call by whether the request was a refresh
 * or a further page. Row listeners for praise, comments, details, operations, image preview and
 * voice edit the shared InformationVo objects in place and then call notifyDataSetChanged. Two
 * EventBus subscribers keep rows in step with changes made elsewhere, and one VoicePlayer field is
 * shared so a new clip stops the previous one.
 */
package com.aldelin.linkage.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldelin.linkage.Analytics;
import com.aldelin.linkage.App;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.AttachFile;
import com.aldelin.linkage.api.entity.Information;
import com.aldelin.linkage.api.entity.InformationVo;
import com.aldelin.linkage.api.response.BooleanResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.InformationPageResponse;
import com.aldelin.linkage.dialog.ClueOperationDialog;
import com.aldelin.linkage.event.InformationHolder;
import com.aldelin.linkage.event.Stats;
import com.aldelin.linkage.media.VoicePlayer;
import com.aldelin.linkage.util.CollectionUtil;
import com.aldelin.linkage.util.ToastUtil;
import com.aldelin.linkage.widget.RemoteCircleImageView;
import com.aldelin.linkage.widget.RemoteImageView;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.util.DateFormatter;
import com.aldelin.mobilelibrary.util.NetworkUtil;
import com.aldelin.mobilelibrary.widget.list.PtrLazyAdapter;
import com.aldelin.mobilelibrary.widget.list.PtrLazyListView;
import com.aldelin.photopicker.PhotoPreviewActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class ClueThemeListActivity extends ActionBarActivity {
    private static final String THEME_ID = "theme_id";
    private static final String THEME_NAME = "theme_name";

    /**
     * Theme id used as the query filter. It is -1 when the intent carried none, and then no page
     * request is ever sent.
     */
    private long mThemeId;
    private String mThemeName;

    private PtrLazyListView ptrLazyListView;
    private PtrLazyAdapter<InformationVo> adapter;
    /**
     * The one player for the whole list. It is replaced on each voice tap and only stopped, not
     * released, in onPause.
     */
    private VoicePlayer remoteSoundPlayer;
    /**
     * Reused by setContextText for every row. It is created lazily on first use, together with
     * mColorSpan.
     */
    private SpannableStringBuilder mSpanBuilder;
    private ForegroundColorSpan mColorSpan;

    /**
     * Ids of zero or below are left out of the intent, so processIntent falls back to -1. For
     * example getIntent(ctx, 0, name) opens a titled list that never requests data.
     */
    public static Intent getIntent(Context context, long themeId, String themeName) {
        Intent intent = new Intent(context, ClueThemeListActivity.class);
        if (themeId > 0) {
            intent.putExtra(THEME_ID, themeId);
        }
        intent.putExtra(THEME_NAME, themeName);
        return intent;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        needSession();
        setContentView(R.layout.activity_theme_list);
        // The intent must be read before initView, because refresh there fires the first page
        // request, which uses mThemeId.
        processIntent(getIntent());
        setTitle(mThemeName);
        initView();
    }

    /**
     * Logs an analytics event and then opens the add-clue screen for the current theme id.
     */
    private View.OnClickListener onAddClueClick = new View.OnClickListener() {
        @Override public void onClick(View v) {
            Analytics.onEvent(ClueThemeListActivity.this, "EVENT_THEME_LIST_ADD_CLUE");
            AddClueActivity.launch(ClueThemeListActivity.this, mThemeId);
        }
    };

    private void initView() {
        ImageView topicCreate = (ImageView) findViewById(R.id.topic_create);
        topicCreate.setImageResource(R.drawable.square_clue_create);
        topicCreate.setOnClickListener(onAddClueClick);

        ptrLazyListView = (PtrLazyListView) findViewById(R.id.ptr_lazy_list_view);
        adapter = new ClueListAdapter(this, ptrLazyListView);

        // Pages are ten rows long. The offset passed back in requestPage and onLoadPage comes
        // from the adapter, not from this class.
        adapter.setPageSize(10);
        // requestPage serves the initial load and pull-to-refresh and passes isRefresh true, so
        // results go to refreshData. onLoadPage serves later pages and passes false, so results go
        // to onDataLoaded.
        adapter.setRequestListener(new PtrLazyAdapter.PtrPageRequestListener() {
            @Override
            public void requestPage(int offset, int pageSize) {
                loadPageData(offset, pageSize, true);
            }

            @Override
            public void onLoadPage(int offset, int pageSize) {
                loadPageData(offset, pageSize, false);
            }
        });
        ptrLazyListView.setAdapter(adapter);
        adapter.refresh();
    }

    /**
     * Single entry point for paging; it only forwards to the theme query with the same arguments.
     */
    private void loadPageData(int start, int limit, boolean isRefresh) {
        loadPublicPageData(start, limit, isRefresh);
    }

    private void loadPublicPageData(int start, int limit, final boolean isRefresh) {
        // -1 is the value processIntent stores when no id extra was given. In that case neither
        // onDataSuccess nor onDataError runs, so the list keeps whatever state refresh left it
        // in.
        if (mThemeId != -1) {
            // The query is scoped by the signed-in user id, the current area's department number
            // and the theme id as a string. start and limit come unchanged from the adapter's
            // paging.
            ClueApi.loadInformations(this, user.getId(), App.getInstance().getAreaEntity().departmentNo,
                    Long.toString(mThemeId), start, limit, new GatewayCallback<InformationPageResponse>() {
                        @Override
                        public void handleResponse(InformationPageResponse response) {
                            onDataSuccess(response, isRefresh);
                        }

                        @Override
                        public void onError(ApiException e) {
                            onDataError(isRefresh);
                        }
                    });
        }
    }

    /**
     * A failed refresh shows the adapter's empty state, while a failed later page calls
     * onLoadFailed instead.
     */
    private void onDataError(boolean isRefresh) {
        if (isRefresh) {
            adapter.onRefreshEmpty();
        } else {
            adapter.onLoadFailed();
        }
    }

    /**
     * A response that arrives but reports no success is handled the same way as a transport error.
     * On success the module's rows go to refreshData or onDataLoaded according to the same flag.
     */
    private void onDataSuccess(InformationPageResponse response, boolean isRefresh) {
        if (response.isSuccess()) {
            if (isRefresh) {
                adapter.refreshData(response.response.getModule().rows);
            } else {
                adapter.onDataLoaded(response.response.getModule().rows);
            }
        } else {
            onDataError(isRefresh);
        }
    }

    /**
     * A missing theme id becomes -1. A missing name becomes null and is passed to setTitle
     * unchanged.
     */
    private void processIntent(Intent intent) {
        mThemeId = intent.getLongExtra(THEME_ID, -1);
        mThemeName = intent.getStringExtra(THEME_NAME);
    }

    /**
     * 信息来源
     */
    public class ClueListAdapter extends PtrLazyAdapter<InformationVo> {

        public ClueListAdapter(Context context, PtrLazyListView ptrLazyListView) {
            super(context, ptrLazyListView);
        }

        /**
         * Voice buttons carry their first AttachFile as the view tag, and taps without a file path
         * are ignored. The first child of the tapped layout is taken as the icon to animate, so
         * the voice button must be a LinearLayout with its ImageView at index 0.
         */
        private View.OnClickListener voiceClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AttachFile tag = (AttachFile) v.getTag();
                if (tag != null && tag.physicsFullFileName != null) {
                    LinearLayout linearLayout = (LinearLayout) v;
                    ImageView icon = (ImageView) linearLayout.getChildAt(0);
                    playVoice(tag, icon);
                }
            }
        };

        /**
         * Stored under R.id.index on each thumbnail, so the click handler gets both the whole item
         * and the index of the tapped image.
         */
        class ImageTag {
            final InformationVo information;
            final int position;

            public ImageTag(InformationVo information, int position) {
                this.information = information;
                this.position = position;
            }
        }

        /**
         * Builds the preview list from every image attachment, not just the three thumbnails, and
         * opens it at the tapped index. For example, tapping the second thumbnail of a four-image
         * clue opens a four-photo preview at index 1.
         */
        private View.OnClickListener imageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageTag tag = (ImageTag) v.getTag(R.id.index);
                ArrayList<String> photos = new ArrayList<String>(tag.information.imgAttachFiles.size());
                for (AttachFile file : tag.information.imgAttachFiles) {
                    photos.add(file.physicsFullFileName);
                }
                PhotoPreviewActivity.startPreview(ClueThemeListActivity.this, photos, tag.position);
            }
        };

        /**
         * Returns at once when checkLogin returns false. A praiseState of 0 starts the praise
         * request; any other value only shows the already-praised toast.
         */
        private View.OnClickListener praiseClickListener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (!user.checkLogin(ClueThemeListActivity.this)) {
                    return;
                }
                final InformationVo item = (InformationVo) v.getTag();
                if (item.praiseState == 0) {
                    praise(item);
                } else {
                    ToastUtil.showToast(ClueThemeListActivity.this, R.string.praise_already);
                }
            }
        };

        /**
         * Opens the detail screen for the tapped clue. It differs from the row click only in
         * passing true as the fifth argument.
         */
        private View.OnClickListener commentClickListener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (!user.checkLogin(ClueThemeListActivity.this)) {
                    return;
                }
                InformationVo tag = (InformationVo) v.getTag();
                ClueDetailActivity.launch(ClueThemeListActivity.this, null, String.valueOf(tag.information.id), false, true, 0, 0);
            }
        };

        /**
         * Rows without a tagged item are ignored. The dialog reports back through two callbacks
         * that edit the captured item and the adapter's list directly.
         */
        private View.OnClickListener operationClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final InformationVo item = (InformationVo) v.getTag();
                if (item != null) {
                    new ClueOperationDialog(ClueThemeListActivity.this, item, new ClueOperationDialog.OperationListener() {
                        @Override
                        public void onStateChanged(int status) {
                            // Any status change removes the row locally and shows the delete
                            // message, whatever the status value. If the list becomes empty, the
                            // no-data status is shown.
                            adapter.getItems().remove(item);
                            adapter.notifyDataSetChanged();
                            if (adapter.getCount() == 0) {
                                adapter.showEmptyStatus(R.string.no_data_center);
                            }
                            ToastUtil.showToast(ClueThemeListActivity.this, R.string.delete_success);
                        }

                        @Override
                        public void onConcernChanged(boolean concernSuccess) {
                            // Concern state and count move together. Success sets the state to 1
                            // and adds one to the count; otherwise the state becomes 0 and one is
                            // subtracted.
                            if (concernSuccess) {
                                item.concernState = 1;
                                item.information.concernNum++;
                                ToastUtil.showToast(ClueThemeListActivity.this, R.string.concern_success);
                            } else {
                                item.concernState = 0;
                                item.information.concernNum--;
                                ToastUtil.showToast(ClueThemeListActivity.this, R.string.cancel_concern_success);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }).show();
                }
            }
        };

        private void playVoice(AttachFile file, final ImageView icon) {
            // The previous player is stopped and released before it is replaced, so starting a
            // clip ends any clip already playing.
            if (remoteSoundPlayer != null) {
                remoteSoundPlayer.stop();
                remoteSoundPlayer.release();
            }

            remoteSoundPlayer = new VoicePlayer(file.physicsFullFileName);
            // onStart and onError both reset the icon to the static curve image. onPlay swaps in
            // the animated drawable and starts it.
            remoteSoundPlayer.setListener(new VoicePlayer.RemoteSoundPlayerListener() {
                @Override
                public void onStart(String url) {
                    icon.setImageResource(R.drawable.icon_thread_voice_reply_curve_one);
                }

                @Override
                public void onPlay(String url, String timeString) {
                    AnimationDrawable animationDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.voice_btn_play_anim);
                    if (animationDrawable != null) {
                        icon.setImageDrawable(animationDrawable);
                        animationDrawable.start();
                    }
                }

                @Override
                public void onError(String url) {
                    icon.setImageResource(R.drawable.icon_thread_voice_reply_curve_one);
                }
            });
            remoteSoundPlayer.play();
        }

        private void praise(final InformationVo item) {
            ClueApi.addPraise(ClueThemeListActivity.this, item.information.id, user.getId(), new GatewayCallback<BooleanResponse>() {
                @Override public void handleResponse(BooleanResponse response) {
                    // Skips all UI work when the response arrives after the activity has begun
                    // finishing.
                    if (!isFinishing()) {
                        // Only a successful response whose module is true counts as a praise. The
                        // item is updated in place, so the redrawn row shows state 1 and the count
                        // plus one.
                        if (response.isSuccess() && response.response.getModule() == true) {
                            item.praiseState = 1;
                            item.information.praiseNum++;
                            adapter.notifyDataSetChanged();
                            ToastUtil.showToast(ClueThemeListActivity.this, R.string.praise_success);
                        } else {
                            toastIfResumed(response.getErrorMessage());
                        }
                    }
                }

                @Override public void onError(ApiException e) {
                    // With no network, the fixed network-unavailable message is shown. Otherwise
                    // the exception's description is passed to toastIfResumed.
                    if (!NetworkUtil.isNetworkAvailable(ClueThemeListActivity.this)) {
                        ToastUtil.showToast(ClueThemeListActivity.this, R.string.errcode_network_unavailable);
                    } else {
                        toastIfResumed(e.getDescription());
                    }
                }
            });
        }

        /**
         * Caches a row's child views so that recycled rows skip the findViewById lookups.
         */
        class ViewHolder {
            public View rootView;
            public RemoteCircleImageView userHeadView;
            public ImageView verifiedIcon;
            public TextView titleView;
            public TextView contentView;
            public TextView publishTimeView;
            public TextView statusView;
            public TextView officialCommentView;
            public TextView commentNumView;
            public TextView praiseNumView;
            public View operationButton;
            public LinearLayout imageLayout;
            public RemoteImageView image1;
            public RemoteImageView image2;
            public RemoteImageView image3;
            public View voiceButton;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated and its views are looked up once. A recycled row reuses the
            // holder stored in its tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_clue, null);
                holder = new ViewHolder();
                holder.rootView = convertView.findViewById(R.id.root_view);
                holder.userHeadView = (RemoteCircleImageView) convertView.findViewById(R.id.user_head);
                holder.verifiedIcon = (ImageView) convertView.findViewById(R.id.v_icon);
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.contentView = (TextView) convertView.findViewById(R.id.content);
                holder.publishTimeView = (TextView) convertView.findViewById(R.id.publish_time);
                holder.statusView = (TextView) convertView.findViewById(R.id.status);
                holder.officialCommentView = (TextView) convertView.findViewById(R.id.official_comment);
                holder.commentNumView = (TextView) convertView.findViewById(R.id.comment_num);
                holder.praiseNumView = (TextView) convertView.findViewById(R.id.praise_num);
                holder.operationButton = convertView.findViewById(R.id.operation_button);
                holder.imageLayout = (LinearLayout) convertView.findViewById(R.id.image_layout);
                holder.image1 = (RemoteImageView) convertView.findViewById(R.id.image_1);
                holder.image2 = (RemoteImageView) convertView.findViewById(R.id.image_2);
                holder.image3 = (RemoteImageView) convertView.findViewById(R.id.image_3);
                holder.voiceButton = convertView.findViewById(R.id.voice_btn);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Tags and listeners are set again on every bind, because a recycled view may still
            // carry a previous item.
            final InformationVo item = getItem(position);
            holder.rootView.setTag(item);
            holder.rootView.setOnClickListener(onItemClickListener);
            Information information = item.information;
            if (information != null) {
                holder.titleView.setText(information.nickName);
                setContextText(holder.contentView, item.themeContentName, information.contentText);
                // The time shown is the resubmission date, formatted as yyyy-MM-dd HH:mm.
                holder.publishTimeView.setText(DateFormatter.format(information.reSubmitDate, "yyyy-MM-dd HH:mm"));
                // The status colour and the status label are both chosen from state and reSubmit,
                // so the two always match for a row.
                holder.statusView.setBackgroundColor(ActivityCompat.getColor(ClueThemeListActivity.this,
                        Information.getStateColorRes(information.state, information.reSubmit)));
                holder.statusView.setText(Information.getStateStringRes(information.state, information.reSubmit));

                holder.officialCommentView.setText(getString(R.string.offical_reply_num, information.stepNum));
                holder.commentNumView.setText(getString(R.string.comment_num, information.commentNum));
                holder.praiseNumView.setText(getString(R.string.praise_num, information.praiseNum));

            }

            holder.operationButton.setTag(item);
            holder.operationButton.setOnClickListener(operationClickListener);
            holder.praiseNumView.setTag(item);
            holder.praiseNumView.setOnClickListener(praiseClickListener);
            holder.commentNumView.setTag(item);
            holder.commentNumView.setOnClickListener(commentClickListener);

            if (item.publishUserHeaderUrl != null) {
                holder.userHeadView.setImageUri(item.publishUserHeaderUrl);
            } else {
                holder.userHeadView.setImageResource(R.drawable.icon_default_user_head);
            }

            // Any positive certifiedType shows the verified badge.
            if (item.certifiedType > 0) {
                holder.verifiedIcon.setVisibility(View.VISIBLE);
            } else {
                holder.verifiedIcon.setVisibility(View.GONE);
            }

            // For rows with images, all three thumbnails are first reset to INVISIBLE, which keeps
            // their space, and then one is revealed per attachment. With two images, image1 and
            // image2 show and image3 stays blank. The loop stops at the third image, so further
            // attachments get no thumbnail.
            if (item.imgAttachFiles == null || item.imgAttachFiles.size() == 0) {
                holder.imageLayout.setVisibility(View.GONE);
            } else {
                holder.imageLayout.setVisibility(View.VISIBLE);
                holder.image1.setVisibility(View.INVISIBLE);
                holder.image2.setVisibility(View.INVISIBLE);
                holder.image3.setVisibility(View.INVISIBLE);
                for (int i = 0; i < item.imgAttachFiles.size(); i++) {
                    AttachFile file = item.imgAttachFiles.get(i);
                    if (i == 0) {
                        holder.image1.setVisibility(View.VISIBLE);
                        holder.image1.setTag(R.id.index, new ImageTag(item, 0));
                        holder.image1.setImageUri(file.thumbnailImgUrl);
                        holder.image1.setOnClickListener(imageClickListener);
                    } else if (i == 1) {
                        holder.image2.setVisibility(View.VISIBLE);
                        holder.image2.setTag(R.id.index, new ImageTag(item, 1));
                        holder.image2.setImageUri(file.thumbnailImgUrl);
                        holder.image2.setOnClickListener(imageClickListener);
                    } else if (i == 2) {
                        holder.image3.setVisibility(View.VISIBLE);
                        holder.image3.setTag(R.id.index, new ImageTag(item, 2));
                        holder.image3.setImageUri(file.thumbnailImgUrl);
                        holder.image3.setOnClickListener(imageClickListener);
                        break;
                    }
                }
            }

            // Only the first voice attachment can be played from the row.
            if (item.voiceAttachFiles == null || item.voiceAttachFiles.size() <= 0) {
                holder.voiceButton.setVisibility(View.GONE);
            } else {
                holder.voiceButton.setVisibility(View.VISIBLE);
                holder.voiceButton.setTag(item.voiceAttachFiles.get(0));
                holder.voiceButton.setOnClickListener(voiceClickListener);
            }
            return convertView;
        }
    }

    /**
     * A row tap checks login and then opens the detail screen. Rows without a tagged item are
     * ignored.
     */
    private View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!user.checkLogin(ClueThemeListActivity.this)) {
                return;
            }

            InformationVo tag = (InformationVo) v.getTag();
            if (tag != null) {
                ClueDetailActivity.launch(ClueThemeListActivity.this, null, String.valueOf(tag.information.id), false, false, 0, 0);
            }
        }
    };

    /**
     * Copies the counts, the praise and concern state and the view count of an updated clue into
     * each row with the same information id. The adapter is redrawn after each match.
     */
    @Subscribe
    public void onEventMainThread(InformationHolder event) {
        if (adapter != null) {
            List<InformationVo> items = adapter.getItems();
            if (items != null) {
                for (InformationVo item : items) {
                    if (item.information.id == event.information.information.id) {
                        item.information.praiseNum = event.information.information.praiseNum;
                        item.information.commentNum = event.information.information.commentNum;
                        item.concernState = event.information.concernState;
                        item.praiseState = event.information.praiseState;
                        item.information.views = event.information.information.views;
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Subscribe
    public void onEventMainThread(Stats event) {
        // An infoType of 0 removes the row whose information id equals informationId. Only the
        // first match is removed.
        if (event.infoType == 0) {
            if (adapter != null) {
                List<InformationVo> items = adapter.getItems();
                if (!CollectionUtil.isEmpty(items)) {
                    InformationVo targetItem = null;
                    for (InformationVo vo : items) {
                        if (vo.information.id == event.informationId) {
                            targetItem = vo;
                            break;
                        }
                    }
                    if (targetItem != null) {
                        adapter.getItems().remove(targetItem);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Playback stops when the activity leaves the foreground. The player object is kept and
     * released on the next playVoice.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (remoteSoundPlayer != null) {
            remoteSoundPlayer.stop();
        }
    }

    /**
     * Builds the row text as an optional coloured theme prefix followed by the content. The
     * builder and span are shared by all rows, so clear runs first on every call. The span covers
     * exactly the prefix, so a 6-character prefix colours offsets 0 to 6. Because the span is
     * EXCLUSIVE_EXCLUSIVE, the appended content is not coloured. A null or empty theme name gives
     * plain content.
     */
    private void setContextText(TextView tv, String themeContentName, String text) {
        if (mSpanBuilder == null || mColorSpan == null) {
            mSpanBuilder = new SpannableStringBuilder();
            mColorSpan = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.theme_color));
        }
        mSpanBuilder.clear();
        if (!TextUtils.isEmpty(themeContentName)) {
            String spanText = String.format(getString(R.string.theme_link_format), themeContentName);
            mSpanBuilder.append(spanText);
            mSpanBuilder.setSpan(mColorSpan, 0, spanText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        mSpanBuilder.append(text);
        tv.setText(mSpanBuilder);
    }

    /**
     * Launcher built on getIntent, so the same rule for themeId applies.
     */
    public static void start(Activity activity, long themeId, String themeName) {
        activity.startActivity(ClueThemeListActivity.getIntent(activity, themeId, themeName));
    }
}
