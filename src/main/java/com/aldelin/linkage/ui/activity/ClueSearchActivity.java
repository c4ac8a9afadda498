/*
 * Runs a search screen for clues, meaning posts that users submit. While the keyword box is empty
 * it shows saved recent keywords and server hot keywords. Submitting a keyword, or tapping a saved
 * or hot one, calls getData. That starts two requests: one for matching theme labels, shown in a
 * list header, and one for paged results in a LazyLoadListView. Recent keywords are stored as one
 * comma-joined string under "keyworld_list" in the private "clue" preferences, and mhisClueList is
 * rebuilt from that string. EventBus handlers keep the loaded results in step with counter updates
 * and deletions reported elsewhere.
 */
package com.aldelin.linkage.ui.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldelin.linkage.Analytics;
import com.aldelin.linkage.App;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.Hotsearch;
import com.aldelin.linkage.api.entity.Information;
import com.aldelin.linkage.api.entity.InformationVo;
import com.aldelin.linkage.api.entity.ThemeLabel;
import com.aldelin.linkage.api.entity.TopicVo;
import com.aldelin.linkage.api.entity.User;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.HotsearchListResponse;
import com.aldelin.linkage.api.response.InformationPageResponse;
import com.aldelin.linkage.api.response.ThemeLabelListResponse;
import com.aldelin.linkage.event.InformationHolder;
import com.aldelin.linkage.event.Stats;
import com.aldelin.linkage.util.CollectionUtil;
import com.aldelin.linkage.util.ToastUtil;
import com.aldelin.linkage.widget.FlowLayout;
import com.aldelin.linkage.widget.RemoteCircleImageView;
import com.aldelin.linkage.widget.TextViewFixTouchConsume;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.util.DateFormatter;
import com.aldelin.mobilelibrary.util.NetworkUtil;
import com.aldelin.mobilelibrary.util.StringUtil;
import com.aldelin.mobilelibrary.widget.list.LazyLoadAdapter;
import com.aldelin.mobilelibrary.widget.list.LazyLoadListView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class ClueSearchActivity extends BaseActivity {

    /**
     * The most recent keywords cacheKeywork keeps; entries from index 6 on are dropped.
     */
    private static final int MAN_CACHE = 6;

    /**
     * Spacer that is always shown or hidden together with the hot-keyword section ll_allHot.
     */
    private View v_Height;

    private LinearLayout ll_cleanHis,ll_allHot,ll_close;

    /**
     * "No result" view, shown only when the first result page comes back empty.
     */
    private LinearLayout ll_result;

    /**
     * History section, shown only while the keyword box is empty and saved keywords exist in
     * prefs.
     */
    private LinearLayout ll_cleanAllHis;

    /**
     * Part of the inflated list header, so it is only seen while the result list is visible.
     */
    private LinearLayout ll_theme;

    private EditText etUserName;

    private ImageView ivClose;

    private Button btSearch;

    private LazyLoadListView lazyListView;

    private FlowLayout tcy_hot_label;

    private FlowLayout flowLayout;

    private FlowLayout fl_theme;

    /**
     * Opened in onCreate; every read and write of the saved history goes through this file.
     */
    private SharedPreferences prefs = null;

    /**
     * Replaced on each search so callbacks from an older search can tell they are stale.
     */
    private LazyLoadAdapter clueAdapter;

    /**
     * showDatavoid and cacheKeywork replace this list with a new instance, so HistoryAdapter must
     * be pointed at the new one with setKeywords afterwards.
     */
    private ArrayList<String> mhisClueList = new ArrayList<>();

    /**
     * Replaced by the hot-search response; the keyword watcher and the clear button check it to
     * decide whether to show the hot section.
     */
    private ArrayList<Hotsearch> mhotList = new ArrayList<>();

    private List<ThemeLabel> mTheme = new ArrayList<>();

    /**
     * 搜索关键字
     */
    private String userName;

    /**
     * Bound to flowLayout; shows the history keywords held in mhisClueList.
     */
    private HistoryAdapter adapter;

    /**
     * Scratch array for splitting the saved comma-joined history string.
     */
    private String[] split = null;

    /**
     * Used by the result click handler to require login before opening a detail page.
     */
    protected User user;

    /**
     * Taken from the app's current area in onCreate and sent with every search request.
     */
    protected String departmentNo = null;

    private HotAdapter hotAdapter;

    private ThemeAdapter themeAdapter;

    /**
     * Sent as the info type to the hot-search and theme-search requests.
     */
    private final String INFOTYPE = "0";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_search);
        // Must be read before initView, because initView already sends the hot-search request with
        // it.
        departmentNo = App.getInstance().getAreaEntity().departmentNo;
        user = App.getInstance().getUser();
        // Must be opened before initView, since showDatavoid and the listeners read from it.
        prefs = getSharedPreferences("clue", Context.MODE_PRIVATE);
        initView();
    }

    /**
     * Finds the views, wires the listeners, loads saved history into the history adapter, then
     * requests hot keywords if the network is up.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void initView() {
        // Inflated with no parent and added as a list header at the end of this block, so matching
        // themes scroll above the results.
        View mClueSerach = getLayoutInflater().inflate(R.layout.activity_clue_theme_serach, null);
        fl_theme = (FlowLayout) mClueSerach.findViewById(R.id.fl_theme);
        ll_theme = (LinearLayout) mClueSerach.findViewById(R.id.ll_theme);
        v_Height = findViewById(R.id.v_Height);
        ll_allHot = (LinearLayout) findViewById(R.id.ll_allHot);
        ll_result = (LinearLayout) findViewById(R.id.ll_result);
        ll_cleanHis = (LinearLayout) findViewById(R.id.ll_cleanHis);
        ll_cleanAllHis = (LinearLayout) findViewById(R.id.ll_cleanAllHis);
        ll_close = (LinearLayout) findViewById(R.id.ll_close);
        etUserName = (EditText) findViewById(R.id.etUserName);
        ivClose = (ImageView) findViewById(R.id.ivClose);
        btSearch = (Button) findViewById(R.id.btSearch);
        tcy_hot_label = (FlowLayout) findViewById(R.id.tcy_hot_label);
        flowLayout = (FlowLayout) findViewById(R.id.tcy_my_label);
        lazyListView = (LazyLoadListView) findViewById(R.id.ptr_lazy_list_view);
        lazyListView.addHeaderView(mClueSerach);
        etUserName.addTextChangedListener(new KeywordWatcher());

        etUserName.setHint("搜爆料");

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Clearing the box also notifies KeywordWatcher; the lines below then put the
                // screen back into its idle state.
                etUserName.setText("");
                btSearch.setFocusable(false);
                btSearch.setEnabled(false);
                btSearch.setTextColor(getResources().getColor(R.color.up));
                ivClose.setVisibility(View.GONE);
                ll_result.setVisibility(View.GONE);
                lazyListView.setVisibility(View.GONE);
                // The history section comes back only if saved keywords exist in prefs.
                if (!StringUtil.isEmpty(prefs.getString("keyworld_list", ""))) {
                    ll_cleanAllHis.setVisibility(View.VISIBLE);
                } else {
                    ll_cleanAllHis.setVisibility(View.GONE);
                }
                if (CollectionUtil.isEmpty(mhotList)) {
                    ll_allHot.setVisibility(View.GONE);
                    v_Height.setVisibility(View.GONE);
                } else {
                    ll_allHot.setVisibility(View.VISIBLE);
                    v_Height.setVisibility(View.VISIBLE);
                }
            }
        });

        ll_close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });

        btSearch.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The event is logged before the network check, so it is recorded even when no
                // search is sent.
                Analytics.onEvent(ClueSearchActivity.this, "EVENT_CLUE_SEARCH_COMMIT");
                if (!NetworkUtil.isNetworkAvailable(ClueSearchActivity.this)) {
                    ToastUtil.showToast(ClueSearchActivity.this, R.string.errcode_network_unavailable);
                    return;
                }
                lazyListView.setVisibility(View.VISIBLE);
                // The trimmed text becomes userName, which both the theme and the result adapters
                // use to highlight matches.
                userName = etUserName.getText().toString().trim();
                ll_cleanAllHis.setVisibility(View.GONE);
                ll_allHot.setVisibility(View.GONE);
                v_Height.setVisibility(View.GONE);
                // A blank keyword hides the idle sections but starts no request.
                if (StringUtil.isEmpty(userName)) {
                    return;
                } else {
                    getData(userName);
                }
            }
        });

        ll_cleanHis.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // clear() removes every key in the "clue" preferences, not only the history list.
                prefs.edit().clear().commit();
                mhisClueList.clear();
                adapter = new HistoryAdapter(ClueSearchActivity.this, mhisClueList, R.layout.activity_serch_item);
                // With prefs now empty, showDatavoid leaves the freshly cleared list as it is.
                showDatavoid();
                flowLayout.setAdapter(adapter);
                ll_cleanAllHis.setVisibility(View.GONE);
            }
        });
        // showDatavoid swaps mhisClueList for a new list. setKeywords then points the adapter at
        // that new list; without it, the adapter would keep the old empty one.
        adapter = new HistoryAdapter(ClueSearchActivity.this, mhisClueList, R.layout.activity_serch_item);
        showDatavoid();
        adapter.setKeywords(mhisClueList);
        flowLayout.setAdapter(adapter);

        // Offline, hot keywords are never requested, so mhotList stays empty and the hot section
        // is kept hidden by the watcher and the clear button.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            ToastUtil.showToast(this, R.string.errcode_network_unavailable);
            return;
        } else {
            ClueApi.loadHotSearch(this, departmentNo, INFOTYPE, new GatewayCallback<HotsearchListResponse>() {
                @Override public void onError(ApiException exception) {
                    if (!NetworkUtil.isNetworkAvailable(ClueSearchActivity.this)) {
                        ToastUtil.showToast(ClueSearchActivity.this, R.string.errcode_network_unavailable);
                    } else {
                        ToastUtil.showToast(ClueSearchActivity.this, exception.getDescription());
                    }
                }

                @Override public void handleResponse(HotsearchListResponse response) {
                    if (response.isSuccess()) {
                        // A successful but empty list hides the hot section; a failed response
                        // changes nothing.
                        if (CollectionUtil.isEmpty(response.response.getModule())) {
                            ll_allHot.setVisibility(View.GONE);
                            v_Height.setVisibility(View.GONE);
                        } else {
                            ll_allHot.setVisibility(View.VISIBLE);
                            v_Height.setVisibility(View.VISIBLE);
                            mhotList = response.response.getModule();
                            hotAdapter = new HotAdapter(ClueSearchActivity.this, mhotList, R.layout.activity_serch_item);
                            hotAdapter.setHotList(mhotList);
                            tcy_hot_label.setAdapter(hotAdapter);
                        }
                    }
                }
            });
        }
    }

    /**
     * Starts two independent requests for one keyword: theme labels into the header, and paged
     * results through a new ClueResultAdapter. Either one can finish first.
     */
    private void getData(final String keyword) {
        ClueApi.searchThemeContent(this, departmentNo, keyword, INFOTYPE,
            new GatewayCallback<ThemeLabelListResponse>() {
                @Override public void handleResponse(ThemeLabelListResponse response) {
                    if (response.isSuccess()) {
                        // An empty list hides the theme header; the previous themeAdapter stays
                        // attached to fl_theme.
                        if (CollectionUtil.isEmpty(response.response.getModule())) {
                            ll_theme.setVisibility(View.GONE);
                        } else {
                            ll_theme.setVisibility(View.VISIBLE);
                            mTheme = response.response.getModule();
                            themeAdapter =
                                new ThemeAdapter(ClueSearchActivity.this, mTheme, R.layout.activity_serch_item);
                            themeAdapter.setLabels(mTheme);
                            fl_theme.setAdapter(themeAdapter);
                            themeAdapter.notifyDataSetChanged();
                        }
                    }
                }

                @Override public void onError(ApiException exception) {
                    if (!NetworkUtil.isNetworkAvailable(ClueSearchActivity.this)) {
                        ToastUtil.showToast(ClueSearchActivity.this, R.string.errcode_network_unavailable);
                    } else {
                        ToastUtil.showToast(ClueSearchActivity.this, exception.getDescription());
                    }
                }
            });
        // A fresh adapter per search starts at page one and lets older page callbacks see that
        // they no longer apply.
        clueAdapter = new ClueResultAdapter(this, lazyListView);
        // Each page request asks for 10 rows; the loader receives pageIndex and pageSize from the
        // adapter.
        clueAdapter.setPageSize(10);
        clueAdapter.setPageLoader(new LazyLoadAdapter.LoadPageListener() {
            @Override public void onLoadPage(int pageIndex, int pageSize) {
                // The keyword is captured here, so later pages keep using the search's keyword
                // even if the box text changes.
                loadPageData(pageIndex, pageSize, false, keyword);
            }
        });
        lazyListView.setAdapter(clueAdapter);
        // refresh starts loading pages through the loader above. loadPageData always passes
        // isRefresh as false.
        clueAdapter.refresh();
    }

    /**
     * Forwards straight to loadPublicPageData.
     */
    private void loadPageData(int pageIndex, int pageSize, boolean isRefresh, String keyword) {
        loadPublicPageData(pageIndex, pageSize, isRefresh, keyword);
    }

    private void loadPublicPageData(final int pageIndex, int pageSize, final boolean isRefresh, final String keyword) {
        // Captures the adapter that was current when the request went out, for the stale-response
        // checks below.
        final LazyLoadAdapter requestAdapter = clueAdapter;
        ClueApi.searchInformations(this, departmentNo, keyword, pageIndex, pageSize,
            new GatewayCallback<InformationPageResponse>() {
                @Override public void handleResponse(InformationPageResponse response) {
                    // Drops the response if the activity is closing or a newer search has already
                    // replaced clueAdapter.
                    if (isFinishing() || requestAdapter != clueAdapter) {
                        return;
                    }
                    if (response.isSuccess()) {
                        // Example: page 1 with zero rows shows the no-result view and the keyword
                        // is not saved; page 1 with 3 rows shows the list and saves the keyword. A
                        // later page with zero rows takes the else branch, and the duplicate check
                        // in cacheKeywork keeps the history unchanged.
                        if (pageIndex == 1 && CollectionUtil.isEmpty(response.response.getModule().rows)) {
                            ll_result.setVisibility(View.VISIBLE);
                            ll_cleanAllHis.setVisibility(View.GONE);
                            ll_allHot.setVisibility(View.GONE);
                            v_Height.setVisibility(View.GONE);
                            btSearch.setEnabled(true);
                            btSearch.setTextColor(getResources().getColor(R.color.down));
                            ivClose.setVisibility(View.VISIBLE);
                        } else {
                            ll_result.setVisibility(View.GONE);
                            ll_cleanAllHis.setVisibility(View.GONE);
                            ll_allHot.setVisibility(View.GONE);
                            v_Height.setVisibility(View.GONE);
                            btSearch.setEnabled(true);
                            btSearch.setTextColor(getResources().getColor(R.color.down));
                            ivClose.setVisibility(View.VISIBLE);
                            lazyListView.setVisibility(View.VISIBLE);
                            cacheKeywork(keyword);
                        }
                        // Rows are passed even when empty so the adapter can finish this page
                        // load.
                        clueAdapter.onDataLoaded(response.response.getModule().rows);
                    } else {
                        ToastUtil.showToast(ClueSearchActivity.this, response.getErrorMessage());
                        clueAdapter.onLoadFailed();
                    }
                }

                // Transport errors show no toast. The load is only marked failed if this request's
                // adapter is still current.
                @Override public void onError(ApiException exception) {
                    if (requestAdapter == clueAdapter) {
                        clueAdapter.onLoadFailed();
                    }
                }
            });
    }

    //存储关键字
    private void cacheKeywork(String keywork) {
        if (StringUtil.isEmpty(keywork)) {
            return;
        }
        boolean isCache = true;
        if (!CollectionUtil.isEmpty(mhisClueList)) {
            for (String keywords : mhisClueList) {
                // An existing equal keyword keeps its place; it is not moved to the front.
                if (keywords.equals(keywork)) {
                    isCache = false;
                }
            }
        }
        if (isCache) {
            mhisClueList.add(0, keywork);
        }
        // Example: [a,b,c,d,e,f] plus "g" becomes [g,a,b,c,d,e,f], and removing index 6 gives
        // [g,a,b,c,d,e].
        while (mhisClueList.size() > MAN_CACHE) {
            mhisClueList.remove(MAN_CACHE);
        }
        // commit() writes synchronously, so the string read back on the next line is the one just
        // saved.
        prefs.edit().putString("keyworld_list", TextUtils.join(",", mhisClueList)).commit();
        // The list is rebuilt as a new instance from the saved string, which is why the adapter is
        // re-pointed below.
        split = prefs.getString("keyworld_list", "").split(",");
        String keyword;
        mhisClueList = new ArrayList<String>(split.length);
        for (String s : split) {
            keyword = s;
            mhisClueList.add(keyword);
        }
        adapter.setKeywords(mhisClueList);
        adapter.notifyDataSetChanged();
    }

    /**
     * Used by the history and hot keyword chips: fills the box with the keyword and runs the same
     * search as the button, without trimming.
     */
    private void onQuickSearch(String keyworlds) {
        if (!NetworkUtil.isNetworkAvailable(ClueSearchActivity.this)) {
            ToastUtil.showToast(ClueSearchActivity.this, R.string.errcode_network_unavailable);
            return;
        } else {
            // userName is set before getData so the theme and result views highlight this keyword.
            userName = keyworlds;
            lazyListView.setVisibility(View.VISIBLE);
            ll_cleanAllHis.setVisibility(View.GONE);
            ll_allHot.setVisibility(View.GONE);
            v_Height.setVisibility(View.GONE);
            // setText notifies KeywordWatcher, which enables the search button and shows the clear
            // icon; the selection then moves the cursor to the end.
            etUserName.setText(keyworlds);
            etUserName.setSelection(etUserName.length());
            getData(keyworlds);
        }
    }

    /**
     * Switches the screen between idle mode (history and hot keywords) and input mode as the box
     * becomes empty or non-empty.
     */
    class KeywordWatcher implements TextWatcher {
        private CharSequence text;

        /**
         * With 0, any non-empty text counts as input.
         */
        private final int threshold = 0;

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Saved here and checked in afterTextChanged; onTextChanged does nothing.
            text = s;
        }

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override public void afterTextChanged(Editable s) {
            // Empty text disables search and hides results. History and hot sections come back
            // only when there is data for them.
            if (StringUtil.isEmpty(text.toString()) || !(text.length() > threshold)) {
                btSearch.setEnabled(false);
                btSearch.setTextColor(getResources().getColor(R.color.up));
                ivClose.setVisibility(View.GONE);
                ll_result.setVisibility(View.GONE);
                lazyListView.setVisibility(View.GONE);
                if (!StringUtil.isEmpty(prefs.getString("keyworld_list", ""))) {
                    ll_cleanAllHis.setVisibility(View.VISIBLE);
                } else {
                    ll_cleanAllHis.setVisibility(View.GONE);
                }
                if (!CollectionUtil.isEmpty(mhotList)) {
                    ll_allHot.setVisibility(View.VISIBLE);
                    v_Height.setVisibility(View.VISIBLE);
                } else {
                    ll_allHot.setVisibility(View.GONE);
                    v_Height.setVisibility(View.GONE);
                }
            } else {
                // Typing only enables the button and the clear icon; no request is sent until
                // submit.
                btSearch.setEnabled(true);
                btSearch.setTextColor(getResources().getColor(R.color.down));
                ivClose.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Loads the saved comma-joined history into a new mhisClueList and shows the history section;
     * it does nothing when nothing is saved.
     */
    private void showDatavoid() {
        String mhisClues = prefs.getString("keyworld_list", "");
        String keyword;
        if (!StringUtil.isEmpty(mhisClues)) {
            ll_cleanAllHis.setVisibility(View.VISIBLE);
            split = mhisClues.split(",");
            // Splitting a non-empty string yields at least one element, so this check always
            // passes once reached.
            if (split != null && split.length > 0) {
                mhisClueList = new ArrayList<String>(split.length);
                for (String s : split) {
                    keyword = s;
                    mhisClueList.add(keyword);
                }
            }
        }
    }

    /**
     * 历史搜索
     */
    class HistoryAdapter extends BaseAdapter implements View.OnClickListener {

        /**
         * Points at the list it was built with or given through setKeywords, not at later
         * replacements of mhisClueList.
         */
        List<String> keywords;

        Context context;

        private int layoutRes;

        public HistoryAdapter(Context context, List<String> keywords, int layoutRes) {
            this.context = context;
            this.keywords = keywords;
            this.layoutRes = layoutRes;
        }

        public void setKeywords(List<String> keywords) {
            this.keywords = keywords;
        }

        @Override public int getCount() {
            return keywords.size();
        }

        /**
         * Returns the position, not the keyword; clicks read the position from the view tag
         * instead.
         */
        @Override public Object getItem(int i) {
            return i;
        }

        @Override public long getItemId(int i) {
            return i;
        }

        @Override public View getView(int i, View convertView, ViewGroup viewGroup) {
            ItemHolder holder;
            if (convertView == null) {
                holder = new ItemHolder();
                convertView = LayoutInflater.from(context).inflate(layoutRes, null);
                holder.textView = (TextView) convertView.findViewById(R.id.bt_item);
                convertView.setTag(holder);
            } else {
                holder = (ClueSearchActivity.ItemHolder) convertView.getTag();
            }
            // Empty entries leave the recycled chip text as it was.
            if (!StringUtil.isEmpty(keywords.get(i).toString())) {
                holder.textView.setVisibility(View.VISIBLE);
                holder.textView.setText(keywords.get(i).toString());
            }
            // The position stored here is read back in onClick to pick the keyword.
            holder.textView.setTag(R.id.position, i);
            holder.textView.setOnClickListener(this);
            return convertView;
        }

        @Override public void onClick(View v) {
            Analytics.onEvent(ClueSearchActivity.this, "EVENT_CLUE_SEARCH_HISTORY");
            // The tag is an Integer set in getView; the cast unboxes it.
            int position = (int) v.getTag(R.id.position);
            onQuickSearch(keywords.get(position));
        }
    }

    /**
     * 热词
     */
    class HotAdapter extends BaseAdapter implements View.OnClickListener {

        /**
         * Holds the full hot list, but getCount shows only the first few.
         */
        List<Hotsearch> hotList;

        Context context;

        private int layoutRes;

        public HotAdapter(Context context, List<Hotsearch> hotList, int layoutRes) {
            this.context = context;
            this.hotList = hotList;
            this.layoutRes = layoutRes;
        }

        public void setHotList(List<Hotsearch> hotList) {
            this.hotList = hotList;
        }

        @Override public int getCount() {
            // Caps the chips at 6; with 10 hot keywords only indices 0 to 5 are shown.
            return hotList.size() <= 6 ? hotList.size() : 6;
        }

        @Override public Object getItem(int i) {
            return i;
        }

        @Override public long getItemId(int i) {
            return i;
        }

        @Override public View getView(final int i, View convertView, ViewGroup viewGroup) {
            ItemHolder holder;
            if (convertView == null) {
                holder = new ItemHolder();
                convertView = LayoutInflater.from(context).inflate(layoutRes, null);
                holder.textView = (TextView) convertView.findViewById(R.id.bt_item);
                convertView.setTag(holder);
            } else {
                holder = (ClueSearchActivity.ItemHolder) convertView.getTag();
            }
            if (!StringUtil.isEmpty(hotList.get(i).keyword)) {
                holder.textView.setVisibility(View.VISIBLE);
                holder.textView.setText(hotList.get(i).keyword);
            }
            holder.textView.setTag(R.id.position, i);
            holder.textView.setOnClickListener(this);
            return convertView;
        }

        @Override public void onClick(View v) {
            Analytics.onEvent(ClueSearchActivity.this, "EVENT_CLUE_SEARCH_HOT");
            int position = (int) v.getTag(R.id.position);
            // Runs a search with the chip's hot keyword, the same way a history chip does.
            onQuickSearch(hotList.get(position).keyword);
        }
    }

    /**
     * Shows matching theme labels as "#name#" chips with each occurrence of userName in orange; a
     * tap opens that theme's list.
     */
    class ThemeAdapter extends BaseAdapter implements View.OnClickListener {

        private List<ThemeLabel> labels;

        private Context context;

        private int layoutRes;

        public ThemeAdapter(Context context, List<ThemeLabel> labels, int layoutRes) {
            this.context = context;
            this.labels = labels;
            this.layoutRes = layoutRes;
        }

        public void setLabels(List<ThemeLabel> labels) {
            this.labels = labels;
        }

        @Override public int getCount() {
            return labels.size();
        }

        @Override public Object getItem(int i) {
            return i;
        }

        @Override public long getItemId(int i) {
            return i;
        }

        @Override public View getView(final int i, View convertView, ViewGroup viewGroup) {
            ItemHolder holder;
            if (convertView == null) {
                holder = new ItemHolder();
                convertView = LayoutInflater.from(context).inflate(layoutRes, null);
                holder.textView = (TextView) convertView.findViewById(R.id.bt_item);
                convertView.setTag(holder);
            } else {
                holder = (ClueSearchActivity.ItemHolder) convertView.getTag();
            }
            ThemeLabel themeLabel = labels.get(i);
            if (themeLabel != null) {
                String str = themeLabel.name;
                // Text is appended, not set, so the "#", the highlighted pieces and the tail build
                // up one label.
                holder.textView.append("#");
                if (!StringUtil.isEmpty(str) && !StringUtil.isEmpty(userName)) {
                    // Example: name "abcab", userName "ab". Index 0 appends "ab" colored 0..2,
                    // leaving "cab". Index 1 appends "cab" colored 1..3, leaving "". The loop
                    // ends, and the label reads "#abcab#" with both "ab" colored. The empty-check
                    // above is needed because an empty userName is found at index 0 forever.
                    while (str.indexOf(userName) != -1) {
                        Spannable span = new SpannableStringBuilder(str.substring(0, str.indexOf(userName) + userName.length()));
                        span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), str.indexOf(userName),
                            str.indexOf(userName) + userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.textView.append(span);
                        str = str.substring(str.indexOf(userName) + userName.length());
                    }
                    holder.textView.append(str);
                }
                holder.textView.append("#");
            }

            // The whole label is stored so onClick can pass its id and name.
            holder.textView.setTag(themeLabel);
            holder.textView.setOnClickListener(this);
            return convertView;
        }

        @Override public void onClick(View v) {
            Analytics.onEvent(ClueSearchActivity.this, "EVENT_TOPIC_SEARCH_HOT");
            ThemeLabel themeLabel = (ThemeLabel) v.getTag();
            ClueThemeListActivity.start(ClueSearchActivity.this, themeLabel.id, themeLabel.name);
        }
    }

    /**
     * View cache shared by all three chip adapters; it is stored in each item view's tag so
     * recycled chips skip findViewById.
     */
    public final class ItemHolder {

        public TextView textView;
    }

    /**
     * Pages of results arrive through the LoadPageListener set in getData; getView binds one
     * result with the keyword highlighted in its text.
     */
    public class ClueResultAdapter extends LazyLoadAdapter<InformationVo> {

        public ClueResultAdapter(Context context, LazyLoadListView listView) {
            super(context, listView);
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            ResultHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(ClueSearchActivity.this).inflate(R.layout.item_search_clue, null);
                holder = new ResultHolder();
                holder.maskView = convertView.findViewById(R.id.transparent);
                holder.rootView = convertView.findViewById(R.id.root_view);
                holder.headImage = (RemoteCircleImageView) convertView.findViewById(R.id.user_head);
                holder.verifiedIcon = (ImageView) convertView.findViewById(R.id.v_icon);
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.timeView = (TextView) convertView.findViewById(R.id.publish_time);
                holder.statusView = (TextView) convertView.findViewById(R.id.status);
                holder.contentView = (TextViewFixTouchConsume) convertView.findViewById(R.id.content);
                convertView.setTag(holder);
            } else {
                holder = (ResultHolder) convertView.getTag();
            }
            InformationVo informationVo = getItem(position);
            // rootView carries the item for detailClickListener to read.
            holder.rootView.setTag(informationVo);
            holder.rootView.setOnClickListener(detailClickListener);
            //正文中的搜索关键字高亮显示
            Information information = informationVo.information;
            if (information != null) {
                // setText resets the content to the clickable theme prefix. The highlighted body
                // is then appended after it, which also clears text left over on a recycled view.
                holder.contentView.setText(buildThemeLabelContentText(informationVo.themeContentName));
                String remindText = information.contentText == null ? "" : information.contentText;
                // This uses the same matching loop as the theme labels. An empty userName is always
                // found at index 0 and never makes remindText shorter, so it is checked first; a
                // null contentText is treated as empty.
                while (!StringUtil.isEmpty(userName) && remindText.indexOf(userName) != -1) {
                    Spannable span =
                        new SpannableStringBuilder(remindText.substring(0, remindText.indexOf(userName) + userName.length()));
                    span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)),
                        remindText.indexOf(userName), remindText.indexOf(userName) + userName.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.contentView.append(span);
                    remindText = remindText.substring(remindText.indexOf(userName) + userName.length());
                }
                holder.contentView.append(remindText);

                holder.titleView.setText(information.nickName);
                // A link movement method is needed so taps on the theme ClickableSpan reach its
                // onClick.
                holder.contentView.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());
                // The ClickableSpan reads the item from this tag to know which theme to open.
                holder.contentView.setTag(informationVo);
                // Shows the resubmit date in the "yyyy-MM-dd HH:mm" pattern.
                holder.timeView.setText(DateFormatter.format(information.reSubmitDate, "yyyy-MM-dd HH:mm"));
                // Status color and text both come from the state together with the resubmit flag.
                holder.statusView.setBackgroundColor(ActivityCompat.getColor(ClueSearchActivity.this,
                    Information.getStateColorRes(information.state, information.reSubmit)));
                holder.statusView.setText(Information.getStateStringRes(information.state, information.reSubmit));
            }
            // Without a header URL the default head icon is shown, so a recycled view does not
            // keep another user's image.
            if (informationVo.publishUserHeaderUrl != null) {
                holder.headImage.setImageUri(informationVo.publishUserHeaderUrl);
            } else {
                holder.headImage.setImageResource(R.drawable.icon_default_user_head);
            }
            // information is only dereferenced here when it is not null.
            if (information != null && information.delState == 1) {
                //信息已被删除时显示遮罩，点击只提示已删除
                holder.maskView.setVisibility(View.VISIBLE);
                // The visible mask gets its own click handler, so a tap on a deleted item only
                // shows the toast.
                holder.maskView.setOnClickListener(deletedClickListener);
            } else {
                holder.maskView.setVisibility(View.GONE);
                // The listener is cleared because recycled views may still have the deleted-item
                // handler.
                holder.maskView.setOnClickListener(null);
            }
            return convertView;
        }

        /**
         * Views of one result row, kept in the row's tag.
         */
        class ResultHolder {

            public View maskView;

            public View rootView;

            public RemoteCircleImageView headImage;

            public ImageView verifiedIcon;

            public TextView titleView;

            public TextView timeView;

            public TextView statusView;

            public TextViewFixTouchConsume contentView;
        }

        /**
         * Shared by all rows; it only shows the deleted notice.
         */
        private View.OnClickListener deletedClickListener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                ToastUtil.showToast(ClueSearchActivity.this, R.string.info_deleted_remind);
            }
        };

        private View.OnClickListener detailClickListener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                // If the login check fails, nothing else happens.
                if (!user.checkLogin(ClueSearchActivity.this)) {
                    return;
                }
                InformationVo informationVo = (InformationVo) v.getTag();
                // A deleted item shows the notice instead of opening; otherwise the detail screen
                // opens with the id as a string.
                if (informationVo.information.delState == 1) {
                    ToastUtil.showToast(ClueSearchActivity.this, getString(R.string.info_deleted_remind));
                } else if (informationVo != null) {
                    ClueDetailActivity.launch(ClueSearchActivity.this, null, String.valueOf(informationVo.information.id),
                        false, false, 0, 0);
                }
            }
        };
    }

    /**
     * Created once and shared by every theme prefix span; it finds its target through the clicked
     * view's tag, not through a captured item.
     */
    ClickableSpan clickableSpan = null;

    /**
     * Turns a theme name into a clickable prefix for a result's text; an empty name gives an empty
     * prefix.
     */
    protected CharSequence buildThemeLabelContentText(String themeContentName) {
        if (TextUtils.isEmpty(themeContentName)) {
            return "";
        }
        // Example: "Traffic" becomes "# Traffic # ", 12 characters, and the span covers all 12.
        String clickableText = "# " + themeContentName + " # ";
        SpannableString span = new SpannableString(clickableText);
        if (clickableSpan == null) {
            clickableSpan = new ClickableSpan() {
                @Override public void onClick(View widget) {
                    Object tag = widget.getTag();
                    // Result rows tag their content view with an InformationVo; a TopicVo tag
                    // opens the topic theme list instead, and any other tag does nothing.
                    if (tag instanceof InformationVo) {
                        InformationVo informationVo = (InformationVo) tag;
                        ClueThemeListActivity.start(ClueSearchActivity.this, informationVo.information.themeContentId,
                            informationVo.themeContentName);
                    } else if (tag instanceof TopicVo) {
                        TopicVo topicVo = (TopicVo) tag;
                        TopicThemeListActivity.start(ClueSearchActivity.this, topicVo.casualTalk.themeContentId,
                            topicVo.casualTalk.themeContentName);
                    }
                }

                @Override public void updateDrawState(TextPaint ds) {
                    // Shows the prefix in the theme color with no underline.
                    ds.setUnderlineText(false);
                    ds.setColor(getResources().getColor(R.color.theme_color));
                }
            };
        }
        span.setSpan(clickableSpan, 0, clickableText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * Copies counts and praise and concern state from an updated information item into every
     * loaded result with the same id, then redraws.
     */
    @Subscribe public void onEventMainThread(InformationHolder informationHolder) {
        if (clueAdapter != null) {
            List<InformationVo> items = clueAdapter.getItems();
            // Nothing to update before any search has loaded results.
            if (items != null) {
                for (InformationVo item : items) {
                    if (item.information.id == informationHolder.information.information.id) {
                        item.information.praiseNum = informationHolder.information.information.praiseNum;
                        item.information.commentNum = informationHolder.information.information.commentNum;
                        item.concernState = informationHolder.information.concernState;
                        item.praiseState = informationHolder.information.praiseState;
                        item.information.views = informationHolder.information.information.views;
                        clueAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Only events with infoType 0 are handled. informationId is compared to the item id to find
     * the entry to remove.
     */
    @Subscribe public void onEventMainThread(Stats stats) {
        // Removes at most one item, the first match, from the loaded results.
        if (stats.infoType == 0) {
            // No search has run yet, so there are no results to remove from.
            if (clueAdapter == null) return;
            List<InformationVo> informationVos = clueAdapter.getItems();
            if (CollectionUtil.isEmpty(informationVos)) {
                return;
            }
            InformationVo deleteVo = null;
            for (InformationVo item : informationVos) {
                // break stops at the first match, so later items with the same id stay.
                if (item.information.id == stats.informationId) {
                    deleteVo = item;
                    break;
                }
            }
            if (deleteVo != null) {
                // The item is removed from the list that getItems returns, then the list view is
                // redrawn.
                clueAdapter.getItems().remove(deleteVo);
                clueAdapter.notifyDataSetChanged();
            }
        }
    }
}
