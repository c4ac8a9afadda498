/*
 * Shows one clue together with up to two follow-up entries, and lets the user praise it, comment
 * or reply, rate it, open its images and play its voice or video attachments. onCreate reads the
 * launch extras and then calls loadOrBindDetailInfo. That method either uses the record passed in
 * or fetches it by clueId, then calls setContentView, initView, initHeaderView, initViewPager,
 * bindViewData and updateInfoView, strictly in that order, because each later step reads views
 * found by the earlier ones. A three-page ViewPager holds the official-reply, comment and praise
 * lists, and its tab buttons are kept in step through selectPagerIndicator and currentPage.
 * Changes are broadcast on EventBus, and leaving goes through returnEvent, which can first require
 * a rating.
 */
package com.aldelin.linkage.ui.activity;

import rx.functions.Action1;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.keyboard.view.EmoticonsEditText;
import com.rey.material.widget.DrawableCenterTextView;
import com.tbruyelle.rxpermissions.RxPermissions;
import com.aldelin.linkage.Analytics;
import com.aldelin.linkage.App;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.AttachFile;
import com.aldelin.linkage.api.entity.Comment;
import com.aldelin.linkage.api.entity.Information;
import com.aldelin.linkage.api.entity.InformationVo;
import com.aldelin.linkage.api.response.BooleanResponse;
import com.aldelin.linkage.api.response.CommentResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.InformationListResponse;
import com.aldelin.linkage.event.Flag;
import com.aldelin.linkage.event.InformationHolder;
import com.aldelin.linkage.event.Message2;
import com.aldelin.linkage.event.Stats;
import com.aldelin.linkage.dialog.ClueOperationDialog;
import com.aldelin.linkage.dialog.CustomAlertDialog;
import com.aldelin.linkage.media.VoicePlayer;
import com.aldelin.linkage.ui.fragment.ClueCommentListFragment;
import com.aldelin.linkage.ui.fragment.ClueOfficialCommentFragment;
import com.aldelin.linkage.ui.fragment.CluePraiseListFragment;
import com.aldelin.linkage.ui.fragment.ScrollableFragment;
import com.aldelin.linkage.util.CollectionUtil;
import com.aldelin.linkage.util.InputMethodUtil;
import com.aldelin.linkage.util.ToastUtil;
import com.aldelin.linkage.widget.AutoGridView;
import com.aldelin.linkage.widget.EmojiKeyboard;
import com.aldelin.linkage.widget.RemoteCircleImageView;
import com.aldelin.linkage.widget.RemoteImageView;
import com.aldelin.linkage.widget.ScrollableLayout;
import com.aldelin.linkage.widget.UnderLineTextView;
import com.aldelin.mobilelibrary.a.ListDataAdapter;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.d.TimedRequest;
import com.aldelin.mobilelibrary.d.TimedRequestFactory;
import com.aldelin.mobilelibrary.d.TimingException;
import com.aldelin.mobilelibrary.util.DateFormatter;
import com.aldelin.mobilelibrary.util.NetworkUtil;
import com.aldelin.photopicker.PhotoPreviewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as the click listener for its own views, as the button listener of the rating dialog, and
 * as the dismiss listener of the emoji keyboard popup.
 */
public class ClueDetailActivity extends ActionBarActivity implements OnClickListener, DialogInterface.OnClickListener,
        PopupWindow.OnDismissListener {

    /**
     * The main clue record. It is null until it comes from the intent or the server, and it is
     * then changed in place when praise, comment, view, score and concern counts change, so
     * postClueChanged sends the updated counts.
     */
    private InformationVo informationVo;
    /**
     * Filled from the second element of the fetched list, when that list has at least two entries.
     */
    private InformationVo informationVoSp1;     //append1
    /**
     * Filled from the third element of the fetched list; elements after the third are ignored.
     */
    private InformationVo informationVoSp2;     //append2
    /**
     * Clue id as a string. initViewPager parses it with Long.parseLong, so it must hold a decimal
     * long or that method throws NumberFormatException.
     */
    private String clueId;
    /**
     * Index of the selected page. Only onPageSelected writes it, and changePage compares against
     * it to skip moves to the page already shown.
     */
    private int currentPage = 0;
    private boolean isMine;
    /**
     * When true, initViewPager opens the comment page (index 1) instead of the official-reply
     * page.
     */
    private boolean fromMyComment;
    /**
     * Created on the first setContextText call and reused afterwards, so every theme prefix shares
     * one span instance.
     */
    private ClickableSpan clickableSpan;
    private LinearLayout llPagerTitle;
    private RatingBar mRatingBar;
    private UnderLineTextView officialCommentButton;
    private UnderLineTextView publicCommentButton;
    private UnderLineTextView praiseButton;
    private ViewPager viewPager;
    private TextView addressView;
    private TextView userNameView;
    private TextView timeView;
    private TextView statusView;
    private TextView contentTextView;
    private TextView infoView;
    private Button sendCommentButton;
    private RemoteCircleImageView userHeadView;
    private ImageView v_icon;
    private ImageView emojiButton;
    private View commentInputLayout;
    private View voiceLayout;
    private ImageView voicePlayIcon;
    private AutoGridView imageGridView;
    private EmoticonsEditText commentInputEdit;
    private ClueCommentListFragment commentFragment;
    /**
     * messageId and commentId are only copied into the Stats events that report a deleted clue.
     */
    private long messageId;
    private long commentId;
    /**
     * Whole-star score taken from the rating bar by truncation, so 3.5 stars becomes 3.
     */
    private int mScore;
    private View keyboardHeightView;
    private LinearLayout notData;
    private TextView textError;
    private ScrollableLayout scrollableLayout;
    private DrawableCenterTextView reloadButton;
    private ImageView operationButton;
    private EmojiKeyboard emojiKeyBoard;
    /**
     * Reused for every setContextText call and cleared at the start of each one.
     */
    private SpannableStringBuilder mSpanBuilder = new SpannableStringBuilder();
    private VoicePlayer remoteSoundPlayer;
    /**
     * Set from Flag events. When true, leaving the screen first opens the rating dialog.
     */
    private boolean isForceScore = false;//true:必须打分
    /**
     * The comment being replied to, or null for a top-level comment. doComment sends a reply only
     * while this is set.
     */
    private Comment mCurrComment;
    private View videoBtn;
    private List<AttachFile> mVideoList = new ArrayList<>();
    /**
     * Built when the activity object is constructed, as the app cache dir plus "video" plus a
     * separator. Downloaded videos are saved here.
     */
    File baseMediaCacheDir = new File(
            App.getInstance().getAppCacheDir().getAbsolutePath() + File.separator + "video" + File.separator);
    /**
     * True while a video download is running. The download callbacks clear it again.
     */
    private boolean isDownloading = false;
    /**
     * Read from the "is_show" extra. When true, initHeaderView hides the address, the page tabs
     * and the pager.
     */
    private boolean hidden;     //true:不可查看其他人添加的评论

      /**
       * Maps page positions 0, 1 and 2 to their fragments. The pager adapter and the scroll
       * provider both look fragments up by the same index.
       */
      private SparseArray<ScrollableFragment> fragmentArray = new SparseArray<>(3);

    /**
     * Copies informationVo into the header views and the two follow-up blocks. It must run after
     * initView and initHeaderView, because every view field it touches is assigned there.
     */
    private void bindViewData() {
        Information information;
        if (informationVo != null) {
            information = informationVo.information;
            if(information != null) {
                userNameView.setText(information.nickName);
                setContextText(contentTextView, informationVo.themeContentName, information.contentText);
                timeView.setText(DateFormatter.format(information.publishDate, "yyyy-MM-dd HH:mm"));
                praiseButton.setText(getString(R.string.praise_num, information.praiseNum));
                publicCommentButton.setText(getString(R.string.comment_num, information.commentNum));
                // The colour and the label both depend on the state and the reSubmit flag.
                // statusView itself stays hidden, because initHeaderView sets it GONE and nothing
                // here makes it visible again.
                statusView.setBackgroundColor(ActivityCompat.getColor(this, Information.getStateColorRes(information.state, information.reSubmit)));
                statusView.setText(Information.getStateStringRes(information.state, information.reSubmit));
                officialCommentButton.setText(getString(R.string.offical_reply_num, information.stepNum));
                addressView.setText(informationVo.information.address);
                infoView.setText(getString(R.string.info_browser) + informationVo.information.views);
                // A tap on the address reaches onClick, which opens the map at the clue's
                // coordinates.
                addressView.setOnClickListener(this);
            }
            // The record is stored as the view's tag before the click listener is set.
            operationButton.setTag(informationVo);
            operationButton.setOnClickListener(this);
            if (null != informationVo.publishUserHeaderUrl) {
                userHeadView.setImageUri(informationVo.publishUserHeaderUrl);
            } else {
                userHeadView.setImageResource(R.drawable.icon_default_user_head);
            }
            // The verified badge first follows the publisher's certifiedType. For the user's own
            // clue it is then overridden by the current user's certification.
            if (informationVo.certifiedType > 0) {
                v_icon.setVisibility(View.VISIBLE);
            } else {
                v_icon.setVisibility(View.GONE);
            }
            if (isMine){
                if (user.getCertifiedType() > 0) {
                    v_icon.setVisibility(View.VISIBLE);
                } else {
                    v_icon.setVisibility(View.GONE);
                }
            }
            // mVideoList takes the attachment list in both branches; only the video button's
            // visibility differs, and it is shown only when at least one video exists.
            if (informationVo.videoAttachFiles == null || informationVo.videoAttachFiles.size() == 0) {
                    mVideoList = informationVo.videoAttachFiles;
                    videoBtn.setVisibility(View.GONE);
            } else {
                    mVideoList = informationVo.videoAttachFiles;
                    videoBtn.setVisibility(View.VISIBLE);
            }

            if (informationVo.imgAttachFiles != null && informationVo.imgAttachFiles.size() != 0) {
                imageGridView.setVisibility(View.VISIBLE);
                // A transparent selector stops the grid from drawing a press highlight over the
                // thumbnails.
                imageGridView.setSelector(new ColorDrawable(0));
                final ImageGridAdapter adapter = new ImageGridAdapter(this);
                adapter.replaceItems(informationVo.imgAttachFiles);
                imageGridView.setAdapter(adapter);
                imageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        if (informationVo.imgAttachFiles != null) {
                            // Opens the preview only after both storage permissions are granted. A
                            // refusal does nothing.
                            RxPermissions.getInstance(ClueDetailActivity.this)
                                    .request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    .subscribe(new Action1<Boolean>() {
                                        @Override
                                        public void call(Boolean granted) {
                                            if (granted) {
                                                // URLs are added in the same order as
                                                // imgAttachFiles, so the clicked position points at
                                                // the same image in the preview.
                                                ArrayList<String> urls = new ArrayList<String>(informationVo.imgAttachFiles.size());
                                                for (AttachFile attachFile : informationVo.imgAttachFiles) {
                                                    urls.add(attachFile.physicsFullFileName);
                                                }
                                                PhotoPreviewActivity.startPreview(ClueDetailActivity.this, urls, position);
                                            }
                                        }
                                    });
                        }
                    }
                });
            } else {
                imageGridView.setVisibility(View.GONE);
            }
            // The voice row appears only when there is at least one voice file. Its click plays
            // the first one.
            if (informationVo.voiceAttachFiles != null && informationVo.voiceAttachFiles.size() != 0) {
                voiceLayout.setVisibility(View.VISIBLE);
                voiceLayout.setOnClickListener(this);
            } else {
                voiceLayout.setVisibility(View.GONE);
            }
        }

        // The first follow-up block. Its status badge is shown only when no second follow-up
        // exists, so only the newest entry carries a state.
        View v = findViewById(R.id.append1);
        if (informationVoSp1 == null) {
            v.setVisibility(View.GONE);
        } else {
            v.setVisibility(View.VISIBLE);
            TextView append_status = (TextView) v.findViewById(R.id.append_status);
            TextView append_time = (TextView) v.findViewById(R.id.append_time);
            TextView append_content = (TextView) v.findViewById(R.id.append_content);

            append_content.setText(informationVoSp1.information.contentText);
            // Follow-ups show their re-submit date, where the main clue shows its publish date.
            append_time.setText(DateFormatter.format(informationVoSp1.information.reSubmitDate, "yyyy-MM-dd HH:mm"));

            if (informationVoSp2 == null) {
                append_status.setVisibility(View.VISIBLE);
                append_status.setBackgroundColor(ActivityCompat.getColor(this, Information.getStateColorRes(informationVoSp1.information.state)));
                append_status.setText(Information.getStateStringRes(informationVoSp1.information.state));
            } else {
                append_status.setVisibility(View.GONE);
            }
        }
        // The second follow-up block always shows its state, because it is the newest entry
        // whenever it exists.
        v = findViewById(R.id.append2);
        if (informationVoSp2 == null) {
            v.setVisibility(View.GONE);
        } else {
            v.setVisibility(View.VISIBLE);
            TextView append_status = (TextView) v.findViewById(R.id.append_status);
            TextView append_time = (TextView) v.findViewById(R.id.append_time);
            TextView append_content = (TextView) v.findViewById(R.id.append_content);

            append_content.setText(informationVoSp2.information.contentText);
            append_time.setText(DateFormatter.format(informationVoSp2.information.reSubmitDate, "yyyy-MM-dd HH:mm"));
            append_status.setBackgroundColor(ActivityCompat.getColor(this, Information.getStateColorRes(informationVoSp2.information.state)));
            append_status.setText(Information.getStateStringRes(informationVoSp2.information.state));
        }
    }

    /**
     * Moves both the tab highlight and the pager. For example, with currentPage 0 and index 1, the
     * comment tab is checked and page 1 is selected; onPageSelected then sets currentPage to 1.
     */
    private void changePage(int index) {
        if (currentPage != index) {
            selectPagerIndicator(index);
            viewPager.setCurrentItem(index);
        }
    }

    /**
     * Sends the trimmed input text, so empty or whitespace-only input sends nothing. Type "0" is a
     * top-level comment with an empty receipt user. Type "1" is a reply addressed to
     * mCurrComment's author.
     */
    private void doComment() {
        String content = commentInputEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(content)) {
            String commentType = "0";
            String receiptUserId = "";
            if (mCurrComment != null) {
                commentType = "1";
                receiptUserId = mCurrComment.commentUserId + "";
            }
            String headerUrl = App.getInstance().getUser().getHeaderUrl();
            ClueApi.addComment(this, content,
                    String.valueOf(clueId), App.getInstance().getUser().getId(), commentType, headerUrl, receiptUserId,
                    new GatewayCallback<CommentResponse>() {
                        @Override
                        public void handleResponse(CommentResponse result) {
                            // Callbacks can arrive after the activity has started finishing, so
                            // the UI is touched only while it is still live.
                            if (!isFinishing()) {
                                if (result.isSuccess()) {
                                    ToastUtil.showToast(ClueDetailActivity.this, R.string.comment_success);
                                    // On success the reply target and the input are reset, the
                                    // comment list reloads, and the local comment count goes up by
                                    // one.
                                    mCurrComment = null;
                                    commentInputEdit.setText("");
                                    commentInputEdit.setHint("");
                                    commentFragment.reloadData();
                                    updateCommentCount(1);
                                } else {
                                    toastIfResumed(result.getErrorMessage());
                                }
                            }
                        }

                        @Override
                        public void onError(ApiException e) {
                            super.onError(e);
                            // On error, a generic no-network message is shown when the device is
                            // offline; otherwise the server's description is shown.
                            if (!NetworkUtil.isNetworkAvailable(ClueDetailActivity.this)) {
                                ToastUtil.showToast(ClueDetailActivity.this, R.string.errcode_network_unavailable);
                            } else {
                                toastIfResumed(e.getDescription());
                            }
                        }
                    });

        }
    }

    /**
     * Praises only while praiseState is 0. State 1 shows an already-praised toast, and any other
     * state does nothing.
     */
    private void doPraise() {
        if (null != informationVo && informationVo.praiseState == 0) {
            ClueApi.addPraise(this, informationVo.information.id, user.getId(), new GatewayCallback<BooleanResponse>() {
                @Override
                public void handleResponse(BooleanResponse result) {
                    if (!isFinishing()) {
                        if (result.isSuccess() && result.response.getModule()) {
                            // 点赞成功后标识为已点赞，把点赞数加一
                            if (informationVo != null) {
                                // The local record is marked as praised so a second tap hits the
                                // already-praised branch without another request.
                                informationVo.praiseState = 1;
                                informationVo.information.praiseNum++;
                            }
                            praiseButton.setText(getString(R.string.praise_num, informationVo.information.praiseNum));
                            ToastUtil.showToast(ClueDetailActivity.this, R.string.praise_success);
                            // Tells other screens the new praise count.
                            Message2 messageEvent = new Message2();
                            // The event carries the clue id and the new count so other screens can
                            // update the same clue.
                            messageEvent.clueId = String.valueOf(clueId);
                            messageEvent.praiseNum = informationVo.information.praiseNum;
                            EventBus.getDefault().post(messageEvent);
                        } else {
                            toastIfResumed(result.getErrorMessage());
                        }
                    }
                }

                @Override
                public void onError(ApiException e) {
                    super.onError(e);
                    if (!NetworkUtil.isNetworkAvailable(ClueDetailActivity.this)) {
                        ToastUtil.showToast(ClueDetailActivity.this, R.string.errcode_network_unavailable);
                    } else {
                        toastIfResumed(e.getDescription());
                    }
                }
            });
        }else {
            if (null != informationVo && informationVo.praiseState == 1){
                ToastUtil.showToast(this, R.string.praise_already);
            }
        }
    }
    /**
     * 下载文件
     *
     * @param file 文件地址
     * @param url  url
     */
    private void download(File file, final String url) {
        // Marks the start of a download. onResume, onCancel, onError and onSuccess all clear the
        // flag; onStart and onProgress leave it set.
        isDownloading = true;

        TimedRequestFactory.createTimedRequest(url, file.getAbsolutePath(),
                new TimedRequest.HttpMethod() {

                    @Override
                    public void onStart(String type) {

                    }

                    @Override
                    public void onResume(String type, long downloadBytes, long size) {
                        isDownloading = false;
                    }

                    @Override
                    public void onCancel(File file, TimedRequest.Response response) {
                        isDownloading = false;
                    }

                    @Override
                    public void onError(TimingException exception) {
                        isDownloading = false;
                        toastIfResumed("附件下载失败！");
                    }

                    @Override
                    public void onSuccess(File file, TimedRequest.Response response) {
                        isDownloading = false;
                        // Opens the saved file in any app that handles video. From API 24 it
                        // passes a content URI from FileProvider under packageName plus
                        // ".fileprovider", with read permission granted; earlier versions get a
                        // plain file URI.
                        Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
                        if (Build.VERSION.SDK_INT >= 24) {
                            mediaIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            mediaIntent.setDataAndType(FileProvider.getUriForFile(ClueDetailActivity.this,
                                    getPackageName() + ".fileprovider",
                                    new File(baseMediaCacheDir.getAbsolutePath() + url.substring(url.lastIndexOf(File.separator)))),
                                    "video/*");
                        } else {
                            mediaIntent.setDataAndType(
                                    Uri.fromFile(new File(baseMediaCacheDir.getAbsolutePath() + url.substring(url.lastIndexOf(File.separator)))),
                                    "video/*");
                        }

                        startActivity(mediaIntent);
                    }

                    @Override
                    public void onProgress(long progress, long size, int percent) {
                    }
                });
    }

    /**
     * Builds the launch intent. The record and the id are added only when non-null, and the key
     * names must match those read in processIntent. "is_show" is never set here, so intents built
     * this way leave hidden false.
     */
    public static Intent getIntent(Context context, InformationVo informationVo, String clueId, boolean isMine, boolean fromMyComment, long messageId, long commentId) {
        Intent intent = new Intent(context, ClueDetailActivity.class);
        if (informationVo != null) {
            intent.putExtra("clue", informationVo);
        }
        if (clueId != null) {
            intent.putExtra("clue_id", clueId);
        }
        intent.putExtra("is_mine", isMine);
        intent.putExtra("from_my_comment", fromMyComment);
        intent.putExtra("message_id", messageId);
        intent.putExtra("comment_id", commentId);
        return intent;
    }

    /**
     * Submits mScore for this clue. On success it stores the score on the local record and
     * finishes the activity, which ends the forced-rating flow.
     */
    private void giveMark() {
        ClueApi.updateInformationScore(this, App.getInstance().getUser().getId(),
                String.valueOf(clueId), mScore, new GatewayCallback<BooleanResponse>() {
                    @Override
                    public void handleResponse(BooleanResponse result) {
                        if (!isFinishing()) {
                            if (result.isSuccess() && result.response.getModule()) {
                                if (informationVo != null) {
                                    informationVo.information.score = mScore;
                                }
                                ToastUtil.showToast(ClueDetailActivity.this, R.string.success_score);
                                finish();
                            } else {
                                toastIfResumed(result.getErrorMessage());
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

    /**
     * Finds the header views and checks the official-reply tab, matching pager page 0. It must run
     * after initView, because the hidden branch uses llPagerTitle and viewPager, which are
     * assigned there.
     */
    private void initHeaderView() {
        officialCommentButton = (UnderLineTextView) findViewById(R.id.official_comment_btn);
        publicCommentButton = (UnderLineTextView) findViewById(R.id.public_comment_btn);
        praiseButton = (UnderLineTextView) findViewById(R.id.praise_btn);
        officialCommentButton.setChecked(true);
        officialCommentButton.setOnClickListener(this);
        publicCommentButton.setOnClickListener(this);
        praiseButton.setOnClickListener(this);
        userHeadView = (RemoteCircleImageView) findViewById(R.id.user_head);
        v_icon = (ImageView) findViewById(R.id.v_icon);
        userNameView = (TextView) findViewById(R.id.user_name);
        contentTextView = (TextView) findViewById(R.id.content);
        timeView = (TextView) findViewById(R.id.publish_time);
        statusView = (TextView) findViewById(R.id.status);
        statusView.setVisibility(View.GONE);
        operationButton = (ImageView) findViewById(R.id.operation_button);
        imageGridView = (AutoGridView) findViewById(R.id.image_grid);
        voiceLayout = findViewById(R.id.voice_btn);
        voicePlayIcon = (ImageView) findViewById(R.id.voice_play_icon);
        addressView = (TextView) findViewById(R.id.address);
        infoView = (TextView) findViewById(R.id.tv_browser);
        findViewById(R.id.user_layout).setOnClickListener(this);
        videoBtn = findViewById(R.id.video_btn);
        videoBtn.setOnClickListener(this);
        if (hidden) {
            addressView.setVisibility(View.GONE);
            llPagerTitle.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
        }
    }

    /**
     * Finds the pager, the scroll container and the comment input views. The text watcher switches
     * the send button between its disabled and enabled backgrounds depending on whether the input
     * is empty.
     */
    private void initView() {
        scrollableLayout = (ScrollableLayout) findViewById(R.id.scrollable_layout);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        commentInputLayout = findViewById(R.id.comment_input_layout);
        emojiButton = (ImageView) findViewById(R.id.emoji_button);
        emojiButton.setOnClickListener(this);
        commentInputEdit = (EmoticonsEditText) findViewById(R.id.input_edit);
        sendCommentButton = (Button) findViewById(R.id.add_comment_btn);
        sendCommentButton.setOnClickListener(this);
        keyboardHeightView = findViewById(R.id.keyboard_height);
        llPagerTitle = (LinearLayout) findViewById(R.id.ll_pager_title);
        commentInputEdit.setOnTextChangedInterface(new EmoticonsEditText.OnTextChangedInterface() {
            @Override
            public void onTextChanged(CharSequence s) {
                if (TextUtils.isEmpty(s.toString())) {
                    sendCommentButton.setBackgroundResource(R.drawable.btn_send_bg_disable);
                } else {
                    sendCommentButton.setBackgroundResource(R.drawable.btn_send_bg);
                }
            }
        });
    }

    /**
     * Creates the three list fragments, all for the same clue id, and serves them to the pager
     * from fragmentArray.
     */
    private void initViewPager() {
        fragmentArray.put(0, ClueOfficialCommentFragment.newInstance(Long.parseLong(clueId)));
        commentFragment = ClueCommentListFragment.newInstance(Long.parseLong(clueId));
        fragmentArray.put(1, commentFragment);
        fragmentArray.put(2, CluePraiseListFragment.newInstance(Long.parseLong(clueId)));
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return fragmentArray.size();
            }

            @Override
            public Fragment getItem(int position) {
                return fragmentArray.get(position);
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // The scrollable container is pointed at the visible page's fragment, so its
                // scrolling follows the list on that page.
                scrollableLayout.getHelper().setProvider(fragmentArray.get(i));
                selectPagerIndicator(i);
                currentPage = i;
                // Only the comment page shows the input bar. INVISIBLE keeps the bar's space in
                // the layout on the other pages.
                if (i == 1) {
                    commentInputLayout.setVisibility(View.VISIBLE);
                } else {
                    commentInputLayout.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        if (fromMyComment) {
            viewPager.setCurrentItem(1);
        }
        // Sets the scroll provider for the page that is current after the optional jump to page 1.
        scrollableLayout.getHelper().setProvider(fragmentArray.get(viewPager.getCurrentItem()));
    }

    /**
     * Starts the activity with the intent built by getIntent.
     */
    public static void launch(Activity activity, InformationVo informationVo, String clueId, boolean isMine, boolean fromMyComment, long messageId, long commentId) {
        activity.startActivity(getIntent(activity, informationVo, clueId, isMine, fromMyComment, messageId, commentId));
    }

    /**
     * With a record already present, builds the screen at once. Otherwise it fetches the clue when
     * the device is online, or shows the error view with reload when it is offline. The reload
     * button calls this method again.
     */
    private void loadOrBindDetailInfo() {
        if (informationVo == null) {
            if (!NetworkUtil.isNetworkAvailable(this)) {
                showErrorView(getString(R.string.errcode_network_unavailable));
            } else {
                // The fetched list starts with the main clue, followed by its follow-ups in order.
                ClueApi.loadInformationByParent(null, clueId, new GatewayCallback<InformationListResponse>() {
                    @Override
                    public void handleResponse(InformationListResponse result) {
                        if (!isFinishing()) {
                            // An unsuccessful response and an empty list both lead to the error
                            // view with the server's message.
                            if (result.isSuccess() && !CollectionUtil.isEmpty(result.response.getModule())) {
                                ArrayList<InformationVo> infoList = result.response.getModule();
                                informationVo = infoList.get(0);
                                if (infoList.size() > 1) {
                                    informationVoSp1 = infoList.get(1);
                                }
                                if (infoList.size() > 2) {
                                    informationVoSp2 = infoList.get(2);
                                }
                                // For a deleted clue, other screens are told to drop it. finish()
                                // does not return, so the layout below is still built.
                                if (informationVo.information.delState == 1) {
                                    ToastUtil.showToast(ClueDetailActivity.this, R.string.info_deleted_remind);
                                    Stats postTaskEvent = new Stats();
                                    postTaskEvent.infoType = 0;
                                    postTaskEvent.informationId = informationVo.information.id;
                                    postTaskEvent.messageId = messageId;
                                    postTaskEvent.commentId = commentId;
                                    EventBus.getDefault().post(postTaskEvent);
                                    finish();
                                }
                                setContentView(R.layout.activity_clue_detail);
                                initView();
                                initHeaderView();
                                initViewPager();
                                bindViewData();
                                // Reports one more view to the server. It runs on both paths, so
                                // every opening of the detail is counted once.
                                updateInfoView();
                            } else {
                                showErrorView(result.getErrorMessage());
                            }
                        }
                    }

                    @Override
                    public void onError(ApiException e) {
                        super.onError(e);
                        showErrorView(e.getDescription());
                    }
                });
            }
        } else {
            setContentView(R.layout.activity_clue_detail);
            initView();
            initHeaderView();
            initViewPager();
            bindViewData();
            updateInfoView();
        }
    }

    /**
     * Creates the player on the first call, for the first voice file, and reuses it on later
     * calls. The listener swaps the icon to the play animation when playback starts and back to
     * the still curve on start or error.
     */
    private void playVoice(AttachFile attachFiles) {
        if (remoteSoundPlayer == null) {
            remoteSoundPlayer = new VoicePlayer(attachFiles.physicsFullFileName);
            remoteSoundPlayer.setListener(new VoicePlayer.RemoteSoundPlayerListener() {

                @Override
                public void onStart(String filePath) {
                    voicePlayIcon.setImageResource(R.drawable.icon_thread_voice_reply_curve_one);
                }

                @Override
                public void onError(String filePath) {
                    voicePlayIcon.setImageResource(R.drawable.icon_thread_voice_reply_curve_one);
                }

                @Override
                public void onPlay(String filePath, String durationSeconds) {
                    // The animation drawable is loaded fresh for each playback and started after
                    // it is attached to the icon.
                    AnimationDrawable voiceBtnPlayAnim = (AnimationDrawable) getResources().getDrawable(R.drawable.voice_btn_play_anim);
                    if (voiceBtnPlayAnim != null) {
                        voicePlayIcon.setImageDrawable(voiceBtnPlayAnim);
                        voiceBtnPlayAnim.start();
                    }
                }
            });
        }
        remoteSoundPlayer.play();
    }

    /**
     * 加载参数
     *
     * @param data 传入数据
     */
    private void processIntent(Intent data) {
        // The record and the id are read from getIntent(), the other values from data. onCreate
        // passes getIntent(), so all of them come from the same intent. Missing booleans default
        // to false and missing ids to 0.
        informationVo = (InformationVo) getIntent().getSerializableExtra("clue");
        clueId = getIntent().getStringExtra("clue_id");
        isMine = data.getBooleanExtra("is_mine", false);
        fromMyComment = data.getBooleanExtra("from_my_comment", false);
        messageId = data.getLongExtra("message_id", 0);
        commentId = data.getLongExtra("comment_id", 0);
        hidden = data.getBooleanExtra("is_show", false);
    }

    /**
     * Used by both the title-bar back button and the back key. When a score is required and the
     * clue is not deleted, it switches to page 0 and opens the rating dialog instead of leaving;
     * otherwise it broadcasts the record, if one exists, and finishes.
     */
    private void returnEvent() {
        if (isForceScore && informationVo != null && informationVo.information.delState != 1) {//1：已删除
            changePage(0);
            showRatingBarDialog();
        } else {
            if (informationVo != null) {
                postClueChanged();
            }
            finish();
        }
    }

    /**
     * 选择指示器
     *
     * @param index 下标
     */
    private void selectPagerIndicator(int index) {
        // Exactly one of the three tabs ends up checked. Indexes outside 0 to 2 leave the tabs
        // unchanged.
        if (index == 0) {
            officialCommentButton.setChecked(true);
            publicCommentButton.setChecked(false);
            praiseButton.setChecked(false);
        } else if (index == 1) {
            officialCommentButton.setChecked(false);
            publicCommentButton.setChecked(true);
            praiseButton.setChecked(false);
        } else if (index == 2) {
            officialCommentButton.setChecked(false);
            publicCommentButton.setChecked(false);
            praiseButton.setChecked(true);
        }
    }

    /**
     * 设置文字属性
     *
     * @param theme   主题
     * @param content 内容
     */
    private void setContextText(TextView textView, String theme, String content) {
        // Puts a clickable theme prefix in front of the clue text. The prefix opens the theme's
        // list screen; without a theme, only the content is shown.
        if (clickableSpan == null) {
            clickableSpan = new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    // The link is drawn in the theme colour without an underline, so it reads as
                    // coloured text.
                    ds.setUnderlineText(false);
                    ds.setColor(getResources().getColor(R.color.theme_color));
                }

                @Override
                public void onClick(View widget) {
                    Analytics.onEvent(ClueDetailActivity.this, "EVENT_INFORMATION_DETAIL_CLICK_THEME");
                    ClueThemeListActivity.start(ClueDetailActivity.this, informationVo.information.themeContentId, informationVo.themeContentName);
                }
            };
        }
        mSpanBuilder.clear();
        if (!TextUtils.isEmpty(theme)) {
            // The span covers the whole formatted prefix, so any part of it is clickable, while
            // the appended content stays plain.
            String append = String.format(getString(R.string.theme_link_format), theme);
            SpannableString spannableString = new SpannableString(append);
            spannableString.setSpan(clickableSpan, 0, append.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mSpanBuilder.append(spannableString);
        }
        mSpanBuilder.append(content);
        textView.setText(mSpanBuilder);
    }

    /**
     * An empty message is replaced by a fixed deleted-clue notice in the toast. The error text
     * view still receives the original, possibly empty, message.
     */
    private void showErrorView(String errorMsg) {
        if (TextUtils.isEmpty(errorMsg)) {
            toastIfResumed("此条信息已被删除");
        } else {
            toastIfResumed(errorMsg);
        }
        // Loads the same layout as the normal path but hides the scroll container and shows the
        // reload panel. A later successful load sets the content view again, which replaces this
        // state.
        setContentView(R.layout.activity_clue_detail);
        scrollableLayout = (ScrollableLayout) findViewById(R.id.scrollable_layout);
        scrollableLayout.setVisibility(View.GONE);
        notData = (LinearLayout) findViewById(R.id.ll_reload);
        notData.setVisibility(View.VISIBLE);
        textError = (TextView) findViewById(R.id.tv_error);
        textError.setText(errorMsg);
        reloadButton = (DrawableCenterTextView) findViewById(R.id.btn_reload);
        reloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadOrBindDetailInfo();
            }
        });
    }

    /**
     * 显示操作弹窗
     */
    private void showOperationDialog() {
        // Deleting a clue through the dialog broadcasts a Stats event, so other screens can remove
        // it, and then closes this screen. Following or unfollowing only adjusts the local concern
        // state and counter by one.
        ClueOperationDialog mOperationDialog = new ClueOperationDialog(this,
                informationVo, new ClueOperationDialog.OperationListener() {
            @Override
            public void onStateChanged(int delState) {
                ToastUtil.showToast(ClueDetailActivity.this, R.string.delete_success);
                Stats postTaskEvent = new Stats();
                postTaskEvent.infoType = 0;
                postTaskEvent.informationId = informationVo.information.id;
                postTaskEvent.messageId = messageId;
                postTaskEvent.commentId = commentId;
                EventBus.getDefault().post(postTaskEvent);
                finish();
            }

            @Override
            public void onConcernChanged(boolean isAdd) {
                if (isAdd) {
                    informationVo.concernState = 1;
                    informationVo.information.concernNum += 1;
                    ToastUtil.showToast(ClueDetailActivity.this, R.string.concern_success);
                } else {
                    informationVo.concernState = 0;
                    informationVo.information.concernNum -= 1;
                    ToastUtil.showToast(ClueDetailActivity.this, R.string.cancel_concern_success);
                }
            }
        });
        mOperationDialog.setMessage("EVENT_CLUE_DETAIL_CLICK_ATTENTION");
        mOperationDialog.show();
    }

    /**
     * 我要打分
     */
    private void showRatingBarDialog() {
        // The dialog cannot be cancelled and does not dismiss itself. It stays open until onClick
        // accepts a score above zero, which keeps the forced-rating flow from being skipped. The
        // commit label is placed on the negative button, with this activity as its listener.
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(ClueDetailActivity.this);
        View view = LayoutInflater.from(ClueDetailActivity.this).inflate(R.layout.view_give_mark, null);
        mRatingBar = (RatingBar) view.findViewById(R.id.ratingBar);
        builder.setCustomView(view);
        builder.setAutoDismiss(false);
        builder.setNegativeButton(R.string.commit, this);
        builder.setCancelable(false);
        builder.setCanceledOnTouchOutside(false);
        builder.create().show();
    }

    /**
     * Increments the local view count only after the server confirms the update, then redraws the
     * browse counter.
     */
    private void updateInfoView() {
        ClueApi.updateInfoViews(null, informationVo.information.id, informationVo.information.infoType, new GatewayCallback<BooleanResponse>() {
            @Override
            public void handleResponse(BooleanResponse result) {
                if (!isFinishing()) {
                    if (result.isSuccess() && result.response.getModule()) {
                        informationVo.information.views++;
                        infoView.setText(getString(R.string.info_browser) + informationVo.information.views);
                    } else {
                        toastIfResumed(result.getErrorMessage());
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

    /**
     * Read-only access to the main record and the first follow-up.
     */
    public InformationVo getClue() {
        return informationVo;
    }

    public InformationVo getClueSp1() {
        return informationVoSp1;
    }

    /**
     * A visible emoji keyboard is closed first; only when it is not showing does back reach the
     * default behaviour.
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
    public void onClick(DialogInterface dialog, int which) {
        // The rating is truncated to an int, so 2.5 stars is sent as 2. A rating below 1 star
        // leaves the dialog open and shows a hint.
        mScore = (int) mRatingBar.getRating();
        if (mScore > 0) {
            giveMark();
            dialog.dismiss();
        } else {
            ToastUtil.showToast(ClueDetailActivity.this, R.string.toast_mark);
        }
    }

    /**
     * Dispatches clicks by view id. The praise tab both switches to page 2 and sends a praise
     * request.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == officialCommentButton.getId()) {
            Analytics.onEvent(this, "EVENT_CLUE_DETAIL_CLICK_OFFICE");
            changePage(0);
        } else if (v.getId() == publicCommentButton.getId()) {
            Analytics.onEvent(this, "EVENT_CLUE_DETAIL_CLICK_COMMENT");
            changePage(1);
        } else if (v.getId() == praiseButton.getId()) {
            Analytics.onEvent(this, "EVENT_CLUE_DETAIL_CLICK_PRAISE");
            changePage(2);
            doPraise();
        } else if (v.getId() == emojiButton.getId()) {
            showEmojiKeyboard();
        } else if (v.getId() == voiceLayout.getId()) {
            // Plays the first voice file only. The row is clickable only when bindViewData found
            // at least one.
            playVoice(informationVo.voiceAttachFiles.get(0));
        } else if (v.getId() == sendCommentButton.getId()) {
            doComment();
        } else if (v.getId() == operationButton.getId()) {
            Analytics.onEvent(this, "EVENT_CLUE_DETAIL_CLICK_OPERATION");
            showOperationDialog();
        } else if (v.getId() == addressView.getId()) {
            // Passes baiduY first and baiduX second to the map screen.
            MapActivity.launch(this, informationVo.information.baiduY, informationVo.information.baiduX);
        } else if (v.getId() == R.id.user_layout) {
            // Tapping the publisher area clears the reply target, so the next comment is
            // top-level.
            setReplyComment(null);
        } else if (v.getId() == R.id.video_btn) {

            // 动态权限获取
            RxPermissions.getInstance(ClueDetailActivity.this)
                    .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean granted) {
                            if (granted) {
                                if (!baseMediaCacheDir.exists()) {
                                    baseMediaCacheDir.mkdirs();
                                }
                                String mediaUrl = informationVo.videoAttachFiles.get(0).physicsFullFileName;
                                download(baseMediaCacheDir, mediaUrl);
                            } else {
                               toastIfResumed("请授予权限");
                            }
                        }
                    });
        }
    }

    /**
     * Reads the intent after needSession. A missing clue id is taken from the passed record's id.
     * With neither, the screen finishes with a toast and loads nothing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        needSession();
        processIntent(getIntent());
        setTitle(R.string.clue_detail);
        setLeftButtonListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                returnEvent();
            }
        });
        if (clueId == null && informationVo != null && informationVo.information != null) {
            clueId = String.valueOf(informationVo.information.id);
        }
        if (clueId == null) {
            finish();
            ToastUtil.showToast(ClueDetailActivity.this, "该条爆料不存在");
        } else {
            loadOrBindDetailInfo();
        }
    }

    /**
     * Hides the spacer that was reserving room for the emoji keyboard once the popup closes.
     */
    @Override
    public void onDismiss() {
        keyboardHeightView.setVisibility(View.GONE);
    }

    /**
     * A null event is ignored; otherwise the forced-rating flag follows the event's enabled value.
     */
    @Subscribe
    public void onEventMainThread(Flag flag) {
        if (flag != null) {
            isForceScore = flag.enabled;
        }
    }

    /**
     * The back key is always routed through returnEvent and returns false. Every other key gets
     * the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            returnEvent();
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * Stops and releases the voice player whenever the screen pauses, so audio does not continue
     * in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (remoteSoundPlayer != null) {
            remoteSoundPlayer.stop();
            remoteSoundPlayer.release();
        }

    }

    /**
     * Sends the current, possibly locally updated, record so other screens can refresh their copy.
     */
    public void postClueChanged() {
        InformationHolder informationHolder = new InformationHolder(informationVo);
        EventBus.getDefault().post(informationHolder);
    }

    /**
     * Acts only while the comment input is visible, which is on page 1. The draft is cleared only
     * when the target author changes, with no target counting as 0: switching from user 5 to user
     * 8 clears it, while another comment by user 5 keeps it.
     */
    public void setReplyComment(Comment comment) {
        if (commentInputLayout.getVisibility() == View.VISIBLE) {
            long curId = (mCurrComment == null ? 0 : mCurrComment.commentUserId);
            long newId = (comment == null ? 0 : comment.commentUserId);
            if (curId != newId) {
                commentInputEdit.setText("");
            }
            mCurrComment = comment;
            if (mCurrComment == null) {
                commentInputEdit.setHint("");
            } else {
                commentInputEdit.setHint(getString(R.string.topic_reply_user, mCurrComment.commentNickName));
            }
            // Opens the soft keyboard for typing and closes the emoji popup, so the two never
            // cover the input at once.
            InputMethodUtil.showKeyboard(commentInputEdit);
            if (emojiKeyBoard != null && emojiKeyBoard.isShowing()) {
                emojiKeyBoard.dismiss();
            }

        }
    }

    /**
     * The popup is created once, bound to the comment input and given the measured keyboard
     * height. The spacer shown here is hidden again in onDismiss.
     */
    public void showEmojiKeyboard() {
        if (emojiKeyBoard == null) {
            emojiKeyBoard = new EmojiKeyboard(this);
            emojiKeyBoard.setOnDismissListener(this);
            int keyboardHeight = com.keyboard.d.d.getKeyboardHeight(this);
            emojiKeyBoard.setKeyboardHeight(keyboardHeight);
            emojiKeyBoard.setEditText(commentInputEdit);
        }
        emojiKeyBoard.show(commentInputEdit);
        keyboardHeightView.setVisibility(View.VISIBLE);

    }

    /**
     * Adds count, which may be negative, to the local comment total and redraws the comment tab
     * label.
     */
    public void updateCommentCount(int count) {
        informationVo.information.commentNum += count;
        publicCommentButton.setText(getString(R.string.comment_num, informationVo.information.commentNum));
    }

    /**
     * Inflates a fresh item for every position without reusing the recycled view. It assumes the
     * item layout's root is a RemoteImageView, and it falls back to the default head icon when the
     * thumbnail URL is empty.
     */
    class ImageGridAdapter extends ListDataAdapter<AttachFile> {
        public ImageGridAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            view = ClueDetailActivity.this.getLayoutInflater().inflate(R.layout.item_grid_image, null);
            if (TextUtils.isEmpty(((AttachFile) getItem(i)).thumbnailImgUrl)) {
                ((RemoteImageView) view).setImageResource(R.drawable.icon_default_user_head);
            } else {
                ((RemoteImageView) view).setImageUri(((AttachFile) getItem(i)).thumbnailImgUrl);
            }
            return view;
        }
    }
}
