/*
 * Shows the paged comments of one clue inside ClueDetailActivity and lets the user act on a tapped
 * comment. onCreateView builds a CommentAdapter once, and that adapter asks loadPageData for pages
 * of 10 rows from ClueApi.loadInfoComments. A tap stores the comment in mCurrComment and then
 * either opens an action sheet or hands the comment straight to the host for a reply. The sheet's
 * buttons come back through onClick to delete, hide or reply. After a successful delete or hide,
 * the fragment posts an Attachment event, lowers the host's comment count by one and refreshes the
 * list.
 */
package com.aldelin.linkage.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.keyboard.d.d;
import com.aldelin.linkage.App;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.Comment;
import com.aldelin.linkage.api.entity.InformationVo;
import com.aldelin.linkage.api.response.BooleanResponse;
import com.aldelin.linkage.api.response.CommentPageResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.event.Attachment;
import com.aldelin.linkage.ui.activity.ClueDetailActivity;
import com.aldelin.linkage.util.DateFormatUtil;
import com.aldelin.linkage.util.ToastUtil;
import com.aldelin.linkage.widget.RemoteCircleImageView;
import com.aldelin.linkage.widget.ScrollHelper;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.util.StringUtil;
import com.aldelin.mobilelibrary.widget.ActionSheetDialog;
import com.aldelin.mobilelibrary.widget.ActionSheetHelper;
import com.aldelin.mobilelibrary.widget.list.LazyLoadAdapter;
import com.aldelin.mobilelibrary.widget.list.LazyLoadListView;

import org.greenrobot.eventbus.EventBus;

/**
 * getScrollableView, required by ScrollHelper.ScrollableViewProvider, exposes the same list view
 * this fragment inflates.
 */
public class ClueCommentListFragment extends ScrollableFragment implements ScrollHelper.ScrollableViewProvider, View.OnClickListener {

    /**
     * Kept across view recreations so onCreateView can return the same list with its loaded rows.
     */
    LazyLoadListView lazyLoadListView;
    /**
     * Set only when the host is a ClueDetailActivity, but onCreate and the action callbacks use it
     * without a null check, so that host is a precondition.
     */
    ClueDetailActivity hostActivity;
    /**
     * Read by the adapter for the author nickname that decides whether the author badge shows.
     */
    InformationVo clue;
    private long clueId;
    private ActionSheetDialog operationDialog;
    /**
     * Written on each item tap and read later by onClick; delete and hide clear it before their
     * request, so a repeated tap on a stale sheet returns early.
     */
    private Comment mCurrComment;

    /**
     * One builder is shared by every row: setContent clears it and refills it for each bind.
     */
    private SpannableStringBuilder mBuilder;
    /**
     * Created on first use and then reused, since clear() on the builder also drops the span from
     * the previous row.
     */
    private ForegroundColorSpan mColorSpan;

    private LazyLoadAdapter<Comment> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() instanceof ClueDetailActivity) {
            hostActivity = (ClueDetailActivity) getActivity();
        }
        mBuilder = new SpannableStringBuilder();
        // The key must match the one written in newInstance.
        clueId = getArguments().getLong("clue_id");
        // Needs hostActivity to be set, so the host has to be a ClueDetailActivity when onCreate
        // runs.
        clue = hostActivity.getClue();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (lazyLoadListView == null) {
            // A view can have only one parent, so a reused list is first removed from the
            // container it was last attached to.
            lazyLoadListView = (LazyLoadListView) inflater.inflate(R.layout.fragment_clue_comment, null);
        } else if (lazyLoadListView.getParent() != null) {
            ((ViewGroup) lazyLoadListView.getParent()).removeView(lazyLoadListView);
        }

        // The adapter, its page loader and the first refresh are set up only once. Later view
        // recreations reuse the loaded rows instead of reloading them.
        if (adapter == null) {
            adapter = new CommentAdapter(getActivity(), lazyLoadListView);
            // Every page request reaches loadPageData with this size of 10.
            adapter.setPageSize(10);
            adapter.setPageLoader(new LazyLoadAdapter.LoadPageListener() {
                @Override
                public void onLoadPage(int pageIndex, int pageSize) {
                    loadPageData(pageIndex, pageSize);
                }
            });
            adapter.refresh();

            lazyLoadListView.setOnItemClickListener(mCommentItemClickListener);
        }
        return lazyLoadListView;
    }

    private AdapterView.OnItemClickListener mCommentItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            // Ignores taps that arrive before the adapter holds any items.
            if (adapter == null || adapter.getItems() == null) return;
            Object o = parent.getAdapter().getItem(position);
            if (o != null && o instanceof Comment) {
                mCurrComment = ((Comment) o);
                // The numeric commentUserId is turned into a string so it can be compared with the
                // logged-in user's string id; for example, 42 becomes "42".
                if (("" + (mCurrComment.commentUserId)).equals(App.getInstance().getUser().getId())) {
                    View view1 = getActivity().getLayoutInflater().
                            inflate(R.layout.dialog_my_comment_operation, null);
                    view1.findViewById(R.id.reply_comment).setOnClickListener(ClueCommentListFragment.this);
                    view1.findViewById(R.id.delete_comment).setOnClickListener(ClueCommentListFragment.this);
                    view1.findViewById(R.id.update_comment).setOnClickListener(ClueCommentListFragment.this);
                    view1.findViewById(R.id.cancel).setOnClickListener(ClueCommentListFragment.this);
                    // The edit option appears in the sheet for the user's own comments only when
                    // empowerState is exactly "1".
                    if (App.getInstance().getUser().getEmpowerState().equals("1")) {
                        view1.findViewById(R.id.update_comment).setVisibility(View.VISIBLE);
                    } else {
                        view1.findViewById(R.id.update_comment).setVisibility(View.GONE);
                    }
                    operationDialog = ActionSheetHelper.createActionSheet(getActivity(), view1);
                    operationDialog.show();
                } else if (App.getInstance().getUser().getEmpowerState().equals("1")) {
                    View view1 = getActivity().getLayoutInflater().
                            inflate(R.layout.dialog_my_comment_operation, null);
                    view1.findViewById(R.id.reply_comment).setOnClickListener(ClueCommentListFragment.this);
                    view1.findViewById(R.id.delete_comment).setOnClickListener(ClueCommentListFragment.this);
                    view1.findViewById(R.id.update_comment).setOnClickListener(ClueCommentListFragment.this);
                    view1.findViewById(R.id.cancel).setOnClickListener(ClueCommentListFragment.this);
                    view1.findViewById(R.id.delete_comment).setVisibility(View.GONE);
                    operationDialog = ActionSheetHelper.createActionSheet(getActivity(), view1);
                    operationDialog.show();
                } else {
                    // Users who are not empowered get no sheet for others' comments; the tap
                    // starts a reply directly.
                    hostActivity.setReplyComment(mCurrComment);
                }
            }
        }
    };

    /**
     * The id is copied and mCurrComment is cleared before the request, so the callback uses the
     * copied id even if another tap changes the field meanwhile.
     */
    private void deleteComment() {
        if (mCurrComment == null) return;
        final long commentId = mCurrComment.id;
        mCurrComment = null;
        ClueApi.updateCommentDelState(getActivity(), commentId, 0L, new GatewayCallback<BooleanResponse>() {
            @Override
            public void handleResponse(BooleanResponse response) {
                if (response.isSuccess() && response.response.getModule()) {
                    // The toast and host updates run only while the fragment is still attached,
                    // because they need its context and activity.
                    if (isAdded()) {
                        ToastUtil.showToast(getContext(), R.string.del_comment_success);
                        Attachment attachment = new Attachment();
                        // The event carries the clue id as a string and the deleted comment id.
                        attachment.informationId = String.valueOf(clueId);
                        attachment.commentId = commentId;
                        EventBus.getDefault().post(attachment);
                        // The host count goes down by one per successful delete, and the refresh
                        // then reloads the list from the first page.
                        hostActivity.updateCommentCount(-1);
                        hostActivity.postClueChanged();
                        if (adapter != null) {
                            adapter.refresh();
                        }
                    }
                } else {
                    ToastUtil.showToast(getActivity(), response.getErrorMessage());
                }
            }

            @Override
            public void onError(ApiException e) {
                super.onError(e);
                if (isAdded()) {
                    ToastUtil.showToast(getActivity(), e.getDescription());
                }
            }
        });
    }

    /**
     * Sends commentId with the values 0 and 1 to updateCommentShowStateAndType; on success it
     * follows the same event, count and refresh steps as deleteComment.
     */
    private void updateCommentShowSate() {
        if (mCurrComment == null) return;
        final long commentId = mCurrComment.id;
        mCurrComment = null;
        ClueApi.updateCommentShowStateAndType(getActivity(), commentId, 0, 1, new GatewayCallback<BooleanResponse>() {
            @Override
            public void handleResponse(BooleanResponse response) {
                if (response.isSuccess() && response.response.getModule()) {
                    ToastUtil.showToast(getActivity(), R.string.update_comment_success);
                    Attachment attachment = new Attachment();
                    attachment.informationId = String.valueOf(clueId);
                    attachment.commentId = commentId;
                    EventBus.getDefault().post(attachment);
                    hostActivity.updateCommentCount(-1);
                    hostActivity.postClueChanged();
                    if (adapter != null) {
                        adapter.refresh();
                    }
                } else {
                    ToastUtil.showToast(getActivity(), response.getErrorMessage());
                }
            }

            @Override
            public void onError(ApiException e) {
                super.onError(e);
                if (isAdded()) {
                    ToastUtil.showToast(getActivity(), e.getDescription());
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.reply_comment:
                // Each button dismisses the sheet first, before any action it starts.
                operationDialog.dismiss();
                // The reply is started 350 ms after the dismiss, and mCurrComment is read when the
                // runnable runs, not when the button was tapped.
                App.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hostActivity.setReplyComment(mCurrComment);
                    }
                }, 350);
                break;
            case R.id.delete_comment:
                operationDialog.dismiss();
                deleteComment();
                break;
            case R.id.update_comment:
                operationDialog.dismiss();
                updateCommentShowSate();
                break;
            case R.id.cancel:
                operationDialog.dismiss();
                break;
        }
    }

    /**
     * Does nothing before onCreateView has built the adapter or after the fragment is detached.
     */
    public void reloadData() {
        if (isAdded() && adapter != null) {
            adapter.refresh();
        }
    }

    public void setContent(TextView textView, String commentNickName, String contentText) {
        if (TextUtils.isEmpty(commentNickName)) {
            d.setText(getActivity(), textView, contentText, mBuilder);
        } else {
            if (mColorSpan == null) {
                mColorSpan = new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.theme_color));
            }
            String userName = getResources().getString(R.string.topic_reply_user, commentNickName);
            int startIndexNickName = userName.indexOf(commentNickName);
            mBuilder.clear();
            mBuilder.append(userName).append(contentText).setSpan(mColorSpan, startIndexNickName - 1, startIndexNickName + commentNickName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            d.setText(getActivity(), textView, mBuilder);
            textView.setText(mBuilder);
        }
    }

    /**
     * Builds the same coloured reply prefix as setContent, but as a new SpannableString with its
     * own span; a null nickname yields null.
     */
    private SpannableString getSpannableString(String commentNickName) {
        SpannableString spannableString = null;
        if (commentNickName != null) {
            String replyString = getActivity().getString(R.string.topic_reply_user, commentNickName);
            spannableString = new SpannableString(replyString);
            int userNameIndex = replyString.indexOf(commentNickName);
            spannableString.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.theme_color)),
                    userNameIndex - 1,
                    userNameIndex + commentNickName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    /**
     * The adapter supplies pageIndex and pageSize, and every outcome ends in exactly one call to
     * onDataLoaded or onLoadFailed.
     */
    private void loadPageData(int pageIndex, int pageSize) {
        ClueApi.loadInfoComments(getActivity(), clueId, 0L, pageIndex, pageSize, new GatewayCallback<CommentPageResponse>() {
            @Override
            public void handleResponse(CommentPageResponse response) {
                // rows is handed to the adapter only on success. A failed response shows the error
                // and calls onLoadFailed.
                if (response.isSuccess()) {
                    if (response.isSuccess()) {
                        adapter.onDataLoaded(response.response.getModule().rows);
                    } else {
                        adapter.onLoadFailed();
                    }
                } else {
                    ToastUtil.showToast(getActivity(), response.getErrorMessage());
                    adapter.onLoadFailed();
                }
            }

            @Override
            public void onError(ApiException e) {
                super.onError(e);
                // Network and API exceptions show their description and also mark the page as
                // failed.
                ToastUtil.showToast(getActivity(), e.getDescription());
                adapter.onLoadFailed();
            }
        });
    }

    /**
     * The clue id goes into the arguments under "clue_id", where onCreate reads it back.
     */
    public static ClueCommentListFragment newInstance(long clueId) {
        ClueCommentListFragment fragment = new ClueCommentListFragment();
        Bundle args = new Bundle();
        args.putLong("clue_id", clueId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Renders each comment row with a CommentViewHolder kept in the view's tag.
     */
    public class CommentAdapter extends LazyLoadAdapter<Comment> {

        public CommentAdapter(Context context, LazyLoadListView lazyLoadListView) {
            super(context, lazyLoadListView);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            Comment comment = getItem(position);
            CommentViewHolder holder;
            // A recycled view with no tag is inflated again, so a missing holder is never cast.
            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_comment, null);
                holder = new CommentViewHolder();
                holder.certifiedIcon = (ImageView) convertView.findViewById(R.id.v_icon);
                holder.nameView = (TextView) convertView.findViewById(R.id.comment_item_name);
                holder.timeView = (TextView) convertView.findViewById(R.id.comment_item_time);
                holder.replyView = (TextView) convertView.findViewById(R.id.comment_item_reply);
                holder.avatarView = (RemoteCircleImageView) convertView.findViewById(R.id.comment_item_icon);
                holder.spaceView = convertView.findViewById(R.id.view_space);
                holder.authorBadge = (ImageView) convertView.findViewById(R.id.conmet_item_icon);
                convertView.setTag(holder);
            } else {
                holder = (CommentViewHolder) convertView.getTag();
            }
            if (holder.spaceView != null) {
                holder.spaceView.setVisibility(View.VISIBLE);
            }
            // commentType 0 marks a plain comment, shown with commentDate and no prefix; any other
            // type is a reply, shown with replyDate and the replied-to nickname. Both dates are
            // numeric strings, so a non-numeric value makes Long.valueOf throw
            // NumberFormatException.
            if (comment.commentType == 0) {
                holder.timeView.setText(DateFormatUtil.formatDateTime(Long.valueOf(comment.commentDate).longValue()));
                setContent(holder.replyView, "", comment.contentText);
            } else {
                holder.timeView.setText(DateFormatUtil.formatDateTime(Long.valueOf(comment.replyDate).longValue()));
                setContent(holder.replyView, comment.replyNickName, comment.contentText);
            }
            String commentNickName = comment.commentNickName;
            // The formatted nickname is written back into the Comment, so the author check below
            // and later binds of this item see the formatted form.
            if (commentNickName != null) {
                commentNickName = StringUtil.formatNickName(commentNickName);
                comment.commentNickName = commentNickName;
            }
            holder.nameView.setText(commentNickName);
            if (comment.commentHeaderUrl != null) {
                holder.avatarView.setImageUri(comment.commentHeaderUrl);
            } else {
                holder.avatarView.setImageResource(R.drawable.icon_default_user_head);
            }
            Long certifiedType = comment.certifiedType;
            // A certifiedType that is null or not positive hides the certified icon.
            if (certifiedType != null && certifiedType > 0) {
                holder.certifiedIcon.setVisibility(View.VISIBLE);
            } else {
                holder.certifiedIcon.setVisibility(View.GONE);
            }

            //作者与评论者信息对比
            String commentNickName1 = comment.commentNickName;
            // The badge shows only when both nicknames are non-empty and equal; the commenter's
            // name has already been formatted, while the author's is compared as stored.
            String authorNickName = clue.information.nickName;
            if (StringUtil.isEmpty(commentNickName1)
                    || StringUtil.isEmpty(authorNickName)
                    || !commentNickName1.equals(authorNickName)) {
                holder.authorBadge.setVisibility(View.GONE);
            } else {
                holder.authorBadge.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

    /**
     * Caches a row's child views so rebinding a recycled row skips findViewById.
     */
    class CommentViewHolder {

        public ImageView certifiedIcon;
        public TextView nameView;
        public RemoteCircleImageView avatarView;
        public TextView timeView;
        public TextView replyView;
        public View spaceView;
        public ImageView authorBadge;
    }

    @Override
    public View getScrollableView() {
        // Returns null until onCreateView has run for the first time.
        return lazyLoadListView;
    }
}
