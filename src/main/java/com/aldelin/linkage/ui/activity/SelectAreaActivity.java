/*
 * Lets the user pick their area from an expandable list where each group is a city and each child
 * row holds up to three of that city's areas. The city list is fetched once in onCreate, with the
 * user's own city moved to the top. A city's areas are fetched only when it is first opened and
 * then kept in mCache by city id. Every refresh goes through notifyDataSetChanged, which keeps at
 * most one group open. The header shows the current area and recent history. Tapping an area or a
 * history entry stores it on App and closes the screen.
 */
package com.aldelin.linkage.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldelin.linkage.App;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.AreaSpecialEntity;
import com.aldelin.linkage.api.entity.Organization;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.OrganizationListResponse;
import com.aldelin.linkage.cache.AppPrefs;
import com.aldelin.linkage.util.CollectionUtil;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.util.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 所在地区选择
 * 
 */
public class SelectAreaActivity extends ActionBarActivity implements ExpandableListView.OnGroupClickListener {

  /** 县市区地区列表 */
  private ArrayList<Organization> mCityList = new ArrayList<Organization>();

  /** 保存已经加载过的县市区地区列表，City's ID 对应 AreaList */
  private HashMap<Long, ArrayList<Organization>> mCache =
      new HashMap<Long, ArrayList<Organization>>();

  /**
   * Id of the area shown with a marker in the rows and left out of the history header.
   */
  private long mCurrentAreaId;
  /**
   * Id of the city placed first in the list, marked in its group header, and expanded once both
   * lists have loaded.
   */
  private long mCurrentCityId;

  /** 当前进行中的网络查询请求 */
  private long mGoingCityId;

  private ExpandableListView mListView;
  private AreaListAdapter mAdapter;

  private View mCurrentLayout;
  private TextView mCurrentArea;
  private View mHistoryLayout;
  /**
   * One TextView per child of the header's history group, so the layout sets how many history
   * entries can show.
   */
  private TextView[] mHistoryList;

  private View createHeader() {
    // Keeps references to the header's current-area row and history slots so that
    // updateCurrentText and updateHistoryView can fill them later.
    View header = LayoutInflater.from(this).inflate(R.layout.layout_select_area_header, null);
    mCurrentLayout = header.findViewById(R.id.area_layout);
    mCurrentArea = (TextView) header.findViewById(R.id.area_name);
    mHistoryLayout = header.findViewById(R.id.area_history_layout);
    ViewGroup group = (ViewGroup) header.findViewById(R.id.area_history_group);
    mHistoryList = new TextView[group.getChildCount()];
    for (int i = 0; i < mHistoryList.length; ++i) {
      mHistoryList[i] = (TextView) group.getChildAt(i);
    }
    return header;
  }

  private void getCityList() {
    if (NetworkUtil.isNetworkAvailable(this)) {
      ClueApi.loadCityOrgs(this, new GatewayCallback<OrganizationListResponse>() {

        @Override
        public void onError(ApiException error) {
          super.onError(error);
          toastIfResumed(error.getDescription());
        }

        @Override
        public void handleResponse(OrganizationListResponse result) {
          // Drops the response if the screen is already closing, so no list or toast is updated
          // for a finished activity.
          if (isFinishing()) return;
          if (result.isSuccess()) {
            ArrayList<Organization> list = result.response.getModule();
            // 把用户的组织放到第一个
            if (mCurrentCityId > 0) {
              Organization currentCity = null;
              for (Organization org : list) {
                if (org.id == mCurrentCityId) {
                  currentCity = org;
                  break;
                }
              }
              if (currentCity != null && list.remove(currentCity)) {
                mCityList.add(currentCity);
              }
              mCityList.addAll(list);
            }
            // Passing the current city id lets its group expand now if its areas reached the cache
            // before the city list did.
            notifyDataSetChanged(mCurrentCityId);
          } else {
            SelectAreaActivity.this.toastIfResumed(result.getErrorMessage());
          }
        }
      });
    } else {
      toastIfResumed(R.string.errcode_network_unavailable);
    }
  }

  private void notifyDataSetChanged(long cityId) {
    // Nothing can be expanded until the city list exists. Area responses that arrive earlier stay
    // in mCache and are used by the call at the end of getCityList.
    if (CollectionUtil.isEmpty(mCityList)) return;
    int count = mCityList.size();
    int expandId = -1;
    // A group is expanded only if its areas are cached. Otherwise it would open with no rows.
    if (cityId > 0 && mCache.containsKey(cityId)) {
      for (int j = 0; j < count; ++j) {
        if (mCityList.get(j).id == cityId) {
          expandId = j;
          break;
        }
      }
    }
    mAdapter.notifyDataSetChanged();
    // Expands the chosen group and collapses every other open one, so at most one city is open
    // after each refresh.
    for (int j = 0; j < count; ++j) {
      if (j == expandId) {
        mListView.expandGroup(j);
        continue;
      }
      if (mListView.isGroupExpanded(j)) mListView.collapseGroup(j);
    }
  }

  private void showAreaList(final long cityId) {
    if (mCache.containsKey(cityId)) {
      notifyDataSetChanged(cityId);
    } else if (NetworkUtil.isNetworkAvailable(this)) {
      // Records the latest city requested, so an older response that arrives late does not expand
      // its group.
      mGoingCityId = cityId;
      ClueApi.loadCityCounties(this, cityId, new GatewayCallback<OrganizationListResponse>() {

        @Override
        public void onError(ApiException error) {
          super.onError(error);
          toastIfResumed(error.getDescription());
        }

        @Override
        public void handleResponse(OrganizationListResponse result) {
          if (result.isSuccess()) {
            ArrayList<Organization> list = result.response.getModule();
            // The list is cached even if the user has since opened another city. For example, if
            // city 10 and then city 20 are tapped before 10 responds, 10's areas are stored but
            // only 20 is expanded.
            mCache.put(cityId, list);
            if (cityId == mGoingCityId) {
              notifyDataSetChanged(cityId);
            }
          } else {
            SelectAreaActivity.this.toastIfResumed(result.getErrorMessage());
          }
        }
      });
    } else {
      toastIfResumed(R.string.errcode_network_unavailable);
    }
  }

  private void updateCurrentText() {
    AreaSpecialEntity area = App.getInstance().getAreaEntity();
    // Hides the current-area row when App holds no area name.
    if (TextUtils.isEmpty(area.orgName)) {
      mCurrentLayout.setVisibility(View.GONE);
    } else {
      mCurrentLayout.setVisibility(View.VISIBLE);
      mCurrentArea.setText(area.orgName);
    }
  }

  private View.OnClickListener mHistoryClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      // The tag is the AreaSpecialEntity that updateHistoryView attached to this slot.
      AreaSpecialEntity area = (AreaSpecialEntity) v.getTag();
      App.getInstance().setArea(area, false);
      finish();
    }
  };

  /**
   * Fills the history slots in order and skips the entry equal to the current area. For example,
   * with three slots and history [current, B, C, D], the slots show B, C and D.
   */
  private void updateHistoryView() {
    int historyIndex = -1;
    ArrayList<AreaSpecialEntity> list = AppPrefs.getAreaHistory();
    int count = CollectionUtil.isEmpty(list) ? 0 : list.size();
    for (int i = 0; i < count; ++i) {
      AreaSpecialEntity area = list.get(i);
      if (area.orgId != mCurrentAreaId) {
        historyIndex++;
        TextView view = mHistoryList[historyIndex];
        view.setText(area.orgName);
        view.setVisibility(View.VISIBLE);
        view.setTag(area);
        view.setOnClickListener(mHistoryClickListener);
      }
      // historyIndex is the last slot filled, so the loop stops once the final slot is used.
      if (historyIndex >= mHistoryList.length - 1) break;
    }
    if (historyIndex == -1) {
      mHistoryLayout.setVisibility(View.GONE);
    } else {
      mHistoryLayout.setVisibility(View.VISIBLE);
      // Unused slots become INVISIBLE rather than GONE, so the filled slots keep their positions.
      for (int i = historyIndex + 1; i < mHistoryList.length; ++i) {
        mHistoryList[i].setVisibility(View.INVISIBLE);
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_select_area);
    mActionBarHost.setTitle(R.string.module_select_area);

    mListView = (ExpandableListView) findViewById(R.id.listview);
    mAdapter = new AreaListAdapter();
    // The header is added before setAdapter, because older platform versions do not accept header
    // views added after the adapter is set.
    mListView.addHeaderView(createHeader());
    mListView.setAdapter(mAdapter);
    mListView.setOnGroupClickListener(this);

    getCityList();

    App.getInstance().fillAreaFromUser();
    AreaSpecialEntity area = App.getInstance().getAreaEntity();
    // Uses the stored area if it has a city. Otherwise it falls back to fixed default ids, so one
    // city still expands on first use.
    if (area.cityOrgId > 0) {
      mCurrentAreaId = area.orgId;
      mCurrentCityId = area.cityOrgId;
      showAreaList(mCurrentCityId);
    } else if (area.cityOrgId <= 0) {
      // 未设置地区时使用默认地区
      mCurrentAreaId = 5328;
      mCurrentCityId = 65;
      showAreaList(mCurrentCityId);
    }
    updateCurrentText();
    updateHistoryView();
  }

  /**
   * Maps each city to a group, and each group of three cached areas to one child row.
   */
  public class AreaListAdapter extends BaseExpandableListAdapter implements View.OnClickListener {

    public Object getChild(int groupPosition, int childPosition) {
      long cityId = mCityList == null ? 0 : mCityList.get(groupPosition).id;
      return mCache.containsKey(cityId) ? mCache.get(cityId).get(childPosition) : null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
      return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
        View convertView, ViewGroup parent) {
      AreaRowHolder row = null;
      if (convertView == null) {
        convertView = LayoutInflater.from(SelectAreaActivity.this).inflate(R.layout.item_area,
            null);
        row = AreaRowHolder.bindViews(convertView);
      } else {
        row = (AreaRowHolder) convertView.getTag();
      }
      long cityId = mCityList.get(groupPosition).id;
      ArrayList<Organization> list = mCache.get(cityId);
      int count = list.size();
      // Child row n covers area indexes 3n to 3n+2. For example, row 2 of a 7-area city shows only
      // index 6, and its other two slots are made invisible.
      int base = childPosition * 3;
      for (int i = 0; i < 3; ++i) {
        if (base + i < count) {
          row.areaViews[i].setVisibility(View.VISIBLE);
          Organization area = list.get(base + i);
          row.areaNames[i].setText(area.orgName);
          if (area.id == mCurrentAreaId) { // 当前所在地区
            row.areaImages[i].setVisibility(View.VISIBLE);
          } else {
            row.areaImages[i].setVisibility(View.GONE);
          }
          // These tags carry the group and area index into onClick, so a recycled row always
          // resolves to the area it currently shows.
          row.areaViews[i].setTag(R.id.index, groupPosition);
          row.areaViews[i].setTag(R.id.position, base + i);
          row.areaViews[i].setOnClickListener(this);
        } else {
          row.areaViews[i].setVisibility(View.INVISIBLE);
          // Clears the listener so that an empty slot in a recycled row does not act on an area it
          // showed before.
          row.areaViews[i].setOnClickListener(null);
        }
      }
      return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
      long cityId = mCityList == null ? 0 : mCityList.get(groupPosition).id;
      int lineCount = 0;
      if (mCache.containsKey(cityId)) {
        // Rounds up to whole rows of three: 7 areas give (7+2)/3 = 3 rows, and 0 areas give 0. A
        // city with no cached list also has no rows.
        lineCount = (mCache.get(cityId).size() + 2) / 3;
      }
      return lineCount;
    }

    @Override
    public Object getGroup(int groupPosition) {
      return mCityList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
      return mCityList == null ? 0 : mCityList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
      return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
        ViewGroup parent) {
      CityHeaderHolder holder = null;
      if (convertView == null) {
        convertView = LayoutInflater.from(SelectAreaActivity.this).inflate(R.layout.item_city, null);
        holder = CityHeaderHolder.bindCityViews(convertView);
      } else {
        holder = (CityHeaderHolder) convertView.getTag();
      }
      holder.cityName.setText(mCityList.get(groupPosition).orgName);
      if (isExpanded) {
        holder.arrowIcon.setImageResource(R.drawable.icon_arrow_up);
      } else {
        holder.arrowIcon.setImageResource(R.drawable.icon_arrow_down);
      }
      if (mCityList.get(groupPosition).id == mCurrentCityId) {
        holder.currentMarker.setVisibility(View.VISIBLE);
      } else {
        holder.currentMarker.setVisibility(View.GONE);
      }
      // Only the last city shows the bottom divider.
      if (groupPosition == mCityList.size() - 1) {
        holder.divider.setVisibility(View.VISIBLE);
      } else {
        holder.divider.setVisibility(View.GONE);
      }
      return convertView;
    }

    @Override
    public boolean hasStableIds() {
      return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
      return true;
    }

    @Override
    public void onClick(View v) {
      // The indexes come from the tags set in getChildView, and the area is looked up in the
      // cached list of that city.
      int groupPosition = (Integer) v.getTag(R.id.index);
      int childPosition = (Integer) v.getTag(R.id.position);
      Organization city = mCityList.get(groupPosition);
      ArrayList<Organization> areaList = mCache.get(city.id);
      Organization selectedArea = areaList.get(childPosition);
      // Saves both the city and the chosen area on App before closing.
      App.getInstance().setOrganization(city, selectedArea);
      finish();
    }
  }

  private static class AreaRowHolder {
    /**
     * The three slots match the area0, area1 and area2 views of the item_area layout.
     */
    View[] areaViews = new View[3];
    TextView[] areaNames = new TextView[3];
    View[] areaImages = new View[3];

    public static AreaRowHolder bindViews(View view) {
      AreaRowHolder holder = new AreaRowHolder();
      holder.bindArea(view.findViewById(R.id.area0), 0);
      holder.bindArea(view.findViewById(R.id.area1), 1);
      holder.bindArea(view.findViewById(R.id.area2), 2);
      // Storing the holder as the view's tag lets getChildView reuse it when a row is recycled.
      view.setTag(holder);
      return holder;
    }

    private void bindArea(View view, int position) {
      areaViews[position] = view;
      areaImages[position] = view.findViewById(R.id.area_img);
      areaNames[position] = (TextView) view.findViewById(R.id.area_name);
    }
  }

  private static class CityHeaderHolder {
    TextView cityName;
    ImageView arrowIcon;
    View currentMarker;
    View divider;

    public static CityHeaderHolder bindCityViews(View view) {
      CityHeaderHolder holder = new CityHeaderHolder();
      holder.divider = view.findViewById(R.id.divider_bottom);
      holder.currentMarker = view.findViewById(R.id.city_current);
      holder.arrowIcon = (ImageView) view.findViewById(R.id.icon_arrow);
      holder.cityName = (TextView) view.findViewById(R.id.city_name);
      // Stored as the tag, so that getGroupView can reuse the lookups for recycled headers.
      view.setTag(holder);
      return holder;
    }
  }

  @Override
  public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
    // Opening never happens directly here. showAreaList expands the group once its areas are
    // cached, and returning true stops the list from toggling the group by itself.
    if (parent.isGroupExpanded(groupPosition)) {
      parent.collapseGroup(groupPosition);
    } else {
      long cityId = mCityList.get(groupPosition).id;
      showAreaList(cityId);
    }
    return true;
  }

  @Override
  public void onResume() {
    super.onResume();
  }
}
