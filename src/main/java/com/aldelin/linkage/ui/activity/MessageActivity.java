/*
 * Shows the current user's message centre as a paged, pull-to-refresh list. initView attaches a
 * MessageAdapter and sends both refresh and load-more requests through loadPageData to
 * ClueApi.loadUmMessages, whose rows are fed back into the adapter or turned into empty or failed
 * states. Tapping a row marks it read on the server and then locally, then either opens the
 * related clue, topic or feedback screen or, if its target is flagged deleted, removes the row and
 * deletes the message. A Stats event removes a matching row the same way. All these paths share
 * the adapter's item list as the local copy of the messages.
 */
package com.aldelin.linkage.ui.activity;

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
import android.widget.TextView;

import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.Information;
import com.aldelin.linkage.api.entity.MessageBean;
import com.aldelin.linkage.api.response.BooleanResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.MessagePageResponse;
import com.aldelin.linkage.event.Selection2;
import com.aldelin.linkage.event.Stats;
import com.aldelin.linkage.util.CollectionUtil;
import com.aldelin.linkage.util.DateFormatUtil;
import com.aldelin.linkage.util.ToastUtil;
import com.aldelin.linkage.widget.RemoteCircleImageView;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.util.NetworkUtil;
import com.aldelin.mobilelibrary.widget.list.PtrLazyAdapter;
import com.aldelin.mobilelibrary.widget.list.PtrLazyListView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 系统消息列表页面
 */
public class MessageActivity extends ActionBarActivity {
    private PtrLazyListView ptrLazyListView;
    private PtrLazyAdapter<MessageBean> adapter;

    /**
     * Asks the server to delete a message; the response is not inspected, so callers remove the
     * row from the adapter themselves whatever the outcome.
     */
    private void deleteMessage(long id) {
        ClueApi.deleteMessage(null, id, new GatewayCallback<BooleanResponse>() {
            @Override
            public void handleResponse(BooleanResponse response) {

            }
        });
    }

    private void initView() {
        ptrLazyListView = (PtrLazyListView) findViewById(R.id.ptr_lazy_list_view);
        adapter = new MessageAdapter(this, ptrLazyListView);
        // Page size 10 is handed to the adapter, which passes it back into requestPage and
        // onLoadPage.
        adapter.setPageSize(10);
        // requestPage is the pull-to-refresh path and onLoadPage the load-more path; the boolean
        // passed on decides whether loaded rows replace or extend the list.
        adapter.setRequestListener(new PtrLazyAdapter.PtrPageRequestListener() {
            @Override
            public void requestPage(int startPage, int pageSize) {
                loadPageData(startPage, pageSize, true);
            }

            @Override
            public void onLoadPage(int startPage, int pageSize) {
                loadPageData(startPage, pageSize, false);
            }
        });
        ptrLazyListView.setAdapter(adapter);
        // refresh triggers the first page request right after the adapter is attached to the list.
        adapter.refresh();
    }

    private void loadPageData(int startPage, int pageSize, boolean isRefresh) {
        loadPublicPageData(startPage, pageSize, isRefresh);
    }

    /**
     * 加载分页数据到adapter中
     */
    private void loadPublicPageData(final int startPage, int pageSize, final boolean isRefresh) {
        // The user id comes from the inherited user field and startPage selects the page; the
        // callback can arrive after the activity starts finishing, hence the isFinishing checks.
        ClueApi.loadUmMessages(null, user.getId(), startPage, 0 ,"", new GatewayCallback<MessagePageResponse>() {
            @Override
            public void handleResponse(MessagePageResponse response) {
                if(response.isSuccess()){

                    // Every successful load posts a Selection2 with unreadCount 0 on the EventBus.
                    Selection2 selection2 = new Selection2();
                    selection2.unreadCount = 0;
                    EventBus.getDefault().post(selection2);

                    // isFinishing guards keep a late response from touching the adapter of an
                    // activity that is closing.
                    if (!isFinishing()) {
                        onDataSuccess(response, isRefresh);
                    }
                }else{
                    // A failed response shows a toast and resolves the list's loading state
                    // through onDataError.
                    ToastUtil.showToast(MessageActivity.this, response.getErrorMessage());
                    if (!isFinishing()) {
                        onDataError(isRefresh);
                    }
                }
            }

            @Override
            public void onError(ApiException e) {
                if (!isFinishing()) {
                    onDataError(isRefresh);
                }
            }
        });
    }

    /**
     * 已读消息
     */
    private void messageRead(final long id) {
        // Skipped for non-positive ids and when offline; the local row is flagged read only after
        // the server confirms, so a failed call leaves its unread icon showing.
        if (id > 0 && NetworkUtil.isNetworkAvailable(MessageActivity.this)) {
            ClueApi.updateMessageRead(null, id, new GatewayCallback<BooleanResponse>() {
                @Override
                public void handleResponse(BooleanResponse response) {
                    if (!isFinishing() && response.isSuccess()) {
                        updateMessageRead(id);
                    }
                }
            });
        }
    }

    /**
     * On refresh a failure is shown as an empty list; on load-more the adapter is told the extra
     * page failed, keeping rows already loaded.
     */
    private void onDataError(boolean isRefresh) {
        if (isRefresh) {
            adapter.onRefreshEmpty();
        } else {
            adapter.onLoadFailed();
        }
    }

    private void onDataSuccess(MessagePageResponse response, boolean isRefresh) {
        // Rows from the response module replace the list on refresh and are appended otherwise; an
        // unsuccessful response falls back to onDataError.
        if (response.isSuccess()) {
            if (isRefresh) adapter.refreshData(response.response.getModule().rows);
            else adapter.onDataLoaded(response.response.getModule().rows);
        } else {
            onDataError(isRefresh);
        }
    }

    /**
     * 更新消息已读
     *
     * @param id 消息id
     */
    private void updateMessageRead(long id) {
        // Linear search by message id; only the first match is flagged and the list is redrawn
        // once so its unread icon hides. No match changes nothing.
        if (adapter.getItems() == null) return;
        for (MessageBean bean : adapter.getItems()) {
            if (bean.id == id) {
                bean.isRead = 1;
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);
        needSession();
        setTitle(R.string.message_center);
        initView();
    }


    /**
     * Binds MessageBean rows in three styles chosen by messageType and infoType, and serves as the
     * click listener for every row view it returns.
     */
    public class MessageAdapter extends PtrLazyAdapter<MessageBean> implements View.OnClickListener {
        /**
         * 消息标题前缀样式
         */
        private ForegroundColorSpan titleColorSpan;
        /**
         * One builder is reused across rows, so it is cleared before each row's second line is
         * built.
         */
        private SpannableStringBuilder spannableBuilder;

        public MessageAdapter(Context context, PtrLazyListView listView) {
            super(context, listView);
            titleColorSpan = new ForegroundColorSpan(ContextCompat.getColor(MessageActivity.this, R.color.theme_color));
            spannableBuilder = new SpannableStringBuilder();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MessageBean bean = items.get(position);
            MessageViewHolder holder = null;
            // A recycled view without a holder tag is treated as new and re-inflated, so the cast
            // in the else branch never receives null.
            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(MessageActivity.this).inflate(R.layout.item_message, null);
                holder = new MessageViewHolder();
                holder.avatarView = (RemoteCircleImageView) convertView.findViewById(R.id.user_head);
                holder.authenticationIcon = convertView.findViewById(R.id.user_authentication);
                holder.unreadIcon = convertView.findViewById(R.id.msg_unread_icon);
                holder.nameView = (TextView) convertView.findViewById(R.id.user_name);
                holder.timeView = (TextView) convertView.findViewById(R.id.time);
                holder.statusView = (TextView) convertView.findViewById(R.id.status);
                holder.contentView = (TextView) convertView.findViewById(R.id.content1);
                holder.contentView2 = (TextView) convertView.findViewById(R.id.content2);
                convertView.setTag(holder);
            } else {
                holder = (MessageViewHolder) convertView.getTag();
            }

            // Official replies show the info content on the first line and the reply on the
            // second; the status label is filled in but kept hidden.
            if (MessageBean.MESSAGE_TYPE_ORG.equals(bean.messageType)) {
                holder.avatarView.setImageResource(R.drawable.msgcenter_icon_office);
                holder.authenticationIcon.setVisibility(View.GONE);
                holder.nameView.setText(R.string.offical_reply);
                holder.contentView.setSelected(true);
                holder.contentView.setText(bean.infoContent);
                holder.contentView2.setText(bean.content);
                holder.statusView.setVisibility(View.GONE);
                holder.statusView.setText(Information.getStateStringRes(bean.infoState));
                holder.statusView.setBackgroundColor(ContextCompat.getColor(MessageActivity.this, Information.getStateColorRes(bean.infoState)));
            } else if (MessageBean.MESSAGE_TYPE_SYSTEM.equals(bean.messageType) || MessageBean.COMMENT_TYPE_FEEDBACK == (bean.infoType)) {
                holder.avatarView.setImageResource(R.drawable.clue_to_topic_notice);
                holder.authenticationIcon.setVisibility(View.GONE);
                holder.nameView.setText(R.string.system_message);
                holder.contentView.setSelected(false);
                holder.contentView.setText(bean.content);
                holder.contentView2.setText(bean.infoContent);
                holder.statusView.setVisibility(View.GONE);
            } else {
                // User comments: an empty header URL falls back to the default head icon, and the
                // certification badge shows only when certifiedType is positive.
                if (TextUtils.isEmpty(bean.headerUrl)) {
                    holder.avatarView.setImageResource(R.drawable.icon_default_user_head);
                } else {
                    holder.avatarView.setImageUri(bean.headerUrl);
                }
                if(bean.certifiedType>0){
                    holder.authenticationIcon.setVisibility(View.VISIBLE);
                }else {
                    holder.authenticationIcon.setVisibility(View.GONE);
                }
                holder.nameView.setText(bean.nickName);
                holder.contentView.setSelected(false);
                com.keyboard.d.d.setText(MessageActivity.this,holder.contentView,bean.content,spannableBuilder);
                // Clearing here discards what the builder held, so the second line is built from
                // empty.
                spannableBuilder.clear();

                // The prefix depends on infoType 0 or 5 and on commentType; any other combination
                // leaves it null and the line shows infoContent alone.
                String prefix = null;
                if (bean.infoType == 0) {
                    if (bean.commentType == MessageBean.COMMENT_TYPE_COMMENT) {
                        prefix = getString(R.string.clue_reply_my_clue);
                    } else if (bean.commentType == MessageBean.COMMENT_TYPE_REPLY) {
                        prefix = getString(R.string.clue_reply_my_comment);
                    }
                } else if (bean.infoType == 5) {
                    if (bean.commentType == MessageBean.COMMENT_TYPE_COMMENT) {
                        prefix = getString(R.string.topic_reply_my_topic);
                    } else if (bean.commentType == MessageBean.COMMENT_TYPE_REPLY) {
                        prefix = getString(R.string.topic_reply_my_comment);
                    }
                }

                if (!TextUtils.isEmpty(prefix)) {
                    spannableBuilder.append(prefix);
                    // The colour span covers only the prefix: a 6-character prefix gives span
                    // 0..6, and being exclusive at both ends it does not spread to the infoContent
                    // appended next.
                    spannableBuilder.setSpan(titleColorSpan, 0, prefix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                spannableBuilder.append(bean.infoContent);
                if (bean.infoType == 5) {
                    com.keyboard.d.d.setText(MessageActivity.this, holder.contentView2, spannableBuilder);
                }

                holder.contentView2.setText(spannableBuilder);
                holder.statusView.setVisibility(View.GONE);
            }

            holder.timeView.setText(DateFormatUtil.formatDateMinute(bean.createDate));

            // Any isRead value other than 1 counts as unread.
            if (bean.isRead == 1) {
                holder.unreadIcon.setVisibility(View.GONE);
            } else {
                holder.unreadIcon.setVisibility(View.VISIBLE);
            }

            // The position is stored under R.id.position, separate from the holder tag, so onClick
            // can find the bean from the tapped view.
            convertView.setTag(R.id.position, position);
            convertView.setOnClickListener(this);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // Reads the position stored in getView and looks up the bean in the current items.
            int position = (Integer) v.getTag(R.id.position);
            final MessageBean bean = adapter.getItems().get(position);
            // Rows without a positive information id or message id do nothing on tap, not even
            // being marked read.
            if (bean.informationId <= 0 || bean.id <= 0) return;
            // The read request runs in the background; the local flag changes only in its success
            // callback.
            if (bean.isRead != 1) messageRead(bean.id);

            // The feedback branch does not return, so the deleted-state check below still runs for
            // feedback rows.
            if (MessageBean.COMMENT_TYPE_FEEDBACK == (bean.infoType)) {
                HisFeedBackListDetailActivity.start(MessageActivity.this, String.valueOf(bean.informationId));
            }

            if (bean.inforDelState == 0) {//为0则是没有删除
                if (bean.infoType == 0) {
                    ClueDetailActivity.launch(MessageActivity.this, null, String.valueOf(bean.informationId), false, MessageBean.MESSAGE_TYPE_COMMENT.equals(bean.messageType), bean.id, 0);
                } else if (bean.infoType == 5) {
                    TopicCommentActivity.start(MessageActivity.this, null, bean.informationId, false, bean.id, 0);
                }
            } else {//为1则是已删除
                toastIfResumed(R.string.info_deleted_remind);
                // The row is removed locally first, then the server delete is sent without waiting
                // for its result.
                adapter.getItems().remove(bean);
                adapter.notifyDataSetChanged();
                deleteMessage(bean.id);
            }
        }
    }

    /**
     * The information id and the message id find the row whose target was deleted.
     */
    @Subscribe
    public void onEventMainThread(Stats stats) {
        // Acts only once the adapter exists and holds items; the first row matching both ids is
        // flagged deleted, deleted on the server and removed from the list, while no match leaves
        // everything unchanged.
        if (adapter != null) {
            MessageBean bean = null;
            List<MessageBean> list = adapter.getItems();
            if (CollectionUtil.isEmpty(list)) {
                return;
            }
            for (MessageBean b : list) {
                if (b.informationId == stats.informationId && b.id == stats.messageId) {
                    b.inforDelState = 1;
                    bean = b;
                    break;
                }
            }
            if (bean != null) {
                deleteMessage(bean.id);
                adapter.getItems().remove(bean);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Caches a row's child views so getView can rebind a recycled row without repeated
     * findViewById calls.
     */
    class MessageViewHolder {
        RemoteCircleImageView avatarView;
        View authenticationIcon;
        View unreadIcon;
        TextView nameView;
        TextView timeView;
        TextView statusView;
        TextView contentView;
        TextView contentView2;
    }
}
