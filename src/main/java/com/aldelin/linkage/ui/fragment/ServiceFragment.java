/*
 * Shows a three-column grid of convenience-service entries loaded from ClueApi and opens the
 * tapped entry in BrowserActivity. onCreateView starts a one-shot Baidu location request and the
 * service load at the same time. The location listener only stores the city code and coordinates
 * in fields. Those fields are read later, at click time, to build a nearby map search for four
 * fixed titles. The fetched list is shared by reference between the fragment and the adapter that
 * initComponent creates once the load ends.
 */
package com.aldelin.linkage.ui.fragment;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.ConvenienceVo;
import com.aldelin.linkage.api.response.ConvenienceListResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.ui.activity.BrowserActivity;
import com.aldelin.linkage.util.ToastUtil;
import com.aldelin.linkage.widget.DividerGridItemDecoration;
import com.aldelin.linkage.widget.RemoteImageView;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.util.StringUtil;

import java.util.ArrayList;

/**
 * 便民服务
 */
public class ServiceFragment extends Fragment {

    private RecyclerView recyclerview;
    /**
     * Default city code, used in the map search URL until a location fix replaces it; longitude
     * and latitude stay 0.0 until then, so a tap before the fix searches around (0, 0).
     */
    private String cityCode = "319";
    private LocationClient mLocClient;
    private double longitude;
    private double latitude;
    private ConvenienceAdapter adapters;
    /**
     * Holds the entries shown in the grid; the adapter keeps this same reference rather than its
     * own list.
     */
    private ArrayList<ConvenienceVo> mConvenienceVo;

    /**
     * Requests the service list and builds the grid adapter in every outcome: on success, on an
     * unsuccessful response, and on a network error.
     */
    private void getTitleUrl() {
        ClueApi.loadConvenienceServices(getActivity(), new GatewayCallback<ConvenienceListResponse>() {
            @Override
            public void handleResponse(ConvenienceListResponse response) {
                // The response may arrive after the host activity has gone, or after another tab
                // replaced this fragment, so nothing is touched then.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                // An unsuccessful response leaves the list created in onCreateView untouched, so
                // initComponent then shows an empty grid instead of leaving the RecyclerView
                // without an adapter.
                if (response.isSuccess()) {
                    mConvenienceVo = response.response.getModule();
                }else{
                    ToastUtil.showToast(getActivity(), response.getErrorMessage());
                }
                initComponent();
            }

            @Override
            public void onError(ApiException error) {
                // The error path applies the same guard as handleResponse and still ends in
                // initComponent, so the grid is built even when the request fails.
                super.onError(error);
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                ToastUtil.showToast(getActivity(), error.getDescription());
                initComponent();
            }
        });
    }

    /**
     * A new adapter is created on each call and bound to whatever list the field holds at that
     * moment.
     */
    private void initComponent() {
        adapters = new ConvenienceAdapter(getActivity(), mConvenienceVo);
        recyclerview.setAdapter(adapters);
    }

    private final boolean isOPen(final Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS 或网络定位任一可用即视为已开启
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gps || network ? true : false;
    }

    /**
     * The listener only copies location values into fields; nothing is refreshed when a fix
     * arrives, and a click reads whichever values are current.
     */
    private void startLocation() {
        mLocClient = new LocationClient(getActivity());
        mLocClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                // The client is stopped on the first non-null result, so only one fix is ever
                // stored per startLocation call.
                if (bdLocation != null) {
                    stopLocation();
                    cityCode = bdLocation.getCityCode();
                    longitude = bdLocation.getLongitude();
                    latitude = bdLocation.getLatitude();
                }
            }
        });

        // bd09 coordinates are requested because the stored longitude and latitude go straight
        // into a Baidu map URL; a scan span of 0 asks for a single fix rather than periodic
        // updates.
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09");
        option.setScanSpan(0);
        option.setIsNeedAddress(true);
        mLocClient.setLocOption(option);
        mLocClient.start();
    }

    /**
     * Guarded by isStarted so a second stop, or a stop before start, does nothing.
     */
    private void stopLocation() {
        if (mLocClient != null && mLocClient.isStarted()) {
            mLocClient.stop();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_convenience_service, null);
        recyclerview = (RecyclerView) root.findViewById(R.id.id_recyclerview);
        recyclerview.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        recyclerview.addItemDecoration(new DividerGridItemDecoration(getActivity()));
        // Location and the list request run in parallel, and neither waits for the other.
        startLocation();
        // The list is created only when absent, so a recreated view keeps the entries from an
        // earlier load until the new response replaces them.
        if (mConvenienceVo == null) {
            mConvenienceVo = new ArrayList<>();
        }
        getTitleUrl();
        return root;
    }

    @Override
    public void onDestroy() {
        // Stops any still-running location request here as well, because a fix may never arrive to
        // trigger the stop in the listener.
        if (mLocClient != null && mLocClient.isStarted()) {
            mLocClient.stop();
        }
        super.onDestroy();
    }

    /**
     * Binds each ConvenienceVo to a grid cell; the item count is read live from the list it was
     * given.
     */
    class ConvenienceAdapter extends RecyclerView.Adapter<ConvenienceViewHolder> {
        private LayoutInflater inflater;
        private ArrayList<ConvenienceVo> items;

        public ConvenienceAdapter(Context context, ArrayList<ConvenienceVo> datas) {
            inflater = LayoutInflater.from(context);
            items = datas;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public ConvenienceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ConvenienceViewHolder holder, int position) {
            bindConvenience(holder, position);
        }

        /**
         * Sets the title, picks an image source and attaches a click listener for the entry at
         * this position.
         */
        public void bindConvenience(ConvenienceViewHolder holder, int position) {
            ConvenienceVo item = items.get(position);

            if (item.title != null) {
                holder.nameView.setText(item.title);
            }

            // A remote image URL wins over a local resource; any backslashes become slashes first,
            // so "img\\a.png" is loaded as "img/a.png".
            if (!TextUtils.isEmpty(item.androidImgUrl)) {
                holder.imageView.setImageUri(item.androidImgUrl.replace("\\", "/"));
            } else {
                // resId of -1 means no local image, so the loading placeholder is shown; if
                // setting a real id throws, the same placeholder is used instead.
                if (item.resId != -1) {
                    try {
                        holder.imageView.setImageResource(item.resId);
                    } catch (Exception e) {
                        e.printStackTrace();
                        holder.imageView.setImageResource(R.drawable.default_image_loading);
                    }
                } else {
                    holder.imageView.setImageResource(R.drawable.default_image_loading);
                }
            }

            // A new listener is created on every bind so that a recycled cell always opens the
            // entry it currently shows.
            ConvenienceClickListener clickListener = new ConvenienceClickListener();
            clickListener.setItem(item);
            clickListener.setPosition(position);
            holder.itemLayout.setOnClickListener(clickListener);
        }

        public ConvenienceViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View convertView = inflater.inflate(R.layout.item_convenience_gridview, parent, false);
            ConvenienceViewHolder holder = new ConvenienceViewHolder(convertView);
            return holder;
        }
    }

    class ConvenienceClickListener implements View.OnClickListener {

        private int position;
        private ConvenienceVo item;

        public void setPosition(int position) {
            this.position = position;
        }

        public void setItem(ConvenienceVo item) {
            this.item = item;
        }

        /**
         * Entries without a title do nothing. The four titles listed below open a Baidu map search
         * around the stored location. Every other entry opens its own linkUrl.
         */
        @Override
        public void onClick(View v) {
            if (StringUtil.isEmpty(item.title)) return;
            if (item.title.equals("自行车") || item.title.equals("停车场") || item.title.equals("公共厕所") || item.title.equals("公交站")) {
                // The search needs a location, so it opens only when GPS or network positioning is
                // enabled; otherwise a toast asks the user to turn location on.
                if (isOPen(getActivity())) {
                    // The URL carries the title as the search word, cityCode as c, longitude as
                    // nb_x and latitude as nb_y, taking whatever values the location listener last
                    // stored.
                    final String url = "https://map.baidu.com/mobile/webapp/search/search/foo=bar&qt=s&wd="
                            + item.title + "&c="
                            + cityCode + "&searchFlag=sort&center_rank=1&nb_x="
                            + longitude + "&nb_y="
                            + latitude + "&da_src=indexnearbypg.nearby/center_name=我的位置";
                    BrowserActivity.launch(getActivity(), item.title, url);
                }else{
                    ToastUtil.showToast(getActivity(), "定位服务当前可能尚未打开，请设置打开！");
                }
            } else {
                BrowserActivity.launch(getActivity(), item.title, item.linkUrl);
            }
        }
    }

    /**
     * Looks up the name, image and clickable layout once per inflated cell so that binding does
     * not search the view tree again.
     */
    class ConvenienceViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private RemoteImageView imageView;
        private RelativeLayout itemLayout;

        public ConvenienceViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.name);
            imageView = (RemoteImageView) view.findViewById(R.id.imageView);
            itemLayout = (RelativeLayout) view.findViewById(R.id.rl_convenience);
        }
    }
}
