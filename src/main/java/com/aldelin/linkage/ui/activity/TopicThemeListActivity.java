/*
 * Shows a paged, pull-to-refresh list of the topics in one theme and lets the user open, praise,
 * preview the images of, or run dialog operations on each topic. onCreate reads the theme id and
 * name from the launching Intent before it builds the list, because the adapter's page requests
 * depend on the id. Each page request goes through loadPageData to ClueApi. The callback gives the
 * rows back to the adapter, either replacing the list on a refresh or appending a page. The
 * listeners and the two subscribed event handlers change the TopicVo objects the adapter holds in
 * place and then call notifyDataSetChanged to redraw them.
 */
package com.aldelin.linkage.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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

import com.keyboard.d.d;
import com.aldelin.linkage.Analytics;
import com.aldelin.linkage.App;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.AttachFile;
import com.aldelin.linkage.api.entity.Topic;
import com.aldelin.linkage.api.entity.TopicVo;
import com.aldelin.linkage.api.response.BooleanResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.TopicPageResponse;
import com.aldelin.linkage.dialog.ClueOperationDialog;
import com.aldelin.linkage.event.Stats;
import com.aldelin.linkage.event.TopicHolder;
import com.aldelin.linkage.util.CollectionUtil;
import com.aldelin.linkage.util.ToastUtil;
import com.aldelin.linkage.widget.RemoteCircleImageView;
import com.aldelin.linkage.widget.RemoteImageView;
import com.aldelin.linkage.widget.TextViewFixTouchConsume;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.util.DateFormatter;
import com.aldelin.mobilelibrary.util.NetworkUtil;
import com.aldelin.mobilelibrary.widget.list.PtrLazyAdapter;
import com.aldelin.mobilelibrary.widget.list.PtrLazyListView;
import com.aldelin.photopicker.PhotoPreviewActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class TopicThemeListActivity extends ActionBarActivity {

    private PtrLazyListView ptrLazyListView;
    private PtrLazyAdapter<TopicVo> adapter;

    /**
     * Holds -1 when the Intent carried no positive id, and loadPublicPageData then sends no
     * request.
     */
    private long mThemeId;
    private String mThemeName;
    /**
     * One builder and one color span are shared by every row that setContextText binds. They are
     * created lazily on first use and cleared before each reuse.
     */
    private SpannableStringBuilder mSpanBuilder;
    private ForegroundColorSpan mColorSpan;

    private static final String THEME_ID = "theme_id";
    private static final String THEME_NAME = "theme_name";
    /**
     * A themeId of zero or less is not stored, so processIntent falls back to -1. For example,
     * getIntent(ctx, 0, "x") leads to mThemeId -1 and no page load. The name is always put and may
     * be null. This static overload takes a Context; the no-argument getIntent() called in
     * onCreate is the Activity's own.
     */
    public static Intent getIntent(Context context, long themeId, String themeName) {
        Intent intent = new Intent(context, TopicThemeListActivity.class);
        if(themeId > 0) {
            intent.putExtra(THEME_ID, themeId);
        }
        intent.putExtra(THEME_NAME, themeName);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        needSession();
        setContentView(R.layout.activity_theme_list);
        // Must run before initView, because the adapter wired there requests pages using mThemeId,
        // and before setTitle, which uses mThemeName.
        processIntent(getIntent());
        setTitle(mThemeName);
        initView();
    }

    private void initView() {
        ImageView createButton = (ImageView) findViewById(R.id.topic_create);
        createButton.setImageResource(R.drawable.square_topic_create);
        createButton.setOnClickListener(onAddTopicClick);
        ptrLazyListView = (PtrLazyListView) findViewById(R.id.ptr_lazy_list_view);
        adapter = new TopicListAdapter(this, ptrLazyListView);
        adapter.setPageSize(10);
        // requestPage is routed with refresh=true and onLoadPage with refresh=false. That flag
        // later decides whether returned rows replace the list or are appended, and how a failure
        // is shown.
        adapter.setRequestListener(new PtrLazyAdapter.PtrPageRequestListener() {
            @Override
            public void requestPage(int pageNum, int pageSize) {
                loadPageData(pageNum, pageSize, true);
            }

            @Override
            public void onLoadPage(int pageNum, int pageSize) {
                loadPageData(pageNum, pageSize, false);
            }
        });
        ptrLazyListView.setAdapter(adapter);
        adapter.refresh();
    }

    /**
     * Only forwards to loadPublicPageData with the same arguments.
     */
    private void loadPageData(int pageNum, int pageSize, final boolean refresh) {
        loadPublicPageData(pageNum, pageSize, refresh);

    }

    private void loadPublicPageData(int pageNum, int pageSize, final boolean refresh) {
        // With the default id of -1 nothing is sent, so the adapter receives neither a success nor
        // an error call for that page. The request carries the user id, the current area's
        // department number, the theme id as a decimal string, and the page number and size.
        if(mThemeId != -1) {
            ClueApi.loadCasualTalks(this, user.getId(), App.getApp().getAreaEntity().departmentNo, Long.toString(mThemeId), pageNum, pageSize, new GatewayCallback<TopicPageResponse>() {
                @Override
                public void handleResponse(TopicPageResponse topicPageResponse) {
                    onDataSuccess(topicPageResponse, refresh);
                }

                @Override
                public void onError(ApiException apiException) {
                    onDataError(refresh);
                }
            });
        }
    }

    /**
     * A failed refresh is shown as an empty list. A failed next page uses the adapter's
     * load-failed state instead, which leaves the rows already loaded in place.
     */
    private void onDataError(boolean refresh) {
        if (refresh) {
            adapter.onRefreshEmpty();
        } else {
            adapter.onLoadFailed();
        }
    }

    /**
     * A response that arrives but does not report success is handled exactly like a transport
     * error, through onDataError with the same refresh flag.
     */
    private void onDataSuccess(TopicPageResponse response, boolean refresh) {
        if (response.isSuccess()) {
            if (refresh) {
                adapter.refreshData(response.response.getModule().rows);
            } else {
                adapter.onDataLoaded(response.response.getModule().rows);
            }
        } else {
            onDataError(refresh);
        }
    }

    private void processIntent(Intent intent) {
        // A missing extra yields -1, the value loadPublicPageData treats as having no theme.
        mThemeId = intent.getLongExtra(THEME_ID, -1);
        mThemeName = intent.getStringExtra(THEME_NAME);
    }

    /**
     * Builds the row text as an optional colored theme prefix followed by the content. When
     * themeName is non-empty, it is formatted with theme_link_format and only that prefix gets the
     * theme color. For example, a 6-character prefix is spanned over 0..6, and the text appended
     * after it stays uncolored.
     */
    private void setContextText(TextView textView, String themeName, String text) {
        if(mSpanBuilder == null || mColorSpan == null) {
            mSpanBuilder = new SpannableStringBuilder();
            mColorSpan = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.theme_color));
        }
        // Clearing removes both the previous row's characters and its span, so the shared span can
        // be set again on this row.
        mSpanBuilder.clear();
        if(!TextUtils.isEmpty(themeName)) {
            String themeText = String.format(getString(R.string.theme_link_format), themeName);
            mSpanBuilder.append(themeText);
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the content appended at the end from growing the
            // colored range.
            mSpanBuilder.setSpan(mColorSpan, 0, themeText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        mSpanBuilder.append(text);
        // The same builder is passed to d.setText and then to textView.setText, in that order.
        d.setText(this, textView, mSpanBuilder);
        textView.setText(mSpanBuilder);
    }

    /**
     * Logs the analytics event and then opens AddTopicActivity with mThemeId, which may be -1 if
     * no id was given.
     */
    private View.OnClickListener onAddTopicClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Analytics.onEvent(TopicThemeListActivity.this, "EVENT_THEME_LIST_ADD_TOPIC");
            AddTopicActivity.launch(TopicThemeListActivity.this, mThemeId);
        }
    };

    /**
     * Reads the TopicVo that getView stored as the tag of the row's root view. The click does
     * nothing unless checkLogin passes and a tag is present. It opens the comment screen for that
     * topic's casualTalk id.
     */
    private View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!user.checkLogin(TopicThemeListActivity.this)) {
                return;
            }
            TopicVo topicVo = (TopicVo) view.getTag();
            if (topicVo == null) {
                return;
            }
            TopicCommentActivity.start(TopicThemeListActivity.this, null, topicVo.casualTalk.id, false, 0, 0);
        }
    };

    /**
     * Each listener field below is a single instance shared by all rows. The listeners learn which
     * topic was tapped from the tag that getView sets on the tapped view.
     */
    public class TopicListAdapter extends PtrLazyAdapter<TopicVo> {
        public TopicListAdapter(Context context, PtrLazyListView pvr) {
            super(context, pvr);
        }

        /**
         * A praise request is sent only when praiseState is 0. Any other value just shows the
         * already-praised toast. The tag is set on praiseNumView in getView.
         */
        private View.OnClickListener praiseClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!user.checkLogin(TopicThemeListActivity.this)) {
                    return;
                }
                TopicVo topic = (TopicVo) view.getTag();

                if (topic.praiseState == 0) {
                    praiseTopic(topic);
                } else {
                    ToastUtil.showToast(TopicThemeListActivity.this, R.string.praise_already);
                }
            }
        };

        /**
         * The tag is stored under the R.id.index key. The preview list is built from every
         * attachment's full file name, not only the three thumbnails. For example, with 5
         * attachments, tapping the third thumbnail previews all 5 starting at index 2.
         */
        private View.OnClickListener imageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageTag tag = (ImageTag) v.getTag(R.id.index);
                ArrayList<String> uris = new ArrayList<String>(tag.topic.imgAttachFiles.size());
                for (AttachFile attachFile : tag.topic.imgAttachFiles) {
                    uris.add(attachFile.physicsFullFileName);
                }
                PhotoPreviewActivity.startPreview(TopicThemeListActivity.this, uris, tag.index);
            }
        };

        private View.OnClickListener operationClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog callbacks below close over this same object, so their changes show
                // directly in the adapter's list.
                final TopicVo topic = (TopicVo) v.getTag();
                if (topic == null) {
                    return;
                }

                new ClueOperationDialog(TopicThemeListActivity.this, topic, new ClueOperationDialog.OperationListener() {
                    @Override
                    public void onStateChanged(int count) {
                        TopicThemeListActivity.this.adapter.getItems().remove(topic);
                        TopicThemeListActivity.this.adapter.notifyDataSetChanged();
                        ToastUtil.showToast(TopicThemeListActivity.this, R.string.delete_success);
                    }

                    @Override
                    public void onConcernChanged(boolean subscribe) {
                        // Updates the counts locally and does not fetch again. Subscribing sets
                        // concernState to 1 and adds one to concernNum, and unsubscribing sets it
                        // to 0 and takes one away.
                        if (subscribe) {
                            topic.concernState = 1;
                            topic.casualTalk.concernNum = topic.casualTalk.concernNum + 1;
                            ToastUtil.showToast(TopicThemeListActivity.this, R.string.concern_success);
                        } else {
                            topic.concernState = 0;
                            topic.casualTalk.concernNum = topic.casualTalk.concernNum - 1;
                            ToastUtil.showToast(TopicThemeListActivity.this, R.string.cancel_concern_success);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }).show();
            }
        };

        /**
         * Runs only for topics whose praiseState is 0. Success requires both isSuccess() and a
         * true module. Only then is the topic marked praised and its praiseNum raised by one
         * locally, which also turns the icon blue on the next bind.
         */
        private void praiseTopic(final TopicVo topic) {
            ClueApi.addCasualTalkPraise(TopicThemeListActivity.this, topic.casualTalk.id, user.getId(), new GatewayCallback<BooleanResponse>() {
                @Override
                public void handleResponse(BooleanResponse response) {
                    // Skips every UI update once the activity is finishing.
                    if (isFinishing()) {
                        return;
                    }

                    if (response.isSuccess() && response.response.getModule()) {
                        topic.praiseState = 1;
                        topic.casualTalk.praiseNum = topic.casualTalk.praiseNum + 1;
                        adapter.notifyDataSetChanged();
                        ToastUtil.showToast(TopicThemeListActivity.this, R.string.praise_success);
                    } else {
                        toastIfResumed(response.getErrorMessage());
                    }
                }

                @Override
                public void onError(ApiException e) {
                    // With no network a fixed message is shown. Otherwise the exception's own
                    // description is shown.
                    if (!NetworkUtil.isNetworkAvailable(TopicThemeListActivity.this)) {
                        ToastUtil.showToast(TopicThemeListActivity.this, R.string.errcode_network_unavailable);
                        return;
                    }
                    toastIfResumed(e.getDescription());
                }
            });
        }

        /**
         * Uses the view-holder pattern. A newly inflated row looks up its children once and keeps
         * them in a ViewHolder set as its tag, and a recycled row reads that holder back. Because
         * rows are recycled, every bind must set each tag, listener, visibility and image again.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_topic, null);
                viewHolder = new ViewHolder();
                viewHolder.rootView = convertView.findViewById(R.id.root_view);
                viewHolder.userHeadView = (RemoteCircleImageView) convertView.findViewById(R.id.user_head);
                viewHolder.verifiedIcon = (ImageView) convertView.findViewById(R.id.v_icon);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.title);
                viewHolder.contentView = (TextViewFixTouchConsume) convertView.findViewById(R.id.content);
                viewHolder.publishTimeView = (TextView) convertView.findViewById(R.id.publish_time);
                viewHolder.commentNumView = (TextView) convertView.findViewById(R.id.comment_num);
                viewHolder.praiseNumView = (TextView) convertView.findViewById(R.id.praise_num);
                viewHolder.operationButton = (ImageView) convertView.findViewById(R.id.operation_button);
                viewHolder.imageLayout = (LinearLayout) convertView.findViewById(R.id.image_layout);
                viewHolder.image1View = (RemoteImageView) convertView.findViewById(R.id.image_1);
                viewHolder.image2View = (RemoteImageView) convertView.findViewById(R.id.image_2);
                viewHolder.image3View = (RemoteImageView) convertView.findViewById(R.id.image_3);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final TopicVo topicVo = getItem(position);
            viewHolder.rootView.setTag(topicVo);
            viewHolder.rootView.setOnClickListener(onItemClickListener);
            viewHolder.operationButton.setTag(topicVo);
            viewHolder.operationButton.setOnClickListener(operationClickListener);
            Topic casualTalk = topicVo.casualTalk;
            // A null casualTalk leaves the text fields and comment icon with whatever a recycled
            // row last showed. The click handlers still read topicVo.casualTalk directly.
            if (casualTalk != null) {

                viewHolder.titleView.setText(casualTalk.nickName);
                setContextText(viewHolder.contentView, topicVo.casualTalk.themeContentName, topicVo.casualTalk.contentText);
                // publishDate must be a numeric string, because Long.parseLong throws a
                // NumberFormatException for null or non-digit input.
                String createTimeNew = DateFormatter.format(Long.parseLong(casualTalk.publishDate), "yyyy-MM-dd HH:mm");
                viewHolder.publishTimeView.setText(createTimeNew);
                viewHolder.commentNumView.setText(String.valueOf(casualTalk.commentNum));
                viewHolder.praiseNumView.setText(String.valueOf(casualTalk.praiseNum));
                setCommnetIcon(viewHolder.commentNumView, casualTalk.commentNum);
            }
            // Set outside the casualTalk check, so the praise icon, tag and listener are refreshed
            // on every bind.
            setPraiseIcon(viewHolder.praiseNumView, topicVo.praiseState);
            viewHolder.praiseNumView.setTag(topicVo);
            viewHolder.praiseNumView.setOnClickListener(praiseClickListener);
            // The default head image must be set explicitly, or a recycled row would keep the
            // previous user's picture.
            if (topicVo.publishUserHeaderUrl != null) {
                viewHolder.userHeadView.setImageUri(topicVo.publishUserHeaderUrl);
            } else {
                viewHolder.userHeadView.setImageResource(R.drawable.icon_default_user_head);
            }

            if (topicVo.certifiedType > 0) {
                viewHolder.verifiedIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.verifiedIcon.setVisibility(View.GONE);
            }

            // All three thumbnails are hidden first, then shown by position. INVISIBLE keeps their
            // space in the layout. For example, with one attachment image1 is shown and image2 and
            // image3 stay invisible, and with none the whole layout is GONE.
            if (topicVo.imgAttachFiles != null && topicVo.imgAttachFiles.size() != 0) {
                viewHolder.imageLayout.setVisibility(View.VISIBLE);
                viewHolder.image1View.setVisibility(View.INVISIBLE);
                viewHolder.image2View.setVisibility(View.INVISIBLE);
                viewHolder.image3View.setVisibility(View.INVISIBLE);
                //一行最多显示三张图片 多余的忽略掉 不再显示
                for (int i = 0; i < topicVo.imgAttachFiles.size(); i++) {
                    AttachFile attachFile = topicVo.imgAttachFiles.get(i);
                    if (i == 0) {
                        viewHolder.image1View.setVisibility(View.VISIBLE);
                        viewHolder.image1View.setTag(R.id.index, new ImageTag(topicVo, 0));
                        viewHolder.image1View.setImageUri(attachFile.thumbnailImgUrl);
                        viewHolder.image1View.setOnClickListener(imageClickListener);
                    } else if (i == 1) {
                        viewHolder.image2View.setVisibility(View.VISIBLE);
                        viewHolder.image2View.setTag(R.id.index, new ImageTag(topicVo, 1));
                        viewHolder.image2View.setImageUri(attachFile.thumbnailImgUrl);
                        viewHolder.image2View.setOnClickListener(imageClickListener);
                    } else if (i == 2) {
                        viewHolder.image3View.setVisibility(View.VISIBLE);
                        viewHolder.image3View.setTag(R.id.index, new ImageTag(topicVo, 2));
                        viewHolder.image3View.setImageUri(attachFile.thumbnailImgUrl);
                        viewHolder.image3View.setOnClickListener(imageClickListener);
                        // Ends the loop after the third thumbnail, so any further attachments are
                        // not bound here.
                        break;
                    }
                }
            } else {
                viewHolder.imageLayout.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Pairs a topic with a thumbnail position, so imageClickListener can open the preview at
         * the right index.
         */
        class ImageTag {
            final TopicVo topic;
            final int index;

            public ImageTag(TopicVo topic, int index) {
                this.topic = topic;
                this.index = index;
            }
        }

        class ViewHolder {
            public View rootView;
            public RemoteCircleImageView userHeadView;
            public ImageView verifiedIcon;
            public TextView titleView;
            public TextViewFixTouchConsume contentView;
            public TextView publishTimeView;
            public TextView commentNumView;
            public TextView praiseNumView;
            public ImageView operationButton;
            public LinearLayout imageLayout;
            public RemoteImageView image1View;
            public RemoteImageView image2View;
            public RemoteImageView image3View;
        }
    }

    /**
     * Starts this screen using the extras built by getIntent, so the same rule for an id of zero
     * or less applies.
     */
    public static void start(Activity context, long themeId, String themeName) {
        context.startActivity(TopicThemeListActivity.getIntent(context, themeId, themeName));
    }

    /**
     * A Stats event with infoType 5 means the topic whose id equals stats.informationId is removed
     * from this list. Only the first match is removed.
     */
    @Subscribe
    public void onEventMainThread(Stats stats) {
        if (stats.infoType == 5) {
            if (adapter != null) {
                List<TopicVo> list = adapter.getItems();
                if (!CollectionUtil.isEmpty(list)) {
                    TopicVo topicVo = null;
                    for (TopicVo vo : list) {
                        if (vo.casualTalk.id == stats.informationId) {
                            topicVo = vo;
                            break;
                        }
                    }
                    // The removal happens after the loop because removing inside the for-each
                    // would make the list iterator throw ConcurrentModificationException.
                    if (topicVo != null) {
                        adapter.getItems().remove(topicVo);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Copies counters and states from the event's topic onto every row with the same casualTalk
     * id. There is no break, so duplicate rows are all updated, each with its own
     * notifyDataSetChanged. A null item list makes this a no-op, and no event-type filter is
     * applied.
     */
    @Subscribe
    public void onEventMainThread(TopicHolder holder) {
        if (adapter != null) {
            List<TopicVo> list = adapter.getItems();
            if (list != null) {
                for (TopicVo vo : list) {
                    if (vo.casualTalk.id == holder.topic.casualTalk.id) {
                        vo.casualTalk.praiseNum = holder.topic.casualTalk.praiseNum;
                        vo.casualTalk.commentNum = holder.topic.casualTalk.commentNum;
                        vo.casualTalk.concernNum = holder.topic.casualTalk.concernNum;
                        vo.concernState = holder.topic.concernState;
                        vo.praiseState = holder.topic.praiseState;
                        vo.casualTalk.views = holder.topic.casualTalk.views;
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Uses the blue icon when commentNum is above 0 and the gray one otherwise. setBounds is
     * needed because setCompoundDrawables draws with the drawable's current bounds, which are
     * empty on a freshly loaded drawable, unlike setCompoundDrawablesWithIntrinsicBounds.
     */
    protected void setCommnetIcon(TextView comment, long commentNum) {
        if (commentNum > 0) {
            Drawable drawable = getResources().getDrawable(R.drawable.icon_comment_blue);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            comment.setCompoundDrawables(drawable, null, null, null);
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.icon_comment_gray);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            comment.setCompoundDrawables(drawable, null, null, null);
        }
    }

    /**
     * Uses gray only for praiseState 0. Any other value, including the 1 set by praiseTopic, uses
     * blue. setBounds is needed here for the same reason as in setCommnetIcon.
     */
    protected void setPraiseIcon(final TextView praiseText, int praiseState) {

        if (praiseState == 0) {
            Drawable drawable = getResources().getDrawable(R.drawable.icon_praise_gray);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            praiseText.setCompoundDrawables(drawable, null, null, null);
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.icon_praise_blue);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            praiseText.setCompoundDrawables(drawable, null, null, null);
        }
    }
}
