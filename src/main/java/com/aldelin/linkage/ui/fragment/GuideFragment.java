/*
 * Shows a paged, pull-to-refresh list of service guides for the department of the app's current
 * area. A tap on a row loads that guide's details and opens GuideDetailActivity with them. Both
 * the pull-to-refresh and the load-more path call loadPublicPageData, and its isRefresh flag
 * decides whether the result replaces the rows or is appended to them. onCreateView builds the
 * adapter on every call and starts the first request straight away.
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
import com.aldelin.linkage.api.entity.ServiceGuideVoResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.ui.activity.GuideDetailActivity;
import com.aldelin.linkage.util.DateFormatUtil;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.widget.list.PtrLazyAdapter;
import com.aldelin.mobilelibrary.widget.list.PtrLazyListView;

/**
 * 服务指南
 */

public class GuideFragment extends Fragment{

    /**
     * Rebuilt on every onCreateView, so the loaded rows are not kept across view recreation.
     */
    private PtrLazyAdapter<ServiceGuide> adapter;
    private PtrLazyListView ptrLazyListView;

    /**
     * 加载信息
     *
     * @param page     页码
     * @param pageSize 每页数量
     */
    private void loadPublicPageData(final int page, final int pageSize, final boolean isRefresh) {
        //参数:当前activity，部门编号，页码，每页的大小
        ClueApi.loadServiceGuideList(getActivity(), App.getInstance().getAreaEntity().departmentNo, page, pageSize, new GatewayCallback<ServiceGuideListResponse>() {
            public void handleResponse(ServiceGuideListResponse response) {
                onDataSuccess(response, isRefresh);
            }

            @Override
            public void onError(ApiException e) {
                onDataError(isRefresh);
            }
        });
    }

    /**
     * A failed refresh leaves the list in the adapter's empty state. A failed next page marks only
     * the load-more as failed, and the rows already loaded stay.
     */
    private void onDataError(boolean isRefresh) {
        if (isRefresh) {
            adapter.onRefreshEmpty();
        } else {
            adapter.onLoadFailed();
        }
    }

    /**
     * 加载返回情况
     */
    private void onDataSuccess(ServiceGuideListResponse response, boolean isRefresh) {
        // A response that is not successful takes the same path as an ApiException through
        // onDataError.
        if (response.isSuccess()) {
            // The total is set before the rows are applied, on every successful page, so the
            // adapter always has the latest count.
            adapter.setTotalPages(response.response.getModule().total);
            if (isRefresh) {
                // A refresh replaces all rows, and a next page is appended to the current rows.
                adapter.refreshData(response.response.getModule().rows);
            } else {
                adapter.onDataLoaded(response.response.getModule().rows);
            }
        } else {
            onDataError(isRefresh);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.simple_prtlazy_listview, null);
        ptrLazyListView = (PtrLazyListView) v.findViewById(R.id.ptr_lazy_list_view);
        adapter = new GuideAdapter(getActivity(), ptrLazyListView);
        // Each request asks for 15 guides.
        adapter.setPageSize(15);
        // requestPage serves the refresh and first-page path, with isRefresh set to true.
        // onLoadPage serves later pages, with isRefresh set to false.
        adapter.setRequestListener(new PtrLazyAdapter.PtrPageRequestListener() {
            @Override
            public void requestPage(int page, int pageSize) {
                loadPublicPageData(page, pageSize, true);
            }

            @Override
            public void onLoadPage(int page, int pageSize) {
                loadPublicPageData(page, pageSize, false);
            }
        });
        ptrLazyListView.setAdapter(adapter);
        // Called after setAdapter so that the first page request has a list to fill.
        adapter.refresh();
        ptrLazyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Each tap makes a new detail request, and id.toString() throws if the item's id
                // is null. The getActivity() check skips the launch when the response arrives
                // after the fragment has lost its activity. The whole module is passed under the
                // "data" extra.
                ClueApi.getServiceGuideDetail(getActivity(), ((ServiceGuide) adapter.getItem(i)).id.toString(), new GatewayCallback<ServiceGuideVoResponse>() {
                    @Override
                    public void handleResponse(ServiceGuideVoResponse response) {
                        if(response.isSuccess() && getActivity() != null){
                            Intent mIntent = new Intent(getActivity(), GuideDetailActivity.class);
                            mIntent.putExtra("data", response.response.getModule());
                            getActivity().startActivity(mIntent);
                        }
                    }
                });
            }
        });
        return v;
    }

    class GuideAdapter extends PtrLazyAdapter<ServiceGuide> {

        public GuideAdapter(Context context, PtrLazyListView listView) {
            super(context, listView);
        }

        @Override
        public View getView(int i, View v, ViewGroup viewGroup) {
            // No null check is made, so every item must be non-null at its position.
            ServiceGuide clue = getItem(i);
            GuideViewHolder holder;
            if (v != null && v.getTag() != null) {
                holder = (GuideViewHolder) v.getTag();
            } else {
                // This adapter reuses a general list-item layout, so the message and image views
                // are hidden once when a row is created and stay hidden for the life of the row.
                v = getActivity().getLayoutInflater().inflate(
                        R.layout.item_notice_list, null);
                holder = new GuideViewHolder();
                holder.titleView = (TextView) v.findViewById(R.id.title);
                holder.msgView = (TextView) v.findViewById(R.id.msg);
                holder.msgView.setVisibility(View.GONE);
                holder.imageView = (ImageView) v.findViewById(R.id.image);
                holder.imageView.setVisibility(View.GONE);
                v.setTag(holder);
            }
            holder.titleView.setText(clue.serviceTitle);
            // The date is written into msgView even though that view was set to GONE when the row
            // was created.
            holder.msgView.setText(DateFormatUtil.formatDateMinute(clue.updateDate));
            return v;
        }

    }

    class GuideViewHolder {
        private TextView titleView;
        private TextView msgView;
        private ImageView imageView;

    }
}
