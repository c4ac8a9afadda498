/*
 * Lists the signed-in user's exchange records page by page in a pull-to-refresh lazy list.
 * initView wires a RecordAdapter with a page size of 10 and a request listener. The listener maps
 * requestPage to loadPageData with isRefresh true and onLoadPage to loadPageData with isRefresh
 * false, then starts the first load. Each response goes to onDataSuccess or onDataError, which
 * either replace the adapter's rows or append to them, depending on that flag.
 * RecordAdapter.getView fills a recycled row from each ExchangeRecordsVo and opens a QR-code
 * dialog when the row's link is tapped.
 */
package com.aldelin.linkage.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.ExchangeRecordsVo;
import com.aldelin.linkage.api.entity.ExchangeRecordsVoResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.util.DateFormatUtil;
import com.aldelin.linkage.widget.RemoteImageView;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.widget.list.PtrLazyAdapter;
import com.aldelin.mobilelibrary.widget.list.PtrLazyListView;

public class ScoreMallRecordListActivity extends ActionBarActivity {
    private PtrLazyListView ptrLazyListView;
    private PtrLazyAdapter<ExchangeRecordsVo> adapter;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        needSession();
        setContentView(R.layout.activity_score_mall_record);
        setTitle(R.string.exchange_record);
        initView();
    }

    private void initView() {
        ptrLazyListView = (PtrLazyListView) findViewById(R.id.ptr_lazy_list_view);
        adapter = new RecordAdapter(this, ptrLazyListView);
        // Ten records per page; the adapter hands pageNo and pageSize back through the listener.
        adapter.setPageSize(10);
        adapter.setRequestListener(
            new PtrLazyAdapter.PtrPageRequestListener() {
                @Override public void requestPage(int pageNo, int pageSize) {
                    loadPageData(pageNo, pageSize, true);
                }

                @Override public void onLoadPage(int pageNo, int pageSize) {
                    loadPageData(pageNo, pageSize, false);
                }
            });
        ptrLazyListView.setAdapter(adapter);
        // Starts loading once the adapter is attached to the list view.
        adapter.refresh();
    }

    /**
     * Passes the page request straight to loadPublicPageData.
     */
    private void loadPageData(final int pageNo, final int pageSize, final boolean isRefresh) {
        loadPublicPageData(pageNo, pageSize, isRefresh);
    }

    private void loadPublicPageData(final int pageNo, final int pageSize,
        final boolean isRefresh) {
        // The user id string is parsed into the long the API takes.
        ClueApi.loadExchangeRecords(this,
            Long.parseLong(user.getId()),
            pageNo,
            pageSize,
            new GatewayCallback<ExchangeRecordsVoResponse>() {
                @Override public void handleResponse(ExchangeRecordsVoResponse response) {
                    if (!isFinishing()) {
                        if (response.isSuccess()) {
                            onDataSuccess(response, isRefresh);
                        } else {
                            // A non-success response shows a toast and is reported to the adapter
                            // like any other failure.
                            toastIfResumed(response.getErrorMessage());
                            onDataError(isRefresh);
                        }
                    }
                }

                // Transport errors show no toast and only tell the adapter.
                @Override public void onError(ApiException error) {
                    onDataError(isRefresh);
                }
            });
    }

    /**
     * A failed refresh is shown as an empty list; a failed next page is reported as a load
     * failure, so rows already shown stay.
     */
    private void onDataError(boolean refresh) {
        if (refresh) {
            adapter.onRefreshEmpty();
        } else {
            adapter.onLoadFailed();
        }
    }

    private void onDataSuccess(ExchangeRecordsVoResponse response, boolean refresh) {

        // A refresh replaces the adapter's rows with this page's rows; a later page appends them
        // through onDataLoaded.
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
     * Holds one row's views and is stored as the row's tag, so recycled rows skip the findViewById
     * calls.
     */
    public class ViewHolder {
        private RemoteImageView image;
        private TextView state, name,time,lookQrCode,code,number;
    }

    public class RecordAdapter extends PtrLazyAdapter<ExchangeRecordsVo>{

        public RecordAdapter(Context mContext, PtrLazyListView mListView) {
            super(mContext, mListView);
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // items is the adapter's record list, indexed by row position.
            final ExchangeRecordsVo record = items.get(position);

            ViewHolder holder;
            // A recycled view that carries no tag is inflated anew, just like a missing view.
            if (view == null || view.getTag() == null) {
                view = LayoutInflater.from(ScoreMallRecordListActivity.this)
                    .inflate(R.layout.item_score_mall_record_list, null);
                holder = new ViewHolder();

                holder.image = (RemoteImageView) view.findViewById(R.id.record_image);
                // The placeholder and error images are set once per inflated row.
                holder.image.setDefaultImageResource(R.drawable.default_image_loading);
                holder.image.setErrorImageResource(R.drawable.default_image_loading);

                holder.name = (TextView) view.findViewById(R.id.record_name);
                holder.number = (TextView) view.findViewById(R.id.record_number);

                holder.state = (TextView) view.findViewById(R.id.record_state);
                holder.code = (TextView) view.findViewById(R.id.record_code);

                holder.time = (TextView) view.findViewById(R.id.record_time);
                holder.lookQrCode = (TextView) view.findViewById(R.id.look_qcode);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // A null URL falls back to the loading drawable, so a recycled row does not keep the
            // previous record's picture.
            if(record.commodityThumbnailImgUrl != null){
                holder.image.setImageUri(record.commodityThumbnailImgUrl);
            }else{
                holder.image.setImageResource(R.drawable.default_image_loading);
            }

            holder.name.setText(record.commodityName);

            String time = getResources().getString(R.string.record_time_format,
                DateFormatUtil.formatDate(record.exchangeDate),
                DateFormatUtil.formatTime(record.exchangeDate));
            holder.time.setText(time);
            // Type 1 hides the count; type 0 shows "X" plus exchangeNum, e.g. "X3". Both types
            // hide the code view.
            if(record.commodityType == 1){
                holder.number.setVisibility(View.GONE);
                holder.code.setVisibility(View.GONE);
            }else if(record.commodityType == 0){
                holder.number.setVisibility(View.VISIBLE);
                holder.number.setText("X"+ record.exchangeNum);
                holder.code.setVisibility(View.GONE);
            }

            // Status 2 removes the tap handler and greys the link; any other status attaches a
            // fresh listener that captures this row's record on every bind.
            if(record.exchangeStatus == 2){
                holder.lookQrCode.setOnClickListener(null);
                holder.lookQrCode.setTextColor(Color.parseColor("#838383"));
            }else{
                holder.lookQrCode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each tap builds a new dialog showing the record's qRCode text, with
                        // Glide loading qRCodeFilePath into the image and a placeholder shown
                        // until it arrives.
                        Dialog dialog = new Dialog(ScoreMallRecordListActivity.this,R.style.edit_AlertDialog_style);
                        dialog.setContentView(R.layout.dialog_img);
                        ImageView qrImage = (ImageView) dialog.findViewById(R.id.img);
                        TextView qrCode = (TextView) dialog.findViewById(R.id.tv_qRCode);
                        qrCode.setText(record.qRCode);
                        Glide.with(ScoreMallRecordListActivity.this)
                                .load(record.qRCodeFilePath)
                                .placeholder(R.drawable.default_image_scale)
                                .into(qrImage);
                        dialog.setCanceledOnTouchOutside(true);
                        Window w = dialog.getWindow();
                        WindowManager.LayoutParams lp = w.getAttributes();
                        // Shifts the dialog 40 px down from its gravity position;
                        // onWindowAttributesChanged applies the params before show.
                        lp.x = 0;
                        lp.y = 40;
                        dialog.onWindowAttributesChanged(lp);
                        dialog.show();
                    }
                });
            }

            // Any exchangeStatus not matched below shows the apply-state label.
            switch (record.exchangeStatus){
                case ExchangeRecordsVo.STATE_FAILED:
                    holder.state.setText(R.string.record_state_failed);
                    break;
                case ExchangeRecordsVo.STATE_SUCCESS:
                    holder.state.setText(R.string.record_state_success);
                    break;
                case ExchangeRecordsVo.STATE_CHECK_SUCCESS:
                    holder.state.setText("核销成功");
                    break;
                default:
                    holder.state.setText(R.string.record_state_apply);
                    break;
            }

            return view;
        }

    }
}
