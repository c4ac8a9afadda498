/*
 * Lists commodity configs for the "accept" action and lets the user search them by name, scan a QR
 * code to write off an exchange, or open a commodity's write-off records. The adapter's page
 * requests go to loadPageData, which decides between the unfiltered list (searchCommodities) and a
 * name search (searchCommodityConfig) from mSearchName. The search button loads page one of a
 * search directly. A refresh clears mSearchName and loads the full list, and onResume refreshes
 * each time the screen is shown. A header view sits at list position 0, so item positions are one
 * higher than adapter indexes.
 */
package com.aldelin.linkage.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.CommodityConfig;
import com.aldelin.linkage.api.response.CommodityConfigPageResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.WriteOffGoodsResponse;
import com.aldelin.linkage.util.DateFormatUtil;
import com.aldelin.linkage.util.ToastUtil;
import com.aldelin.linkage.widget.RemoteImageView;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.util.StringUtil;
import com.aldelin.mobilelibrary.widget.list.PtrLazyAdapter;
import com.aldelin.mobilelibrary.widget.list.PtrLazyListView;

import java.util.ArrayList;
import java.util.List;

public class WriteOffActivity extends ActionBarActivity {
  /**
   * Matched in onActivityResult to recognise results that come back from CaptureActivity.
   */
  private static final int REQUEST_CODE_SCAN = 0x0000;
  private PtrLazyListView ptrLazyListView;
  private PtrLazyAdapter<CommodityConfig> adapter;
  /**
   * Empty list given to the adapter as initial data; real rows replace it when the first response
   * arrives.
   */
  private List<CommodityConfig> mDataSource = new ArrayList<>();
  private String mDepartmentNo;
  /**
   * Set by the search button and cleared by every refresh; while it is non-empty, later pages
   * continue the search instead of the full list.
   */
  private String mSearchName;
  private EditText etUserName;
  private Button btSearch;
  private ImageView ivClose;
  private ImageView scanGoods;

  /**
   * The header is added before setAdapter, which older ListView versions require for header views.
   */
  private void initView() {
    View view = getLayoutInflater().inflate(R.layout.write_off_header, null);
    ptrLazyListView = (PtrLazyListView) findViewById(R.id.ptr_lazy_list_view);
    ptrLazyListView.addHeaderView(view);
    etUserName = (EditText) view.findViewById(R.id.etUserName);
    etUserName.addTextChangedListener(new SearchTextWatcher());
    ivClose = (ImageView) view.findViewById(R.id.ivClose);
    btSearch = (Button) view.findViewById(R.id.btSearch);

    // Clearing the text also fires SearchTextWatcher; the button and icon are still set here
    // directly so they end disabled and hidden.
    ivClose.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        etUserName.setText("");
        btSearch.setFocusable(false);
        btSearch.setEnabled(false);
        btSearch.setTextColor(getResources().getColor(R.color.up));
        ivClose.setVisibility(View.GONE);
      }
    });

    // The trimmed text is both stored for later pages and used for page 1 with refresh=true, so
    // the search results replace the current list.
    btSearch.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String commodityName = etUserName.getText().toString().trim();
        mSearchName = commodityName;
        loadData(1, 10, true, commodityName);
      }
    });

    // Opens the scanner; its result is handled in onActivityResult with REQUEST_CODE_SCAN.
    scanGoods = (ImageView) view.findViewById(R.id.scan);
    scanGoods.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(WriteOffActivity.this, CaptureActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SCAN);
      }
    });


    adapter = new CommodityAdapter(this, ptrLazyListView);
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
    adapter.refreshData(mDataSource);

    ptrLazyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header, so it is ignored and items are read one lower: a tap at
        // position 3 opens the config at index 2.
        if (position < 1) {
          return;
        }
        Intent intent = new Intent(WriteOffActivity.this, WriteOffRecordActivity.class);
        intent.putExtra("commodityConfigId", adapter.getItems().get(position - 1).id);
        startActivity(intent);
      }
    });
  }

  /**
   * Searches configs by name; both failure paths show a toast and then reset the adapter's loading
   * state through onDataError.
   */
  private void loadData(int page, int pageSize, final boolean refresh, String commodityName) {
    ClueApi.searchCommodityConfig(this, "accept", commodityName, page, pageSize,
        new GatewayCallback<CommodityConfigPageResponse>() {
          @Override public void handleResponse(CommodityConfigPageResponse response) {
            if (isFinishing()) {
              return;
            }
            if (response.isSuccess()) {
              onDataSuccess(response, refresh);
            } else {
              ToastUtil.showToast(WriteOffActivity.this, response.getErrorMessage());
              onDataError(refresh);
            }
          }

          @Override public void onError(ApiException apiException) {
            super.onError(apiException);
            ToastUtil.showToast(WriteOffActivity.this, apiException.getDescription());
            onDataError(refresh);
          }
        });
  }

  /**
   * Decides the source for each page. A refresh drops the search and reloads the full list.
   * Loading more continues an active search. For example, after a search, the next page calls
   * loadData(2, 10, false, name), and a later pull-to-refresh clears the name and reloads
   * everything.
   */
  private void loadPageData(int page, int pageSize, boolean refresh) {
    if (refresh) {
      mSearchName = null;
    } else if (mSearchName != null && !mSearchName.isEmpty()) {
      loadData(page, pageSize, false, mSearchName);
      return;
    }
    loadPublicPageData(page, pageSize, refresh);
  }

  private void loadPublicPageData(int page, int pageSize, final boolean refresh) {
    String organizationCode = mDepartmentNo;
    // This request ignores the search text; next pages of a search go through loadData instead.
    ClueApi.searchCommodities(this, "accept", page, pageSize,
        new GatewayCallback<CommodityConfigPageResponse>() {
          // Same handling as in loadData, so search pages and unfiltered pages update the adapter
          // the same way.
          @Override public void handleResponse(CommodityConfigPageResponse response) {
            if (isFinishing()) {
              return;
            }
            if (response.isSuccess()) {
              onDataSuccess(response, refresh);
            } else {
              ToastUtil.showToast(WriteOffActivity.this, response.getErrorMessage());
              onDataError(refresh);
            }
          }

          @Override public void onError(ApiException apiException) {
            super.onError(apiException);
            ToastUtil.showToast(WriteOffActivity.this, apiException.getDescription());
            onDataError(refresh);
          }
        });
  }

  /**
   * A failed first page shows the list as empty; a failed later page only marks that load as
   * failed and keeps the rows already shown.
   */
  private void onDataError(boolean refresh) {
    if (refresh) {
      adapter.onRefreshEmpty();
    } else {
      adapter.onLoadFailed();
    }
  }

  /**
   * Callers pass only successful responses; refresh picks between replacing the rows and appending
   * them.
   */
  private void onDataSuccess(CommodityConfigPageResponse response, boolean refresh) {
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
   * Loads page 1 of size 10 without going through the adapter's request listener and drops any
   * active search.
   */
  private void refresh() {
    loadPageData(1, 10, true);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_write_off);
    setTitle(R.string.write_off);
    initView();
  }

  /**
   * Reloads every time the screen becomes visible, including after coming back from the scanner or
   * the records screen.
   */
  @Override public void onResume() {
    super.onResume();
    refresh();

  }

  /**
   * The scanned QR code names the exchange record to write off.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Skips other request codes, cancelled scans and results that carry no intent.
    if (requestCode != REQUEST_CODE_SCAN || resultCode != RESULT_OK || data == null) {
      return;
    }
    // The raw scanned string from EXTRA_RESULT is sent unchanged to acceptCommodity.
    ClueApi.acceptCommodity(this, data.getStringExtra(CaptureActivity.EXTRA_RESULT),
        new GatewayCallback<WriteOffGoodsResponse>() {
          @Override public void handleResponse(WriteOffGoodsResponse response) {
            if (response.isSuccess()) {
              // On success the toast names the written-off commodity and the list is reloaded,
              // which also ends any active search.
              ToastUtil.showToast(WriteOffActivity.this, "核销成功：" + response.response.getModule().commodityName);
              refresh();
            } else {
              ToastUtil.showToast(WriteOffActivity.this, response.getErrorMessage());
            }
          }

          @Override public void onError(ApiException apiException) {
            super.onError(apiException);
            ToastUtil.showToast(WriteOffActivity.this, apiException.getDescription());
          }
        });
  }

  class CommodityViewHolder {
    private RemoteImageView imageView;
    private TextView nameText;
    private TextView pointsText;
    private TextView timeText;
  }

  public class CommodityAdapter extends PtrLazyAdapter<CommodityConfig> {
    public CommodityAdapter(Context context, PtrLazyListView pullToRefreshListView) {
      super(context, pullToRefreshListView);
    }

    /**
     * Binds one config row: thumbnail, name, points needed and the exchange window.
     */
    @Override public View getView(int position, View convertView, ViewGroup parent) {
      CommodityConfig entity = getItem(position);
      CommodityViewHolder holder;
      if (convertView != null && convertView.getTag() != null) {
        holder = (CommodityViewHolder) convertView.getTag();
      } else {
        convertView = LayoutInflater.from(WriteOffActivity.this).inflate(R.layout.write_off_list, null);
        holder = new CommodityViewHolder();
        holder.nameText = (TextView) convertView.findViewById(R.id.record_name);
        holder.pointsText = (TextView) convertView.findViewById(R.id.record_points);
        holder.timeText = (TextView) convertView.findViewById(R.id.record_time);
        holder.imageView = (RemoteImageView) convertView.findViewById(R.id.record_image);
        convertView.setTag(holder);
      }
      // A missing thumbnail URL shows the default loading image, so a reused row does not keep the
      // previous row's picture.
      if (entity.commodityThumbnailImgUrl != null) {
        holder.imageView.setImageUri(entity.commodityThumbnailImgUrl);
      } else holder.imageView.setImageResource(R.drawable.default_image_loading);
      holder.nameText.setText(entity.commodityName);
      // Both ends are formatted to the minute and joined with "至" to show the exchange window.
      String time = DateFormatUtil.formatDateMinute(entity.exchangeBeginTime) + "至" +
          DateFormatUtil.formatDateMinute(entity.exchangeEndTime);
      holder.pointsText.setText("需要" + entity.needPoint + "积分");
      holder.timeText.setText(time);
      return convertView;
    }
  }

  /**
   * Turns the search button and close icon on or off as the search text changes; the decision in
   * afterTextChanged uses lastText, the CharSequence captured in beforeTextChanged.
   */
  class SearchTextWatcher implements TextWatcher {
    private CharSequence lastText;

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      lastText = s;
    }

    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override public void afterTextChanged(Editable s) {
      // Empty text disables the button with the "up" colour and hides the close icon; otherwise
      // the button is enabled with the "down" colour and the icon is shown.
      if (StringUtil.isEmpty(lastText.toString())) {
        btSearch.setEnabled(false);
        btSearch.setTextColor(getResources().getColor(R.color.up));
        ivClose.setVisibility(View.GONE);
      } else {
        btSearch.setEnabled(true);
        btSearch.setTextColor(getResources().getColor(R.color.down));
        ivClose.setVisibility(View.VISIBLE);
      }
    }
  }
}
