/*
 * Shows, page by page, the exchange records of one commodity config for the current user, with
 * each record's nickname, mobile number and exchange date and time. The config id comes from the
 * launching intent. The adapter's page requests and the refresh run on every onResume both call
 * loadExchangeRecordsByCommodity, where refresh decides whether the rows replace the list or are
 * appended.
 */
package com.aldelin.linkage.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.ExchangeRecordsVo;
import com.aldelin.linkage.api.entity.ExchangeRecordsVoResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.util.DateFormatUtil;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.widget.list.PtrLazyAdapter;
import com.aldelin.mobilelibrary.widget.list.PtrLazyListView;

import java.util.ArrayList;
import java.util.List;

public class WriteOffRecordActivity extends ActionBarActivity {
  private PtrLazyListView ptrLazyListView;
  private PtrLazyAdapter<ExchangeRecordsVo> adapter;
  /**
   * Empty initial data so the list shows no rows until the first response arrives.
   */
  private List<ExchangeRecordsVo> mDataSource = new ArrayList<>();
  /**
   * Read once in onCreate from the "commodityConfigId" extra and used by every page request.
   */
  private long commodityConfigId;
  private String mDepartmentNo;

  private void initView() {
    ptrLazyListView = (PtrLazyListView) findViewById(R.id.ptr_lazy_list_view);
    adapter = new RecordAdapter(this, ptrLazyListView);
    adapter.setPageSize(10);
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
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

      }
    });
    // The first real load comes from refresh() in onResume, not from this call.
    adapter.refreshData(mDataSource);
  }

  /**
   * Forwards unchanged; this screen has no search mode.
   */
  private void loadPageData(int page, int pageSize, boolean refresh) {
    loadPublicPageData(page, pageSize, refresh);
  }

  private void loadPublicPageData(int page, int pageSize, final boolean refresh) {
    // The user id is parsed with Long.parseLong, so an id that is not a plain number throws
    // NumberFormatException before any request is made.
    ClueApi.loadExchangeRecordsByCommodity(this, Long.parseLong(user.getId()), commodityConfigId,
        page, pageSize, new GatewayCallback<ExchangeRecordsVoResponse>() {
          @Override public void handleResponse(ExchangeRecordsVoResponse response) {
            // Responses that arrive while the activity is finishing are dropped.
            if (isFinishing()) {
              return;
            }
            if (response.isSuccess()) {
              onDataSuccess(response, refresh);
            } else {
              toastIfResumed(response.getErrorMessage());
              onDataError(refresh);
            }
          }

          // Network errors show no toast here; the adapter is only taken out of its loading state.
          @Override public void onError(ApiException apiException) {
            onDataError(refresh);
          }
        });
  }

  /**
   * A failed first page shows the list as empty; a failed later page only marks that load as
   * failed.
   */
  private void onDataError(boolean refresh) {
    if (refresh) {
      adapter.onRefreshEmpty();
    } else {
      adapter.onLoadFailed();
    }
  }

  private void onDataSuccess(ExchangeRecordsVoResponse response, boolean refresh) {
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
   * Loads page 1 with a page size of 10, the same size the adapter uses.
   */
  private void refresh() {
    loadPageData(1, 10, true);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_write_off_record);
    setTitle("商品核销记录");
    // When the extra is absent, the default of 3 is used. It is set before initView so the first
    // load already has an id.
    commodityConfigId = getIntent().getLongExtra("commodityConfigId", 3);
    initView();
  }

  @Override public void onResume() {
    super.onResume();
    refresh();

  }

  class RecordViewHolder {
    private TextView nameText;
    private TextView phoneText;
    private TextView dateText;
  }

  public class RecordAdapter extends PtrLazyAdapter<ExchangeRecordsVo> {
    public RecordAdapter(Context context, PtrLazyListView pullToRefreshListView) {
      super(context, pullToRefreshListView);
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
      ExchangeRecordsVo entity = getItem(position);
      RecordViewHolder holder;
      if (convertView != null && convertView.getTag() != null) {
        holder = (RecordViewHolder) convertView.getTag();
      } else {
        convertView = LayoutInflater.from(WriteOffRecordActivity.this).inflate(R.layout.write_off_record_list, null);
        holder = new RecordViewHolder();
        holder.nameText = (TextView) convertView.findViewById(R.id.name);
        holder.phoneText = (TextView) convertView.findViewById(R.id.phone);
        holder.dateText = (TextView) convertView.findViewById(R.id.date);
        convertView.setTag(holder);
      }
      holder.nameText.setText(entity.nickName);
      holder.phoneText.setText(entity.mobile);
      // record_time_format receives the formatted date and the formatted time of exchangeDate as
      // its two arguments.
      holder.dateText.setText(getResources().getString(R.string.record_time_format,
          DateFormatUtil.formatDate(entity.exchangeDate),
          DateFormatUtil.formatTime(entity.exchangeDate)));
      return convertView;
    }
  }
}
