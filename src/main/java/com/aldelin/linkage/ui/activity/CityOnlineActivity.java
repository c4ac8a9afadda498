/*
 * Shows a paged, pull-to-refresh list of notices for the current area's department and opens a
 * detail screen when a row is tapped. The adapter asks for pages through its listener: requestPage
 * and onLoadPage both go to loadPageData with a refresh flag, which the API callback uses to pick
 * refreshData or onDataLoaded on success and onRefreshEmpty or onLoadFailed on failure. Each row
 * shows a shortened title, either the first attached image or a video icon, and the publish date.
 */
package com.aldelin.linkage.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.aldelin.linkage.App;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.InformationVo;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.InformationPageResponse;
import com.aldelin.linkage.widget.RemoteImageView;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.widget.list.PtrLazyAdapter;
import com.aldelin.mobilelibrary.widget.list.PtrLazyListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 创城在线
 */
public class CityOnlineActivity extends ActionBarActivity {
    /**
     * The adapter owns the loaded rows. Item clicks read them back through getItems.
     */
    private PtrLazyAdapter<InformationVo> adapter;
    private PtrLazyListView ptrLazyListView;

    /**
     * Only used to seed the adapter with an empty list. It is never filled.
     */
    private List<InformationVo> mDataSource = new ArrayList<InformationVo>();

    private void loadPageData(int pageNum, int pageSize, boolean refresh) {
        loadPublicPageData(pageNum, pageSize, refresh);
    }

    /**
     * departmentNo is read from the App's area entity on every request, so a changed area takes
     * effect on the next page load.
     */
    private void loadPublicPageData(final int pageNum, int pageSize, final boolean refresh) {
        ClueApi.loadNotices(this, 10L, App.getInstance().getAreaEntity().departmentNo, pageNum, pageSize, new GatewayCallback<InformationPageResponse>() {
            @Override
            public void handleResponse(InformationPageResponse response) {
                // A reply that arrives after finishing is dropped, and the adapter is left as it
                // is.
                if (isFinishing()) {
                    return;
                }
                if (response.isSuccess()) {
                    onDataSuccess(response, refresh);
                } else {
                    // When the response fails, a toast is shown and the adapter is told,
                    // as on the onError path.
                    toastIfResumed(response.getErrorMessage());
                    onDataError(refresh);
                }
            }

            @Override
            public void onError(ApiException exception) {
                // Unlike a failed response, a transport error shows no toast and only updates the
                // adapter's state.
                onDataError(refresh);
            }
        });
    }


    /**
     * A failed refresh shows the empty state, while a failed load-more marks the footer as failed
     * so it can be retried.
     */
    private void onDataError(boolean refresh) {
        if (refresh) {
            adapter.onRefreshEmpty();
        } else {
            adapter.onLoadFailed();
        }
    }

    private void onDataSuccess(InformationPageResponse response, boolean refresh) {
        // On success, rows replace the list on refresh and are appended on load-more.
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


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("创城在线");
        setContentView(R.layout.activity_online);
        ptrLazyListView = (PtrLazyListView) findViewById(R.id.ptr_lazy_list_view);
        adapter = new InformationAdapter(this, ptrLazyListView);
        // Each page asks for 15 rows; requestPage refreshes the list and onLoadPage appends.
        adapter.setPageSize(15);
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
        ptrLazyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is used directly as the index into the adapter's items.
                InformationVo item = (InformationVo) adapter.getItems().get(position);
                NoticeDetailActivity.launch(CityOnlineActivity.this, item.information.infoType, item.information.id);
            }
        });
        // Seeds the adapter with the empty local list before refresh starts the first page load.
        adapter.refreshData(mDataSource);
        adapter.refresh();
    }


    public class InformationAdapter extends PtrLazyAdapter<InformationVo> {

        public InformationAdapter(Context context, PtrLazyListView adapterView) {
            super(context, adapterView);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final InformationVo informationVo = getItem(position);
            ViewHolder holder = null;
            // A view is reused only when it carries a holder in its tag. Otherwise a new row is
            // inflated and its holder is stored.
            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(CityOnlineActivity.this).inflate(R.layout.item_city_online_list, null);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
                holder.imageView = (RemoteImageView) convertView.findViewById(R.id.iv_image);
                holder.imageView.setErrorImageResource(0);
                holder.imageView.setDefaultImageResource(0);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String title = informationVo.information.title;
            // Titles longer than 30 characters keep their first 29 characters plus "...", so a
            // 35-character title becomes 32 characters.
            if (title.length() > 30) {
                title = title.substring(0, 29) + "...";
            }
            holder.titleView.setText(title);
            if (TextUtils.isEmpty(informationVo.information.contentImgs)) {
                holder.imageView.setVisibility(View.GONE);
            } else {
                holder.imageView.setVisibility(View.VISIBLE);

                // contentImgs is a comma-separated list, and only the first entry is shown. For
                // "a.mp4,b.jpg" that is "a.mp4", which gets the video icon.
                String path = informationVo.information.contentImgs.split(",")[0];
                if (path.endsWith("mp4")) {
                    holder.imageView.setImageResource(R.drawable.video_start);
                } else {
                    // The placeholder colour shows while Glide loads, and it covers any image left
                    // on a recycled row.
                    Glide.with(CityOnlineActivity.this).load(path).placeholder(R.color.default_image_bg).into(holder.imageView);
                }
            }
            holder.timeView.setText(stampToTime(informationVo.information.publishDate));
            return convertView;
        }

    }

    /**
     * Formats epoch milliseconds as yyyy-MM-dd in the device's default time zone. A new formatter
     * is made on each call. In UTC, 0 gives "1970-01-01".
     */
    public String stampToTime(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date(time);
        return format.format(date);
    }

    /**
     * Caches one row's child views in its tag so that getView skips findViewById on recycled rows.
     */
    class ViewHolder {
        private TextView timeView;
        private TextView titleView;
        private RemoteImageView imageView;
    }
}
