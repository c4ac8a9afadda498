/*
 * Shows a paged, pull-to-refresh list of users invited by the session user. `PtrLazyAdapter` asks
 * for pages through two listener methods: `requestPage` for a refresh and `onLoadPage` for a
 * further page. Both call `ClueApi.loadInviteUsers` with a flag telling which kind of load it was.
 * Rows from a successful reply go to `refreshData` or `onDataLoaded`, and failures go to
 * `onRefreshEmpty` or `onLoadFailed`. Each row shows the invitee's nickname, mobile number and
 * creation date.
 */
package com.aldelin.linkage.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.UserBasicInfo;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.UserBasicInfoPageResponse;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.widget.list.PtrLazyAdapter;
import com.aldelin.mobilelibrary.widget.list.PtrLazyListView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class InvitationRecordActivity extends ActionBarActivity {

    private PtrLazyAdapter<UserBasicInfo> adapter;
    private PtrLazyListView ptrLazyListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listview_invitation_record);
        needSession();
        setTitle(getString(R.string.invitation_record));
        initView();
    }

    private void initView() {
        ptrLazyListView = (PtrLazyListView) findViewById(R.id.ptr_lazy_list_view);
        adapter = new InvitationRecordAdapter(this, ptrLazyListView);
        // Ten rows per request; the adapter passes this back as `pageSize`.
        adapter.setPageSize(10);
        adapter.setRequestListener(new PtrLazyAdapter.PtrPageRequestListener() {
            @Override
            public void requestPage(int pageno, int pageSize) {
                loadPageData(pageno, pageSize, true);
            }

            @Override
            public void onLoadPage(int pageno, int pageSize) {
                loadPageData(pageno, pageSize, false);
            }
        });
        ptrLazyListView.setAdapter(adapter);
        // The first load starts here, after the adapter is attached to the list view.
        adapter.refresh();
    }

    /**
     * The `refresh` flag rides through to the callback, which uses it to pick the adapter method
     * for the result.
     */
    private void loadPageData(int pageno, int pageSize, boolean refresh) {

        loadPublicPageData(pageno, pageSize, refresh);
    }

    private void loadPublicPageData(int pageno, int pageSize, final boolean refresh) {
        ClueApi.loadInviteUsers(this, user.getId(), pageno, pageSize,
                new GatewayCallback<UserBasicInfoPageResponse>() {
                    @Override
                    public void handleResponse(UserBasicInfoPageResponse response) {
                        // A reply arriving while the activity finishes is dropped, leaving the
                        // adapter untouched.
                        if (isFinishing()) {
                            return;
                        }
                        if (response.isSuccess()) {
                            onDataSuccess(response, refresh);
                        } else {
                            // On a failed reply the adapter is told the load finished, as in
                            // onError, and the error message is shown.
                            toastIfResumed(response.getErrorMessage());
                            onDataError(refresh);
                        }
                    }

                    @Override
                    public void onError(ApiException exception) {
                        // Network or API failures update only the adapter state; no message is
                        // shown here.
                        onDataError(refresh);
                    }
                });
    }

    /**
     * A failed refresh reports an empty result, while a failed later page reports a load failure,
     * so the list can offer a retry for that page.
     */
    private void onDataError(boolean refresh) {

        if (refresh) {
            adapter.onRefreshEmpty();
        } else {
            adapter.onLoadFailed();
        }
    }

    /**
     * The `isSuccess` check repeats the caller's, so this method also routes a failed reply to
     * `onDataError` on its own.
     */
    private void onDataSuccess(UserBasicInfoPageResponse response, boolean refresh) {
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

    /**
     * Caches one row's text views in the row's tag, so recycled rows skip repeated `findViewById`
     * lookups.
     */
    public class ViewHolder {
        private TextView nickNameView;
        private TextView phoneView;
        private TextView timeView;
    }

    public class InvitationRecordAdapter extends PtrLazyAdapter<UserBasicInfo> {

        public InvitationRecordAdapter(Context context,
                PtrLazyListView lazyListView) {
            super(context, lazyListView);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final UserBasicInfo invitationRecord = items.get(position);
            ViewHolder holder;
            // A recycled view without a holder tag is treated like no view and inflated fresh.
            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(InvitationRecordActivity.this)
                        .inflate(R.layout.item_invitation_record_list, null);
                holder = new ViewHolder();
                holder.nickNameView = (TextView)
                        convertView.findViewById(R.id.tv_nickname);
                holder.phoneView = (TextView)
                        convertView.findViewById(R.id.tv_phone);
                holder.timeView = (TextView)
                        convertView.findViewById(R.id.tv_time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Empty values clear the old text, so a recycled row keeps no text from the item it
            // showed before.
            if (!TextUtils.isEmpty(invitationRecord.nickName)) {
                holder.nickNameView.setText(invitationRecord.nickName);
            } else {
                holder.nickNameView.setText("");
            }
            if (!TextUtils.isEmpty(invitationRecord.mobile)) {
                holder.phoneView.setText(invitationRecord.mobile);
            } else {
                holder.phoneView.setText("");
            }
            if (!TextUtils.isEmpty(String.valueOf(invitationRecord.createDate))) {
                // `createDate` is read by `Date` as epoch milliseconds and formatted in the
                // device's default time zone. For example, 0 gives "1970-01-01" in UTC. A new
                // formatter is built for every row.
                holder.timeView.setText(new SimpleDateFormat
                        ("yyyy-MM-dd").format(new Date(invitationRecord.createDate)));
            }
            return convertView;
        }

    }
}
