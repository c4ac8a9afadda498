/*
 * Shows a paged, pull-to-refresh list of notices for the current area, switched between two info
 * types by a two-button tab bar. PtrLazyAdapter drives the paging: refresh and load-more call back
 * into requestPage and onLoadPage, which both lead to one ClueApi request using the shared
 * mInfoType and the area's department number. The response either replaces or appends rows.
 * Tapping a row opens NoticeDetailActivity with that row's type and id, and onEventMainThread
 * removes the row whose id matches a Progress event.
 */
package com.aldelin.linkage.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.aldelin.linkage.App;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.InformationVo;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.InformationPageResponse;
import com.aldelin.linkage.event.Progress;
import com.aldelin.linkage.util.HtmlUtil;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.widget.list.PtrLazyAdapter;
import com.aldelin.mobilelibrary.widget.list.PtrLazyListView;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;

/**
 * 消息公告
 */
public class NoticeListActivity extends ActionBarActivity {

    private PtrLazyListView ptrLazyListView;
    private PtrLazyAdapter<InformationVo> adapter;
    /**
     * Holds the tab bar views; it reuses the row holder class and fills only its tab fields.
     */
    private NoticeViewHolder meHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_list);
        setTitle(R.string.module_propaganda);
        initView();
    }

    private void initView() {
        meHolder = new NoticeViewHolder();
        meHolder.lineOne = (TextView) findViewById(R.id.line1);
        meHolder.lineTwo = (TextView) findViewById(R.id.line2);
        meHolder.shiButton = (RadioButton) findViewById(R.id.shi_cout);
        meHolder.allButton = (RadioButton) findViewById(R.id.all_cout);
        meHolder.radioGroup = (RadioGroup) findViewById(R.id.group);
        meHolder.radioGroup.setOnCheckedChangeListener(mTabChangeListener);
        ptrLazyListView = (PtrLazyListView) findViewById(R.id.ptr_lazy_list_view);
        adapter = new NoticeListAdapter(this, ptrLazyListView);
        // This size is handed back to requestPage and onLoadPage as pageSize.
        adapter.setPageSize(15);
        adapter.setRequestListener(new PtrLazyAdapter.PtrPageRequestListener() {

            @Override
            public void requestPage(int pageNum, int pageSize) {
                // requestPage is the refresh path (rows replaced, empty state on failure);
                // onLoadPage is the next-page path (rows appended, load-failed state on failure).
                loadPageData(pageNum, pageSize, true);
            }

            @Override
            public void onLoadPage(int pageNum, int pageSize) {
                loadPageData(pageNum, pageSize, false);
            }
        });
        ptrLazyListView.setAdapter(adapter);
        // The first load uses mInfoType's initial value of 4, since no tab change has run yet.
        adapter.refresh();
        ptrLazyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the adapter's item list directly.
                InformationVo vo = adapter.getItems().get(position);
                NoticeDetailActivity.launch(NoticeListActivity.this, vo.information.infoType, vo.information.id);
            }
        });
    }

    private void loadPageData(final int pageIndex, int pageSize, final boolean isRefresh) {
        loadPublicPageData(pageIndex, pageSize, isRefresh);
    }

    /**
     * Info type sent with each page request. It starts at 4, and the tab listener switches it
     * between 4 and 1, refreshing after each switch so the list reloads for the new type.
     */
    long mInfoType = 4L;

    private void loadPublicPageData(int pageIndex, int pageSize, final boolean isRefresh) {
        // The department number is read from the app's area entity at each request, so a changed
        // area takes effect on the next refresh.
        ClueApi.loadNotices(this, mInfoType, App.getInstance().getAreaEntity().departmentNo, pageIndex, pageSize,
                new GatewayCallback<InformationPageResponse>() {
                    @Override
                    public void handleResponse(InformationPageResponse data) {
                        // Late responses for a finishing activity are ignored.
                        if (isFinishing()) return;
                        if (data.isSuccess()) {
                            onDataSuccess(data, isRefresh);
                        } else {
                            // A server-side failure toasts its message, then takes the same
                            // adapter path as a network error.
                            toastIfResumed(data.getErrorMessage());
                            onDataError(isRefresh);
                        }
                    }

                    @Override
                    public void onError(ApiException exception) {
                        // Network errors update only the adapter state; no toast is shown.
                        onDataError(isRefresh);
                    }
                });
    }

    private void onDataError(boolean isRefresh) {
        // A failed refresh puts the adapter in its empty state; a failed next page goes to the
        // adapter's load-failed state instead.
        if (isRefresh) {
            adapter.onRefreshEmpty();
        } else {
            adapter.onLoadFailed();
        }
    }

    private void onDataSuccess(InformationPageResponse data, boolean isRefresh) {
        if (data.isSuccess()) {
            // The module's total is passed to the adapter before the rows are applied.
            adapter.setTotalPages(data.response.getModule().total);
            // A refresh replaces all rows; any other load appends the new page to the current
            // ones.
            if (isRefresh) {
                adapter.refreshData(data.response.getModule().rows);
            } else {
                adapter.appendItems(data.response.getModule().rows);
            }
        } else {
            onDataError(isRefresh);
        }
    }

    /**
     * Serves two uses: the tab bar views for meHolder, and the title, message and image views for
     * each recycled row.
     */
    class NoticeViewHolder {
        RadioGroup radioGroup;
        TextView lineOne;
        TextView lineTwo;
        RadioButton shiButton;
        RadioButton allButton;
        /**
         * The three private fields below are filled only for list rows.
         */
        private TextView titleView;
        private TextView msgView;
        private ImageView imageView;
    }

    public class NoticeListAdapter extends PtrLazyAdapter<InformationVo> {

        public NoticeListAdapter(Context context, PtrLazyListView ptrLazyListView) {
            super(context, ptrLazyListView);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            InformationVo data = getItem(position);
            NoticeViewHolder holder;
            // A new row is inflated when no view is recycled or the recycled one carries no
            // holder; otherwise the holder is taken from the tag.
            if (convertView == null || convertView.getTag() == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_notice_list, null);
                holder = new NoticeViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.msgView = (TextView) convertView.findViewById(R.id.msg);
                holder.imageView = (ImageView) convertView.findViewById(R.id.image);
                convertView.setTag(holder);
            } else {
                holder = (NoticeViewHolder) convertView.getTag();
            }
            String title = data.information.title;
            // Titles over 30 characters keep their first 29 plus "...": a 40-character title shows
            // as 29 characters and three dots.
            if (title.length() > 30) {
                title = title.substring(0, 29) + "...";
            }
            holder.titleView.setText(title);
            // The preview is the body with HTML stripped and literal &nbsp; entities removed.
            holder.msgView.setText(HtmlUtil.stripHtml(data.information.contentText).replace("&nbsp;", ""));

            // Visibility is set on both branches because recycled rows keep the previous row's
            // state.
            if (TextUtils.isEmpty(data.information.contentImgs)) {
                holder.imageView.setVisibility(View.GONE);
            } else {
                holder.imageView.setVisibility(View.VISIBLE);
                // contentImgs is a comma-separated list, and only the first entry is shown:
                // "a.jpg,b.jpg" loads a.jpg, with a placeholder color while it loads.
                Glide.with(NoticeListActivity.this).load(data.information.contentImgs.split(",")[0])
                        .placeholder(R.color.default_image_bg).into(holder.imageView);
            }
            return convertView;
        }
    }

    private RadioGroup.OnCheckedChangeListener mTabChangeListener = new RadioGroup.OnCheckedChangeListener() {
        // Starts at 0, so the first real check always goes through; a repeat event for the same id
        // is ignored, which avoids a second refresh.
        private int lastCheckedId;

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (lastCheckedId == checkedId) return;
            lastCheckedId = checkedId;
            switch (checkedId) {
                case R.id.all_cout:
                    // mInfoType is set before refresh because the request reads it; this tab
                    // underlines lineOne and colors allButton.
                    mInfoType = 4;
                    adapter.refresh();
                    meHolder.lineOne.setBackgroundResource(R.color.underline_blue);
                    meHolder.lineTwo.setBackgroundResource(R.color.listview_divider_color);
                    meHolder.shiButton.setTextColor(getResources().getColor(R.color.gray_txt));
                    meHolder.allButton.setTextColor(getResources().getColor(R.color.underline_blue));
                    break;
                case R.id.shi_cout:
                    // The other tab uses type 1 and moves the underline and highlight to lineTwo
                    // and shiButton.
                    mInfoType = 1;
                    adapter.refresh();
                    meHolder.lineOne.setBackgroundResource(R.color.listview_divider_color);
                    meHolder.lineTwo.setBackgroundResource(R.color.underline_blue);
                    meHolder.shiButton.setTextColor(getResources().getColor(R.color.underline_blue));
                    meHolder.allButton.setTextColor(getResources().getColor(R.color.gray_txt));
                    break;
            }
        }
    };

    /**
     * Removes the row for a notice that its detail screen reported as deleted.
     */
    @Subscribe
    public void onEventMainThread(Progress progress) {
        if (adapter != null) {
            List<InformationVo> vos = adapter.getItems();
            InformationVo delVo = null;
            if (vos != null)
                for (InformationVo ilist : vos) {
                    // Matches on id only, ignoring infoType; if several rows match, the last one
                    // is kept.
                    if (ilist.information.id == progress.noticeId) {
                        delVo = ilist;
                    }
                }
            if (delVo != null) {
                // The item is removed from the list returned by getItems, then the adapter is told
                // to redraw.
                adapter.getItems().remove(delVo);
                adapter.notifyDataSetChanged();
            }
        }
    }

}
