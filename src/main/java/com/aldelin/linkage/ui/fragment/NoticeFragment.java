/*
 * Shows a paged list of operation notices for one department, fetched through ClueApi. The adapter
 * asks for pages through its request listener, and loadPageData forwards to loadPublicPageData,
 * whose callback sends each outcome to onDataSuccess or onDataError with a flag choosing refresh
 * or next page. The department comes from the app's selected area and is checked in refreshIfNeed
 * on resume and on AreaChangedEvent while resumed. onPause copies the adapter's items into
 * mDataSource so that onCreateView can show them again when the view is rebuilt.
 */
package com.aldelin.linkage.ui.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.aldelin.linkage.App;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.NoticeVo;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.NoticePageResponse;
import com.aldelin.linkage.event.AreaChangedEvent;
import com.aldelin.linkage.ui.activity.OperationNoticeDetailActivity;
import com.aldelin.linkage.util.DateFormatUtil;
import com.aldelin.linkage.util.ToastUtil;
import com.aldelin.linkage.widget.RemoteImageView;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.widget.list.PtrLazyAdapter;
import com.aldelin.mobilelibrary.widget.list.PtrLazyListView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class NoticeFragment extends ActionBarFragment {
    private PtrLazyListView ptrLazyListView;
    private PtrLazyAdapter<NoticeVo> adapter;
    /**
     * Department whose notices are shown; every request reads it, and refreshIfNeed compares the
     * selected area's department against it to decide whether to reload.
     */
    private String mDepartmentNo;
    /**
     * Snapshot of the adapter's items taken in onPause; it is empty until the first pause.
     */
    private List<NoticeVo> mDataSource = new ArrayList<>();

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_notice;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Row views found once at inflation and kept as the row's tag so recycled rows skip
     * findViewById.
     */
    class ViewHolder {
        private TextView titleView;
        private TextView timeView;
        private TextView contentView;
        private RemoteImageView imageView;
    }

    @Subscribe
    public void onEventMainThread(AreaChangedEvent evt) {
        // When not resumed nothing happens here, because onResume calls refreshIfNeed and picks up
        // the new area then.
        if (isResumed()) {
            refreshIfNeed();
        }
    }

    public class NoticeAdapter extends PtrLazyAdapter<NoticeVo> {
        private int contentWidth;

        public NoticeAdapter(Context context, PtrLazyListView mPtrLazyListView) {
            super(context, mPtrLazyListView);
            Resources resources = context.getResources();
            // Screen width less a w20 margin on each side; for example, 1080 px with w20 at 20 px
            // gives 1040.
            contentWidth = resources.getDisplayMetrics().widthPixels -
                    resources.getDimensionPixelSize(R.dimen.w20) * 2;
        }
        @Override public View getView(int position, View convertView,
                ViewGroup parent) {

            NoticeVo vo = getItem(position);
            ViewHolder viewHolder = null;
            // A recycled row is reused only if it carries a holder tag; any other row is replaced
            // by a fresh inflation.
            if (convertView != null && convertView.getTag() != null) {
                viewHolder = (ViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.item_notice_fargment_list, null);
                viewHolder = new ViewHolder();
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
                viewHolder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
                viewHolder.contentView = (TextView) convertView.findViewById(R.id.tv_content);
                viewHolder.imageView = (RemoteImageView) convertView.findViewById(R.id.iv_image);
                viewHolder.imageView.setErrorImageResource(0);
                viewHolder.imageView.setDefaultImageResource(0);
                convertView.setTag(viewHolder);
            }
            // Titles longer than 30 characters keep their first 29 plus "...", so a 40-character
            // title becomes 32 characters and a 30-character title is left as it is.
            String title = vo.title.length() > 30 ? vo.title.substring(0, 29) + "..." : vo.title;
            viewHolder.titleView.setText(title);
            viewHolder.timeView.setText(DateFormatUtil.formatDate(vo.publishDate));
            // Content and image are hidden on every row, so a row shows only the title and date.
            viewHolder.contentView.setVisibility(View.GONE);
            viewHolder.imageView.setVisibility(View.GONE);

            return convertView;
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        setTitle(R.string.notice);
        // INVISIBLE hides the left button but keeps its space in the action bar.
        getActionBarHost().getLeftBtn().setVisibility(View.INVISIBLE);
        ptrLazyListView = (PtrLazyListView) root.findViewById(R.id.ptr_lazy_list_view);
        adapter = new NoticeAdapter(getContext(), ptrLazyListView);
        adapter.setPageSize(15);
        // requestPage reloads from the start with reset true, while onLoadPage fetches the next
        // page with reset false.
        adapter.setRequestListener(new PtrLazyAdapter.PtrPageRequestListener() {
            @Override public void requestPage(int page, int pageSize) {
                loadPageData(page, pageSize, true);
            }

            @Override public void onLoadPage(int page, int pageSize) {
                loadPageData(page, pageSize, false);
            }
        });
        ptrLazyListView.setAdapter(adapter);
        ptrLazyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NoticeVo item = adapter.getItem(position);
                OperationNoticeDetailActivity.launch(getActivity(), item.id);
            }
        });
        // Puts the saved snapshot back when the view is recreated; on the first creation the list
        // is empty.
        adapter.refreshData(mDataSource);
        return root;
    }

    @Override public void onPause() {
        super.onPause();
        // Clearing first keeps the snapshot from collecting duplicates over repeated pauses.
        mDataSource.clear();
        mDataSource.addAll(adapter.getItems());
    }


    @Override public void onResume() {
        super.onResume();
        refreshIfNeed();
    }

    private void loadPageData(int page, int pageSize, boolean reset) {
        loadPublicPageData(page, pageSize, reset);
    }

    private void loadPublicPageData(int page, int pageSize, final boolean refresh) {
        // The department is read when the request is sent, so a request made before an area change
        // still uses the old value.
        String departmentNo = mDepartmentNo;
        ClueApi.loadOperationNotices(getActivity(), departmentNo, page, pageSize, new
                GatewayCallback<NoticePageResponse>() {
                    @Override public void onError(ApiException error) {
                        super.onError(error);
                        ToastUtil.showToast(getActivity(), error.getDescription());
                        onDataError(refresh);
                    }

                    @Override public void handleResponse(
                            NoticePageResponse response) {
                        // When isFinishing reports true, the response is dropped and the adapter
                        // is left alone.
                        if (isFinishing()) {
                            return;
                        }

                        if (response.isSuccess()) {
                            onDataSuccess(response, refresh);
                        } else {
                            // An unsuccessful response shows a toast and ends the adapter's load
                            // the same way as an error.
                            ToastUtil.showToast(getActivity(), response.getErrorMessage());
                            onDataError(refresh);
                        }
                    }
                });
    }

    private void onDataError(boolean refresh) {
        // A failed refresh puts the adapter in its empty state, while a failed next-page load is
        // reported through onLoadFailed.
        if (refresh) {
            adapter.onRefreshEmpty();
        } else {
            adapter.onLoadFailed();
        }
    }

    private void onDataSuccess(final NoticePageResponse response, boolean refresh) {
        // handleResponse has already checked isSuccess, so the else branch only matters if this
        // method is called from elsewhere.
        if (response.isSuccess()) {
            if (refresh) {
                // A refresh replaces the rows; otherwise the module's rows go to onDataLoaded as
                // the next page.
                adapter.refreshData(response.response.getModule().rows);
            } else {
                adapter.onDataLoaded(response.response.getModule().rows);
            }
        } else {
            onDataError(refresh);
        }
    }

    // Reloads the list when the selected area's department differs from the one shown.
    private void refreshIfNeed() {
        // Traced cases: area null with a user department uses the user's and only resets the
        // state; area null or empty with no user department clears the list; area "B" while "A" is
        // shown auto-refreshes; "B" again does nothing.
        String departmentNo = App.getInstance().getAreaEntity().departmentNo;
        if (departmentNo == null && user.getDepartmentNo() != null) {
            this.mDepartmentNo = user.getDepartmentNo();
            adapter.resetState();
        } else if (TextUtils.isEmpty(departmentNo)) {
            this.mDepartmentNo = departmentNo;
            adapter.resetState();
            adapter.onRefreshEmpty();
        } else if (!departmentNo.equals(this.mDepartmentNo)) {
            this.mDepartmentNo = departmentNo;
            adapter.autoRefresh();
        }
    }

}
