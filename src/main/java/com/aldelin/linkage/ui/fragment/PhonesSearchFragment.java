/*
 * Searches the area's company phones by company name in a paged pull-to-refresh list and lets the
 * user call a result. The PtrLazyAdapter drives paging. Its request listener calls loadPageData
 * with a refresh flag, and each response goes to onDataSuccess or onDataError, which tell the
 * adapter to replace the rows, append a page, or mark a failure. setCompanyName stores the search
 * term that every later request sends, then asks the adapter to refresh. Tapping a row shows a
 * shared action sheet whose call button dials the selected phone.
 */
package com.aldelin.linkage.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.aldelin.linkage.App;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.CommonPhone;
import com.aldelin.linkage.api.response.CommonPhonePageResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.util.ToastUtil;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.widget.ActionSheetDialog;
import com.aldelin.mobilelibrary.widget.ActionSheetHelper;
import com.aldelin.mobilelibrary.widget.list.PtrLazyAdapter;
import com.aldelin.mobilelibrary.widget.list.PtrLazyListView;

public class PhonesSearchFragment extends BaseFragment {
    private PtrLazyAdapter<CommonPhone> adapter;
    private PtrLazyListView ptrLazyListView;
    private ActionSheetDialog operationDialog;
    /**
     * Row last tapped; the call button dials it.
     */
    private CommonPhone phone;

    private TextView mCallPhone;
    /**
     * Search term sent with each request; it starts empty, and setCompanyName never sets it back
     * to empty.
     */
    private String mCompanyName = "";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phone_search_list, container, false);
        ptrLazyListView = (PtrLazyListView) view.findViewById(R.id.ptr_lazy_list_view);
        adapter = new SearchPhoneAdapter(getActivity(), ptrLazyListView);
        // Each request asks for 15 rows.
        adapter.setPageSize(15);
        adapter.setRequestListener(new PtrLazyAdapter.PtrPageRequestListener() {
            // requestPage is the refresh path and onLoadPage the next-page path; the flag decides
            // whether rows replace the list or are appended.
            @Override
            public void requestPage(int pageNumber, int pageSize) {
                loadPageData(pageNumber, pageSize, true);
            }

            @Override
            public void onLoadPage(int pageNumber, int pageSize) {
                loadPageData(pageNumber, pageSize, false);
            }
        });
        ptrLazyListView.setAdapter(adapter);
        // Triggers the first page load with the empty search term.
        adapter.refresh();
        ptrLazyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id is cast and used as the item index.
                phone = adapter.getItem((int) id);
                if (operationDialog == null) {
                    View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_my_comment_operation, null);
                    mCallPhone = (TextView) contentView.findViewById(R.id.reply_comment);
                    contentView.findViewById(R.id.reply_comment).setOnClickListener(mOnClickListener);
                    contentView.findViewById(R.id.delete_comment).setVisibility(View.GONE);
                    contentView.findViewById(R.id.cancel).setOnClickListener(mOnClickListener);
                    operationDialog = ActionSheetHelper.createActionSheet(getActivity(), contentView);
                }
                // Set on every tap because one dialog serves all rows.
                mCallPhone.setText(phone.telePhone);
                operationDialog.show();
            }
        });

        return view;
    }



    View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cancel:
                    // Cancel keeps the selection, which the next tap overwrites.
                    operationDialog.dismiss();
                    break;
                case R.id.reply_comment:
                    operationDialog.dismiss();
                    if (phone != null) {
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone.telePhone));
                        startActivity(intent);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void loadPageData(int pageNumber, int pageSize, boolean isRefresh) {
        loadPublicPageData(pageNumber, pageSize, isRefresh);
    }

    private void loadPublicPageData(int pageNumber, int pageSize, final boolean isRefresh) {
        // isRefresh is final so the callback can read it; this ties each response to the kind of
        // request that made it.
        ClueApi.findCompanyPhones(getActivity(), App.getInstance().getAreaEntity().departmentNo, mCompanyName, pageNumber, pageSize, new GatewayCallback<CommonPhonePageResponse>() {
            @Override
            public void handleResponse(CommonPhonePageResponse response) {
                // Responses that arrive once isFinishing() reports true are dropped without
                // touching the adapter.
                if (!isFinishing()) {
                    if (response.isSuccess())
                        onDataSuccess(response, isRefresh);
                    else {
                        ToastUtil.showToast(getActivity(), response.getErrorMessage());
                        // After the toast, a failed refresh leaves the adapter empty and a failed
                        // page load is marked as failed.
                        onDataError(isRefresh);
                    }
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

    private void onDataError(boolean isRefresh) {
        if (isRefresh)
            adapter.onRefreshEmpty();
        else
            adapter.onLoadFailed();
    }

    private void onDataSuccess(CommonPhonePageResponse response, boolean isRefresh) {
        // Repeats the success check, so a failed response passed in here still reaches
        // onDataError.
        if (response.isSuccess()) {
            if (isRefresh)
                adapter.refreshData(response.response.getModule().rows);
            else
                adapter.onDataLoaded(response.response.getModule().rows);
        } else
            onDataError(isRefresh);
    }

    class SearchViewHolder {
        TextView name;
    }

    /**
     * Rows show the company name only; the number is shown in the dialog.
     */
    public class SearchPhoneAdapter extends PtrLazyAdapter<CommonPhone> {

        public SearchPhoneAdapter(Context context, PtrLazyListView listView) {
            super(context, listView);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CommonPhone phone = getItem(position);
            SearchViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_phone, null);
                holder = new SearchViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.phone);
                convertView.setTag(holder);
            } else {
                holder = (SearchViewHolder) convertView.getTag();
            }
            holder.name.setText(phone.companyName);
            return convertView;
        }
    }

    public void setCompanyName(String companyName) {
        // A null or empty name is ignored, leaving the previous term and list unchanged.
        if(!TextUtils.isEmpty(companyName)) {
            mCompanyName = companyName;
            // The term is stored before the refresh so the refresh requests send it. The adapter
            // is created in onCreateView, so the view must exist before this is called.
            adapter.autoRefresh();
        }
    }
    public String getCompanyName() {
        return mCompanyName;
    }
}
