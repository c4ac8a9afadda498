/*
 * Shows clues near the user as markers on a Baidu map, with a filter bar and an info card.
 * onCreateView sets up the map at a default point, starts a location request and queries right
 * away; each fix, filter choice or end-date choice calls getData again, and a result that is still
 * current is drawn by setMarker. Tapping a marker redraws with that marker enlarged and fills the
 * info card through setInforData, and touching the map hides the card. The state filter and the
 * date range live in fields that every later query reads. EventBus events remove a clue from the
 * list or restart location.
 */
package com.aldelin.linkage.ui.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.aldelin.linkage.App;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.Information;
import com.aldelin.linkage.api.entity.InformationVo;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.InformationPageResponse;
import com.aldelin.linkage.event.Blank;
import com.aldelin.linkage.event.Stats;
import com.aldelin.linkage.ui.activity.AroundClueActivity;
import com.aldelin.linkage.ui.activity.ClueDetailActivity;
import com.aldelin.linkage.ui.activity.ClueThemeListActivity;
import com.aldelin.linkage.util.DistanceUtil;
import com.aldelin.linkage.util.LogUtil;
import com.aldelin.linkage.widget.ActionBarHost;
import com.aldelin.linkage.widget.ActionPopupWindow;
import com.aldelin.linkage.widget.PopupUtils;
import com.aldelin.linkage.widget.RemoteCircleImageView;
import com.aldelin.linkage.widget.TextViewFixTouchConsume;
import com.aldelin.linkage.widget.ZoomControlView;
import com.aldelin.linkage.widget.picker.DatePickerDialog;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.util.DateFormatter;
import com.aldelin.mobilelibrary.util.NetworkUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as the click listener for root_view (the info card), ll_choose (the state filter) and
 * tv_time (the date range); onClick dispatches on the view id.
 */
public class SquareFragment extends ActionBarFragment implements View.OnClickListener {

    /**
     * Registered with a new LocationClient on each startLocation call; its callback stores the fix
     * and queries again.
     */
    private SquareLocationListener myListener = new SquareLocationListener();
    private LocationClient mLocClient;
    private Marker mMarker;
    /**
     * Starting coordinate used by the first query and the first camera move until a fix arrives;
     * getData and setReplace refuse any value that is zero or negative.
     */
    private double longitude = 120.3507544649;
    private double latitude = 40.3318662857;
    /**
     * Makes a filter choice call getData when true and setReplace when false; in this class it is
     * only assigned here.
     */
    private boolean unType = true;
    private BaiduMap mBaiduMap;
    /**
     * State filter sent with every search: -1 for all, or 0 to 3 as set by the filter popup; it
     * goes back to -1 in onDestroyView.
     */
    private int mState = -1;
    private View mRootView;
    private TextureMapView mMapView;
    private RelativeLayout mRelativeMap, mRelativeInfor;
    private RemoteCircleImageView mUserHead;
    private ImageView mIcon;
    private ZoomControlView mZoomControlView;
    private ActionPopupWindow mHelpPopWindow, mProgressPopWindow;
    private TextView mUserName, mTime, mStatus, mAway,mType,mTvTime;
    private TextViewFixTouchConsume mContent;
    private FrameLayout mAroundListFrame;
    private View mTransparentView;
    private LinearLayout mChoose;
    private ImageView mMap;
    /**
     * True while the filter popup is closed; it stops a second tap from opening another popup and
     * is set true again on dismiss.
     */
    private boolean unRepeat1 = true;
    /**
     * Lets the Blank event restart location once; nothing in this class sets it back to true.
     */
    private boolean unReload = true;
    /**
     * Clue shown in the info card, which the root_view click opens in ClueDetailActivity.
     */
    private InformationVo mInforVo;
    /**
     * Rows from the last successful search; it can become null from the response, which setMarker
     * treats as empty and the Stats handler checks for.
     */
    private List<InformationVo> mList = new ArrayList<>();
    /**
     * Created on first use and then shared by every card; the clue it opens is read from the tag
     * on the clicked view, not captured here.
     */
    private ClickableSpan clickableSpan = null;
    /**
     * Date bounds sent with every search; both start empty and are set by the pickers as year,
     * month and day joined with dashes.
     */
    private String startTime="";
    private String endTime="";
    /**
     * Built on the first date tap and reused afterwards, so its limits are fixed at that time.
     */
    private DatePickerDialog startDatePicker;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts from onCreate to onDestroy, so events can arrive while no view
        // exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initMapView must run before startLocation, because startLocation reads mMapView and its
        // first getData can reach setMarker, which uses mZoomControlView.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        //1.初始化BaiduMap
        initMapView(view);
        //2.启动百度地图
        startLocation();
        //3.修改ActionBarHost布局
        setTitle(R.string.square);
        // The left action bar button is hidden, and the right action opens AroundClueActivity
        // through mRightOnClickListener.
        getActionBarHost().getLeftBtn().setVisibility(View.GONE);
        addRightButton(new ActionBarHost.ActionItem(getString(R.string.around_list), mRightOnClickListener));

        initView(view);
        return view;
    }

    private View.OnClickListener mRightOnClickListener =new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(getContext(),AroundClueActivity.class));

        }
    };

    /**
     * Returns "# name # " with one clickable span over the whole text, e.g. "Road" gives a
     * 9-character string spanned from 0 to 9; an empty or null name returns "", so only the
     * content text shows.
     */
    private CharSequence buildThemeLabelContentText(final String themeName) {
        if (TextUtils.isEmpty(themeName)) {
            return "";
        }
        String text = "# " + themeName + " # ";
        SpannableString spannableString = new SpannableString(text);
        if (null == clickableSpan) {
            clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // The tag is set to the current InformationVo in setInforData; the theme list
                    // only opens if the login check passes.
                    InformationVo informationVo = (InformationVo) widget.getTag();
                    if (App.getInstance().getUser().checkLogin(getActivity())) {
                        ClueThemeListActivity.start(getActivity(), informationVo.information.themeContentId,informationVo.themeContentName);
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Drops the link underline and paints the label in the theme color.
                    ds.setUnderlineText(false);
                    ds.setColor(getResources().getColor(R.color.theme_color));
                }
            };
        }
        spannableString.setSpan(clickableSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Binds the map and the info card views; a click anywhere on the card root goes to onClick.
     */
    private void initMapView(View view) {
        mMapView = view.findViewById(R.id.mapview);
        mRelativeMap = view.findViewById(R.id.rl_map);
        mZoomControlView = view.findViewById(R.id.ZoomControlView);
        mRelativeInfor = view.findViewById(R.id.rl_infor);
        mRootView = view.findViewById(R.id.root_view);
        mUserHead = view.findViewById(R.id.user_head);
        mIcon = view.findViewById(R.id.v_icon);
        mUserName = view.findViewById(R.id.title);
        mContent = view.findViewById(R.id.content);
        mTime = view.findViewById(R.id.publish_time);
        mStatus = view.findViewById(R.id.status);
        mAway = view.findViewById(R.id.tv_away);
        mRootView.setOnClickListener(this);

    }

    /**
     * Binds the filter bar and hides the around-list frame, which only setReplace fills.
     */
    private void initView(View view) {
        mAroundListFrame = view.findViewById(R.id.frame_around_lsit);
        mTransparentView = view.findViewById(R.id.transparent);
        mChoose = view.findViewById(R.id.ll_choose);
        mMap = view.findViewById(R.id.iv_map);
        mType = view.findViewById(R.id.tv_type);
        mTvTime = view.findViewById(R.id.tv_time);
        mTvTime.setOnClickListener(this);
        mChoose.setOnClickListener(this);
        mAroundListFrame.setVisibility(View.GONE);
    }

    /**
     * Configures the map, starts a location client and queries at once at the current coordinate,
     * then installs the marker and touch listeners; the Blank event can call it again, which
     * builds a new LocationClient.
     */
    private void startLocation() {
        mMapView.showZoomControls(false);//关闭原始的缩放控制按钮显示
        mBaiduMap = mMapView.getMap();
        // Zoom is limited to the range 12 to 20 just below, and the camera is then set to zoom 12
        // on the current point.
        MapStatusUpdate msu = MapStatusUpdateFactory.zoomBy(4);
        mBaiduMap.animateMapStatus(msu);
        mBaiduMap.setMyLocationEnabled(true);
        mBaiduMap.setMaxAndMinZoomLevel(20, 12);//设置地图最大和最小缩放等级
        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(
                new MapStatus.Builder().target(new LatLng(latitude, longitude)).zoom(12).build()));
        mLocClient = new LocationClient(getActivity());
        mLocClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        // Requests bd09ll latitude and longitude, the same system setMarker uses when it places
        // baiduY as latitude and baiduX as longitude.
        option.setCoorType("bd09ll");
        mLocClient.setLocOption(option);
        mLocClient.start();
        // This first query uses the default or last coordinate; when a fix arrives, the listener
        // queries again, and the answer for the old point is dropped in getData.
        getData();

        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            /**
             * 地图 Marker 覆盖物点击事件监听函数
             *
             * @param marker 被点击的 marker
             */
            @Override
            public boolean onMarkerClick(final Marker marker) {
                // The bundle is attached in setMarker under "marker_infor".
                Bundle extraInfo = marker.getExtraInfo();
                InformationVo inforVo = (InformationVo) extraInfo.get("marker_infor");
                // The redraw passes the tapped id so that marker gets its large icon, and
                // isParticle true keeps the camera where it is.
                if (inforVo != null && inforVo.information.id >= 0) {
                    mRelativeInfor.setVisibility(View.VISIBLE);
                    setMarker(mList, inforVo.information.id, true);
                    setInforData(inforVo);
                }
                return true;
            }
        });
        mBaiduMap.setOnMapTouchListener(new BaiduMap.OnMapTouchListener() {
            @Override
            public void onTouch(MotionEvent event) {
                // Any touch while the card is showing hides it and redraws every marker small,
                // without moving the camera.
                if (mRelativeInfor.getVisibility() == View.VISIBLE) {
                    mRelativeInfor.setVisibility(View.GONE);
                    setMarker(mList, -1L, true);
                }
            }
        });
    }

    /**
     * Queries clues around the current coordinate with the state filter and date range; if the
     * network is down it clears the markers and shows an error instead of calling the API.
     */
    private void getData() {
        if (longitude <= 0 || latitude <= 0) {
            showErrorView("定位失败！");
            return;
        }
        if (!NetworkUtil.isNetworkAvailable(getContext())) {
            setMarker(null, -1, false);
            showErrorView(getString(R.string.errcode_network_unavailable));
        } else {
            // These copies are compared with exact double equality in handleResponse, so a fix at
            // a different point makes the earlier answer count as stale.
            final double lon = longitude, lat = latitude;
            // Sends the coordinate, the radius 5000, mState, the values 1 and 500, and the two
            // date strings.
            ClueApi.searchNearbyInformations(getActivity(), longitude, latitude, 5000,
                    mState, 1, 500,startTime,endTime, new GatewayCallback<InformationPageResponse>() {
                        @Override
                        public void handleResponse(InformationPageResponse response) {
                            // The response can arrive after the host is finishing, or after a
                            // location fix moved the point (the answer for the default point may
                            // come after the one for the fix). In that case the views are left
                            // untouched.
                            if (isFinishing() || lon != longitude || lat != latitude) {
                                return;
                            }
                            if (response.isSuccess()) {
                                // rows may be null; setMarker draws nothing in that case and
                                // recentres the camera on the current point.
                                mList = response.response.getModule().rows;
                                LogUtil.debug("responseListSize", "" + (mList == null ? 0 : mList.size()));
                                setMarker(mList, -1, false);
                            } else {
                                setMarker(null, -1, false);
                                showErrorView(response.getErrorMessage());
                            }
                        }

                        @Override
                        public void onError(ApiException apiException) {
                            // Unlike handleResponse, this path has no staleness check, so it
                            // clears the markers whatever the coordinate now is.
                            setMarker(null, -1, false);
                            showErrorView(apiException.getDescription());
                        }
                    });
        }

    }

    /**
     * When isNearby is false, it puts a new AroundListFragment into frame_around_lsit with mState
     * under progress_state, longitude under progress_x and latitude under progress_y; when it is
     * true it does nothing.
     */
    private void setReplace(boolean isNearby) {
        if (longitude <= 0 || latitude <= 0) {
            showErrorView("定位失败！");
            return;
        }
        if (!isNearby) {
            Fragment fragment = new AroundListFragment();
            // The commit is not run at once, so the arguments set on the next lines are in place
            // before the child is attached.
            getChildFragmentManager().beginTransaction().replace(R.id.frame_around_lsit, fragment).commit();
            Bundle bundle = new Bundle();
            bundle.putInt("progress_state", mState);
            bundle.putDouble("progress_x", longitude);
            bundle.putDouble("progress_y", latitude);
            fragment.setArguments(bundle);
        }

    }

    /**
     * Clears the map and adds one marker per clue, with the icon chosen by state and the clue
     * whose id equals targetId drawn large; when isParticle is false the camera recentres on the
     * current point at zoom 12.
     */
    private void setMarker(List<InformationVo> list, long targetId, boolean isParticle) {
        if (mBaiduMap == null) {
            return;
        }
        // clear removes every overlay, so each call repaints the whole list.
        mBaiduMap.clear();
        if (list == null) {
            list = new ArrayList<>();
        }
        for (InformationVo vo : list) {
            LogUtil.error("testTag", "绘制");
            // States 0, 1, 2 and 3 map to the increased, accept, lawsuit and manage icons; any
            // other state uses the myself icon.
            int drawableId = vo.information.state == 0 ? R.drawable.increased_small : (vo.information.state == 1 ? R.drawable.accept_small :
                    (vo.information.state == 2 ? R.drawable.lawsuit_small : vo.information.state == 3 ? R.drawable.manage_small : R.drawable.myself));
            // A targetId of -1 never matches, so every marker stays small; e.g. targetId 7 with a
            // clue of id 7 and state 2 gives lawsuit_big.
            if (targetId >= 0 && vo.information.id == targetId) {
                drawableId = vo.information.state == 0 ? R.drawable.increased_big : (vo.information.state == 1 ? R.drawable.accept_big :
                        (vo.information.state == 2 ? R.drawable.lawsuit_big : vo.information.state == 3 ? R.drawable.manage_big : R.drawable.myself));
            }

            MarkerOptions options = new MarkerOptions().position(new LatLng(vo.information.baiduY, vo.information.baiduX))
                    .icon(BitmapDescriptorFactory.fromResource(drawableId))
                    .zIndex(1).draggable(false);
            // mMarker keeps only the last added marker; each marker carries its own clue in its
            // extra info.
            mMarker = (Marker) (mBaiduMap.addOverlay(options));
            Bundle bundle = new Bundle();
            bundle.putSerializable("marker_infor", vo);
            mMarker.setExtraInfo(bundle);
        }
        if (!isParticle) {
            mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
                    .target(new LatLng(latitude, longitude)).zoom(12).build()));
            mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(12.0f));
        }
        // The zoom control is given the map and the current point again after every redraw.
        mZoomControlView.setMapAndCenter(mBaiduMap, latitude, longitude);
    }

    /**
     * Fills the info card from one clue: the clickable theme label with the content text appended,
     * time, state color and label, avatar, certified icon and distance.
     */
    private void setInforData(InformationVo inforVo) {
        mInforVo = inforVo;
        Information information = mInforVo.information;
        if (information != null) {
            mUserName.setText(information.nickName);
            mContent.setText(buildThemeLabelContentText(mInforVo.themeContentName));
            mContent.append(information.contentText);
            // The movement method is needed for the theme span to get clicks, and the tag tells
            // that span which clue to open.
            mContent.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());
            mContent.setTag(mInforVo);
            mTime.setText(DateFormatter.format(information.reSubmitDate, "yyyy-MM-dd HH:mm"));
            mStatus.setBackgroundColor(getResources().getColor(Information.getStateColorRes(information.state)));
            mStatus.setText(Information.getStateStringRes(information.state));
        }
        // A null avatar URL falls back to the default head image.
        if (mInforVo.publishUserHeaderUrl != null) {
            mUserHead.setImageUri(mInforVo.publishUserHeaderUrl);
        } else {
            mUserHead.setImageResource(R.drawable.icon_default_user_head);
        }
        // The certified icon shows only when certifiedType is above zero.
        if (mInforVo.certifiedType > 0) {
            mIcon.setVisibility(View.VISIBLE);
        } else {
            mIcon.setVisibility(View.GONE);
        }
        // The result is cut to an int and shown with "m" below 1000 and otherwise divided by 1000
        // with one decimal and "km", e.g. 999 gives "999m" and 1534 gives "1.5km".
        int dis = (int) DistanceUtil.calculateDistance(longitude, latitude, information.baiduX, information.baiduY);
        if (dis < 1000) {
            mAway.setText(dis + "m");
        } else {
            mAway.setText(String.format("%.1f", dis * 1.0 / 1000) + "km");
        }

    }

    /**
     * 监听函数，定位结果回调
     */
    public class SquareLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Ignores fixes once the host is finishing or the map view is gone; otherwise it stops
            // the client, so only one fix is used, moves the camera to it at zoom 20 and queries
            // again there.
            if (isFinishing()) {
                return;
            }
            if (location == null || mMapView == null) {
                return;
            }
            mLocClient.stop();
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
                    .target(new LatLng(latitude, longitude)).zoom(20).build()));
            getData();
        }
    }

    @Override
    protected int getContentViewId() {
        // Layout for the view that super.onCreateView returns and the init methods search.
        return R.layout.activity_around_clue;
    }

    @Override
    public void onResume() {
        // The map view is shown and given onResume here, and hidden and given onPause in onPause,
        // so it follows the fragment lifecycle.
        mMapView.setVisibility(View.VISIBLE);
        mMapView.onResume();
        super.onResume();
        readArgument();

    }

    @Override
    public void onPause() {
        mMapView.setVisibility(View.INVISIBLE);
        mMapView.onPause();
        super.onPause();
    }

    /**
     * 读取参数
     */
    private void readArgument() {
        Bundle args = getArguments();
        if (args != null) {
            Bundle paramer = args.getBundle("arg");
        }
    }

    @Override
    public void onDestroyView() {
        // Stops location if still running, turns off the my-location layer and destroys the map
        // view; mMapView is set to null so the location listener and the Blank handler skip work,
        // and the filter goes back to all states.
        if (mLocClient != null && mLocClient.isStarted())
            mLocClient.stop();
        mBaiduMap.setMyLocationEnabled(false);
        mMapView.onDestroy();
        mMapView = null;
        mState = -1;

        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_choose:
                // Before opening the popup, the card is hidden and the markers are redrawn: the
                // last list if online, nothing if offline.
                if (!NetworkUtil.isNetworkAvailable(getContext())) {
                    mRelativeInfor.setVisibility(View.GONE);
                    setMarker(null, -1, false);
                    showErrorView(getString(R.string.errcode_network_unavailable));
                } else {
                    mRelativeInfor.setVisibility(View.GONE);
                    setMarker(mList, -1L, true);
                }

                // Opens the popup only if none is open; the arrow flips up and the transparent
                // overlay shows until dismiss.
                if (unRepeat1) {
                    unRepeat1 = false;
                    mTransparentView.setVisibility(View.VISIBLE);
                    Drawable drawable = getResources().getDrawable(R.drawable.triangle_up);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    mType.setCompoundDrawables(null, null, drawable, null);
                    // Each choice sets the filter icon, label and mState; manage sets 3 and
                    // lawsuit sets 2, matching setMarker's icon mapping.
                    mProgressPopWindow = PopupUtils.showPopup(getActivity(), v, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v.getId() == R.id.tv_all) {
                                mMap.setVisibility(View.GONE);//为选项为全部时隐藏marker状态图标，其他的显示
                                mType.setText(R.string.around_state_all);
                                mState = -1;
                            } else if (v.getId() == R.id.tv_increased) {
                                mMap.setVisibility(View.VISIBLE);//为选项为全部时隐藏marker状态图标，其他的显示
                                mMap.setImageResource(R.drawable.increased_small);
                                mType.setText(R.string.clue_state_added);
                                mState = 0;
                            } else if (v.getId() == R.id.tv_accept) {
                                mMap.setVisibility(View.VISIBLE);//为选项为全部时隐藏marker状态图标，其他的显示
                                mMap.setImageResource(R.drawable.accept_small);
                                mType.setText(R.string.clue_state_accepted);
                                mState = 1;
                            } else if (v.getId() == R.id.tv_manage) {
                                mMap.setVisibility(View.VISIBLE);//为选项为全部时隐藏marker状态图标，其他的显示
                                mMap.setImageResource(R.drawable.manage_small);
                                mType.setText(R.string.clue_state_handled);
                                mState = 3;
                            } else if (v.getId() == R.id.tv_lawsuit) {
                                mMap.setVisibility(View.VISIBLE);//为选项为全部时隐藏marker状态图标，其他的显示
                                mMap.setImageResource(R.drawable.lawsuit_small);
                                mType.setText(R.string.clue_state_finish);
                                mState = 2;
                            }
                            // After a choice the search runs again with the new mState, or the
                            // list fragment is replaced, and the popup closes.
                            if (unType) {
                                getData();
                            } else {
                                setReplace(unType);
                            }
                            mProgressPopWindow.dismiss();
                        }
                    });

                    // On dismiss the overlay hides, the arrow points down again and unRepeat1 lets
                    // the next tap open a popup.
                    mProgressPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            mTransparentView.setVisibility(View.GONE);
                            Drawable drawable = getResources().getDrawable(R.drawable.triangle_down);
                            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                            mType.setCompoundDrawables(null, null, drawable, null);
                            unRepeat1 = true;
                            mProgressPopWindow.dismiss();
                        }
                    });
                }

                break;
            case R.id.tv_time:
                selectTimeInterval();
                break;
            case R.id.root_view:
                // Opens the detail of the clue on the card only after the login check passes and
                // only once a card has been filled.
                if (App.getInstance().getUser().checkLogin(getActivity()))  {
                    if(mInforVo!=null){
                        ClueDetailActivity.launch(getActivity(), null,String.valueOf( mInforVo.information.id), false, false, 0, 0);
                    }
                }
                break;
        }
    }

    //订阅事件
    @Subscribe
    public void onEventMainThread(Stats event) {
        // An infoType of 0 means the clue whose id equals event.informationId should disappear. It
        // is dropped from mList, the info card is hidden and the markers are redrawn with the
        // camera reset.
        if (event.infoType == 0 && mList != null) {
            // Finds the first clue whose id matches and removes that exact object; if none
            // matches, nothing changes.
            InformationVo finalVo = null;
            for (InformationVo vo : mList) {
                if (vo.information.id == (event.informationId)) {
                    finalVo = vo;
                    break;
                }
            }
            if (finalVo != null) {
                mRelativeInfor.setVisibility(View.GONE);
                mList.remove(finalVo);
                setMarker(mList, -1, false);
            }
        }
    }

    /**
     * 刷新数据
     */
    @Subscribe
    public void onEventMainThread(Blank blank) {
        // Restarts location and the query once per fragment instance, and only while the map view
        // exists.
        if (unReload && mMapView != null) {
            unReload = false;
            startLocation();
        }

    }
    private void showErrorView(String description) {
        // All errors in this class, including network and location ones, are shown through this
        // method as a toast.
        toastIfResumed(description);
    }

    /**
     * Builds a new end-date picker on each call; its earliest date is the chosen start and its
     * latest is today, and picking a date stores endTime, shows "start--end" in the label and
     * queries again.
     */
    public void selectEndTime(int defaultYear,int defaultMonth,int defaultDay) {
            final DatePickerDialog endDatePicker = new DatePickerDialog(getActivity());
            endDatePicker.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(String year, String month, String dayOfMonth) {
                    endTime = year + "-" + month + "-" + dayOfMonth;
                    mTvTime.setText(startTime + "--" + endTime);
                    getData();
                }
            });
            Calendar endcalendar = Calendar.getInstance();
            // Calendar.MONTH counts from zero, so one is added to get the month number the picker
            // takes; index 0 becomes 1.
            endDatePicker.setMaxDate(endcalendar.get(Calendar.YEAR), endcalendar.get
                    (Calendar.MONTH) + 1, endcalendar.get(Calendar.DATE));
            endDatePicker.setMinDate(defaultYear, defaultMonth, defaultDay);
            endDatePicker.setTitle("选择结束时间");
            endDatePicker.show();

    }
    /**
     * Builds the start picker on the first call, with its latest and selected date set to that
     * day, and shows it each time; a chosen start is stored and opens the end picker.
     */
    public void selectTimeInterval() {
        if (null == startDatePicker) {
            startDatePicker = new DatePickerDialog(getActivity());
            startDatePicker.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(String year, String month, String dayOfMonth) {
                    startTime = year + "-" + month + "-" + dayOfMonth;
                    // The picked strings are parsed back to ints to become the end picker's
                    // minimum, so a value that is not numeric throws here.
                    selectEndTime(Integer.parseInt(year),Integer.parseInt(month),Integer.parseInt(dayOfMonth));
                }
            });
            Calendar calendar = Calendar.getInstance();
            startDatePicker.setMinDate(2017, 1, 1);
            startDatePicker.setMaxDate(calendar.get(Calendar.YEAR), calendar.get
                    (Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
            startDatePicker.setSelectedDate(calendar.get(Calendar.YEAR), calendar.get
                    (Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
            startDatePicker.setTitle("选择起始时间");
        }

            startDatePicker.show();

    }
}
