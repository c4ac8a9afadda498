/*
 * Drives the home screen: a list whose header holds an ad carousel, a rotating one-line notice, a
 * clue statistics panel, module shortcuts and a weekly selection title, with recommendation rows
 * below that are loaded page by page. refresh() starts several ClueApi requests at once, all keyed
 * by mDepartmentNo. Each callback drops its reply if the fragment is finishing or the department
 * has changed since the request, otherwise stores data in the shared list fields and redraws its
 * part of the header. Pull-to-refresh, onResume and EventBus events all lead into refresh or
 * refreshIfNeed, while a Handler started in onCreate loops two delayed messages that rotate the
 * notice and advance the carousel.
 */
package com.aldelin.linkage.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldelin.linkage.Analytics;
import com.aldelin.linkage.App;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.ActiveEntity;
import com.aldelin.linkage.api.entity.AttachFile;
import com.aldelin.linkage.api.entity.ClueStatistics;
import com.aldelin.linkage.api.entity.Information;
import com.aldelin.linkage.api.entity.InformationVo;
import com.aldelin.linkage.api.entity.Organization;
import com.aldelin.linkage.api.entity.PageEntity;
import com.aldelin.linkage.api.entity.RecommentEntity;
import com.aldelin.linkage.api.entity.RollText;
import com.aldelin.linkage.api.entity.WeeklySelection;
import com.aldelin.linkage.api.response.ActiveListResponse;
import com.aldelin.linkage.api.response.ClueStatisticsResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.InformationPageResponse;
import com.aldelin.linkage.api.response.RecommentPageResponse;
import com.aldelin.linkage.api.response.RollTextListResponse;
import com.aldelin.linkage.api.response.StringResponse;
import com.aldelin.linkage.api.response.WeeklySelectionPageResponse;
import com.aldelin.linkage.event.Blank;
import com.aldelin.linkage.event.AreaChangedEvent;
import com.aldelin.linkage.event.Selection2;
import com.aldelin.linkage.event.Stats;
import com.aldelin.linkage.ui.activity.BrowserActivity;
import com.aldelin.linkage.ui.activity.ChoiceListActivity;
import com.aldelin.linkage.ui.activity.CityOnlineActivity;
import com.aldelin.linkage.ui.activity.ClueDetailActivity;
import com.aldelin.linkage.ui.activity.ClueDetailHiddenActivity;
import com.aldelin.linkage.ui.activity.ConvenienceListActivity;
import com.aldelin.linkage.ui.activity.MessageActivity;
import com.aldelin.linkage.ui.activity.NoticeDetailActivity;
import com.aldelin.linkage.ui.activity.NoticeListActivity;
import com.aldelin.linkage.ui.activity.OperationNoticeDetailActivity;
import com.aldelin.linkage.ui.activity.TopicActivity;
import com.aldelin.linkage.ui.activity.TopicCommentActivity;
import com.aldelin.linkage.util.CollectionUtil;
import com.aldelin.linkage.util.DateFormatUtil;
import com.aldelin.linkage.util.TimeUtil;
import com.aldelin.linkage.widget.BadgeView;
import com.aldelin.linkage.widget.CycleViewPager;
import com.aldelin.linkage.widget.CycleViewPagerAdapter;
import com.aldelin.linkage.widget.DotView;
import com.aldelin.linkage.widget.RemoteImageView;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.util.NetworkUtil;
import com.aldelin.mobilelibrary.widget.list.LazyLoadAdapter;
import com.aldelin.mobilelibrary.widget.list.LazyLoadListView;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Lifecycle order matters: onCreate starts the timers and the EventBus registration, onCreateView
 * builds the header and adapter and runs the first refresh, and onResume runs after both, because
 * doOnResume writes into header views that only exist once onCreateView has run.
 */
public class MainFragment extends ActionBarFragment implements View.OnClickListener {
    private static int[] bannerArray = {R.drawable.main_banner_01, R.drawable.main_banner_02, R.drawable.main_banner_03,
            R.drawable.main_banner_04};

    /**
     * Badge drawn over the message icon, created in initActionBar. EventBus is registered in
     * onCreate, before this view exists, so a Selection2 event can arrive while it is still null;
     * updateBadeView checks for that.
     */
    private BadgeView mBadeView;

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_main;
    }

    /**
     * Inflates the list header with no parent, because addHeaderView attaches it. It caches every
     * header view in a field and routes most clicks to this fragment's onClick. The view fields
     * filled here are what the load callbacks and update methods write into later.
     */
    private View createHeader(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.layout_header_main, null);

        choiceTile = (TextView) view.findViewById(R.id.tv_choiceTitle);
        // ad image
        mAdViewPager = (CycleViewPager) view.findViewById(R.id.viewpager);
        mAdDotView = (DotView) view.findViewById(R.id.dots);
        mDefaultAdImage = (RemoteImageView) view.findViewById(R.id.default_ad_img);
        mDefaultAdImage.setDefaultImageResource(R.drawable.custom_home_pic_sznew);
        mDefaultAdImage.setErrorImageResource(R.drawable.custom_home_pic_sznew);
        // The adapter reads mActiveList, which onCreate has already created, so page counts work
        // before any ad data arrives.
        mAdPagerAdapter = new AdPagerAdapter();
        mAdViewPager.setAdapter(mAdPagerAdapter);
        mAdViewPager.setOnPageChangeListener(new PageChangeListener());

        // roll text
        mVerticalRollText = (TextView) view.findViewById(R.id.vertical_roll_text);
        mVerticalRollText.setOnClickListener(this);

        // clue panels
        mClueLayout = view.findViewById(R.id.clue_layout);
        mClueAreaLayout = view.findViewById(R.id.clue_area_layout);
        mClueTodayLayout = view.findViewById(R.id.clue_area_today_layout);
        mClueAreaTodayAdded = (TextView) view.findViewById(R.id.clue_area_today_added);
        mClueAreaWeekFinish = (TextView) view.findViewById(R.id.clue_area_week_finish);
        mClueProvinceWeekFinish = (TextView) view.findViewById(R.id.clue_province_week_finish);
        mClueLayout.setOnClickListener(this);
        view.findViewById(R.id.clue_layout_btn).setOnClickListener(this);
        view.findViewById(R.id.clue_layout_msg).setOnClickListener(this);

        mDefaultAdImage.setOnClickListener(this);
        view.findViewById(R.id.module_topic).setOnClickListener(this);
        view.findViewById(R.id.module_my_clue).setOnClickListener(this);
        view.findViewById(R.id.module_propaganda).setOnClickListener(this);
        view.findViewById(R.id.module_service).setOnClickListener(this);
        view.findViewById(R.id.tv_choiceTitle).setOnClickListener(this);
        leftText = (TextView) view.findViewById(R.id.tv_org);
        ivMessage = (ImageView) view.findViewById(R.id.iv_message);
        // Runs last because it reads ivMessage, assigned just above, and attaches the badge to it.
        initActionBar();

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler.sendEmptyMessageDelayed(MSG_SCROLL_ROLL_TEXT, ROLL_TEXT_INTERVAL);
        mHandler.sendEmptyMessageDelayed(MSG_SCROLL_AD, ROLL_TEXT_INTERVAL);
        EventBus.getDefault().register(this);
        mActiveList=new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Log.e("ddd", "onCreateView");
        // The department is read from the App area before the first load. If it is empty,
        // refresh() only completes the pull frame and shows unknown_area.
        mDepartmentNo = App.getInstance().getAreaEntity().departmentNo;
        mPtrFrame = (PtrClassicFrameLayout) view.findViewById(R.id.ptr_frame);
        mListView = (LazyLoadListView) view.findViewById(R.id.ptr_list_view);
        mListView.addHeaderView(createHeader(inflater));
        mAdapter = new RecommendAdapter(getActivity(), mListView);
        mAdapter.setPageSize(10);
        // The adapter asks for each page itself, 10 rows at a time. The loader reads mDepartmentNo
        // when it is called, so pages requested after an area switch use the new department.
        mAdapter.setPageLoader(new LazyLoadAdapter.LoadPageListener() {
            @Override
            public void onLoadPage(int pageIndex, int pageSize) {
                loadRecommend(mDepartmentNo, pageIndex, pageSize);
            }
        });
        mListView.setAdapter(mAdapter);

        // The first load runs only after the adapter exists, because refresh() calls
        // mAdapter.refresh().
        refresh();

        mPtrFrame.autoRefresh(true);
        // Pull-to-refresh starts only when checkContentCanBePulledDown allows it, and each pull
        // reruns the full refresh.
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refresh();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onEventMainThread(AreaChangedEvent event) {
        if (isResumed()) {
            doOnResume();
        }
    }

    @Subscribe
    public void onEventMainThread(Stats stats) {
        if (mAdapter == null) {
            return;
        }

        boolean needRefreshRecommend = false;
        if (!CollectionUtil.isEmpty(mRecommendList)) {
            for (RecommentEntity entity : mRecommendList) {
                // A Stats event matches a recommend row when its infoType and informationId equal
                // the row's.
                if (entity.infoType == stats.infoType && entity.informationId == stats.informationId) {
                    needRefreshRecommend = true;
                    break;
                }
            }
        }

        if (needRefreshRecommend) {
            mAdapter.refresh();
        }

        // Clue rows are only rechecked for infoType 0, the one that startDetail opens as a clue.
        // A match reloads the whole clue list.
        if (stats.infoType == 0 && !CollectionUtil.isEmpty(mClueList)) {
            boolean needRefreshClue = false;
            for (InformationVo e : mClueList) {
                if (e.information.id == stats.informationId) {
                    needRefreshClue = true;
                    break;
                }
            }

            if (needRefreshClue) {
                loadClueList(mDepartmentNo);
            }
        }
    }

    @Subscribe
    public void onEventMainThread(Selection2 selection2) {
        // A non-negative unreadCount sets the absolute unread count and restarts the throttle
        // timer. A negative one with a positive readMessageId counts one message as read.
        if (selection2.unreadCount >= 0) {
            mRequestMsgTime = System.currentTimeMillis();
            mUnRead = selection2.unreadCount;
        } else {
            if (selection2.readMessageId > 0) {
                mUnRead--;
            }
        }
        updateBadeView();
    }

    @Subscribe
    public void onEventMainThread(Blank blank) {
        if (isResumed()) {
            doOnResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("ddd", "onResume: ");
        doOnResume();
    }

    /**
     * Sets the top-left label, choosing the area's orgName first, then the user's org name, and
     * the unknow string when both are empty. Then refreshIfNeed decides whether to reload, the
     * badge is redrawn, and the unread count is requested only if its timer allows it (force is
     * false).
     */
    private void doOnResume() {
        String orgName = App.getInstance().getAreaEntity().orgName;
        if (TextUtils.isEmpty(orgName) && TextUtils.isEmpty(user.getOrgName())) {
            leftText.setText(getString(R.string.unknow));
        } else {
            if (TextUtils.isEmpty(orgName) && user.getOrgName() != null) {
                leftText.setText(user.getOrgName());
            } else {
                leftText.setText(orgName);
            }
        }

        refreshIfNeed();

        updateBadeView();

        requestUnreadMsg(false);
    }
    /**
     * Hides the host's top bar and writes a fixed province and area Organization pair into App
     * each time the header is built. The message icon opens MessageActivity only after
     * user.checkLogin passes.
     */
    private void initActionBar() {
        mActionBarHost.findViewById(R.id.top_bar).setVisibility(View.GONE);

            Organization province = new Organization();
            province.id = 1564;
            province.orgName="葫芦岛市";
            province.departmentNo = "2114";

            Organization area = new Organization();
            area.id = 1662;
            area.orgName="绥中县";
            area.departmentNo = "211421";

            App.getInstance().setOrganization(province, area);

        ivMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (user.checkLogin(getActivity())) {
                    Intent intent = new Intent(getActivity(), MessageActivity.class);
                    startActivity(intent);
                }

            }
        });
        mBadeView = new BadgeView(getActivity(), ivMessage);

    }


    /**
     * Replaces mActiveList with the server's event configs. An empty or missing list still clears
     * the old ads, so updateAdView falls back to the default image. loadFinish runs on both
     * success and failure so a pull spinner can end.
     */
    private void loadActive(final String departmentNo) {
        ClueApi.loadEventConfigs(null, departmentNo, new GatewayCallback<ActiveListResponse>() {
            @Override
            public void handleResponse(ActiveListResponse response) {
                // departmentNo is the value captured when the request was made. If the user
                // switched areas meanwhile, the stale reply is ignored and neither state nor the
                // spinner is touched.
                if (!isFinishing() && departmentNo.equals(mDepartmentNo)) {
                    if (response.isSuccess()) {
                        mHasData = true;
                        ArrayList<ActiveEntity> activeList = response.response.getModule();

                        mActiveList.clear();
                        if (!CollectionUtil.isEmpty(activeList)) {
                            mActiveList.addAll(activeList);
                            mAdPagerAdapter.notifyDataSetChanged();
                        }

                        updateAdView();
                    }

                    loadFinish(response.getErrorMessage());
                }
            }

            @Override
            public void onError(ApiException exception) {
                super.onError(exception);
                loadFinish(exception.getDescription());
            }
        });
    }

    /**
     * Requests page 1 of up to 20 weekly selections and shows only the first row's title, keeping
     * that row in weeklySelection. An empty page blanks the title. A failed reply blanks the title
     * and shows a toast. Unlike the other header loads, a reply here does not call loadFinish;
     * only the error path does.
     */
    private void loadChoiceList(final String departmentNo) {
        ClueApi.loadWeeklySelections(null, departmentNo, 1, 20, new GatewayCallback<WeeklySelectionPageResponse>() {
            @Override
            public void handleResponse(WeeklySelectionPageResponse response) {
                if (!isFinishing() && departmentNo.equals(mDepartmentNo)) {
                    if (response.isSuccess()) {
                        mHasData = true;
                        if (mClueList == null) {
                            mClueList = new ArrayList<>();
                        }

                        mClueList.clear();
                        PageEntity<WeeklySelection> page = response.response.getModule();
                        if (page != null && page.rows != null) {
                            if (page.rows.size() > 0) {
                                weeklySelection = page.rows.get(0);
                                choiceTile.setText(weeklySelection.getTitle());
                            } else {
                                choiceTile.setText("");
                            }
                        }

                    }else{
                        choiceTile.setText("");
                        toastIfResumed(response.getErrorMessage());
                    }

                }
            }

            @Override
            public void onError(ApiException exception) {
                super.onError(exception);
                loadFinish(exception.getDescription());
            }
        });
    }

    /**
     * Stores the clue statistics and redraws the panel. mHasData is set even when the reply
     * reports failure. A success with a null module keeps the previous statistics.
     */
    private void loadClueData(final String departmentNo) {
        ClueApi.getBrokeStatistics(null, departmentNo, new GatewayCallback<ClueStatisticsResponse>() {
            @Override
            public void handleResponse(ClueStatisticsResponse response) {
                if (!isFinishing() && departmentNo.equals(mDepartmentNo)) {
                    mHasData = true;

                    if (response.isSuccess()) {
                        ClueStatistics statistics = response.response.getModule();
                        if (statistics != null) {
                            mClueStatistics = statistics;
                            updateClueView();
                        }
                    }
                    loadFinish(response.getErrorMessage());
                }
            }

            @Override
            public void onError(ApiException exception) {
                super.onError(exception);
                loadFinish(exception.getDescription());
            }
        });
    }

    /**
     * Replaces mClueList with the completed shares for the department. The recommend adapter is
     * refreshed only while resumed; otherwise the next resume redraws the list.
     */
    private void loadClueList(final String departmentNo) {
        ClueApi.loadCompletedShares(null, departmentNo, new GatewayCallback<InformationPageResponse>() {
            @Override
            public void handleResponse(InformationPageResponse response) {
                if (!isFinishing() && departmentNo.equals(mDepartmentNo)) {
                    if (response.isSuccess()) {
                        mHasData = true;
                        if (mClueList == null) {
                            mClueList = new ArrayList<>();
                        }

                        mClueList.clear();
                        PageEntity<InformationVo> page = response.response.getModule();
                        if (page != null && page.rows != null) {
                            mClueList.addAll(page.rows);
                        }

                        if (isResumed()) {
                            mAdapter.refresh();
                        }
                    }else{
                        toastIfResumed(response.getErrorMessage());
                    }

                    loadFinish(response.getErrorMessage());
                }
            }

            @Override
            public void onError(ApiException exception) {
                super.onError(exception);
                loadFinish(exception.getDescription());
            }
        });
    }

    /**
     * Only acts while a pull refresh is running. Several loads call this in parallel, so the first
     * one to return ends the spinner. Later calls find isRefreshing false and skip their toast, so
     * their errors are not shown through this path.
     */
    private void loadFinish(String errorMessage) {
        if (!isFinishing() && mPtrFrame != null && mPtrFrame.isRefreshing()) {
            mPtrFrame.refreshComplete();
            if (!TextUtils.isEmpty(errorMessage)) {
                toastIfResumed(errorMessage);
            }
        }
    }

    /**
     * Same flow as loadClueList, but fills mClueList with page 1 of up to 20 informations for the
     * current user id and department.
     */
    private void loadPublicClueList(final String departmentNo) {
        ClueApi.loadInformations(null, user.getId(), departmentNo, null, 1, 20, new GatewayCallback<InformationPageResponse>() {
            @Override
            public void handleResponse(InformationPageResponse response) {
                if (!isFinishing() && departmentNo.equals(mDepartmentNo)) {
                    if (response.isSuccess()) {
                        mHasData = true;
                        if (mClueList == null) {
                            mClueList = new ArrayList<>();
                        }

                        mClueList.clear();
                        PageEntity<InformationVo> page = response.response.getModule();
                        if (page != null && page.rows != null) {
                            mClueList.addAll(page.rows);
                        }

                        if (isResumed()) {
                            mAdapter.refresh();
                        }
                    }else{
                        toastIfResumed(response.getErrorMessage());
                    }

                    loadFinish(response.getErrorMessage());
                }
            }

            @Override
            public void onError(ApiException exception) {
                super.onError(exception);
                loadFinish(exception.getDescription());
            }
        });
    }

    /**
     * Feeds one page into the lazy adapter. There is no department check, because the adapter owns
     * paging. Every failure path calls onLoadFailed so the adapter can leave its loading state. A
     * null page counts as a failure, while a page with null rows is passed on as it is.
     */
    private void loadRecommend(String departmentNo, int pageIndex, int pageSize) {
        ClueApi.loadServiceGuides(null, departmentNo, pageIndex, pageSize,
                new GatewayCallback<RecommentPageResponse>() {
                    @Override
                    public void handleResponse(RecommentPageResponse response) {
                        if (response.isSuccess()) {
                            mHasData = true;
                            PageEntity<RecommentEntity> page = response.response.getModule();
                            if (page != null) {
                                mAdapter.onDataLoaded(page.rows);
                            } else {
                                mAdapter.onLoadFailed();
                            }
                        }else{
                            toastIfResumed(response.getErrorMessage());
                            mAdapter.onLoadFailed();
                        }
                    }

                    @Override
                    public void onError(ApiException exception) {
                        super.onError(exception);
                        loadFinish(exception.getDescription());
                        mAdapter.onLoadFailed();
                    }
                });
    }

    /**
     * Replaces mRollTextList and calls scrollRollText at once, so the new text appears without
     * waiting for the next timer tick. Example: with mCurrentRollIndex 0 and three new items, the
     * first text shown is item 1.
     */
    private void loadRollText(final String departmentNo) {
        ClueApi.loadRollInformation(null, departmentNo, new GatewayCallback<RollTextListResponse>() {
            @Override
            public void handleResponse(RollTextListResponse response) {
                if (!isFinishing() && departmentNo.equals(mDepartmentNo)) {
                    if (response.isSuccess()) {
                        mHasData = true;
                        if (mRollTextList == null) {
                            mRollTextList = new ArrayList<>();
                        }

                        mRollTextList.clear();
                        ArrayList<RollText> list = response.response.getModule();
                        if (list != null) {
                            mRollTextList.addAll(list);
                        }

                        scrollRollText();
                    }

                    loadFinish(response.getErrorMessage());
                }
            }

            @Override
            public void onError(ApiException exception) {
                super.onError(exception);
                loadFinish(exception.getDescription());
            }
        });
    }

    private void onRollTextClick() {
        // The bounds check is needed because resetAll can empty the list while a text is still on
        // screen.
        if (!CollectionUtil.isEmpty(mRollTextList) && mVerticalRollText != null
                && mCurrentRollIndex < mRollTextList.size() && mCurrentRollIndex >= 0) {
            RollText rollText = mRollTextList.get(mCurrentRollIndex);
            if (rollText != null) {
                startDetail(rollText.jumpType, rollText.jumpId);
            }
        }
    }

    /**
     * Records an ad click and ignores the reply. Ids of zero or below are not sent, and nothing is
     * sent while offline.
     */
    private void postAdClick(long id) {
        if (id <= 0) {
            return;
        }

        if (!NetworkUtil.isNetworkAvailable(getActivity())) {
            return;
        }

        ClueApi.recordEventClick(null, id, new GatewayCallback<StringResponse>() {
            @Override
            public void handleResponse(StringResponse response) {

            }
        });
    }

    /**
     * Both guard branches complete the pull frame so a spinner never stays open. On success,
     * mAdapter.refresh() restarts paging through the page loader. Four header loads follow, and
     * the unread count is fetched with force set so its timer is ignored.
     */
    private void refresh() {
        if (TextUtils.isEmpty(mDepartmentNo)) {
            mPtrFrame.refreshComplete();
            toastIfResumed(R.string.unknown_area);
        } else if (!NetworkUtil.isNetworkAvailable(getActivity())) {
            mPtrFrame.refreshComplete();
            toastIfResumed(R.string.errcode_network_unavailable);
        } else {
            mAdapter.refresh();
            loadActive(mDepartmentNo);
            loadRollText(mDepartmentNo);
            loadClueData(mDepartmentNo);
            loadChoiceList(mDepartmentNo);
            requestUnreadMsg(true);
        }
    }

    /**
     * Compares the App area's department with mDepartmentNo. A null area department with a user
     * department set adopts the user's and refreshes, and does so on each resume while the area
     * still has none. An empty one, including null with no user department, clears every panel
     * without loading. A different one clears the panels, then loads for it. An unchanged one only
     * redraws, and only when data exists or a refresh is running.
     */
    private void refreshIfNeed() {
        String newDepartmentNo = App.getInstance().getAreaEntity().departmentNo;

        if (newDepartmentNo == null && user.getDepartmentNo() != null) {
            mDepartmentNo = user.getDepartmentNo();
            refresh();
        } else if (TextUtils.isEmpty(newDepartmentNo)) {
            mDepartmentNo = newDepartmentNo;
            mHasData = false;
            resetAll();
            updateAll();
            loadFinish(null);
        } else if (!newDepartmentNo.equals(mDepartmentNo)) {
            mDepartmentNo = newDepartmentNo;
            mHasData = false;
            resetAll();
            updateAll();
            loadFinish(null);
            refresh();
        } else if (mPtrFrame.isRefreshing() || mHasData) {
            updateAll();
        }
    }

    private void requestUnreadMsg(boolean force) {
        // The timestamp is updated before the request starts, so repeated resumes inside the
        // window do not repeat the call. A Selection2 event with an unread count resets the same
        // timestamp.
        if ((force || TimeUtil.isExpired(mRequestMsgTime))
                && NetworkUtil.isNetworkAvailable(getActivity())
                && user.isLogin()) {
            mRequestMsgTime = System.currentTimeMillis();
            App.getInstance().refreshUnreadCount();
        }
    }

    /**
     * Clears the cached lists in place, because the adapters and click handlers keep reading these
     * same list objects. The statistics object is kept but zeroed, so a redraw shows the panel
     * with 0 for the county and hides the today row. provinceWeekComplete is not reset, so it
     * keeps its old value.
     */
    private void resetAll() {
        if (mRollTextList != null) {
            mRollTextList.clear();
        }

        if (mClueStatistics != null) {
            mClueStatistics.todayAdd = 0;
            mClueStatistics.countyWeekComplete = 0;
            mClueStatistics.brokeStatisticsSwitc = 0;
        }

        if (mActiveList != null) {
            mActiveList.clear();
        }

        if (mRecommendList != null) {
            mRecommendList.clear();
        }

        if (mClueList != null) {
            mClueList.clear();
        }
    }

    private void scrollAdView() {
        // Skips a tick if the user touched the pager less than 2 s ago, since
        // onPageScrollStateChanged stamps mLastScrollTime; otherwise it advances one page.
        if (isResumed() && System.currentTimeMillis() - mLastScrollTime > 2 * 1000) {
            mAdViewPager.setCurrentItem(mAdViewPager.getCurrentItem() + 1);
        }
    }

    /**
     * Steps to the next notice with wrap-around. Example: with 3 items and index 2, (2 + 1) % 3
     * gives 0. An index left out of range by a shorter list resets to 0. An empty list shows
     * the_latest_announcement text.
     */
    private void scrollRollText() {
        if (isResumed()) {
            if (!CollectionUtil.isEmpty(mRollTextList)) {
                if (mCurrentRollIndex < mRollTextList.size() && mCurrentRollIndex >= 0) {
                    mCurrentRollIndex = (mCurrentRollIndex + 1) % mRollTextList.size();
                } else {
                    mCurrentRollIndex = 0;
                }
                RollText rollText = mRollTextList.get(mCurrentRollIndex);
                if (rollText != null) {
                    mVerticalRollText.setText(rollText.contentText);
                }
            } else {
                mVerticalRollText.setText(R.string.the_latest_announcement);
            }
        }
    }

    /**
     * Opens the detail screen that matches infoType. Clue, topic and hidden-clue types first
     * require login through user.checkLogin. Notice, peace-notice and app-notice types open
     * without it. Any other type does nothing.
     */
    private void startDetail(int infoType, final long informationId) {
        switch (infoType) {
            case Information.INFOTYPE_CLUE:
                if (user.checkLogin(getActivity())) {
                    ClueDetailActivity.launch(getActivity(), null, String.valueOf(informationId), false, false, 0, 0);
                }
                break;
            case Information.INFOTYPE_NOTICE:
                NoticeDetailActivity.launch(getActivity(), Information.INFOTYPE_NOTICE, informationId);
                break;
            case Information.INFOTYPE_NOTICE_PEACE:
                NoticeDetailActivity.launch(getActivity(), Information.INFOTYPE_NOTICE_PEACE, informationId);
                break;
            case Information.INFOTYPE_TOPIC:
                if (user.checkLogin(getActivity())) {
                    TopicCommentActivity.start(getActivity(), null, informationId, false, 0, 0);
                }
                break;
            case Information.INFOTYPE_NOTICE_APP:
                OperationNoticeDetailActivity.launch(getActivity(), informationId);
                break;
            case Information.INFOTYPE_CLUE_HIDE:
                if (user.checkLogin(getActivity())) {
                    ClueDetailHiddenActivity.launch(getActivity(), String.valueOf(informationId));
                }
                break;
        }
    }

    private void updateAdView() {
        // Shows the default image when there are no ads, using homePageImg or the bundled
        // drawable. Otherwise it shows the dots, one per real page including the home slot.
        // getRealCount is at least 1, so the modulo cannot divide by zero. Example: 3 ads give 4
        // pages, and a stored index of 6 becomes 2.
        if (isResumed()) {
            mAdPagerAdapter.notifyDataSetChanged();
            mFirstImage = App.getInstance().getAreaEntity().homePageImg;
            if (CollectionUtil.isEmpty(mActiveList)) {
                mDefaultAdImage.setVisibility(View.VISIBLE);
                mAdDotView.setVisibility(View.GONE);
                if (TextUtils.isEmpty(mFirstImage)) {
                    mDefaultAdImage.setImageResource(R.drawable.custom_home_pic_sznew);
                } else {
                    mDefaultAdImage.setImageUri(ClueApi.resolveServerUrl(mFirstImage));
                }
            } else {
                mDefaultAdImage.setVisibility(View.GONE);
                mAdDotView.setVisibility(View.VISIBLE);
                mAdDotView.setTotal(mAdPagerAdapter.getRealCount());
                mCurrentAdIndex = mCurrentAdIndex % mAdPagerAdapter.getRealCount();
                if (mAdPagerAdapter != null) {
                    mAdViewPager.setCurrentItem(mCurrentAdIndex);
                }
            }
        }
    }


    /**
     * Redraws every header part from the cached data without loading anything. Each callee checks
     * isResumed itself.
     */
    private void updateAll() {
        updateClueView();
        updateAdView();
        scrollRollText();

        if (isResumed()) {
        }
    }

    /**
     * Shows the unread count on the badge and caps the label at 99+, so 150 is drawn as "99+".
     * When logged out or the count is not positive, the count is reset to 0 and the badge is
     * hidden.
     */
    private void updateBadeView() {
        if (mBadeView == null) {
            return;
        }

        if (user.isLogin() && mUnRead > 0) {
            if (mUnRead > 99) {
                mBadeView.setText("99+");
            } else {
                mBadeView.setText(String.valueOf(mUnRead));
            }
            mBadeView.show();
        } else {
            mUnRead = 0;
            mBadeView.hide();
        }
    }


    /**
     * Hides the whole panel until statistics exist. The today-added row shows only when
     * brokeStatisticsSwitc is exactly 1.
     */
    private void updateClueView() {
        if (isResumed()) {
            if (mClueStatistics == null) {
                mClueLayout.setVisibility(View.GONE);
            } else {
                mClueLayout.setVisibility(View.VISIBLE);
                mClueAreaLayout.setVisibility(View.VISIBLE);

                mClueProvinceWeekFinish.setText(String.valueOf(mClueStatistics.provinceWeekComplete));
                mClueAreaWeekFinish.setText(String.valueOf(mClueStatistics.countyWeekComplete));

                if (mClueStatistics.brokeStatisticsSwitc == 1) {
                    mClueTodayLayout.setVisibility(View.VISIBLE);
                    mClueAreaTodayAdded.setText(String.valueOf(mClueStatistics.todayAdd));
                } else {
                    mClueTodayLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Caches the child views of a recommend row. create stores the holder as the view's tag, and
     * getView reads it back when the row view is reused.
     */
    static class ViewHolder {
        View listItem;
        RemoteImageView attachFileIcon;
        View attachFile2Icon;
        TextView title;
        TextView time;
        RemoteImageView userHead;
        View userAuthentication;
        TextView nick;

        public static ViewHolder create(View view) {
            ViewHolder holder = new ViewHolder();
            holder.listItem = view.findViewById(R.id.listitem);
            holder.attachFileIcon = (RemoteImageView) view.findViewById(R.id.iv_attachFile);
            holder.attachFile2Icon = view.findViewById(R.id.iv_attachFile2);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.time = (TextView) view.findViewById(R.id.tv_time);
            holder.userHead = (RemoteImageView) view.findViewById(R.id.user_head);
            holder.userAuthentication = view.findViewById(R.id.user_authentication);
            holder.nick = (TextView) view.findViewById(R.id.nick);
            view.setTag(holder);
            return holder;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clue_layout_btn:
                Analytics.onEvent(getActivity(), "EVENT_CLUE_PANLES_BTN");
                break;
            case R.id.clue_layout_msg:
                Analytics.onEvent(getActivity(), "EVENT_CLUE_PANLES_MSG");
                break;
            case R.id.vertical_roll_text:
                Analytics.onEvent(getActivity(), "EVENT_ROLL_NOTICE_CLICK");
                onRollTextClick();
                break;

            case R.id.default_ad_img:
                Analytics.onEvent(getActivity(), "EVENT_BANNER_CLICK");
                break;

            case R.id.module_my_clue:
                Analytics.onEvent(getActivity(), "EVENT_MODULE_TOPIC");
                startActivity(new Intent(getActivity(), CityOnlineActivity.class));
                break;
            case R.id.module_topic:
                Analytics.onEvent(getActivity(), "EVENT_MODULE_MY_CLUE");
                startActivity(new Intent(getActivity(), TopicActivity.class));
                break;
            case R.id.module_propaganda:
                Analytics.onEvent(getActivity(), "EVENT_MODULE_PROPAGANDA");
                startActivity(new Intent(getContext(), NoticeListActivity.class));
                break;
            case R.id.module_service:
                Analytics.onEvent(getActivity(), "EVENT_MODULE_SERVICE");
                startActivity(new Intent(getContext(), ConvenienceListActivity.class));
                break;
            case R.id.tv_choiceTitle:
                startActivity(new Intent(getContext(), ChoiceListActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Tracks the carousel's raw pager position. updateAdView reduces it with a modulo when the ad
     * count changes.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int i, float v, int i2) {
        }

        @Override
        public void onPageSelected(int i) {
            mCurrentAdIndex = i;
            mAdDotView.setIndex(mCurrentAdIndex);
        }

        @Override
        public void onPageScrollStateChanged(int i) {
            // Every scroll state change stamps the time, so scrollAdView holds off automatic
            // paging for 2 s after the user drags.
            mLastScrollTime = System.currentTimeMillis();
        }
    }

    /**
     * Cycles the home image plus the ads. Real slot 0 is the area's homePageImg, and real slot n
     * (n of 1 or more) is mActiveList entry n - 1.
     */
    private class AdPagerAdapter extends CycleViewPagerAdapter implements View.OnClickListener {
        @Override
        public int getRealPosition(int position) {
            // Example: with 4 real pages, pager position 9 maps to real slot 1.
            return (position % getRealCount());
        }

        @Override
        public int getRealCount() {
            // The extra slot is the home image, so 3 ads give 4 pages and no ads give 1.
            return CollectionUtil.isEmpty(mActiveList) ? 1 : mActiveList.size() + 1;
        }

        @Override
        public View createView() {
            RemoteImageView imageView = new RemoteImageView(getActivity());
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setDefaultImageResource(R.drawable.custom_home_pic_sznew);
            imageView.setErrorImageResource(R.drawable.custom_home_pic_sznew);

            return imageView;
        }

        @Override
        public void bindView(View view, int position) {
            RemoteImageView imageView = (RemoteImageView) view;
            // Slot 0 shows homePageImg resolved against the server, or the bundled drawable when
            // none is set.
            if (position % getRealCount() == 0) {
                if (TextUtils.isEmpty(mFirstImage)) {
                    imageView.setImage(R.drawable.custom_home_pic_sznew);
                } else {
                    imageView.setImageUri(ClueApi.resolveServerUrl(mFirstImage));
                }
            } else {
                // Example: real slot 2 shows mActiveList entry 1.
                ActiveEntity adEntity = mActiveList.get(getRealPosition(position) - 1);
                imageView.setImageUri(ClueApi.resolveServerUrl(adEntity.androidImgUrl));
            }
            // The real slot is stored on the view so the click handler can find the ad entry
            // without the pager position.
            view.setTag(R.id.index, getRealPosition(position));
            view.setOnClickListener(this);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager drop and rebuild every page on
            // notifyDataSetChanged, so new ad lists replace all old images.
            return POSITION_NONE;
        }

        @Override
        public void onClick(View view) {
            int position = (Integer) view.getTag(R.id.index);
            Analytics.onEvent(getActivity(), "EVENT_BANNER_CLICK");
            // Slot 0, the home image, only logs the click. An ad with jumpType 1 opens the browser
            // and 2 opens an operation notice; both also record the click. Any other jumpType does
            // nothing further.
            if (position > 0) {
                ActiveEntity entity = mActiveList.get(position - 1);
                if (entity.jumpType == 1) {
                    BrowserActivity.launch(getActivity(), entity.title, entity.linkUrl, entity.shareUrl, entity.description,
                            true);
                    postAdClick(entity.id);
                }else if(entity.jumpType==2){
                    OperationNoticeDetailActivity.launch(getActivity(), entity.operationNoticeId);
                    postAdClick(entity.id);
                }
            }
        }

    }

    /**
     * Lazy-loading list adapter for recommend rows. Its rows are fetched through the page loader
     * set in onCreateView, and clicks go to startDetail.
     */
    private class RecommendAdapter extends LazyLoadAdapter<RecommentEntity>
            implements View.OnClickListener {
        private String themeLinkFormat = getString(R.string.theme_link_format);
        private SpannableStringBuilder spannableBuilder = new SpannableStringBuilder();

        public RecommendAdapter(Context context, LazyLoadListView listView) {
            super(context, listView);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_recommend_new, null);
                holder = ViewHolder.create(view);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // mAdapter is this same adapter, so the row comes from the pages loaded so far.
            RecommentEntity entity = mAdapter.getItem(i);

            ArrayList<AttachFile> imgAttachFiles = entity.imgAttachFiles;
            // A row with image attachments shows its first image as a circle. Otherwise the
            // placeholder icon shows instead.
            if (imgAttachFiles != null && imgAttachFiles.size() > 0) {
                holder.attachFileIcon.setVisibility(View.VISIBLE);
                holder.attachFileIcon.setCircle(true);
                holder.attachFileIcon.setImageUri(imgAttachFiles.get(0).physicsFullFileName);
                holder.attachFile2Icon.setVisibility(View.GONE);
            } else {
                holder.attachFileIcon.setVisibility(View.GONE);
                holder.attachFile2Icon.setVisibility(View.VISIBLE);
            }

            // Types 0 and 5, and rows without a title, show contentText in the title slot. All
            // other rows show their title.
            if (TextUtils.isEmpty(entity.title)
                    || entity.infoType == 0
                    || entity.infoType == 5) {
                holder.title.setText(entity.contentText);
            } else {
                holder.title.setText(entity.title);
            }

            bindUser(holder, entity.nickName, entity.headerUrl, entity.certifiedType);
            bindDate(holder, entity.infoType, entity.publishDate, entity.state, entity.reSubmit);

            // The row position is stored on the item view so one shared click listener can tell
            // rows apart.
            holder.listItem.setTag(R.id.position, i);
            holder.listItem.setOnClickListener(this);
            return view;
        }

        @Override
        public void onClick(View view) {
            // Positions below the adapter count are recommend rows. Larger ones index into
            // mClueList. Example: with 10 loaded rows, position 12 opens mClueList entry 2 as an
            // infoType 0 clue.
            int position = (int) view.getTag(R.id.position);
            if (position < getItemCount()) {
                Analytics.onEvent(getActivity(), "EVENT_MODULE_RECOMMEND");
                RecommentEntity entity = mAdapter.getItem(position);
                startDetail(entity.infoType, entity.informationId);
            } else {
                Analytics.onEvent(getActivity(), "EVENT_MODULE_SHARE_CLUE");
                InformationVo vo = mClueList.get(position - getItemCount());
                startDetail(0, vo.information.id);
            }

        }

        /**
         * Only the publish time is formatted. The other parameters are accepted but not read.
         */
        private void bindDate(ViewHolder holder, int infoType, long time, int state, int reSubmit) {
            holder.time.setText(DateFormatUtil.formatDate(time));
        }

        /**
         * An empty nick hides both the head and the nick. A missing head URL falls back to the
         * default drawable, and the certified mark shows only for certifiedType above 0.
         */
        private void bindUser(ViewHolder holder, String nick, String headUrl, int certifiedType) {
            if (TextUtils.isEmpty(nick)) {
                holder.userHead.setVisibility(View.GONE);
                holder.nick.setVisibility(View.GONE);
            } else {
                holder.userHead.setVisibility(View.VISIBLE);
                holder.nick.setVisibility(View.VISIBLE);
                holder.nick.setText(nick);
                if (TextUtils.isEmpty(headUrl)) {
                    holder.userHead.setImageResource(R.drawable.icon_default_user_head);
                } else {
                    holder.userHead.setImageUri(headUrl);
                }

                if (certifiedType > 0) {
                    holder.userAuthentication.setVisibility(View.VISIBLE);
                } else {
                    holder.userAuthentication.setVisibility(View.GONE);
                }
            }
        }

        private int getItemCount() {
            return mAdapter.getCount();
        }
    }

    private static final int MSG_SCROLL_ROLL_TEXT = 0x01;
    private static final int MSG_SCROLL_AD = 0x02;
    /**
     * ROLL_TEXT_INTERVAL is the notice period and the first ad delay; AD_INTERVAL is the ad period
     * after that.
     */
    private static final int ROLL_TEXT_INTERVAL = 5 * 1000;
    private static final int AD_INTERVAL = 3 * 1000;
    /**
     * Each message posts its own next copy before doing its work, which keeps both loops running
     * at a fixed period while paused. Once isFinishing() reports true, messages are dropped
     * without being posted again, which ends both loops.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing()) {
                return;
            }

            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_SCROLL_ROLL_TEXT:
                    mHandler.sendEmptyMessageDelayed(MSG_SCROLL_ROLL_TEXT, ROLL_TEXT_INTERVAL);
                    scrollRollText();
                    break;
                case MSG_SCROLL_AD:
                    mHandler.sendEmptyMessageDelayed(MSG_SCROLL_AD, AD_INTERVAL);
                    scrollAdView();
                    break;
            }
        }
    };

    /**
     * Last statistics reply. It stays null until a successful load, and while null the clue panel
     * is hidden.
     */
    private ClueStatistics mClueStatistics;
    private ArrayList<ActiveEntity> mActiveList;
    private ArrayList<RollText> mRollTextList;
    /**
     * Home image path from the area entity, refreshed in updateAdView and read by slot 0 of the
     * carousel.
     */
    private String mFirstImage;
    private ArrayList<RecommentEntity> mRecommendList;
    private LazyLoadAdapter<RecommentEntity> mAdapter;
    /**
     * Share rows appended after the recommend rows for click lookup. It is replaced by the clue
     * loads and rechecked against Stats events.
     */
    private ArrayList<InformationVo> mClueList;

    private ImageView ivMessage;
    private TextView leftText;
    private PtrFrameLayout mPtrFrame;
    private LazyLoadListView mListView;
    private CycleViewPager mAdViewPager;
    private AdPagerAdapter mAdPagerAdapter;
    /**
     * Raw pager position of the carousel, set by PageChangeListener and wrapped in updateAdView.
     */
    private int mCurrentAdIndex;
    private DotView mAdDotView;
    private RemoteImageView mDefaultAdImage;
    private TextView mVerticalRollText;
    private View mClueLayout;
    private View mClueAreaLayout;
    private View mClueTodayLayout;
    private TextView mClueAreaTodayAdded;
    private TextView mClueAreaWeekFinish;
    private TextView mClueProvinceWeekFinish;
    /**
     * True after any load succeeds for the current department. refreshIfNeed uses it to decide
     * whether an unchanged department needs a redraw.
     */
    private boolean mHasData;
    /**
     * Time of the last pager scroll state change, used to pause automatic paging.
     */
    private long mLastScrollTime;
    private TextView choiceTile;

    /**
     * Department that every load is keyed to. Callbacks compare their captured value against it to
     * discard stale replies.
     */
    private String mDepartmentNo;

    /**
     * Index of the notice on screen. scrollRollText keeps it inside the list or resets it to 0.
     */
    private int mCurrentRollIndex = 0;

    /**
     * Time of the last unread request or server count, read by requestUnreadMsg's throttle.
     */
    private long mRequestMsgTime;
    /**
     * Unread count shown on the badge. Selection2 events set it or lower it, and updateBadeView
     * resets it to 0 when it is not positive or the user is logged out.
     */
    private int mUnRead;
    private WeeklySelection weeklySelection;
}
