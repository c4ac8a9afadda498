/*
 * Lists safety knowledge entries for the current area in a paged pull-to-refresh list and opens a
 * detail screen for a tapped entry. PtrLazyAdapter calls back through its request listener into
 * loadPublicPageData. Each response goes to onDataSuccess or onDataError, which replace the rows,
 * append a page, or mark a failure. A tap first fetches the entry's detail by id and only then
 * starts SafeDetailActivity with the returned module.
 */
package com.aldelin.linkage.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldelin.linkage.App;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.ServiceGuide;
import com.aldelin.linkage.api.entity.ServiceGuideListResponse;
import com.aldelin.linkage.api.entity.ServiceSafeVoResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.ui.activity.SafeDetailActivity;
import com.aldelin.linkage.util.DateFormatUtil;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.widget.list.PtrLazyAdapter;
import com.aldelin.mobilelibrary.widget.list.PtrLazyListView;

public class SafeFragment extends Fragment {

    private PtrLazyAdapter<ServiceGuide> adapter;
    private PtrLazyListView ptrLazyListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.simple_prtlazy_listview, null);
        ptrLazyListView = (PtrLazyListView) view.findViewById(R.id.ptr_lazy_list_view);
        adapter = new GuideAdapter(getActivity(), ptrLazyListView);
        // Each page holds 15 entries.
        adapter.setPageSize(15);
        adapter.setRequestListener(new PtrLazyAdapter.PtrPageRequestListener() {
            @Override
            public void requestPage(int pageNumber, int pageSize) {
                // true marks a refresh, so the rows replace the list; onLoadPage passes false so
                // they are appended.
                loadPublicPageData(pageNumber, pageSize, true);
            }

            @Override
            public void onLoadPage(int pageNumber, int pageSize) {
                loadPublicPageData(pageNumber, pageSize, false);
            }
        });
        ptrLazyListView.setAdapter(adapter);

        adapter.refresh();
        ptrLazyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position indexes the adapter's items.
                ServiceGuide item = adapter.getItem(position);
                ClueApi.getSafetyKnowledgeDetail(getActivity(), item.id.toString(), new GatewayCallback<ServiceSafeVoResponse>() {

                    @Override
                    public void handleResponse(ServiceSafeVoResponse r) {
                        // The activity check skips navigation when the fragment has been detached
                        // before the detail arrived.
                        if (r.isSuccess() && getActivity() != null) {
                            Intent intent = new Intent(getActivity(), SafeDetailActivity.class);
                            // The detail module is passed under the key "data" for
                            // SafeDetailActivity to read.
                            intent.putExtra("data", r.response.getModule());
                            getActivity().startActivity(intent);
                        }
                    }
                });
            }
        });
        return view;
    }

    private void loadPublicPageData(int pageNumber, int pageSize, final boolean isRefresh) {
        ClueApi.loadSafetyKnowledge(getActivity(), App.getInstance().getAreaEntity().departmentNo, pageNumber, pageSize, new GatewayCallback<ServiceGuideListResponse>() {
            @Override
            public void handleResponse(ServiceGuideListResponse response) {
                // Successful and failed bodies both go to onDataSuccess, which checks isSuccess
                // itself.
                onDataSuccess(response, isRefresh);
            }

            @Override
            public void onError(ApiException e) {
                // Network errors show no message; only the adapter state changes.
                onDataError(isRefresh);
            }
        });
    }

    private void onDataError(boolean isRefresh) {
        if (isRefresh)
            adapter.onRefreshEmpty();
        else
            adapter.onLoadFailed();
    }

    private void onDataSuccess(ServiceGuideListResponse response, boolean isRefresh) {
        if (response.isSuccess()) {
            // The response's total is given to the adapter before the rows are delivered.
            adapter.setTotalPages(response.response.getModule().total);
            if (isRefresh)
                adapter.refreshData(response.response.getModule().rows);
            else
                adapter.onDataLoaded(response.response.getModule().rows);
        } else
            onDataError(isRefresh);
    }

    class GuideViewHolder {
        private TextView title;
        private TextView date;
        private ImageView image;
    }

    class GuideAdapter extends PtrLazyAdapter<ServiceGuide> {

        public GuideAdapter(Context context, PtrLazyListView listView) {
            super(context, listView);
        }

        @Override
        public View getView(int arg0, View arg1, ViewGroup arg2) {
            ServiceGuide guide = getItem(arg0);
            GuideViewHolder holder = null;
            // A recycled view with no tag is treated as new and inflated again.
            if (arg1 == null || arg1.getTag() == null) {
                arg1 = getActivity().getLayoutInflater().inflate(R.layout.item_notice_list, null);
                holder = new GuideViewHolder();
                holder.title = (TextView) arg1.findViewById(R.id.title);
                holder.date = (TextView) arg1.findViewById(R.id.msg);
                // The notice layout's date and image are hidden; the date is still formatted below
                // but stays invisible.
                holder.date.setVisibility(View.GONE);
                holder.image = (ImageView) arg1.findViewById(R.id.image);
                holder.image.setVisibility(View.GONE);
                arg1.setTag(holder);
            } else
                holder = (GuideViewHolder) arg1.getTag();
            holder.title.setText(guide.serviceTitle);
            holder.date.setText(DateFormatUtil.formatDateMinute(guide.updateDate.longValue()));
            return arg1;
        }
    }
}
