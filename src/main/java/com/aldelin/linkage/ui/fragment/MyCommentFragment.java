/*
 * Lists the current user's own comments, either on clues (type 0) or on topics (type 5), with
 * pull-to-refresh and paging. The type is set through asClueComment or asTopicComment before
 * creation, read in onCreate, and then chooses the load, delete and navigation calls and the
 * source label. A tap opens the comment in its clue or topic. When the commented information is
 * marked deleted, the tap instead shows a notice and deletes the comment on the server. Two
 * EventBus events remove comments from the list: Attachment removes one directly, and Stats flags
 * one and asks the server to delete it. Each row shows the comment, with a highlighted reply
 * prefix for replies, and a highlighted source line.
 */
package com.aldelin.linkage.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.Comment;
import com.aldelin.linkage.api.response.BooleanResponse;
import com.aldelin.linkage.api.response.CommentPageResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.event.Attachment;
import com.aldelin.linkage.event.Stats;
import com.aldelin.linkage.ui.activity.ClueDetailActivity;
import com.aldelin.linkage.ui.activity.TopicCommentActivity;
import com.aldelin.linkage.util.CollectionUtil;
import com.aldelin.linkage.util.DateFormatUtil;
import com.aldelin.linkage.util.ToastUtil;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.util.NetworkUtil;
import com.aldelin.mobilelibrary.widget.list.PtrLazyAdapter;
import com.aldelin.mobilelibrary.widget.list.PtrLazyListView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 我的评论
 */
public class MyCommentFragment extends BaseFragment {

    private CommentAdapter adapter;
    /**
     * Holds 0 for clue comments or 5 for topic comments. For any other value, loading still runs,
     * but taps, deletion and the source label do nothing.
     */
    private int mInfoType;
    private PtrLazyListView mListView;

    /**
     * 以线索评论类型创建
     */
    public void asClueComment() {
        Bundle args = new Bundle();
        args.putInt("type", 0);
        setArguments(args);
    }
    /**
     * 以话题评论类型创建
     */
    public void asTopicComment () {
        Bundle args = new Bundle();
        args.putInt("type", 5);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing "type" key falls back to 0, but getArguments() returns null if neither as...
        // method was called, and this line then throws.
        mInfoType = getArguments().getInt("type", 0);
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_top, container, false);
        mListView = (PtrLazyListView) view.findViewById(R.id.ptr_lazy_list_view);
        // The listener reads adapter, which initAdapter assigns on the next line before any click
        // can arrive.
        mListView.setOnItemClickListener(mItemClickListener);
        initAdapter();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
    /**
     * 响应点击事件，若信息已删除（inforDelState为1），则提示并删除该条评论，否则打开详情
     */
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // A value of 1 in inforDelState means the commented information has been deleted. In
            // that case the comment itself is removed instead of being opened.
            if (((Comment) adapter.getItem(i)).inforDelState == 1L) {
                ToastUtil.showToast(getActivity(), getString(R.string.info_deleted_remind));
                deleteComment((Comment) adapter.getItem(i));
            } else {
                // 0：线索，5：话题
                if (mInfoType == 0) {
                    ClueDetailActivity.launch(getActivity(), null, String.valueOf(((Comment) adapter.getItem(i)).informationId), false,
                            true, 0L, ((Comment) adapter.getItem(i)).id);
                } else if (mInfoType == 5){
                    TopicCommentActivity.start(getActivity(),null,((Comment) adapter.getItem(i)).informationId, false,
                            0L,((Comment) adapter.getItem(i)).id);
                }
            }
        }
    };

    /**
     * Sends the delete request for the fragment's type; any other type sends nothing. The comment
     * leaves the list only when the server reports success and the module value is true. Removal
     * is by object, so the exact instance passed in must still be in the adapter's list.
     */
    private void deleteComment(final Comment comment) {
        if (mInfoType == 0) {
            ClueApi.updateCommentDelState(getActivity(), comment.id, mInfoType, new GatewayCallback<BooleanResponse>() {
                @Override
                public void handleResponse(BooleanResponse response) {
                    // The update is skipped when isFinishing() is true, so a response that arrives
                    // late does not change the list.
                    if (isFinishing()) return;
                    if (response.isSuccess() && response.response.getModule()) {
                        adapter.getItems().remove(comment);
                        adapter.notifyDataSetChanged();
                    } else {
                        ToastUtil.showToast(getActivity(), response.getErrorMessage());
                    }
                }

                @Override
                public void onError(ApiException e) {
                    // An offline device gets the network-unavailable message instead of the
                    // exception's description.
                    if (!NetworkUtil.isNetworkAvailable(getActivity())) {
                        ToastUtil.showToast(getActivity(), R.string.errcode_network_unavailable);
                    } else {
                        ToastUtil.showToast(getActivity(), e.getDescription());
                    }
                }
            });
        } else if (mInfoType == 5) {
            ClueApi.deleteCasualTalkCommentDelState(getActivity(), comment.id, mInfoType, new GatewayCallback<BooleanResponse>() {
                @Override
                public void handleResponse(BooleanResponse response) {
                    if (isFinishing()) return;
                    if (response.isSuccess() && response.response.getModule()) {
                        adapter.getItems().remove(comment);
                        adapter.notifyDataSetChanged();
                    } else {
                        ToastUtil.showToast(getActivity(), response.getErrorMessage());
                    }
                }

                @Override
                public void onError(ApiException e) {
                    if (!NetworkUtil.isNetworkAvailable(getActivity())) {
                        ToastUtil.showToast(getActivity(), R.string.errcode_network_unavailable);
                    } else {
                        ToastUtil.showToast(getActivity(), e.getDescription());
                    }
                }
            });
        }

    }

    private void initAdapter() {
        adapter = new CommentAdapter(getActivity(), mListView);
        mListView.setAdapter(adapter);
        // requestPage refreshes, so the rows are replaced. onLoadPage loads the next page, so the
        // rows are appended.
        adapter.setRequestListener(new PtrLazyAdapter.PtrPageRequestListener() {
            @Override
            public void requestPage(int page, int pageSize) {
                loadData(page, pageSize, true);
            }

            @Override
            public void onLoadPage(int page, int pageSize) {
                loadData(page, pageSize, false);

            }
        });
        adapter.refresh();
    }

    /**
     * The fragment's type picks the comment kind on the server side. Success hands the rows to the
     * adapter, and failure shows a toast and goes through onDataError.
     */
    private void loadData(final int page, final int pageSize, final boolean isRefresh) {
        ClueApi.loadMyComments(null, mInfoType, page, pageSize, new GatewayCallback<CommentPageResponse>() {
            public void handleResponse(CommentPageResponse response) {
                if (isFinishing()) return;
                if (response.isSuccess()) {
                    if (isRefresh) {
                        adapter.refreshData(response.response.getModule().rows);
                    } else {
                        adapter.onDataLoaded(response.response.getModule().rows);
                    }
                } else {
                    ToastUtil.showToast(getActivity(), response.getErrorMessage());
                    onDataError(isRefresh);
                }
            }

            @Override
            public void onError(ApiException e) {
                super.onError(e);
                ToastUtil.showToast(getActivity(), e.getDescription());
                onDataError(isRefresh);
            }
        });
    }

    /**
     * A failed refresh leaves the adapter's empty state, and a failed next page marks only the
     * load-more as failed.
     */
    private void onDataError(boolean isRefresh) {
        if (isRefresh) {
            adapter.onRefreshEmpty();
        } else {
            adapter.onLoadFailed();
        }
    }

    @Subscribe
    public void onEventMainThread(Attachment event) {
        if (adapter == null) return;
        List<Comment> items = adapter.getItems();
        if (CollectionUtil.isEmpty(items)) return;
        Comment comment = null;
        for (Comment item : items) {
            // The information id comes as a decimal string; a non-numeric one throws
            // NumberFormatException. Only the first match is removed.
            if (item.informationId == Long.parseLong(event.informationId) && item.id == event.commentId) {
                comment = item;
                break;
            }
        }
        if (null != comment) {
            adapter.getItems().remove(comment);
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void onEventMainThread(Stats stats) {
        // The info type, the information id and the comment id are the keys.
        if (mInfoType == stats.infoType) {
            if (adapter == null) return;
            List<Comment> items = adapter.getItems();
            Comment comment = null;
            if (!CollectionUtil.isEmpty(items)) {
                for (Comment item : items) {
                    if (item.informationId == stats.informationId && item.id == stats.commentId) {
                        comment = item;
                        comment.inforDelState = 1L;
                    }
                }
            }
            if (null != comment) {
                // The server delete starts first, but the row is removed from the list at once
                // instead of waiting for the reply. A later successful reply then removes an
                // object that is already gone, which leaves the list unchanged.
                deleteComment(comment);
                adapter.getItems().remove(comment);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * One highlight span and one SpannableStringBuilder are shared by all rows. The builder is
     * cleared before each reuse, so every row's text is rebuilt from scratch.
     */
    private class CommentAdapter extends PtrLazyAdapter<Comment> {

        private ForegroundColorSpan highlightSpan;
        private SpannableStringBuilder spannableBuilder;

        public CommentAdapter(Context context, PtrLazyListView listView) {
            super(context, listView);
            this.highlightSpan = new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.theme_color));
            spannableBuilder = new SpannableStringBuilder();
        }

        /**
         * 设置评论内容
         * @param textView 显示评论的TextView
         * @param replyNickName 被回复人的昵称
         * @param content 评论内容
         */
        private void setContentText(TextView textView,String replyNickName, String content) {

            if(TextUtils.isEmpty(replyNickName)){
                com.keyboard.d.d.setText(getActivity(), textView, content, spannableBuilder);
                return;
            }
            String replyText = getResources().getString(R.string.topic_reply_user,replyNickName);
            int nickNameStart = replyText.indexOf(replyNickName);
            spannableBuilder.clear();
            spannableBuilder.append(replyText);
            spannableBuilder.append(content);
            spannableBuilder.setSpan(highlightSpan, nickNameStart-1, (nickNameStart + replyNickName.length()),  Spanned
                    .SPAN_INCLUSIVE_EXCLUSIVE);
            com.keyboard.d.d.setText(getActivity(), textView, spannableBuilder);
            textView.setText(spannableBuilder);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Comment comment = getItem(position);
            CommentViewHolder holder;
            if (convertView != null && convertView.getTag() != null) {
                holder = (CommentViewHolder) convertView.getTag();
            } else {
                holder = new CommentViewHolder();
                convertView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.item_my_comment, null);
                holder.contentView = (TextView) convertView.findViewById(R.id.content1);
                holder.infoView = (TextView) convertView.findViewById(R.id.content2);
                holder.timeView = (TextView) convertView.findViewById(R.id.time);
                convertView.setTag(holder);
            }
            //commentType: 0：直接评论，其他：对评论的回复
            if(comment.commentType == 0L){
                //直接评论
                holder.timeView.setText(DateFormatUtil.formatDateMinute(comment.commentDate));
                // A direct comment (type 0) shows its comment date and plain content. Any other
                // type is a reply and shows the reply date with the highlighted reply prefix.
                com.keyboard.d.d.setText(getActivity(),holder.contentView,comment.contentText,spannableBuilder);
            }else{
                holder.timeView.setText(DateFormatUtil.formatDateMinute(comment.replyDate));
                setContentText(holder.contentView,comment.replyNickName,comment.contentText);
            }

            // The same builder is cleared here and reused for the info line, after the content
            // line has been set.
            spannableBuilder.clear();
            String source = null;
            if (mInfoType == 0) {
                source = getString(R.string.clue_source);
            } else if (mInfoType == 5) {
                source = getString(R.string.topic_source);
            }
            // The source label for the fragment's type is highlighted at the start of the line.
            // When there is no label, for example with another type, the line holds only the
            // information text.
            if (!TextUtils.isEmpty(source)) {
                spannableBuilder.append(source);
                spannableBuilder.setSpan(highlightSpan, 0, source.length(), Spanned
                        .SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Only topic rows pass the text through com.keyboard.d.d.setText. Every row then gets
            // the builder as its info text, so an empty inforContent leaves just the label.
            if (!TextUtils.isEmpty(comment.inforContent)) {
                spannableBuilder.append(comment.inforContent);
                if (mInfoType == 5) {
                    com.keyboard.d.d.setText(getActivity(), holder.infoView, spannableBuilder);
                }
            }
            holder.infoView.setText(spannableBuilder);
            return convertView;
        }
    }

    class CommentViewHolder {
        public TextView contentView;
        public TextView infoView;
        public TextView timeView;
    }
}
