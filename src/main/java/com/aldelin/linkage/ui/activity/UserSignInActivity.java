/*
 * Shows the device's current position on a Baidu map and lets the signed-in user record a sign-in
 * there, with the user's past sign-ins listed below in pages of ten. onCreate builds the action
 * bar, the history list and then the map, whose LocationClient reports a fix about once a second.
 * Each fix overwrites the shared latitude, longitude, selectAddress and locData fields. doSign
 * reads those fields, converts the bd09 coordinates to WGS84 and sends both pairs with the
 * address, then refreshes the history on success. mSendingData blocks a second sign request until
 * the first one's callback clears it.
 */
package com.aldelin.linkage.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.Gps;
import com.aldelin.linkage.api.entity.HistorySignEntity;
import com.aldelin.linkage.api.response.BooleanResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.HistorySignPageResponse;
import com.aldelin.linkage.util.GpsConverter;
import com.aldelin.linkage.widget.ActionBarHost;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.util.NetworkUtil;
import com.aldelin.mobilelibrary.widget.list.PtrLazyAdapter;
import com.aldelin.mobilelibrary.widget.list.PtrLazyListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * onClick only reacts to a view with id right_btn and routes it to doSign; the action bar item
 * calls doSign directly instead.
 */
public class UserSignInActivity extends ActionBarActivity implements View.OnClickListener {
  /**
   * Static, set in initBaidMap and set back to null in onDestroy; the location listener checks it
   * for null, so fixes that arrive after destruction are dropped.
   */
  private static MapView mMapView = null;
  private BaiduMap mBaiduMap;
  /**
   * Only the first fix moves the camera; later fixes only update the marker and the address
   * bubble, so the user's own panning is not undone every second.
   */
  private boolean isFirstLoc = true;// 是否首次定位
  /**
   * Both coordinates are bd09ll values, because initBaidMap sets that coordinate type; doSign
   * sends them as they are and also converts them to WGS84.
   */
  private double latitude; //纬度
  private double longitude; //经度
  private String selectAddress; //定位的地址
  private TextView addressText;//地图上显示定位地址的标注
  private ArrayList<HistorySignEntity> mHistoryList;
  private PtrLazyAdapter<HistorySignEntity> adapter;
  private PtrLazyListView ptrLazyListView;
  /**防止重复请求*/
  private boolean mSendingData;

  /**
   * Adds one action item, labelled with user_sign_authentication, whose click runs doSign.
   */
  private void initActionBar() {
    ActionBarHost.ActionItem action = new ActionBarHost.ActionItem(getString(R.string.user_sign_authentication), 0, new View.OnClickListener() {
      @Override public void onClick(View v) {
        doSign();
      }
    });
    mActionBarHost.addAction(action);
  }

  /**
   * Runs for every fix from mLocClient; the fix fills the fields that doSign later reads, so
   * signing always uses the latest fix.
   */
  public class LocationListener implements BDLocationListener {
    @Override public void onReceiveLocation(BDLocation location) {
      if (location == null || mMapView == null) {
        return;
      }
      // locData changes from null to a value on the first fix, and doSign reads that change as "a
      // position is known".
      locData = new MyLocationData.Builder()
          .accuracy(location.getRadius())
          // 此处设置开发者获取到的方向信息，顺时针0-360
          .direction(100.0f).latitude(location.getLatitude())
          .longitude(location.getLongitude()).build();
      mBaiduMap.setMyLocationData(locData);
      LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
      latitude = location.getLatitude();/**纬度*/
      longitude = location.getLongitude();/**经度*/
      selectAddress = location.getAddrStr();/**具体地址*/
      // A new TextView is built for every fix and shown as an info window at the fix with a
      // vertical offset of 0, carrying the resolved address text.
      addressText = new TextView(UserSignInActivity.this);
      addressText.setBackgroundResource(R.drawable.location_tips);
      addressText.setTextColor(getResources().getColor(R.color.red));
      addressText.setText(selectAddress);
      mBaiduMap.showInfoWindow(new InfoWindow(addressText, ll, 0));
      // Zoom 18 with the fix as target is applied once; isFirstLoc is cleared first, so the
      // animation is never queued again.
      if (isFirstLoc) {
        isFirstLoc = false;
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.target(ll).zoom(18.0f);
        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
      }
    }
  }

  private LocationClient mLocClient;
  private LocationListener myListener = new LocationListener();

  /**
   * Needs setContentView to have run, because it finds bmapView by id; the listener is registered
   * before start() so the very first fix is delivered.
   */
  private void initBaidMap() {
    /*地图初始化*/
    mMapView = (MapView) findViewById(R.id.bmapView);
    /**获取BaiduMap*/
    mBaiduMap = mMapView.getMap();
    // 开启定位图层
    mBaiduMap.setMyLocationEnabled(true);
    mLocClient = new LocationClient(getApplicationContext()); // 声明LocationClient类
    mLocClient.registerLocationListener(myListener); // 注册监听函数
    LocationClientOption option = new LocationClientOption();
    option.setOpenGps(true); // 打开gps
    option.setCoorType("bd09ll"); // 设置坐标类型
    option.setScanSpan(1000); // 设置发起定位请求的间隔时间
    // Asks the SDK to resolve an address, which is what getAddrStr returns into selectAddress;
    // without it the address sent on sign-in would be empty.
    option.setIsNeedAddress(true);
    mLocClient.setLocOption(option);
    mLocClient.start();
  }

  /**
   * Stays null until the first fix arrives; doSign refuses to sign while it is null.
   */
  private MyLocationData locData = null;

  private void initView() {
    ptrLazyListView = (PtrLazyListView) findViewById(R.id.ptr_lazy_list_view);
    // Pages of 10; requestPage replaces the list and onLoadPage appends to it.
    adapter = new SignHistoryAdapter(this, ptrLazyListView);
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
    // Starts the first load of the history list; a successful sign-in reloads it the same way.
    adapter.refresh();
  }

  /**
   * Forwards unchanged; the history list has no search mode, so every page comes from
   * loadPublicPageData.
   */
  private void loadPageData(int page, int pageSize, boolean refresh) {
    loadPublicPageData(page, pageSize, refresh);
  }

  /**
   * Requests one page of the current user's recorded positions; refresh decides whether the rows
   * replace the list or are appended to it.
   */
  private void loadPublicPageData(int page, int pageSize, final boolean refresh) {
    ClueApi.loadUserPositions(this, user.getId(), page, pageSize, new GatewayCallback<HistorySignPageResponse>() {
      @Override public void handleResponse(HistorySignPageResponse response) {
        // Drops responses that arrive while the activity is finishing, so a closing screen is not
        // touched.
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

      // super handles the exception first, then the adapter leaves its loading state.
      @Override public void onError(ApiException apiException) {
        super.onError(apiException);
        onDataError(refresh);
      }
    });
  }

  /**
   * A failed first page shows the list as empty; a failed later page only marks that load as
   * failed, so rows already shown stay.
   */
  private void onDataError(boolean refresh) {
    if (refresh) {
      adapter.onRefreshEmpty();
    } else {
      adapter.onLoadFailed();
    }
  }

  /**
   * Callers only pass successful responses, so the else branch only matters if the method is
   * called from another path.
   */
  private void onDataSuccess(HistorySignPageResponse response, boolean refresh) {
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
   * The checks run in a fixed order: a known position, no request already pending, network
   * available; mSendingData is set only after all three pass.
   */
  public void doSign() {
    if (locData == null) {
      toastIfResumed("定位失败，请确保当前打开GPS.");
    } else {
      if (mSendingData) {
        toastIfResumed(R.string.errcode_have_accessing);
        return;
      }

      if (!NetworkUtil.isNetworkAvailable(this)) {
        toastIfResumed(R.string.errcode_network_unavailable);
        return;
      }
      mSendingData = true;
      // The server receives both coordinate systems, the map's bd09 pair and the WGS84 pair
      // converted here.
      Gps gps = GpsConverter.bd09ToWgs84(latitude, longitude);
      // The argument order is longitude before latitude, first for bd09 and then for WGS84.
      ClueApi.addUserPosition(this, user.getId(), user.getMobile(), selectAddress, user.getPcUserId(), longitude, latitude,
          gps.getWgLon(),
          gps.getWgLat(), new GatewayCallback<BooleanResponse>() {
            @Override public void handleResponse(BooleanResponse response) {
              if (isFinishing()) {
                return;
              }
              // A sign-in counts only when the gateway call succeeds and the returned module is
              // true; a false module shows the error message like any other failure.
              if (response.isSuccess() && response.response.getModule()) {
                adapter.refresh();
                toastIfResumed("签到成功");
              } else {
                toastIfResumed(response.getErrorMessage());
              }
              // Cleared in both callbacks so the user can sign again after either outcome.
              mSendingData = false;
            }

            @Override public void onError(ApiException apiException) {
              super.onError(apiException);
              toastIfResumed(apiException.getDescription());
              mSendingData = false;
            }
          });
    }
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.right_btn:
        doSign();
        break;
    }
  }

  /**
   * setContentView must come before the init methods, since each looks up its views by id; the
   * list is set up before the map starts producing fixes.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_user_sign_in);
    setTitle(getString(R.string.user_location));
    needSession();
    initActionBar();
    initView();
    initBaidMap();
  }

  /**
   * The location client is stopped first so no new fixes arrive, then the layer is disabled and
   * the MapView destroyed before both references are cleared.
   */
  @Override protected void onDestroy() {
    mLocClient.stop();
    // 关闭定位图层
    mBaiduMap.setMyLocationEnabled(false);
    mMapView.onDestroy();
    mBaiduMap = null;
    mMapView = null;
    super.onDestroy();
  }

  /**
   * The MapView is told of pause and resume because it does not follow the activity lifecycle by
   * itself.
   */
  @Override public void onPause() {
    mMapView.onPause();
    super.onPause();
  }

  @Override public void onResume() {
    mMapView.onResume();
    super.onResume();
  }

  /**
   * Renders each history row as its formatted sign time plus the recorded address.
   */
  public class SignHistoryAdapter extends PtrLazyAdapter<HistorySignEntity> {
    public SignHistoryAdapter(Context context, PtrLazyListView pullToRefreshListView) {
      super(context, pullToRefreshListView);
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
      HistorySignEntity entity = getItem(position);
      SignHistoryViewHolder holder;
      // A recycled row is reused only if it carries a holder tag; otherwise a new row is inflated
      // and tagged.
      if (convertView != null && convertView.getTag() != null) {
        holder = (SignHistoryViewHolder) convertView.getTag();
      } else {
        holder = new SignHistoryViewHolder();
        convertView = LayoutInflater.from(UserSignInActivity.this).inflate(R.layout.item_sign_history, null);
        holder.timeText = (TextView) convertView.findViewById(R.id.signTime);
        holder.addressText = (TextView) convertView.findViewById(R.id.signAddr);
        convertView.setTag(holder);
      }
      // createDate is turned into a Long and treated as epoch milliseconds, then formatted in the
      // device's default time zone; a new formatter is built for each row.
      Date date = new Date(Long.valueOf(entity.createDate));
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      String timeStr = sdf.format(date);
      holder.timeText.setText(timeStr);
      holder.addressText.setText(entity.address);
      return convertView;
    }
  }

  /**
   * Caches the two text views of a row so they are not looked up on every bind.
   */
  class SignHistoryViewHolder {
    public TextView timeText;//签到时间
    public TextView addressText;//签到地址
  }
}
