/*
 * Shows feedback history as a paged, pull-to-refresh list. The adapter's request listener funnels
 * both refresh and next-page requests into loadPublicPageData, which calls the feedback list API
 * with user.getMobile(). The result goes to onDataSuccess or onDataError, and the isRefresh flag
 * picks whether rows replace or extend the list. Each row shows a time, the text and a replied
 * marker, and tapping a row's area opens the detail screen for that feedback id.
 */
package com.aldelin.linkage.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.HisFeedBack;
import com.aldelin.linkage.api.entity.HisFeedBackVo;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.HisFeedBackPageResponse;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.util.DateFormatter;
import com.aldelin.mobilelibrary.util.StringUtil;
import com.aldelin.mobilelibrary.widget.list.PtrLazyAdapter;
import com.aldelin.mobilelibrary.widget.list.PtrLazyListView;
import com.aldelin.mobilelibrary.widget.list.PtrLazyAdapter.PtrPageRequestListener;

public class HisFeedBackListActivity extends ActionBarActivity {
    private PtrLazyListView ptrLazyListView;

    /**
     * Binds HisFeedBackVo rows, reusing the holder stored in each recycled view's tag.
     */
    public class FeedBackAdapter extends PtrLazyAdapter<HisFeedBackVo> {
        public FeedBackAdapter(final Context context, final PtrLazyListView lazyListView) {
            super(context, lazyListView);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            HisFeedBackVo hisFeedsBackBo = getItem(position);
            FeedBackViewHolder viewHolder;
            // A recycled view without a tag is treated like a new one and inflated again.
            if (convertView == null || convertView.getTag() == null) {
                convertView = getLayoutInflater().inflate(R.layout.activity_list_his_feed_back_item, null);
                viewHolder = new FeedBackViewHolder();
                viewHolder.contentView = (TextView) convertView.findViewById(R.id.feedback_content);
                viewHolder.timeView = (TextView) convertView.findViewById(R.id.time);
                viewHolder.answerButton = (Button) convertView.findViewById(R.id.is_answer);
                viewHolder.replyLayout = (LinearLayout) convertView.findViewById(R.id.ll_feedback);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (FeedBackViewHolder) convertView.getTag();
            }
            HisFeedBack hisFeedBack = hisFeedsBackBo.userFeedBack;
            if (hisFeedBack != null) {

                viewHolder.timeView.setText(DateFormatter.format(hisFeedBack.createDate, "yyyy-MM-dd HH:mm"));
                viewHolder.contentView.setText(hisFeedBack.advice);
                String isAnswer = hisFeedBack.isReply;
                // An isReply of "1" shows the replied button and "0" hides it. Null, empty or any
                // other value leaves the view's current visibility as it is.
                if (!StringUtil.isEmpty(isAnswer) && isAnswer.equals("1")) {
                    //已回复
                    viewHolder.answerButton.setVisibility(View.VISIBLE);
                } else if (!StringUtil.isEmpty(isAnswer) && isAnswer.equals("0")) {
                    viewHolder.answerButton.setVisibility(View.GONE);
                }
            }

            // A new listener is created on every bind, so a recycled row opens the id of the row
            // it now shows. Without a userFeedBack, the id stays null.
            DetailClickListener detailClickListener = new DetailClickListener();
            if (hisFeedBack != null) {
                detailClickListener.setFeedBackId(hisFeedBack.id);
            }
            viewHolder.replyLayout.setOnClickListener(detailClickListener);

            return convertView;
        }
    }

    /**
     * Opens the detail screen for the id set on it.
     */
    class DetailClickListener implements View.OnClickListener {

        private String feedBackId;

        public void setFeedBackId(String feedBackId) {
            this.feedBackId = feedBackId;
        }

        @Override
        public void onClick(View v) {
            HisFeedBackListDetailActivity.start(HisFeedBackListActivity.this, feedBackId);
        }
    }

    class FeedBackViewHolder {
        TextView timeView;
        TextView contentView;
        Button answerButton;
        LinearLayout replyLayout;
    }

    /**
     * There is only one data source; clearData is passed on as the isRefresh flag.
     */
    private void loadPageData(final int page,
                              final int size,
                              boolean clearData) {
        loadPublicPageData(page, size, clearData);
    }

    private void loadPublicPageData(final int page,
                                    final int size,
                                    final boolean isRefresh) {
        ClueApi.loadFeedbackList(this, user.getMobile(), page, size, new GatewayCallback<HisFeedBackPageResponse>() {
            @Override
            public void handleResponse(HisFeedBackPageResponse response) {
                // Responses that arrive while the activity is finishing are dropped, so the
                // adapter is not touched.
                if (isFinishing()) return;
                if (response.isSuccess()) {
                    onDataSuccess(response, isRefresh);
                } else {
                    toastIfResumed(response.getErrorMessage());
                    onDataError(isRefresh);
                }
            }

            @Override
            public void onError(ApiException e) {
                // Network failures only reach onDataError, without a toast.
                onDataError(isRefresh);
            }
        });

    }

    /**
     * A failed refresh shows the adapter's empty state, and a failed next-page load is reported as
     * a load failure.
     */
    private void onDataError(final boolean isRefresh) {
        if (isRefresh) {
            adapter.onRefreshEmpty();
        } else {
            adapter.onLoadFailed();
        }
    }

    /**
     * On refresh the rows replace the list; on later pages they are appended.
     */
    private void onDataSuccess(HisFeedBackPageResponse response, final boolean isRefresh) {
        if (response.isSuccess()) {
            if (isRefresh) {
                adapter.refreshData(response.response.getModule().rows);
            } else {
                adapter.appendItems(response.response.getModule().rows);
            }
        } else {
            onDataError(isRefresh);
        }
    }

    private PtrLazyAdapter<HisFeedBackVo> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        needSession();
        setContentView(R.layout.activity_list_his_feed_back);

        setTitle(R.string.feed_back);

        ptrLazyListView = (PtrLazyListView) findViewById(R.id.ptr_lazy_list_view);
        adapter = new FeedBackAdapter(this, ptrLazyListView);
        // Sets the page size to ten rows; the adapter hands this value to the request callbacks as
        // size.
        adapter.setPageSize(10);
        // requestPage reloads from the start with isRefresh true, and onLoadPage appends the next
        // page with isRefresh false.
        adapter.setRequestListener(new PtrPageRequestListener() {
            @Override
            public void requestPage(int page, int size) {
                loadPageData(page, size, true);
            }

            @Override
            public void onLoadPage(int page, int size) {
                loadPageData(page, size, false);
            }
        });
        ptrLazyListView.setAdapter(adapter);
        adapter.refresh();
    }
}
