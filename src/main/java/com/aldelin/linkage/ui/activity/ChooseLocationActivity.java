/*
 * Lets the user pick a place on a Baidu map and hands it back to the calling screen together with
 * the area's department data. The first location fix sets the current city and an initial
 * selection. After that, a hand pan of the map runs a reverse geocode, and a keyword search draws
 * city POIs whose tap selects one. onSelectAddress is the only code that changes the input text,
 * selectAddress, the stored coordinates and the single marker. Confirm goes ahead only while the
 * text still equals that selection; it then converts the coordinates to WGS84, queries the
 * theme-label API and, when a department number comes back, sets the result and finishes.
 */
package com.aldelin.linkage.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.PoiOverlay;
import com.baidu.mapapi.search.core.CityInfo;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.AreaThemeLabel;
import com.aldelin.linkage.api.entity.Gps;
import com.aldelin.linkage.api.response.AreaThemeLabelResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.util.CollectionUtil;
import com.aldelin.linkage.util.GpsConverter;
import com.aldelin.linkage.util.InputMethodUtil;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.util.NetworkUtil;

public class ChooseLocationActivity extends ActionBarActivity implements View.OnClickListener, OnGetPoiSearchResultListener{

	private LocationClient mLocClient;
	private PoiSearch mPoiSearch = null;
	private GeoCoder mGeoSearch;
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private PoiOverlay mPoiOverlay;
	/**
	 * The single marker for the chosen point. onSelectAddress creates it lazily, and it is removed
	 * whenever search results are drawn.
	 */
	private Marker mMarker;

	private AutoCompleteTextView keyWorldsView = null;// 地点搜索输入
	private ImageView search;

	/**
	 * 选择的地址
	 */
	private String selectAddress;

	/**
	 * 当前城市
	 */
	private String mCurrentCity;

	/**
	 * 自动移动地图
	 */
	private boolean mAutoMove;

	/**
	 * Coordinates of the current selection, written only by onSelectAddress. They are treated as
	 * BD-09, because the location option asks for bd09ll and getAreaThemeLabel converts them from
	 * bd09.
	 */
	private double latitude;
	private double longitude;


	/**
	 * Keys of the result Intent extras. TAG_THEME_LIST is present only when the theme list is
	 * non-empty.
	 */
	public static final String TAG_LOCATION = "tag_location";
	public static final String TAG_LONGITUDE = "tag_longitude";
	public static final String TAG_LATITUDE = "tag_latitude";
	public static final String TAG_DEPARTMENT_NO = "tag_department_no";
	public static final String TAG_ORG_NAME = "tag_org_name";
	public static final String TAG_THEME_LIST = "tag_theme_list";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_location);
		setTitle(R.string.choose_location);
		// 初始化搜索模块，注册事件监听
		mPoiSearch = PoiSearch.newInstance();
		mPoiSearch.setOnGetPoiSearchResultListener(this);

		keyWorldsView = (AutoCompleteTextView) findViewById(R.id.search_key);
		search = (ImageView) findViewById(R.id.search);
		search.setOnClickListener(this);
		startLocation();

		keyWorldsView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence cs, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
	}

	/**
	 * This icon is built when the activity object is constructed, before onCreate runs, and
	 * onDestroy recycles it.
	 */
	private BitmapDescriptor bd = BitmapDescriptorFactory.fromResource(R.drawable.map);

	private void startLocation() {
		mMapView = (MapView) findViewById(R.id.mapview);
		mBaiduMap = mMapView.getMap();
		//设置地图缩放等级
		MapStatusUpdate u = MapStatusUpdateFactory.zoomBy(4f);
		mBaiduMap.animateMapStatus(u);
		// 开启定位图层
		mBaiduMap.setMyLocationEnabled(true);
		// 定位初始化
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Asks for a fix every 600000 ms (10 minutes), but the listener ignores every fix after
		// the first one that sets mCurrentCity.
		option.setScanSpan(1000 * 60 * 10);
		option.setIsNeedAddress(true);
		mLocClient.setLocOption(option);
		mLocClient.start();

		// 初始化查询服务
		mGeoSearch = GeoCoder.newInstance();
		mGeoSearch.setOnGetGeoCodeResultListener(new ReverseGeoCodeListener());

		mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {

			@Override
			public void onMapStatusChangeStart(MapStatus mapStatus) {

			}

			@Override
			public void onMapStatusChangeFinish(MapStatus mapStatus) {
				// A finished move reverse-geocodes its centre only if it was a hand pan after the
				// first fix. Code that animates the map sets mAutoMove first, so the finish of
				// that one move is skipped, and the flag is then cleared for the next move.
				LatLng latLng = mapStatus.target;

				if (mCurrentCity != null && !mAutoMove) {
					mGeoSearch.reverseGeoCode(new ReverseGeoCodeOption().location(latLng));
				}
				mAutoMove = false;
			}

			@Override
			public void onMapStatusChange(MapStatus mapStatus) {

			}
		});

	}

	private MyLocationListener myListener = new MyLocationListener();


	@Override
	public void onClick(View view) {
		// Read before the switch because both buttons use the trimmed text.
		String keyWorlds =  keyWorldsView.getText().toString().trim();

		switch (view.getId()) {
			case R.id.search:
				// Searching needs the city from the first fix. Before that, a tap only hides the
				// keyboard.
				if (mCurrentCity != null && !TextUtils.isEmpty(keyWorlds)) {
					mPoiSearch.searchInCity(new PoiCitySearchOption().city(
							mCurrentCity).keyword(keyWorlds).pageNum(0));
				}
				InputMethodUtil.hideKeyboard(keyWorldsView);
				break;
			case R.id.confirm:
				// Editing the text by hand breaks the match with selectAddress, so the user must
				// pick or search a point again before confirming.
				if(TextUtils.isEmpty(selectAddress) || !selectAddress.equals(keyWorlds)){
					toastIfResumed(R.string.choose_location_error);
					return;
				}
				getAreaThemeLabel(latitude, longitude, keyWorlds);
				break;
		}
	}

	/**
	 * 获取区域主题标签
	 */
	private void getAreaThemeLabel(final double lat, final double lon, final String location) {
		if(!NetworkUtil.isNetworkAvailable(this)){
			toastIfResumed(R.string.errcode_network_unavailable);
			return;
		}
		// The API takes WGS84, so the stored BD-09 pair is converted and passed as longitude then
		// latitude.
		Gps gps = GpsConverter.bd09ToWgs84(latitude, longitude);
		ClueApi.loadThemeContentByPoint(this, gps.getWgLon(), gps.getWgLat(), 0, new GatewayCallback<AreaThemeLabelResponse>() {
			@Override
			public void handleResponse(AreaThemeLabelResponse response) {
				// Drops a stale reply. If another point was selected while the request was in
				// flight, the fields no longer equal the captured lat/lon.
				if(isFinishing() || latitude != lat || longitude != lon){
					return;
				}
				if(response.isSuccess()){
					AreaThemeLabel module = response.response.getModule();
					// A missing module or an empty departmentNo means the point lies outside any
					// opened area, so nothing is returned.
					if(module == null || TextUtils.isEmpty(module.departmentNo)){
						toastIfResumed(R.string.not_open_area);
					}else{
						Intent data = new Intent();
						data.putExtra(TAG_LOCATION, location);
						data.putExtra(TAG_LONGITUDE, lon);
						data.putExtra(TAG_LATITUDE, lat);
						data.putExtra(TAG_DEPARTMENT_NO, module.departmentNo);
						data.putExtra(TAG_ORG_NAME, module.orgName);
						if(!CollectionUtil.isEmpty(module.themeContentMobileVo)){
							data.putParcelableArrayListExtra(TAG_THEME_LIST, module.themeContentMobileVo);
						}
						setResult(RESULT_OK, data);
						finish();
					}
				}else{
					toastIfResumed(response.getErrorMessage());
				}
			}

			@Override
			public void onError(ApiException exception) {
				super.onError(exception);
				toastIfResumed(exception.getDescription());
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The order lets late callbacks bail out: mMapView is nulled after the map is destroyed,
		// and the location listener returns early when it is null.
		bd.recycle();
		mLocClient.stop();
		// 关闭定位图层
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		mMapView = null;
		mPoiSearch.destroy();
		super.onDestroy();
	}

	public class MyLocationListener implements BDLocationListener {

		/**
		 * Only the first usable fix is handled. Once mCurrentCity is set, later periodic fixes
		 * return at the guard.
		 */
		@Override
		public void onReceiveLocation(BDLocation location) {
			// map view 销毁后不在处理新接收的位置
			if (isFinishing() || location == null || mMapView == null || mCurrentCity != null) {
				return;
			}

			// Setting the city is what enables keyword search and reverse geocoding on pans.
			mCurrentCity = location.getCity();
			onSelectAddress(location.getAddrStr(), location.getLatitude(), location.getLongitude());
			// Uses the fix's own coordinates, since onSelectAddress keeps the previous values
			// when the address is empty; the pan then resolves the address by reverse geocode.
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius()).direction(100)
					.latitude(location.getLatitude()).longitude(location.getLongitude()).build();
			mBaiduMap.setMyLocationData(locData);
			// mCurrentCity was already set above, so when the address is empty, the finish of this
			// move passes the city check and runs the geocode.
			mAutoMove = !TextUtils.isEmpty(location.getAddrStr());
			mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
		}
	}

	@Override
	public void onGetPoiDetailResult(PoiDetailResult result) {

	}

	@Override
	public void onGetPoiIndoorResult(PoiIndoorResult result) {

	}

	@Override
	public void onGetPoiResult(PoiResult poiResult) {
		// A null result, "not found", or a finishing activity all end with the empty-result toast.
		// Error codes other than those handled below show nothing.
		if(isFinishing() || poiResult == null ||
				poiResult.error == SearchResult.ERRORNO.RESULT_NOT_FOUND){
			toastIfResumed(R.string.search_empty_result);
			return;
		}

		if (poiResult.error == SearchResult.ERRORNO.NO_ERROR) {

			// One overlay is created and reused. Later searches clear the old POIs first, and
			// marker taps are routed to it.
			if (mPoiOverlay == null) {
				mPoiOverlay = new PoiClickOverlay(mBaiduMap);
				mBaiduMap.setOnMarkerClickListener(mPoiOverlay);
			} else {
				mPoiOverlay.removeFromMap();
			}

			// The selection marker is removed so that only POI markers show. The next selection
			// creates a fresh one.
			if(mMarker != null){
				mMarker.remove();
				mMarker = null;
			}
			mPoiOverlay.setData(poiResult);
			mPoiOverlay.addToMap();

			// A single hit is selected at once, as if it had been tapped.
			if (mPoiOverlay.getOverlayOptions().size() == 1) {
				mPoiOverlay.onPoiClick(0);
			}

			mPoiOverlay.zoomToSpan();

		} else if (poiResult.error == SearchResult.ERRORNO.AMBIGUOUS_KEYWORD) {
			// Lists the suggested cities. For cities A and B the toast reads "在A,B,找到结果", keeping
			// the trailing comma.
			String strInfo = "在";
			for (CityInfo cityInfo : poiResult.getSuggestCityList()) {
				strInfo += cityInfo.city;
				strInfo += ",";
			}
			strInfo += "找到结果";
			toastIfResumed(strInfo);
		}
	}

	private void onPoiSeachSuccess(){

	}

	@Override
	public void onPause() {
		// Forwards the lifecycle to the MapView. Without this, the map keeps rendering while
		// paused.
		mMapView.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	private class PoiClickOverlay extends PoiOverlay {

		public PoiClickOverlay(BaiduMap baiduMap) {
			super(baiduMap);
		}

		@Override
		public boolean onPoiClick(int index) {
			super.onPoiClick(index);
			PoiInfo poi = (PoiInfo) getPoiResult().getAllPoi().get(index);

			// Bus stations use their name as the address and other POIs their street address. If
			// that text is empty, onSelectAddress ignores it and the map pans back to the previous
			// selection's stored coordinates.
			if(poi.type == PoiInfo.POITYPE.BUS_STATION){
				onSelectAddress(poi.name, poi.location.latitude, poi.location.longitude);
			}else{
				onSelectAddress(poi.address, poi.location.latitude, poi.location.longitude);
			}

			// Marks the pan as automatic so its reverse geocode does not overwrite the POI's
			// address.
			mAutoMove = true;
			mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
			// Returning true consumes the tap.
			return true;
		}
	}

	public class ReverseGeoCodeListener implements OnGetGeoCoderResultListener {

		@Override
		public void onGetGeoCodeResult(GeoCodeResult result) {

		}

		@Override
		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
			if (!isFinishing()) {
				LatLng location = result.getLocation();
				// Only results with a location are used, and an empty address is still ignored
				// inside onSelectAddress.
				if(location != null){
					onSelectAddress(result.getAddress(), location.latitude, location.longitude);
				}
			}
		}
	}

	/**
	 * An empty address leaves the previous selection intact. Writing the text as well keeps
	 * confirm's equality check true until the user edits it. The marker is created once and is
	 * only moved after that.
	 */
	private void onSelectAddress(String address, double latitude, double longitude){
		if(isFinishing() || TextUtils.isEmpty(address)){
			return;
		}
		keyWorldsView.setText(address);
		selectAddress = address;
		this.latitude = latitude;
		this.longitude = longitude;

		LatLng ll = new LatLng(this.latitude, this.longitude);
		if(mMarker == null){
			OverlayOptions option = new MarkerOptions().position(ll).icon(bd)
					.zIndex(1).title(selectAddress).draggable(false);
			mMarker = (Marker) mBaiduMap.addOverlay(option);
		}else{
			mMarker.setPosition(ll);
		}

	}
}
