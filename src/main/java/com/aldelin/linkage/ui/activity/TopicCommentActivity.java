/*
 * Shows one topic with a header (author, time, body with a clickable theme link, image grid,
 * counters) above a lazily paged list that holds either the topic's comments or the users who
 * praised it. The topic comes serialized in the launch intent or, when only an id is given, is
 * fetched with ClueApi.getCasualTalkDetail. Both paths then run initView, initData, initAdapter
 * and updateInfoView in that order, because each step uses views or data set up by the one before.
 * mTopicVo is the state shared by every part: network callbacks change its counters, praise state
 * and concern state, and leaving the screen posts it as a TopicHolder on EventBus. Comment deletes
 * and read-state changes post an Attachment event, and topic removal posts a Stats event and
 * closes the screen.
 */
package com.aldelin.linkage.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.keyboard.view.EmoticonsEditText;
import com.rey.material.widget.DrawableCenterTextView;
import com.aldelin.linkage.Analytics;
import com.aldelin.linkage.App;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.AttachFile;
import com.aldelin.linkage.api.entity.Comment;
import com.aldelin.linkage.api.entity.PriseUser;
import com.aldelin.linkage.api.entity.TopicVo;
import com.aldelin.linkage.api.response.BooleanResponse;
import com.aldelin.linkage.api.response.CommentPageResponse;
import com.aldelin.linkage.api.response.CommentResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.PriseUserPageResponse;
import com.aldelin.linkage.api.response.TopicResponse;
import com.aldelin.linkage.dialog.ClueOperationDialog;
import com.aldelin.linkage.event.Attachment;
import com.aldelin.linkage.event.Stats;
import com.aldelin.linkage.event.TopicHolder;
import com.aldelin.linkage.util.DateFormatUtil;
import com.aldelin.linkage.util.InputMethodUtil;
import com.aldelin.linkage.util.ToastUtil;
import com.aldelin.linkage.widget.AutoGridView;
import com.aldelin.linkage.widget.EmojiKeyboard;
import com.aldelin.linkage.widget.RemoteCircleImageView;
import com.aldelin.linkage.widget.RemoteImageView;
import com.aldelin.mobilelibrary.a.ListDataAdapter;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.util.NetworkUtil;
import com.aldelin.mobilelibrary.util.StringUtil;
import com.aldelin.mobilelibrary.widget.ActionSheetDialog;
import com.aldelin.mobilelibrary.widget.ActionSheetHelper;
import com.aldelin.mobilelibrary.widget.list.LazyLoadAdapter;
import com.aldelin.mobilelibrary.widget.list.LazyLoadListView;
import com.aldelin.photopicker.PhotoPreviewActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

/**
 * 话题详情
 */
public class TopicCommentActivity extends ActionBarActivity implements View.OnClickListener,
        PopupWindow.OnDismissListener {

    /**
     * Extra key for a serialized TopicVo. processIntent checks only whether this key is present to
     * choose between the local path and the network path.
     */
    private static final String TOPIC_VO = "topicvo";

    /**
     * Extra key for the topic id. getIntent writes it only for positive ids, and processIntent
     * reads it with a default of 0 when no TopicVo was passed.
     */
    private static final String INFO_ID = "info_id";

    /**
     * Extra key for the ownership flag. getIntent always writes it, so the launch intent always
     * carries a non-null extras bundle.
     */
    private static final String IS_MINE = "is_mine";

    /**
     * Row that holds the comment text box, the emoji button and the send button. initView looks it
     * up.
     */
    private View commentInputLayout;

    private ImageView emojiButton;

    /**
     * When true, initData takes the avatar and verification icon from the logged-in user instead
     * of from the topic's publisher fields.
     */
    private boolean isMine;
    /**
     * 当前点击时间
     */
    private long lastClick;

    /**
     * Comment text box. Its text-change callback gives the send button its disabled background
     * while the text is empty and its normal background otherwise.
     */
    private EmoticonsEditText commentInputEdit;

    private Button sendCommentButton;

    private RemoteCircleImageView photo;// 头像
    private ImageView vIcon;// v图标
    private TextView name;// 昵称
    private TextView time;// 发送时间
    private AutoGridView imageGridView;// 图片列表
    private TextView content;// 正文
    private TextView publicCommentButton;// 评论数
    /**
     * Shows the view-count label followed by casualTalk.views. updateInfoView rewrites it after
     * the server confirms a view.
     */
    private TextView infoView;
    private TextView praiseButton;// 点赞数
    private ImageView operationButton;// 操作按钮

    /**
     * Hosts mHeader as a header view. Item positions from its click listener count that header, so
     * a comment's adapter index is position - 1.
     */
    private LazyLoadListView lazyListView;
    private View mHeader;
    /**
     * Input-bar container. It is hidden while the praise list is shown and shown again when the
     * comment count is tapped.
     */
    private RelativeLayout mChatContainer;

    /**
     * Active comment adapter. onClick sets it to null when the praise list opens, which is why
     * loadPublicPageData checks it before use.
     */
    private LazyLoadAdapter<Comment> adapter;
    /**
     * Praise-user adapter. It exists only while the praise list is the active view and is nulled
     * when the comment list comes back.
     */
    private PraiseAdapter praiseAdapter;

    /**
     * 显示表情的键盘
     */
    private EmojiKeyboard emojiKeyBoard;
    /*** 如果是回复帖子， 则表示点击的那条评论 */
    private Comment mCurrComment;

    /**
     * 点击条目记录当前Comment
     */
    private Comment mTempComment;

    /**
     * Built on the first setContextText call and reused afterwards. Its click reads mTopicVo at
     * tap time, so it always opens the theme of the topic currently held.
     */
    private ClickableSpan clickableSpan;

    /**
     * Holds the theme-link prefix with its clickable span before setContextText appends it to
     * mSpanBuilder.
     */
    private SpannableString builder;

    /**
     * Reused buffer for the header body. setContextText clears it at the start of each call, so
     * its content is only valid until the next call.
     */
    private SpannableStringBuilder mSpanBuilder = new SpannableStringBuilder();

    /**
     * Spacer made visible when the emoji keyboard opens and hidden again in onDismiss.
     */
    private View keyboardHeightView;

    private DrawableCenterTextView reloadButton;// 重新加载

    private TextView textError;// 错误信息

    /**
     * Error layout with the message and reload button. showErrorView shows it and a successful
     * fetch in getInfo hides it.
     */
    private LinearLayout notData;

    /**
     * Main content layout, always toggled opposite to notData.
     */
    private RelativeLayout dataView;

    /**
     * Topic id, taken from the TopicVo or from the INFO_ID extra (0 when absent). getInfo treats
     * -1 as a deleted topic, and the Attachment events carry it as text.
     */
    private long mInfoId;

    /*** 传递过来的话题对象 */
    private TopicVo mTopicVo;

    /**
     * Set the first time lazyInit runs, so the header text and the image grid are refreshed once,
     * after the first comment-page response of any kind.
     */
    private boolean mLazyInit;

    /**
     * Shared span buffer used by setContent for every comment row. It is cleared before each reply
     * row is built.
     */
    private SpannableStringBuilder mBuilder;

    /**
     * Theme-color span created on the first reply row and reused for every later one.
     */
    private ForegroundColorSpan mColorSpan;

    /** 图片列表adapter */
    private ImageGridAdapter imageAdapter;

    /**
     * Value of the "message_id" extra (0 when missing). It is only copied into the Stats events
     * posted when the topic is gone or changed.
     */
    private long messageId;// 消息Id

    /**
     * Value of the "comment_id" extra (0 when missing). Like messageId, it only travels in Stats
     * events.
     */
    private long commentId;// 评论消息Id

    /**
     * Action sheet for a tapped comment. The delete, mark, reply and cancel branches of onClick
     * dismiss it, and those buttons only exist inside this sheet.
     */
    private ActionSheetDialog operationDialog; //操作弹窗

    /**
     * 启动话题详情页
     */
    public static void start(Activity context, TopicVo topicVo, long infoId, boolean isMine, long messageId, long commentId) {
        // Starts the screen with the extras built by getIntent. The caller must be an Activity
        // because startActivity is called on it.
        context.startActivity(getIntent(context, topicVo, infoId, isMine, messageId, commentId));
    }

    /**
     * Lets a caller pass a topic, an id, or both. For example, getIntent(ctx, null, 42, false, 0,
     * 0) has no TOPIC_VO extra, so the screen fetches topic 42 over the network.
     */
    public static Intent getIntent(Context context, TopicVo topicVo, long infoId, boolean isMine, long messageId, long commentId) {
        Intent intent = new Intent(context, TopicCommentActivity.class);
        intent.putExtra(IS_MINE, isMine);
        if (topicVo != null) {
            intent.putExtra(TOPIC_VO, topicVo);
        }
        if (infoId > 0) {
            intent.putExtra(INFO_ID, infoId);
        }
        intent.putExtra("message_id", messageId);
        intent.putExtra("comment_id", commentId);
        return intent;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        needSession();
        // Extras must be read before the mTopicVo check below, since that check picks the load
        // path.
        processIntent(getIntent());
        setContentView(R.layout.topic_comment_layout);
        notData = (LinearLayout) findViewById(R.id.ll_reload);
        dataView = (RelativeLayout) findViewById(R.id.rl_data);
        mBuilder = new SpannableStringBuilder();
        setTitle(R.string.topic_detail);
        // The title-bar back button behaves like the back key in onKeyDown: it posts the current
        // topic state for other screens, then finishes.
        setLeftButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mTopicVo) {
                    postTopicChanged(mTopicVo);
                }
                finish();
            }

        });
        //增加是否有传话题Id和话题Vo加载不同的页面显示做处理
        if (null != mTopicVo) {
            // initView runs first because initData and initAdapter write into the views it looks
            // up.
            initView();
            initData();
            initAdapter();
            updateInfoView();
        } else {
            // With no topic object, the topic is fetched by id and the same four setup steps run
            // inside the success callback.
            getInfo();
        }

    }

    private void updateInfoView() {
        // Reports one view of the topic with type 5, the same type the other topic calls here use.
        // Only a true answer increments the local count, e.g. 12 views become 13 and infoView
        // shows the label followed by 13.
        ClueApi.updateInfoViews(null, mTopicVo.casualTalk.id, 5L, new GatewayCallback<BooleanResponse>() {
            @Override
            public void handleResponse(BooleanResponse response) {
                // The response can arrive after finish(), and touching views then is skipped.
                if (isFinishing()) {
                    return;
                }
                if (response.isSuccess() && response.response.getModule()) {
                    mTopicVo.casualTalk.views++;
                    infoView.setText(getString(R.string.info_browser) + mTopicVo.casualTalk.views);
                } else {
                    // A false answer or a failed response leaves the count unchanged and shows the
                    // server message through toastIfResumed.
                    toastIfResumed(response.getErrorMessage());
                }
            }

            @Override
            public void onError(ApiException err) {
                super.onError(err);
                toastIfResumed(err.getDescription());
            }
        });
    }

    private void processIntent(final Intent intent) {
        Bundle bundle = intent.getExtras();
        // A TopicVo extra takes precedence over INFO_ID, and its casualTalk.id becomes mInfoId.
        if (bundle.containsKey(TOPIC_VO)) {
            mTopicVo = (TopicVo) intent.getSerializableExtra(TOPIC_VO);
            mInfoId = mTopicVo.casualTalk.id;
        } else {
            // Without a TopicVo the id comes from the extra, defaulting to 0 when getIntent
            // skipped it because it was not positive.
            mInfoId = intent.getLongExtra(INFO_ID, 0);
        }
        isMine = intent.getBooleanExtra(IS_MINE, false);
        messageId = intent.getLongExtra("message_id", 0);
        commentId = intent.getLongExtra("comment_id", 0);
    }

    /**
     * Loads the topic by id when none came with the intent. The reload button in the error view
     * calls it again.
     */
    private void getInfo() {
        // An id of -1 means the topic is already known to be deleted, so the screen toasts and
        // closes without any request.
        if (mInfoId == -1) {
            ToastUtil.showToast(this, R.string.info_has_del);
            finish();
        } else {
            if (!NetworkUtil.isNetworkAvailable(this)) {
                // When offline, no request is made and the error layout with its reload button is
                // shown instead.
                showErrorView(getString(R.string.errcode_network_unavailable));
            } else {
                ClueApi.getCasualTalkDetail(this, mInfoId, new GatewayCallback<TopicResponse>() {
                    @SuppressWarnings("WrongConstant")
                    @Override
                    public void handleResponse(TopicResponse response) {
                        if (isFinishing()) {
                            return;
                        }
                        if (response.isSuccess()) {
                            mTopicVo = response.response.getModule();
                            // A missing module or missing casualTalk only produces a toast. The
                            // layouts stay as they were and no setup steps run.
                            if (mTopicVo == null || TextUtils.isEmpty(mTopicVo.toString()) || mTopicVo.casualTalk == null) {
                                ToastUtil.showToast(TopicCommentActivity.this, R.string.info_deleted_remind);
                            } else {
                                //帖子已删除情况
                                if (mTopicVo.casualTalk.delState == 1) {
                                    ToastUtil.showToast(TopicCommentActivity.this, R.string.info_deleted_remind);
                                    // The Stats event carries type 5, the topic id and the
                                    // intent's message and comment ids so other screens can drop
                                    // the deleted topic before this one closes.
                                    Stats stats = new Stats();
                                    stats.infoType = 5;
                                    stats.informationId = mTopicVo.casualTalk.id;
                                    stats.messageId = messageId;
                                    stats.commentId = commentId;
                                    EventBus.getDefault().post(stats);
                                    finish();
                                }
                                // The data layout replaces the error layout, which an earlier
                                // failed attempt may have shown through showErrorView.
                                dataView.setVisibility(View.VISIBLE);
                                notData.setVisibility(View.GONE);
                                initView();
                                initData();
                                initAdapter();
                                updateInfoView();
                            }
                        } else {
                            // A server-side failure shows the error layout, whose reload button
                            // retries getInfo.
                            showErrorView(response.getErrorMessage());
                        }
                    }

                    @Override
                    public void onError(ApiException err) {
                        super.onError(err);
                        showErrorView(err.getDescription());
                    }
                });
            }
        }
    }

    /**
     * 首次加载评论后刷新图片列表和正文
     */
    private void lazyInit() {
        // Guards against a closed screen, a second run, and a topic that has not loaded yet.
        if (isFinishing() || mLazyInit || mTopicVo == null) {
            return;
        }
        mLazyInit = true;
        // imageAdapter exists only when the topic has image attachments, so it can be null here.
        if (null != imageAdapter)
            imageAdapter.notifyDataSetChanged();
        // Rebuilds the body text so the theme link and the content are applied again after the
        // list has shown its first page.
        setContextText(content, mTopicVo.casualTalk.themeContentName, mTopicVo.casualTalk.contentText);

    }

    /**
     * Creates a fresh CommentAdapter on every call, including the comment-count tap. Pages are 10
     * rows, requested through loadPublicPageData.
     */
    private void initAdapter() {
        adapter = new CommentAdapter(this, lazyListView);
        adapter.setPageSize(10);
        adapter.setPageLoader(new LazyLoadAdapter.LoadPageListener() {
            @Override
            public void onLoadPage(int pageIndex, int pageSize) {
                loadPublicPageData(pageIndex, pageSize);
            }
        });
        lazyListView.setAdapter(adapter);
        adapter.refresh();
        // Restores comment click handling, which the praise-list branch of onClick clears.
        lazyListView.setOnItemClickListener(mCommentItemClickListener);
    }

    private void initData() {
        // Fills the header from mTopicVo. Counters are shown as plain numbers, and the comment and
        // praise icons follow the counts and the praise state.
        infoView.setText(getString(R.string.info_browser) + mTopicVo.casualTalk.views);
        // 加载数量设置
        publicCommentButton.setText(String.valueOf(mTopicVo.casualTalk.commentNum));
        praiseButton.setText(String.valueOf(mTopicVo.casualTalk.praiseNum));
        setCommnetIcon(publicCommentButton, mTopicVo.casualTalk.commentNum);
        setPraisedIcon(mTopicVo.praiseState);
        //头像
        if (mTopicVo.publishUserHeaderUrl != null) {
            photo.setImageUri(mTopicVo.publishUserHeaderUrl);
        } else {
            photo.setImageResource(R.drawable.icon_default_user_head);
        }
        // For the user's own topics, the avatar is replaced by the session user's header URL, or
        // by the default image when that URL is null.
        if (isMine) {
            String headUrl = user.getHeaderUrl();
            if (String.valueOf(user.getId()) != null && headUrl != null) {
                photo.setImageUri(headUrl);
            } else {
                photo.setImageResource(R.drawable.icon_default_user_head);
            }
        }
        //设置v显示
        if (mTopicVo.certifiedType > 0) {
            vIcon.setVisibility(View.VISIBLE);
        } else {
            vIcon.setVisibility(View.GONE);
        }
        // For the user's own topics, the verification icon follows the session user's
        // certifiedType instead of the topic's.
        if (isMine) {
            if (user.getCertifiedType() > 0) {
                vIcon.setVisibility(View.VISIBLE);
            } else {
                vIcon.setVisibility(View.GONE);
            }
        }
        //发布者昵称
        name.setText(mTopicVo.casualTalk.nickName);
        //发送时间
        Date date = new Date();
        // publishDate is parsed as epoch milliseconds. A non-numeric value would make Long.valueOf
        // throw NumberFormatException.
        date.setTime(Long.valueOf(mTopicVo.casualTalk.publishDate));
        SimpleDateFormat sp = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        time.setText(sp.format(date));
        // 帖子内容
        setContextText(content, mTopicVo.casualTalk.themeContentName, mTopicVo.casualTalk.contentText);
        // 图片列表
        if (mTopicVo.hasImgAttach) {
            imageGridView.setVisibility(View.VISIBLE);
            // A transparent selector removes the default highlight drawn behind tapped grid cells.
            imageGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
            imageAdapter = new ImageGridAdapter(this);
            imageAdapter.replaceItems(mTopicVo.imgAttachFiles);
            imageGridView.setAdapter(imageAdapter);
            imageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    // The preview gets the full-size names (physicsFullFileName) of every
                    // attachment, not the grid's thumbnails, and opens at the tapped index arg2.
                    if (mTopicVo.imgAttachFiles != null) {
                        ArrayList<String> thumbUrls = new ArrayList<String>(mTopicVo.imgAttachFiles.size());
                        for (AttachFile f : mTopicVo.imgAttachFiles) {
                            thumbUrls.add(f.physicsFullFileName);
                        }
                        PhotoPreviewActivity.startPreview(TopicCommentActivity.this, thumbUrls, arg2);
                    }
                }
            });
        } else {
            imageGridView.setVisibility(View.GONE);
        }
        //头部点击事件
        mHeader.setOnClickListener(TopicCommentActivity.this);
    }

    /**
     * Looks up the input bar and inflates the topic header. It must run before initData and
     * initAdapter, which both depend on these fields.
     */
    private void initView() {

        // 评论输入框
        mChatContainer = (RelativeLayout) findViewById(R.id.chatContainer);
        commentInputLayout = findViewById(R.id.comment_input_layout);
        emojiButton = (ImageView) findViewById(R.id.emoji_button);
        emojiButton.setOnClickListener(this);
        commentInputEdit = (EmoticonsEditText) findViewById(R.id.input_edit);
        sendCommentButton = (Button) findViewById(R.id.add_comment_btn);
        sendCommentButton.setOnClickListener(this);
        keyboardHeightView = findViewById(R.id.keyboard_height);
        commentInputEdit.setOnTextChangedInterface(new EmoticonsEditText.OnTextChangedInterface() {
            @Override
            public void onTextChanged(CharSequence text) {
                if (TextUtils.isEmpty(text.toString())) {
                    sendCommentButton.setBackgroundResource(R.drawable.btn_send_bg_disable);
                } else {
                    sendCommentButton.setBackgroundResource(R.drawable.btn_send_bg);
                }
            }
        });
        commentInputEdit.setHint(R.string.topic_hint_comment);
        sendCommentButton.setText(R.string.topic_send_comment);
        // 评论列表
        lazyListView = (LazyLoadListView) findViewById(R.id.list_view);
        // 头部视图
        mHeader = LayoutInflater.from(this).inflate(R.layout.topic_detail_header, null);
        photo = (RemoteCircleImageView) mHeader.findViewById(R.id.user_photo);
        vIcon = (ImageView) mHeader.findViewById(R.id.user_authentication);
        name = (TextView) mHeader.findViewById(R.id.user_name);
        time = (TextView) mHeader.findViewById(R.id.topic_time);
        //九宫格
        imageGridView = (AutoGridView) mHeader.findViewById(R.id.image_grid);
        //帖子内容
        content = (TextView) mHeader.findViewById(R.id.topic_content);
        //操作按钮
        operationButton = (ImageView) mHeader.findViewById(R.id.operation_button);
        publicCommentButton = (TextView) mHeader.findViewById(R.id.comment_num);
        praiseButton = (TextView) mHeader.findViewById(R.id.praise_num);
        infoView = (TextView) mHeader.findViewById(R.id.tv_browser);
        publicCommentButton.setOnClickListener(this);
        praiseButton.setOnClickListener(this);
        operationButton.setOnClickListener(this);
        // Tapping the author row calls setReplyComment(null), which switches the input back to a
        // plain topic comment.
        mHeader.findViewById(R.id.topic_user_layout).setOnClickListener(this);

        // The header is added here, before initAdapter calls setAdapter, which older ListView
        // versions require.
        lazyListView.addHeaderView(mHeader);
    }

    /**
     * Builds the header body: an optional clickable prefix from the theme_link_format string with
     * the theme name, followed by the content text.
     */
    private void setContextText(TextView textView, String themeName, String context) {

        if (clickableSpan == null) {
            clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Analytics.onEvent(TopicCommentActivity.this, "EVENT_INFORMATION_DETAIL_CLICK_THEME");
                    TopicThemeListActivity.start(TopicCommentActivity.this,mTopicVo.casualTalk.themeContentId,mTopicVo.casualTalk.themeContentName);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // The theme link is drawn in the theme color without an underline.
                    ds.setUnderlineText(false);
                    ds.setColor(getResources().getColor(R.color.theme_color));
                }
            };
        }

        // The shared buffer is cleared so repeated calls, such as the one from lazyInit, replace
        // the text instead of appending to it.
        mSpanBuilder.clear();
        if (!TextUtils.isEmpty(themeName)) {
            String replyPrefix = String.format(getString(R.string.theme_link_format), themeName);
            builder = new SpannableString(replyPrefix);
            // The clickable span covers the whole formatted prefix, not only the theme name inside
            // it.
            builder.setSpan(clickableSpan, 0, replyPrefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mSpanBuilder.append(builder);
        }
        // LinkMovementMethod is what lets the ClickableSpan receive taps inside the TextView.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        mSpanBuilder.append(context);

        com.keyboard.d.d.setText(this, textView, mSpanBuilder);

        textView.setText(mSpanBuilder);
    }

    /**
     * Single click handler for the header buttons, the input bar, the reload button of the error
     * view and the comment action sheet.
     */
    @Override
    public void onClick(View v) {
        // Taps within 1000 ms of the last accepted tap are dropped, whatever the button. With
        // lastClick at 5000, a tap at 5800 is ignored and one at 6001 goes through. Only accepted
        // taps update lastClick.
        if (System.currentTimeMillis() - lastClick <= 1000) {// 两个点击事件的时间间隔，因为按钮太快按到了
            return;
        }
        lastClick = System.currentTimeMillis();
        switch (v.getId()) {
            case R.id.comment_num:// 评论数
                // Switches back to the comment list: the input bar is shown, a new comment adapter
                // is created, and the praise adapter is dropped.
                mChatContainer.setVisibility(View.VISIBLE);
                initAdapter();
                praiseAdapter = null;
                break;
            case R.id.praise_num:// 点赞数
                // Switches to the praise list: the input bar is hidden, a PraiseAdapter with
                // 20-row pages is built, item taps are disabled, and doPraise also sends a praise
                // if the user has not praised yet.
                mChatContainer.setVisibility(View.GONE);
                praiseAdapter = new PraiseAdapter(this, lazyListView);
                praiseAdapter.setPageSize(20);
                praiseAdapter.setPageLoader(new LazyLoadAdapter.LoadPageListener() {
                    @Override
                    public void onLoadPage(int pageIndex, int pageSize) {
                        loadPublicPage(pageIndex, pageSize);
                    }
                });
                praiseAdapter.refresh();
                lazyListView.setOnItemClickListener(null);
                doPraise();
                // Nulling the comment adapter makes pending comment-page callbacks skip it.
                adapter = null;
                break;
            case R.id.operation_button:
                showOperationDialog();
                break;
            case R.id.add_comment_btn: // 评论
                doComment();
                break;
            case R.id.topic_user_layout: // 往头部添加评论
                setReplyComment(null);
                break;
            case R.id.emoji_button:   //显示表情
                showEmojiKeyboard();
                break;
            case R.id.input_edit:
                InputMethodUtil.showKeyboard(commentInputEdit);
                break;
            case R.id.btn_reload: // 重新加载
                getInfo();
                break;
            case R.id.delete_comment:
                // The delete, mark, reply and cancel ids belong to the action sheet built in
                // mCommentItemClickListener, so operationDialog is set whenever they fire.
                operationDialog.dismiss();
                deleteComment();
                break;
            case R.id.update_comment:
                operationDialog.dismiss();
                updateCommentShowSate(); //评论设置已阅未阅
                break;
            case R.id.reply_comment:
                operationDialog.dismiss();
                // The reply runs 350 ms after the sheet is dismissed, through App's postDelayed,
                // and reads mTempComment at that moment.
                App.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setReplyComment(mTempComment); //回复评论
                    }
                }, 350);
                break;
            case R.id.cancel:
                operationDialog.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * A praiseState of 0 sends a praise, 1 shows the "already praised" message, and any other
     * value does nothing.
     */
    private void doPraise() {
        if (mTopicVo == null) {
            return;
        }
        if (mTopicVo.praiseState == 0) {
            //点赞
            ClueApi.addCasualTalkPraise(this, mTopicVo.casualTalk.id, user.getId(), new GatewayCallback<BooleanResponse>() {
                @Override
                public void handleResponse(BooleanResponse response) {
                    if (isFinishing()) {
                        return;
                    }
                    if (response.isSuccess() && response.response.getModule()) {
                        // Local state changes only after the server answers true. For example, 4
                        // praises become 5 and the icon turns blue.
                        mTopicVo.praiseState = 1;
                        mTopicVo.casualTalk.praiseNum++;
                        ToastUtil.showToast(TopicCommentActivity.this, R.string.praise_success);
                        praiseButton.setText(String.valueOf(mTopicVo.casualTalk.praiseNum));
                        setPraisedIcon(mTopicVo.praiseState);
                    } else {
                        toastIfResumed(response.getErrorMessage());
                    }
                }

                @Override
                public void onError(ApiException err) {
                    // A failed request shows the network message when offline, otherwise the error
                    // description.
                    if (!NetworkUtil.isNetworkAvailable(TopicCommentActivity.this)) {
                        ToastUtil.showToast(TopicCommentActivity.this, R.string.errcode_network_unavailable);
                    } else {
                        toastIfResumed(err.getDescription());
                    }
                }
            });
        } else if(mTopicVo.praiseState == 1){
            ToastUtil.showToast(TopicCommentActivity.this, R.string.praise_already);
        }
    }

    /**
     * 加载点赞信息
     */
    private void loadPublicPage(int index, int size) {
        // Loads one page of praise users with type 5. A successful response feeds its rows into
        // the praise adapter, and any failure shows a toast and marks the page as failed.
        ClueApi.loadPraiseUsers(this, mTopicVo.casualTalk.id, 5L, index, size, new GatewayCallback<PriseUserPageResponse>() {
            @SuppressWarnings("WrongConstant")
            @Override
            public void handleResponse(PriseUserPageResponse response) {
                if (response.isSuccess()) {
                    if (response.isSuccess()) {
                        praiseAdapter.onDataLoaded(response.response.getModule().rows);
                    } else {
                        praiseAdapter.onLoadFailed();
                    }
                } else {
                    ToastUtil.showToast(TopicCommentActivity.this, response.getErrorMessage());
                    praiseAdapter.onLoadFailed();
                }
            }

            @Override
            public void onError(ApiException err) {
                ToastUtil.showToast(TopicCommentActivity.this, err.getDescription());
                praiseAdapter.onLoadFailed();
            }
        });
    }

    private void loadPublicPageData(int index, int size) {
        // Loads one page of comments with type 5. The adapter checks are needed because switching
        // to the praise list can null it while the request is still running.
        ClueApi.loadInfoComments(null, mTopicVo.casualTalk.id, 5L, index, size, new GatewayCallback<CommentPageResponse>() {
            @SuppressWarnings("WrongConstant")
            @Override
            public void handleResponse(CommentPageResponse response) {
                if (isFinishing()) {
                    return;
                }
                if (response.isSuccess()) {
                    if (adapter != null) {
                        adapter.onDataLoaded(response.response.getModule().rows);
                    }
                } else {
                    toastIfResumed(response.getErrorMessage());
                    if (adapter != null) {
                        adapter.onLoadFailed();
                    }
                }
                // lazyInit runs after both success and error, so the first response of either kind
                // triggers the one-time header refresh.
                lazyInit();
            }

            @Override
            public void onError(ApiException err) {
                super.onError(err);
                toastIfResumed(err.getDescription());
                if (adapter != null) {
                    adapter.onLoadFailed();
                }
                lazyInit();
            }
        });
    }

    /**
     * 提交评论
     */
    private void doComment() {
        // The text is trimmed, so input made only of whitespace sends nothing.
        final String commentContent = commentInputEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(commentContent)) {
            // commentType 0 with target -1 comments on the topic. When a reply target is set,
            // commentType 1 and the target comment's commentUserId are sent instead.
            long commentType = 0L;
            long comment = -1L;
            if (mCurrComment != null) {
                commentType = 1L;
                comment = mCurrComment.commentUserId;
            }
            String headerUrl = user.getHeaderUrl();
            ClueApi.addCasualTalkComment(this, commentContent, mTopicVo.casualTalk.id, user.getId(), commentType, headerUrl, comment, new GatewayCallback<CommentResponse>() {
                @SuppressWarnings("WrongConstant")
                @Override
                public void handleResponse(CommentResponse response) {
                    if (isFinishing()) {
                        return;
                    }
                    if (response.isSuccess() && response.response.getModule() != null) {
                        ToastUtil.showToast(TopicCommentActivity.this, R.string.comment_success);
                        // On success the reply target, the text and the hint are reset, the list
                        // is refreshed, and the comment count goes up by one.
                        mCurrComment = null;
                        commentInputEdit.setText("");
                        commentInputEdit.setHint(R.string.topic_hint_comment);
                        adapter.refresh();
                        updateCommentCount(1);
                    } else {
                        toastIfResumed(response.getErrorMessage());
                    }
                }

                @Override
                public void onError(ApiException err) {
                    if (!NetworkUtil.isNetworkAvailable(TopicCommentActivity.this)) {
                        ToastUtil.showToast(TopicCommentActivity.this, R.string.errcode_network_unavailable);
                    } else {
                        toastIfResumed(err.getDescription());
                    }
                }
            });
        }
    }

    @SuppressWarnings("deprecation")
    private void setPraisedIcon(int praisedState) {
        Drawable drawable = null;
        if (praisedState == 0) {
            drawable = getResources().getDrawable(R.drawable.icon_praise_gray);
        } else {
            drawable = getResources().getDrawable(R.drawable.icon_praise_blue);
        }
        // setCompoundDrawables draws nothing unless the drawable's bounds are set, so they are set
        // to its minimum size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        praiseButton.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * Decides what tapping a comment does. The user's own comment opens a sheet with reply, delete
     * and a mark option. Someone else's comment opens a sheet without delete when empowerState is
     * "1", and otherwise goes straight to reply.
     */
    private AdapterView.OnItemClickListener mCommentItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position - 1 skips the header row that initView added to the list.
            Comment comment = adapter.getItem(position - 1);
            if (comment != null) {
                // Keeps the tapped comment for the sheet actions. deleteComment and
                // updateCommentShowSate clear it before sending their request.
                mTempComment = comment;
                if (("" + comment.commentUserId).equals(user.getId())) {
                    //操作菜单页面
                    View dialogView = getLayoutInflater().inflate(R.layout.dialog_my_comment_operation, null);
                    dialogView.findViewById(R.id.reply_comment).setOnClickListener(TopicCommentActivity.this);  //回复评论
                    dialogView.findViewById(R.id.delete_comment).setOnClickListener(TopicCommentActivity.this);   //删除评论
                    dialogView.findViewById(R.id.update_comment).setOnClickListener(TopicCommentActivity.this);   //设置已阅未阅
                    dialogView.findViewById(R.id.cancel).setOnClickListener(TopicCommentActivity.this);     //取消
                    // The mark-read option appears only when the user's empowerState equals "1".
                    if (user.getEmpowerState().equals("1")) {
                        dialogView.findViewById(R.id.update_comment).setVisibility(View.VISIBLE);
                    } else {
                        dialogView.findViewById(R.id.update_comment).setVisibility(View.GONE);
                    }
                    //弹出框体
                    operationDialog = ActionSheetHelper.createActionSheet(TopicCommentActivity.this, dialogView);
                    operationDialog.show();
                } else if (user.getEmpowerState().equals("1")) {
                    //操作菜单页面
                    View dialogView = getLayoutInflater().inflate(R.layout.dialog_my_comment_operation, null);
                    dialogView.findViewById(R.id.reply_comment).setOnClickListener(TopicCommentActivity.this);
                    dialogView.findViewById(R.id.delete_comment).setOnClickListener(TopicCommentActivity.this);
                    dialogView.findViewById(R.id.update_comment).setOnClickListener(TopicCommentActivity.this);
                    dialogView.findViewById(R.id.cancel).setOnClickListener(TopicCommentActivity.this);
                    //隐藏删除评论
                    dialogView.findViewById(R.id.delete_comment).setVisibility(View.GONE);
                    //弹出框体
                    operationDialog = ActionSheetHelper.createActionSheet(TopicCommentActivity.this, dialogView);
                    operationDialog.show();
                } else {
                    // Users who cannot manage comments skip the sheet and start a reply directly.
                    setReplyComment(mTempComment); //回复
                }
            }
        }
    };

    //评论条目
    class CommentItemHolder {
        public ImageView vIconView;                 // 加V图标
        public TextView nameView;                   // 昵称
        public TextView timeView;                   // 发送时间
        public TextView replyView;                  // 回复
        public RemoteCircleImageView photoView;     // 头像
        public View itemLayout;
        public ImageView commentIcon;               // 评论图标
    }

    //点赞用户信息
    class CommentViewHolder {
        public ImageView vIconView;
        public TextView nameView;
        public TextView timeView;
        public RemoteCircleImageView photoView;
        public View spaceView;
    }

    /**
     * Binds praise users. Each row shows the avatar, nickname, praise time and verification icon.
     */
    public class PraiseAdapter extends LazyLoadAdapter<PriseUser> {

        public PraiseAdapter(Context context, LazyLoadListView listView) {
            super(context, listView);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CommentViewHolder item = null;
            PriseUser user = getItem(position);
            // A recycled view without a holder tag is inflated again, just like a missing view.
            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(TopicCommentActivity.this).inflate(R.layout.prise_user_item, null);
                item = new CommentViewHolder();
                item.vIconView = (ImageView) convertView.findViewById(R.id.v_icon);
                item.nameView = (TextView) convertView.findViewById(R.id.comment_item_name);
                item.timeView = (TextView) convertView.findViewById(R.id.comment_item_time);
                item.photoView = (RemoteCircleImageView) convertView.findViewById(R.id.comment_item_icon);
                item.spaceView = convertView.findViewById(R.id.view_space);
                convertView.setTag(item);
            } else {
                item = (CommentViewHolder) convertView.getTag();
            }
            // The spacer below each row is hidden on the last row. With 3 items, position 2 hides
            // it.
            if (item.spaceView != null) {
                item.spaceView.setVisibility(View.VISIBLE);
                if (position == (getItems().size() - 1)) {
                    item.spaceView.setVisibility(View.GONE);
                }
            }
            if (null != user) {
                // Clears the recycled row's image before the new avatar or the default image is
                // set.
                item.photoView.setImageUri(null);
                item.nameView.setText(user.nickName);
                // praiseDate is parsed as epoch milliseconds and shown with seconds. An empty
                // value skips setting the time.
                if (!StringUtil.isEmpty(user.praiseDate)){
                    Date date = new Date(Long.valueOf(user.praiseDate));
                    SimpleDateFormat sp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String times = sp.format(date);
                    item.timeView.setText(times);
                }
                if (user.headerUrl != null) {
                    item.photoView.setImageUri(user.headerUrl);
                } else {
                    item.photoView.setImageResource(R.drawable.icon_default_user_head);
                }
                Long type = user.certifiedType;
                // certifiedType is a boxed Long, so null counts as not verified, the same as 0.
                if (type != null && type > 0) {
                    item.vIconView.setVisibility(View.VISIBLE);
                } else {
                    item.vIconView.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

    }

    //所有评论
    public class CommentAdapter extends LazyLoadAdapter<Comment> {

        public CommentAdapter(Context context, LazyLoadListView listView) {
            super(context, listView);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CommentItemHolder item = null;
            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(TopicCommentActivity.this).inflate(R.layout.listitem_comment, null);
                item = new CommentItemHolder();
                item.vIconView = (ImageView) convertView.findViewById(R.id.v_icon);
                item.nameView = (TextView) convertView.findViewById(R.id.comment_item_name);
                item.timeView = (TextView) convertView.findViewById(R.id.comment_item_time);
                item.replyView = (TextView) convertView.findViewById(R.id.comment_item_reply);
                item.photoView = (RemoteCircleImageView) convertView.findViewById(R.id.comment_item_icon);
                item.itemLayout = convertView.findViewById(R.id.listitem);
                item.commentIcon = (ImageView) convertView.findViewById(R.id.conmet_item_icon);
                convertView.setTag(item);
            } else {
                item = (CommentItemHolder) convertView.getTag();
            }
            // A negative position hides the row layout instead of binding data.
            if (position < 0) { // 不显示头部和尾部
                item.itemLayout.setVisibility(View.GONE);
            } else {
                item.itemLayout.setVisibility(View.VISIBLE);
                // The row's position is stored under R.id.position, in addition to the holder tag.
                convertView.setTag(R.id.position, position);
                Comment comment = getItem(position);
                // commentType 0 is a plain comment timed by commentDate. Any other type is a
                // reply, prefixed with replyNickName and timed by replyDate.
                if (comment.commentType == 0) {
                    setContent(item.replyView, "", comment.contentText);
                    item.timeView.setText(DateFormatUtil.formatDateMinute(Long.valueOf(comment.commentDate)));
                } else {
                    setContent(item.replyView, comment.replyNickName, comment.contentText);
                    item.timeView.setText(DateFormatUtil.formatDateMinute(Long.valueOf(comment.replyDate)));
                }
                String commentNickName = comment.commentNickName;
                if (null != commentNickName) {
                    // Tabs and line breaks are stripped from the nickname, and the result is
                    // written back into the Comment, so later binds of the same item see the
                    // cleaned name.
                    comment.commentNickName = null != commentNickName ? commentNickName.replaceAll("[\\t\\n\\r]", "") : commentNickName;
                }
                item.nameView.setText(comment.commentNickName);
                if (comment.commentHeaderUrl != null) {
                    item.photoView.setImageUri(comment.commentHeaderUrl);
                } else {
                    item.photoView.setImageResource(R.drawable.icon_default_user_head);
                }
                Long type = comment.certifiedType;
                if (type != null && type > 0) {
                    item.vIconView.setVisibility(View.VISIBLE);
                } else {
                    item.vIconView.setVisibility(View.GONE);
                }
                //设置话题作者评论Icon显示
                String commentNickNames = null;
                if (null != comment.commentNickName) {
                    commentNickNames = comment.commentNickName.toString();
                }
                // The author badge compares nicknames, not user ids, so any commenter whose
                // cleaned nickname equals the author's nickname gets it.
                String nickName = mTopicVo.casualTalk.nickName.toString();
                if (!StringUtil.isEmpty(commentNickNames) && !StringUtil.isEmpty(nickName)
                        && commentNickNames.equals(nickName)) {
                    item.commentIcon.setVisibility(View.VISIBLE);
                } else {
                    item.commentIcon.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

    }

    /**
     * Opens the topic operation dialog. A state change (1 shows the delete message, 2 the update
     * message, any other value no message) posts a Stats event and closes the screen.
     */
    private void showOperationDialog() {
        new ClueOperationDialog(this, this.mTopicVo, new ClueOperationDialog.OperationListener() {
            @Override
            public void onStateChanged(int operationType) {
                if (operationType == 1) {
                    ToastUtil.showToast(TopicCommentActivity.this, R.string.delete_success);
                } else if (operationType == 2) {
                    ToastUtil.showToast(TopicCommentActivity.this, R.string.update_success);
                }
                Stats stats = new Stats();
                stats.infoType = 5;
                stats.informationId = mTopicVo.casualTalk.id;
                stats.messageId = messageId;
                stats.commentId = commentId;
                EventBus.getDefault().post(stats);
                finish();
            }

            @Override
            public void onConcernChanged(boolean hasConcerned) {
                if (hasConcerned) {
                    mTopicVo.concernState = 1;
                    mTopicVo.casualTalk.concernNum++;
                    ToastUtil.showToast(TopicCommentActivity.this, R.string.concern_success);
                } else {
                    mTopicVo.concernState = 0;
                    mTopicVo.casualTalk.concernNum--;
                    ToastUtil.showToast(TopicCommentActivity.this, R.string.cancel_concern_success);
                }
            }
        }).show();
    }

    // 设置内容字符串
    public void setContent(TextView textView, String nickName, String contentText) {
        if (TextUtils.isEmpty(nickName)) {
            com.keyboard.d.d.setText(this, textView, contentText, mBuilder);
        } else {
            //回复时用主题色显示被回复人昵称
            if (null == mColorSpan) {
                mColorSpan = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.theme_color));
            }
            // The prefix comes from the topic_reply_user string with the nickname filled in, and
            // the content is appended after it.
            String replyPrefix = getString(R.string.topic_reply_user, nickName);
            int indexOf = replyPrefix.indexOf(nickName);
            mBuilder.clear();
            mBuilder.append(replyPrefix);
            mBuilder.append(contentText);
            // The colored range starts one character before the nickname's first occurrence in the
            // prefix and ends after it. If the prefix were "Reply @Tom:", indexOf gives 7 and the
            // span covers 6 to 10, which is "@Tom".
            mBuilder.setSpan(mColorSpan, indexOf - 1, indexOf + nickName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            com.keyboard.d.d.setText(this, textView, mBuilder);
            textView.setText(mBuilder);
        }
    }

    //设置评论数图标
    @SuppressWarnings("deprecation")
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (mTopicVo != null) {
                    postTopicChanged(mTopicVo);
                }
                finish();
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 回复评论内容
     * @param comment
     */
    public void setReplyComment(Comment comment) {
        long lastId = mCurrComment == null ? 0 : mCurrComment.commentUserId;
        long newId = comment == null ? 0 : comment.commentUserId;
        if (lastId != newId) {
            commentInputEdit.setText("");
        }
        mCurrComment = comment;
        if (mCurrComment == null) {
            commentInputEdit.setHint(R.string.topic_hint_comment);
        } else {
            // The hint names the user being replied to, using the same topic_reply_user format as
            // the comment rows.
            commentInputEdit.setHint(getString(R.string.topic_reply_user, mCurrComment.commentNickName));
        }
        InputMethodUtil.showKeyboard(commentInputEdit);
        // The soft keyboard is shown and the emoji keyboard closed, so only one input panel is
        // open at a time.
        if (emojiKeyBoard != null && emojiKeyBoard.isShowing()) {
            emojiKeyBoard.dismiss();
        }
    }

    /**
     * 显示表情键盘
     */
    public void showEmojiKeyboard() {
        if (emojiKeyBoard == null) {
            emojiKeyBoard = new EmojiKeyboard(this);
            emojiKeyBoard.setOnDismissListener(this);
            emojiKeyBoard.setEmoticons(com.keyboard.d.d.getEmoticons(this));
            emojiKeyBoard.setEditText(commentInputEdit);
        }
        emojiKeyBoard.show(commentInputEdit);
        // The spacer takes the keyboard's room in the layout until onDismiss hides it.
        keyboardHeightView.setVisibility(View.VISIBLE);
    }

    /**
     * 评论个数变化
     * @param num
     */
    public void updateCommentCount(int num) {
        mTopicVo.casualTalk.commentNum += num;
        publicCommentButton.setText(String.valueOf(mTopicVo.casualTalk.commentNum));
        setCommnetIcon(publicCommentButton, mTopicVo.casualTalk.commentNum);
    }

    /**
     * 返回时先关闭表情键盘
     */
    @Override
    public void onBackPressed() {
        if (emojiKeyBoard != null && emojiKeyBoard.isShowing()) {
            emojiKeyBoard.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDismiss() {
        keyboardHeightView.setVisibility(View.GONE);
    }

    /**
     * Shows the error text as a toast and in the error layout, hides the data layout, and routes
     * the reload button to onClick, which calls getInfo again.
     */
    private void showErrorView(String err) {
        toastIfResumed(err);
        dataView.setVisibility(View.GONE);
        notData.setVisibility(View.VISIBLE);
        textError = (TextView) findViewById(R.id.tv_error);
        textError.setText(err);
        reloadButton = (DrawableCenterTextView) findViewById(R.id.btn_reload);
        reloadButton.setOnClickListener(this);
    }

    /**
     * 删除评论
     */
    private void deleteComment() {
        if (mTempComment != null) {
            // The id is copied and mTempComment cleared before the request, so a second tap finds
            // no comment and sends nothing.
            final long commentId = mTempComment.id;
            mTempComment = null;
            ClueApi.deleteCasualTalkCommentDelState(this, commentId, 5L, new GatewayCallback<BooleanResponse>() {
                @Override
                public void handleResponse(BooleanResponse response) {
                    if (isFinishing()) {
                        return;
                    }
                    if (response.isSuccess() && response.response.getModule()) {
                        ToastUtil.showToast(TopicCommentActivity.this, R.string.del_comment_success);
                        // Posts the topic id (as text) and the removed comment id to other
                        // screens.
                        Attachment attachment = new Attachment();
                        attachment.informationId = String.valueOf(mInfoId);
                        attachment.commentId = commentId;
                        EventBus.getDefault().post(attachment);
                        // After the event is posted, the list reloads and the header count drops
                        // by one.
                        adapter.refresh();
                        //评论去除
                        updateCommentCount(-1);
                    } else {
                        toastIfResumed(response.getErrorMessage());
                    }
                }

                @Override
                public void onError(ApiException err) {
                    if (!NetworkUtil.isNetworkAvailable(TopicCommentActivity.this)) {
                        ToastUtil.showToast(TopicCommentActivity.this, R.string.errcode_network_unavailable);
                    } else {
                        toastIfResumed(err.getDescription());
                    }
                }
            });
        }
    }

    /**
     * 设置评论已阅未阅
     */
    private void updateCommentShowSate() {
        // Sends show state 1 with type 5 for the chosen comment. Success is handled like a delete:
        // an Attachment event, a list refresh and a count of -1.
        if (mTempComment != null) {
            final long commentId = mTempComment.id;
            mTempComment = null;
            ClueApi.updateCommentShowState(this, commentId, 5, 1, new GatewayCallback<BooleanResponse>() {
                @Override
                public void handleResponse(BooleanResponse response) {
                    if (isFinishing()) {
                        return;
                    }
                    if (response.isSuccess() && response.response.getModule()) {
                        ToastUtil.showToast(TopicCommentActivity.this, R.string.update_comment_success);
                        Attachment attachment = new Attachment();
                        attachment.informationId = String.valueOf(mInfoId);
                        attachment.commentId = commentId;
                        EventBus.getDefault().post(attachment);
                        adapter.refresh();
                        updateCommentCount(-1);
                    } else {
                        toastIfResumed(response.getErrorMessage());
                    }
                }

                @Override
                public void onError(ApiException err) {
                    if (!NetworkUtil.isNetworkAvailable(TopicCommentActivity.this)) {
                        ToastUtil.showToast(TopicCommentActivity.this, R.string.errcode_network_unavailable);
                    } else {
                        toastIfResumed(err.getDescription());
                    }
                }
            });
        }

    }

    /**
     * 刷新话题
     * @param topicVo
     */
    private void postTopicChanged(TopicVo topicVo) {
        TopicHolder topicHolder = new TopicHolder(topicVo);
        EventBus.getDefault().post(topicHolder);
    }

    /** 话题图片列表点过图片预览 */
    public class ImageGridAdapter extends ListDataAdapter<AttachFile> {

        public ImageGridAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = getLayoutInflater().inflate(R.layout.item_grid_image, null);
            // An empty thumbnail URL shows the default head image. Otherwise the thumbnail is
            // loaded from its URL.
            if (TextUtils.isEmpty(getItem(position).thumbnailImgUrl)) {
                ((RemoteImageView) view).setImageResource(R.drawable.icon_default_user_head);
            } else {
                ((RemoteImageView) view).setImageUri(getItem(position).thumbnailImgUrl);
            }
            return view;
        }
    }
}
