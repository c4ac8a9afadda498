/*
 * Lets the user pick the city, area and street they belong to and saves the street's department
 * number through ClueApi.updateUser. The choice is kept in mDepartmentParams, which onCreate fills
 * either from user or, when user has no street department number, from a one-off location fix that
 * LocationListener converts to WGS-84 and resolves to an area with loadAreaCaptureForRegister.
 * Tapping a row opens one shared OrganizationChooseDialog loaded with that level's list, and
 * OnOrganizationSelect writes the pick back, clears the levels below it and opens the next level's
 * dialog, so picks run as a chain from city to area to street. updateLocationView redraws the
 * labels after each change, and mSendingData blocks a second save while one is pending.
 */
package com.aldelin.linkage.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.AreaSpecialEntity;
import com.aldelin.linkage.api.entity.Gps;
import com.aldelin.linkage.api.entity.Organization;
import com.aldelin.linkage.api.response.AreaSpecialResponse;
import com.aldelin.linkage.api.response.BooleanResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.OrganizationListResponse;
import com.aldelin.linkage.util.CollectionUtil;
import com.aldelin.linkage.util.GpsConverter;
import com.aldelin.linkage.widget.ActionBarHost;
import com.aldelin.linkage.widget.OrganizationChooseDialog;
import com.aldelin.linkage.widget.OrganizationChooseDialog.OrganizationSelectListener;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.util.NetworkUtil;

import java.util.ArrayList;

public class UpdateOrganizationActivity extends ActionBarActivity implements OnClickListener,
        OrganizationSelectListener {
    /**
     * Created on first use and reused for all three levels; the level is told apart only by the
     * tag object passed to setOrganizations.
     */
    private OrganizationChooseDialog mChooseOrganizationDialog;
    /**
     * Set only by startLocation, so it stays null when user already has a street department
     * number; onDestroy checks for that.
     */
    private LocationClient mLocClient;
    private TextView mTLocation;
    private TextView mTCity;
    private TextView mTArea;
    private TextView mTStreet;
    /**
     * Second street label; it gets the street name or an empty string, never the unknown text.
     */
    private TextView mRStreet;
    /**
     * Working copy of the chosen city, area and street ids, names and department numbers; the
     * dialogs, the location callback and save all read or write it, and onCreate creates it before
     * location starts.
     */
    private AreaSpecialEntity mDepartmentParams;
    /**
     * True from just before updateUser until either callback runs.
     */
    private boolean mSendingData;

    /**
     * 增加saveAction
     */
    private void initActionBar() {
        ActionBarHost.ActionItem itemSave = new ActionBarHost.ActionItem(getString(R.string.save), 0,
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        save();
                    }
                });
        mActionBarHost.addAction(itemSave);
    }

    private void initView() {
        mRStreet = (TextView) findViewById(R.id.registe_street);
        mTLocation = (TextView) findViewById(R.id.registe_location);
        mTCity = (TextView) findViewById(R.id.city);
        mTArea = (TextView) findViewById(R.id.area);
        mTStreet = (TextView) findViewById(R.id.street);
        // Clicks on the location label reach onClick but match no case there.
        mTLocation.setOnClickListener(this);
        findViewById(R.id.city_layout).setOnClickListener(this);
        findViewById(R.id.area_layout).setOnClickListener(this);
        findViewById(R.id.street_layout).setOnClickListener(this);

    }

    private void save() {
        // A street must be chosen, since streetdepartmentNo is the only value sent.
        if (TextUtils.isEmpty(mDepartmentParams.streetdepartmentNo)) {
            toastIfResumed("请选择所属区域");
            return;
        }
        // The same street as the stored one closes the screen without any request.
        if (mDepartmentParams.streetdepartmentNo.equals(user.getStreetdepartmentNo())) {
            finish();
            return;
        }

        // Here the network is checked before the in-flight flag, the reverse of the nick and
        // password screens.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            toastIfResumed(R.string.errcode_network_unavailable);
            return;
        }

        if (mSendingData) {
            toastIfResumed(R.string.errcode_have_accessing);
            return;
        }
        mSendingData = true;
        // updateOrganization receives this separate entity filled by copyEntity, not
        // mDepartmentParams itself, which the dialogs can still change while the request runs.
        final AreaSpecialEntity entity = new AreaSpecialEntity();
        entity.copyEntity(mDepartmentParams);
        // The street department number goes in the ninth argument; all other field arguments are
        // null.
        ClueApi.updateUser(this, user.getId(), null, null, null, null, null, null,
                entity.streetdepartmentNo, null, null, null, null,
                new GatewayCallback<BooleanResponse>() {
                    @Override
                    public void handleResponse(BooleanResponse response) {
                        // Success needs both isSuccess and a true module; only then is the stored
                        // organization updated.
                        if (response.isSuccess() && response.response.getModule()) {
                            user.updateOrganization(entity);
                            toastIfResumed(R.string.update_data_success);
                            finish();
                        } else {
                            toastIfResumed(response.getErrorMessage());
                        }
                        mSendingData = false;
                    }

                    @Override
                    public void onError(ApiException exception) {
                        super.onError(exception);
                        toastIfResumed(exception.getDescription());
                        mSendingData = false;
                    }
                });
    }

    /**
     * Acts on a fix only while no area department number is known, so once an area is set, whether
     * from an earlier fix or a manual choice, later fixes are ignored.
     */
    public class LocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // A fix can arrive after the screen starts finishing; it is dropped then.
            if (isFinishing()) {
                return;
            }
            if (location == null) {
                return;
            }
            if (TextUtils.isEmpty(mDepartmentParams.departmentNo)) {
                // Stopped before the lookup, and start is not called again, so a failed lookup is
                // not retried by a later fix and the user must pick by hand.
                mLocClient.stop();
                mTLocation.setVisibility(View.INVISIBLE);
                // The client reports bd09ll coordinates; the lookup is sent WGS-84 values,
                // longitude first, then latitude.
                Gps gps = GpsConverter.bd09ToWgs84(location.getLatitude(), location.getLongitude());
                ClueApi.loadAreaCaptureForRegister(UpdateOrganizationActivity.this,
                        gps.getWgLon(), gps.getWgLat(),
                        new GatewayCallback<AreaSpecialResponse>() {
                            @Override
                            public void handleResponse(AreaSpecialResponse response) {
                                if (response.isSuccess()) {
                                    AreaSpecialEntity module = response.response.getModule();
                                    // A successful reply without a module leaves all fields empty
                                    // and asks the user to choose the area manually.
                                    if (module == null) {
                                        toastIfResumed("区域定位失败，请手工选择区域");
                                    } else {
                                        // Fills every level at once from the lookup result, then
                                        // redraws the labels.
                                        mDepartmentParams.copyEntity(module);
                                        updateLocationView();
                                    }
                                } else {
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
        }
    }

    private void showAreaDialog() {
        // Without a city the city list opens instead, and the area list follows once a city is
        // picked in OnOrganizationSelect.
        if (mDepartmentParams.cityOrgId <= 0) {
            showCityDialog();
            return;
        }
        if (!NetworkUtil.isNetworkAvailable(this)) {
            toastIfResumed(R.string.errcode_network_unavailable);
            return;
        }
        ClueApi.loadCityCounties(this, mDepartmentParams.cityOrgId,
                new GatewayCallback<OrganizationListResponse>() {

                    @Override
                    public void handleResponse(OrganizationListResponse response) {
                        if (response.isSuccess()) {
                            ArrayList<Organization> module = response.response.getModule();
                            // An empty list opens no dialog and shows no message.
                            if (!CollectionUtil.isEmpty(module)) {
                                // The tag cityOrgName marks this as the area level in
                                // OnOrganizationSelect; orgId marks the entry currently chosen.
                                showChooseDialog(module, mDepartmentParams.cityOrgName,
                                        mDepartmentParams.orgId);
                            }
                        } else {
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

    /**
     * obj is the level tag, null for the city level or the parent's name otherwise, by which
     * OnOrganizationSelect tells levels apart; id is the entry currently chosen at that level.
     */
    private void showChooseDialog(ArrayList<Organization> list, Object obj, long id) {
        if (mChooseOrganizationDialog == null) {
            mChooseOrganizationDialog = new OrganizationChooseDialog(this, this);
        }
        mChooseOrganizationDialog.setOrganizations(list, obj, id);
    }

    private void showCityDialog() {
        if (!NetworkUtil.isNetworkAvailable(this)) {
            toastIfResumed(R.string.errcode_network_unavailable);
            return;
        }
        ClueApi.loadCityOrgs(this, new GatewayCallback<OrganizationListResponse>() {
            @Override
            public void handleResponse(OrganizationListResponse response) {
                if (response.isSuccess()) {
                    ArrayList<Organization> module = response.response.getModule();
                    if (!CollectionUtil.isEmpty(module)) {
                        // A null tag marks the city level.
                        showChooseDialog(module, null, mDepartmentParams.cityOrgId);
                    }
                } else {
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

    private void showStreetDialog() {
        // Without an area this falls back to the area dialog, which itself falls back to the city
        // dialog; e.g. with cityOrgId 0 and orgId 0, tapping the street row opens the city list.
        if (mDepartmentParams.orgId <= 0) {
            showAreaDialog();
            return;
        }
        if (!NetworkUtil.isNetworkAvailable(this)) {
            toastIfResumed(R.string.errcode_network_unavailable);
            return;
        }
        ClueApi.loadStreetOrgs(this, mDepartmentParams.orgId,
                new GatewayCallback<OrganizationListResponse>() {

                    @Override
                    public void handleResponse(OrganizationListResponse response) {
                        if (response.isSuccess()) {
                            ArrayList<Organization> module = response.response.getModule();
                            if (!CollectionUtil.isEmpty(module)) {
                                // The area name is the tag here; because levels are compared by
                                // name, a pick reaches the street branch of OnOrganizationSelect
                                // only when this name differs from cityOrgName.
                                showChooseDialog(module, mDepartmentParams.orgName,
                                        mDepartmentParams.streetOrgId);
                            }
                        } else {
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

    private void startLocation() {
        mLocClient = new LocationClient(this);
        mLocClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        // bd09ll is the coordinate system that the listener later converts from with bd09ToWgs84.
        option.setCoorType("bd09ll");
        option.setScanSpan(0);// 设置仅发起定位，不需要发起请求
        option.setIsNeedAddress(true);
        mLocClient.setLocOption(option);
        mLocClient.start();
    }

    /**
     * Initialized with the instance, before onCreate runs, so it is non-null when startLocation
     * registers it.
     */
    private LocationListener myListener = new LocationListener();

    private void updateLocationView() {

        // Each label falls back to R.string.unknow when its level is not set.
        if (TextUtils.isEmpty(mDepartmentParams.cityOrgName)) {
            mTCity.setText(R.string.unknow);
        } else {
            mTCity.setText(mDepartmentParams.cityOrgName);
        }
        // The area label is chosen by whether departmentNo is empty but shows orgName.
        if (TextUtils.isEmpty(mDepartmentParams.departmentNo)) {
            mTArea.setText(R.string.unknow);
        } else {
            mTArea.setText(mDepartmentParams.orgName);
        }
        if (TextUtils.isEmpty(mDepartmentParams.streetOrgName)) {
            mTStreet.setText(R.string.unknow);
            mRStreet.setText("");
        } else {
            mTStreet.setText(mDepartmentParams.streetOrgName);
            mRStreet.setText(mDepartmentParams.streetOrgName);
        }
    }

    @Override
    public void OnOrganizationSelect(Organization data, Object value) {
        // value is the tag given to showChooseDialog: null means the city level, a match with
        // cityOrgName means the area level, and anything else is taken as the street level.
        if (value == null) {
            mDepartmentParams.cityOrgId = data.id;
            mDepartmentParams.cityOrgName = data.orgName;
            mDepartmentParams.cityDepartmentNo = data.departmentNo;
            // A new city invalidates the area and street, so both are cleared before the area list
            // opens.
            mDepartmentParams.orgId = 0;
            mDepartmentParams.orgName = null;
            mDepartmentParams.departmentNo = null;
            mDepartmentParams.streetOrgId = 0;
            mDepartmentParams.streetOrgName = null;
            mDepartmentParams.streetdepartmentNo = null;
            showAreaDialog();
        } else if (value.equals(mDepartmentParams.cityOrgName)) {
            mDepartmentParams.orgId = data.id;
            mDepartmentParams.orgName = data.orgName;
            mDepartmentParams.departmentNo = data.departmentNo;
            // A new area clears only the street.
            mDepartmentParams.streetOrgId = 0;
            mDepartmentParams.streetOrgName = null;
            mDepartmentParams.streetdepartmentNo = null;
            showStreetDialog();
        } else {
            // Street is the last level, so no further dialog opens and save can go ahead.
            mDepartmentParams.streetOrgId = data.id;
            mDepartmentParams.streetOrgName = data.orgName;
            mDepartmentParams.streetdepartmentNo = data.departmentNo;
        }
        // Runs after every pick, even while the next level's list is still loading.
        updateLocationView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.area_layout:
            showAreaDialog();
            break;
        case R.id.city_layout:
            showCityDialog();
            break;
        case R.id.street_layout:
            showStreetDialog();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_organization);
        needSession();
        setTitle(R.string.update_organization);
        initActionBar();
        initView();
        mDepartmentParams = new AreaSpecialEntity();
        // Without a stored street department number the area is located; otherwise the stored
        // city, area and street are copied in and the location label is hidden.
        if (TextUtils.isEmpty(user.getStreetdepartmentNo())) {
            startLocation();
        } else {
            mTLocation.setVisibility(View.INVISIBLE);
            mDepartmentParams.cityOrgId = user.getCityOrgId();
            mDepartmentParams.cityOrgName = user.getCityOrgName();
            mDepartmentParams.cityDepartmentNo = user.getCityDepartmentNo();
            mDepartmentParams.orgId = user.getOrgId();
            mDepartmentParams.orgName = user.getOrgName();
            mDepartmentParams.departmentNo = user.getDepartmentNo();
            mDepartmentParams.streetOrgId = user.getStreetOrgId();
            mDepartmentParams.streetOrgName = user.getStreetOrgName();
            mDepartmentParams.streetdepartmentNo = user.getStreetdepartmentNo();
        }
        updateLocationView();
    }

    @Override
    protected void onDestroy() {
        // Stops a client that is still running, e.g. when the screen closes before any fix
        // arrived.
        if (mLocClient != null && mLocClient.isStarted()) {
            mLocClient.stop();
        }
        super.onDestroy();
    }
}
