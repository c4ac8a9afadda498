/*
 * Runs a search screen for talks. In its idle state it shows the locally stored search history and
 * up to six hot words from the server. In its search state it shows matching theme labels above a
 * paged result list. A search can start from the button, a history chip or a hot-word chip, and
 * each route that has a keyword ends in getData. getData queries theme labels and installs a new
 * TopicAdapter whose page loader calls loadPublicPageData. The current keyword in userName is read
 * by both result renderers to colour matches orange. Every successful result other than an empty
 * first page saves the keyword into a comma-joined history in SharedPreferences. EventBus
 * subscribers keep loaded rows in step with deletions and counter changes made elsewhere.
 */
package com.aldelin.linkage.ui.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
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
import com.aldelin.linkage.api.entity.InformationVo;
import com.aldelin.linkage.api.entity.ThemeLabel;
import com.aldelin.linkage.api.entity.Topic;
import com.aldelin.linkage.api.entity.TopicVo;
import com.aldelin.linkage.api.entity.User;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.ThemeLabelListResponse;
import com.aldelin.linkage.api.response.TopicPageResponse;
import com.aldelin.linkage.api.response.HotsearchListResponse;
import com.aldelin.linkage.event.Stats;
import com.aldelin.linkage.event.TopicHolder;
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

/**
 * Screen state lives in view visibility: ll_allHot with v_Height and cleanAllHis form the idle
 * panel, while lazyListView and ll_result form the result area. Each handler sets these views
 * explicitly rather than toggling them.
 */
public class TopicSearchActivity extends BaseActivity {
    private LazyLoadListView lazyListView;
    private LinearLayout cleanHis;
    private LinearLayout cleanAllHis;
    private LinearLayout close;
    private LinearLayout ll_allHot;
    private LinearLayout ll_result;
    private EditText etUserName;
    private ImageView ivClose;
    private Button btSearch;

    private ThemeAdapter themeAdapter;
    /**
     * Replaced on every getData call; loadPublicPageData compares a reply's adapter with this
     * field by reference to drop replies for an older search.
     */
    private LazyLoadAdapter topicAdapter;
    private FlowLayout tcy_hot_label;
    private FlowLayout flowLayout;
    private FlowLayout fl_theme;
    private HotSearchAdapter hotAdapter;
    /**
     * History chip adapter; it must be handed the current list through setHistories whenever
     * mhisTopicList is reassigned, because showDatavoid and cacheKeywork both build a new list
     * object.
     */
    private HistoryAdapter adapter;

    /**
     * Current search keyword, trimmed when taken from the text field. ThemeAdapter and
     * TopicAdapter read it at bind time to colour matches, so rows bound after a new search use
     * the new keyword.
     */
    private String userName;
    protected User user;
    /**
     * History keywords, newest first, mirrored in the "histopic_list" preference as one
     * comma-joined string.
     */
    private ArrayList<String> mhisTopicList = new ArrayList<String>();
    /**
     * Hot words from the last successful load; whether it is empty decides if the hot panel comes
     * back when the field is cleared.
     */
    private ArrayList<Hotsearch> mhotList = new ArrayList<Hotsearch>();
    private List<ThemeLabel> mTheme = new ArrayList<ThemeLabel>();
    /**
     * Scratch array holding the stored history string after splitting on commas.
     */
    private String[] split = null;
    private SharedPreferences sp = null;
    /**
     * Maximum number of history keywords kept; cacheKeywork trims the list to this size before
     * saving it.
     */
    private static final int MAN_CACHE = 6;
    /**
     * Area department number taken from App and sent with each of the three server requests in
     * this screen.
     */
    protected String departmentNo = null;
    private LinearLayout ll_theme;
    /**
     * Spacer that is shown and hidden together with ll_allHot.
     */
    private View v_Height;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_search);
        // departmentNo, user and sp are set before initView because initView reads the stored
        // history and starts the hot-word request straight away.
        departmentNo = App.getInstance().getAreaEntity().departmentNo;
        user = App.getInstance().getUser();
        sp = getSharedPreferences("topic", Context.MODE_PRIVATE);
        initView();
    }

    private void initView() {
        // The theme-label block is inflated on its own and added as a header of lazyListView, so
        // matching theme labels scroll with the results and appear only while the list is visible.
        View view = getLayoutInflater().inflate(R.layout.activity_clue_theme_serach, null);
        fl_theme = (FlowLayout) view.findViewById(R.id.fl_theme);
        ll_theme = (LinearLayout) view.findViewById(R.id.ll_theme);
        v_Height = findViewById(R.id.v_Height);
        ll_allHot = (LinearLayout) findViewById(R.id.ll_allHot);
        ll_result = (LinearLayout) findViewById(R.id.ll_result);
        lazyListView = (LazyLoadListView) findViewById(R.id.ptr_lazy_list_view);
        lazyListView.addHeaderView(view);
        cleanHis = (LinearLayout) findViewById(R.id.ll_cleanHis);
        cleanAllHis = (LinearLayout) findViewById(R.id.ll_cleanAllHis);

        close = (LinearLayout) findViewById(R.id.ll_close);
        etUserName = (EditText) findViewById(R.id.etUserName);
        ivClose = (ImageView) findViewById(R.id.ivClose);
        btSearch = (Button) findViewById(R.id.btSearch);
        flowLayout = (FlowLayout) findViewById(R.id.tcy_my_label);
        tcy_hot_label = (FlowLayout) findViewById(R.id.tcy_hot_label);

        // The watcher enables the search button only while the field has text, and it restores the
        // idle panels when the field becomes empty.
        etUserName.addTextChangedListener(new SearchTextWatcher());
        etUserName.setHint("搜说说");
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the field also fires the watcher. The rest matches the watcher's empty
                // branch: the history row shows only if a history string is stored, and the hot
                // panel only if hot words were loaded.
                etUserName.setText("");
                btSearch.setFocusable(false);
                btSearch.setEnabled(false);
                btSearch.setTextColor(getResources().getColor(R.color.up));
                ivClose.setVisibility(View.GONE);
                ll_result.setVisibility(View.GONE);
                lazyListView.setVisibility(View.GONE);
                if (!StringUtil.isEmpty(sp.getString("histopic_list", ""))) {
                    cleanAllHis.setVisibility(View.VISIBLE);
                } else {
                    cleanAllHis.setVisibility(View.GONE);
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
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        btSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.onEvent(TopicSearchActivity.this, "EVENT_TOPIC_SEARCH_COMMIT");

                // When offline, only a toast appears and the screen stays as it is.
                if (!NetworkUtil.isNetworkAvailable(TopicSearchActivity.this)) {
                    ToastUtil.showToast(TopicSearchActivity.this, R.string.errcode_network_unavailable);
                } else {

                    userName = etUserName.getText().toString().trim();
                    // The idle panels are hidden and the list is shown even when the trimmed text
                    // is empty, but a request is made only for non-empty text. Whitespace-only
                    // input therefore leaves an empty result area.
                    lazyListView.setVisibility(View.VISIBLE);
                    cleanAllHis.setVisibility(View.GONE);
                    ll_allHot.setVisibility(View.GONE);
                    v_Height.setVisibility(View.GONE);
                    if (!StringUtil.isEmpty(userName)) {
                        getData(userName);
                    }
                }
            }
        });
        cleanHis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // clear() removes every key in the "topic" preferences file, not only the history
                // entry.
                sp.edit().clear().commit();
                mhisTopicList.clear();
                // A new adapter is bound to the emptied list. showDatavoid then finds no stored
                // string and leaves the list empty.
                adapter = new HistoryAdapter(TopicSearchActivity.this, mhisTopicList, R.layout.activity_serch_item);
                showDatavoid();
                flowLayout.setAdapter(adapter);
                cleanAllHis.setVisibility(View.GONE);
            }
        });

        // showDatavoid replaces mhisTopicList with a new list built from preferences. setHistories
        // therefore points the adapter, which was created with the old empty list, at the new one
        // before it is bound.
        adapter = new HistoryAdapter(TopicSearchActivity.this, mhisTopicList, R.layout.activity_serch_item);
        showDatavoid();
        adapter.setHistories(mhisTopicList);
        flowLayout.setAdapter(adapter);
        // Hot words load once, when the screen is created. A successful empty reply hides the hot
        // panel, and an unsuccessful reply changes nothing.
        if (!NetworkUtil.isNetworkAvailable(TopicSearchActivity.this)) {
            ToastUtil.showToast(TopicSearchActivity.this, R.string.errcode_network_unavailable);
        } else {
            //显示所有热词
            ClueApi.loadHotSearch(TopicSearchActivity.this, departmentNo, INFOTYPE, new GatewayCallback<HotsearchListResponse>() {
                @Override
                public void handleResponse(HotsearchListResponse hotsearchResponse) {
                    if (hotsearchResponse.isSuccess()) {
                        if (CollectionUtil.isEmpty(hotsearchResponse.response.getModule())) {
                            ll_allHot.setVisibility(View.GONE);
                            v_Height.setVisibility(View.GONE);
                        } else {
                            ll_allHot.setVisibility(View.VISIBLE);
                            v_Height.setVisibility(View.VISIBLE);
                            // mhotList is replaced here so that later clears of the field can tell
                            // whether hot words exist.
                            mhotList = hotsearchResponse.response.getModule();
                            hotAdapter = new HotSearchAdapter(TopicSearchActivity.this, mhotList, R.layout.activity_serch_item);
                            hotAdapter.setHotSearches(mhotList);
                            tcy_hot_label.setAdapter(hotAdapter);
                        }
                    }
                }

                @Override
                public void onError(ApiException e) {
                    // onError tells an offline state apart from a server error; in the second case
                    // it shows the exception's description.
                    if (!NetworkUtil.isNetworkAvailable(TopicSearchActivity.this)) {
                        ToastUtil.showToast(TopicSearchActivity.this, R.string.errcode_network_unavailable);
                    } else {
                        ToastUtil.showToast(TopicSearchActivity.this, e.getDescription());
                    }
                }
            });
        }
    }

    /**
     * Info-type code sent with the hot-word and theme searches; the Stats subscriber filters on
     * the same value.
     */
    private final String INFOTYPE = "5";

    /**
     * Starts a search for one keyword in two independent parts. One is a theme-label query that
     * fills the list header. The other is a new paged TopicAdapter whose loader captures the
     * keyword, so later pages keep querying it even if userName changes.
     */
    private void getData(final String m_UserName) {
        //显示所有主题词
        ClueApi.searchThemeContent(TopicSearchActivity.this, departmentNo, m_UserName, INFOTYPE, new GatewayCallback<ThemeLabelListResponse>() {
            @Override
            public void handleResponse(ThemeLabelListResponse themeResponse) {
                if (themeResponse.isSuccess()) {
                    // A successful empty reply hides the theme header. An unsuccessful reply
                    // leaves the header as the previous search left it.
                    if (CollectionUtil.isEmpty(themeResponse.response.getModule())) {
                        ll_theme.setVisibility(View.GONE);
                    } else {
                        ll_theme.setVisibility(View.VISIBLE);
                        mTheme = themeResponse.response.getModule();
                        themeAdapter = new ThemeAdapter(TopicSearchActivity.this, mTheme, R.layout.activity_serch_item);
                        themeAdapter.setThemes(mTheme);
                        fl_theme.setAdapter(themeAdapter);
                        themeAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onError(ApiException e) {
                if (!NetworkUtil.isNetworkAvailable(TopicSearchActivity.this)) {
                    ToastUtil.showToast(TopicSearchActivity.this, R.string.errcode_network_unavailable);
                } else {
                    ToastUtil.showToast(TopicSearchActivity.this, e.getDescription());
                }
            }
        });
        // Creating a new adapter per search makes replies meant for the previous adapter stale,
        // and loadPublicPageData detects them by reference.
        topicAdapter = new TopicAdapter(TopicSearchActivity.this, lazyListView);
        // Results load 10 per page. refresh starts loading from the first page.
        topicAdapter.setPageSize(10);
        topicAdapter.setPageLoader(new LazyLoadAdapter.LoadPageListener() {
            @Override
            public void onLoadPage(int pageNo, int pageSize) {
                loadPageData(pageNo, pageSize, false, m_UserName);
            }
        });
        lazyListView.setAdapter(topicAdapter);
        topicAdapter.refresh();
    }

    /**
     * View holder shared by the three chip adapters; it caches the bt_item TextView from the chip
     * layout.
     */
    public final class TextHolder {
        public TextView textView;
    }

    /**
     * 主题标签适配
     */
    class ThemeAdapter extends BaseAdapter implements View.OnClickListener {

        /**
         * Set by both the constructor and setThemes; getCount reads its size, so it must not be
         * null.
         */
        private List<ThemeLabel> themes;
        private int layoutId;
        private Context context;

        public ThemeAdapter(Context context, List<ThemeLabel> themes, int layoutId) {
            this.context = context;
            this.themes = themes;
            this.layoutId = layoutId;
        }

        public void setThemes(List<ThemeLabel> themes) {
            this.themes = themes;
        }

        @Override
        public int getCount() {
            return this.themes.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position rather than the label; the click handler reads the label from
            // the TextView tag instead.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            TextHolder holder = null;
            if (convertView == null) {
                holder = new TextHolder();
                convertView = LayoutInflater.from(context).inflate(layoutId, null);
                holder.textView = (TextView) convertView.findViewById(R.id.bt_item);
                convertView.setTag(holder);
            } else {
                holder = (TextHolder) convertView.getTag();
            }
            ThemeLabel themeLabel = themes.get(i);
            if (themeLabel != null) {
                String name = themeLabel.name;
                holder.textView.append("#");
                // Highlighting needs both a name and a keyword. When the name is empty, the chip
                // shows only the two "#" marks.
                if (!StringUtil.isEmpty(name) && !StringUtil.isEmpty(userName)) {
                    //多颜色文本
                    while (name.indexOf(userName) != -1) {
                        // Each pass appends the text up to and including the next match, colours
                        // the match, then cuts that prefix off. For example, name "abcab" with
                        // keyword "ab" appends "ab" (span 0–2), then "cab" (span 1–3), and leaves
                        // "" to append, so both matches are coloured.
                        SpannableStringBuilder builder = new SpannableStringBuilder(name.substring(0,
                                name.indexOf(userName) + userName.length()));
                        builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)),
                                name.indexOf(userName), name.indexOf(userName) + userName.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.textView.append(builder);
                        name = name.substring(name.indexOf(userName) + userName.length());
                    }
                    holder.textView.append(name);
                }
                holder.textView.append("#");
            }
            // The label object itself is the tag, so a click can open its theme list by id and
            // name.
            holder.textView.setTag(themeLabel);
            holder.textView.setOnClickListener(this);
            return convertView;
        }

        @Override
        public void onClick(View view) {
            Analytics.onEvent(TopicSearchActivity.this, "EVENT_TOPIC_SEARCH_HOT");

            ThemeLabel themeLabel = (ThemeLabel) view.getTag();
            // Tapping a theme chip opens TopicThemeListActivity for that label instead of running
            // another search.
            TopicThemeListActivity.start(TopicSearchActivity.this, themeLabel.id, themeLabel.name);
        }
    }

    /**
     * Rebuilds mhisTopicList from the stored comma-joined string and shows the clear-history row.
     * When nothing is stored, it leaves both the list and the row's visibility untouched. It
     * creates a new list object, so callers must hand that list to the history adapter.
     */
    private void showDatavoid() {
        String histopic = sp.getString("histopic_list", "");
        if (!StringUtil.isEmpty(histopic)) {
            cleanAllHis.setVisibility(View.VISIBLE);
            // String.split drops trailing empty strings, so a stored "a,b," yields two entries.
            split = histopic.split(",");
            if (split != null && split.length > 0) {
                mhisTopicList = new ArrayList<>(split.length);
                for (String item : split) {
                    mhisTopicList.add(item);
                }
            }
        }
    }

    /**
     * 热词适配
     */
    class HotSearchAdapter extends BaseAdapter implements View.OnClickListener {

        List<Hotsearch> hotSearches;
        private int layoutId;
        Context context;

        public HotSearchAdapter(Context context, List<Hotsearch> hotSearches, int layoutId) {
            this.context = context;
            this.hotSearches = hotSearches;
            this.layoutId = layoutId;
        }

        public void setHotSearches(List<Hotsearch> hotSearches) {
            this.hotSearches = hotSearches;
        }

        @Override
        public int getCount() {
            // At most six chips are bound: with nine hot words, only the first six appear.
            return hotSearches.size() <= 6 ? hotSearches.size() : 6;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            //lable的ViewHolder
            TextHolder holder = null;
            //判断convertView是否为空
            if (view == null) {
                //创建convertView
                holder = new TextHolder();
                view = LayoutInflater.from(context).inflate(layoutId, null);
                holder.textView = (TextView) view.findViewById(R.id.bt_item);
                view.setTag(holder);
            } else {
                //取出holder
                holder = (TextHolder) view.getTag();
            }
            //设置服务器端返回的值
            String show = hotSearches.get(i).keyword;
            // For an empty keyword, setText is skipped and the TextView keeps whatever text it
            // already had.
            if (!StringUtil.isEmpty(show)) {
                holder.textView.setVisibility(View.VISIBLE);
                holder.textView.setText(show);
            }
            // The position is stored under R.id.position so that the shared click listener can
            // tell which chip was tapped.
            holder.textView.setTag(R.id.position, i);
            holder.textView.setOnClickListener(this);
            return view;
        }

        @Override
        public void onClick(View view) {
            Analytics.onEvent(TopicSearchActivity.this, "EVENT_TOPIC_SEARCH_HOT");
            // The keyword is looked up again from hotSearches at click time, using the stored
            // position.
            onQuickSearch(hotSearches.get((int) view.getTag(R.id.position)).keyword);
        }
    }

    /**
     * 本地历史标签适配
     */
    class HistoryAdapter extends BaseAdapter implements View.OnClickListener {

        List<String> histories;
        private int layoutId;
        Context context;

        public HistoryAdapter(Context context, List<String> histories, int layoutId) {
            this.context = context;
            this.histories = histories;
            this.layoutId = layoutId;
        }

        public void setHistories(List<String> histories) {
            this.histories = histories;
        }

        @Override
        public int getCount() {
            return histories.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            //lable的ViewHolder
            TextHolder holder = null;
            //判断convertView是否为空
            if (view == null) {
                //创建convertView
                holder = new TextHolder();
                view = LayoutInflater.from(context).inflate(layoutId, null);
                holder.textView = (TextView) view.findViewById(R.id.bt_item);
                view.setTag(holder);
            } else {
                //取出holder
                holder = (TextHolder) view.getTag();
            }
            String show = histories.get(i).toString();
            if (!StringUtil.isEmpty(show)) {
                holder.textView.setVisibility(View.VISIBLE);
                holder.textView.setText(show);
            }
            holder.textView.setTag(R.id.position, i);
            holder.textView.setOnClickListener(this);
            return view;
        }

        public void onClick(View view) {
            Analytics.onEvent(TopicSearchActivity.this, "EVENT_TOPIC_SEARCH_HISTORY");
            // A history chip reruns the search for its stored keyword through the same path as a
            // hot-word chip.
            onQuickSearch(histories.get((int) view.getTag(R.id.position)));
        }
    }

    /**
     * Shared entry point for chip taps. It switches to the result area, puts the keyword in the
     * field with the cursor at the end, and calls getData. userName is assigned directly because
     * the button handler's trim step is skipped. keywork must be non-null because its length is
     * read.
     */
    private void onQuickSearch(String keywork) {

        if (!NetworkUtil.isNetworkAvailable(TopicSearchActivity.this)) {
            ToastUtil.showToast(TopicSearchActivity.this, R.string.errcode_network_unavailable);
        } else {
            lazyListView.setVisibility(View.VISIBLE);
            cleanAllHis.setVisibility(View.GONE);
            ll_allHot.setVisibility(View.GONE);
            v_Height.setVisibility(View.GONE);
            userName = keywork;
            etUserName.setText(keywork);
            etUserName.setSelection(keywork.length());
            getData(keywork);
        }
    }

    /**
     * 搜索结果适配
     */
    public class TopicAdapter extends LazyLoadAdapter<TopicVo> {

        /**
         * One builder reused for every row; it is cleared at the start of each bind before the
         * row's content is appended.
         */
        private SpannableStringBuilder contentBuilder = new SpannableStringBuilder();

        public TopicAdapter(Context context, LazyLoadListView lazyLoadListView) {
            super(context, lazyLoadListView);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TopicViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(TopicSearchActivity.this).inflate(R.layout.item_search_topic, null);
                viewHolder = new TopicViewHolder();
                viewHolder.rootView = convertView.findViewById(R.id.root_view);
                viewHolder.headImage = (RemoteCircleImageView) convertView.findViewById(R.id.user_head);
                viewHolder.verifyIcon = (ImageView) convertView.findViewById(R.id.v_icon);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.title);
                viewHolder.timeView = (TextView) convertView.findViewById(R.id.publish_time);
                viewHolder.contentView = (TextViewFixTouchConsume) convertView.findViewById(R.id.content);
                viewHolder.transparentView = convertView.findViewById(R.id.transparent);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (TopicViewHolder) convertView.getTag();
            }
            TopicVo topicVo = getItem(position);
            // A row whose talk has delState 1 gets the transparent overlay, whose click shows a
            // deleted notice. Other rows remove the overlay's listener because the view may be
            // recycled from a deleted row.
            if (topicVo.casualTalk.delState == 1) {
                viewHolder.transparentView.setVisibility(View.VISIBLE);
                viewHolder.transparentView.setOnClickListener(deletedClickListener);
            } else {
                viewHolder.transparentView.setVisibility(View.GONE);
                viewHolder.transparentView.setOnClickListener(null);
            }
            viewHolder.rootView.setTag(topicVo);
            // The whole row opens the talk through loginClickListener, which reads the TopicVo
            // from this tag.
            viewHolder.rootView.setOnClickListener(loginClickListener);
            Topic myTopic = topicVo.casualTalk;
            if (myTopic != null) {
                viewHolder.titleView.setText(myTopic.nickName);
                contentBuilder.clear();
                // The content starts with the clickable theme label, if there is one. It is
                // followed by the talk text with every keyword match coloured, using the same loop
                // as ThemeAdapter.
                contentBuilder.append(buildThemeLabelContentText(myTopic.themeContentName));
                // A null contentText is treated as empty, so the loop and the final append still
                // run.
                String text = myTopic.contentText == null ? "" : myTopic.contentText;
                while (!StringUtil.isEmpty(userName) && text.indexOf(userName) != -1) {
                    SpannableStringBuilder builder = new SpannableStringBuilder(text.substring(0,
                            text.indexOf(userName) + userName.length()));
                    builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)),
                            text.indexOf(userName), text.indexOf(userName) + userName.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    contentBuilder.append(builder);
                    text = text.substring(text.indexOf(userName) + userName.length());
                }
                contentBuilder.append(text);
                com.keyboard.d.d.setText(TopicSearchActivity.this, viewHolder.contentView, contentBuilder);
                viewHolder.contentView.setText(contentBuilder);
                // This tag lets the shared theme-label ClickableSpan find the TopicVo when tapped.
                viewHolder.contentView.setTag(topicVo);
                // The link movement method is what makes the ClickableSpan inside the content
                // respond to taps.
                viewHolder.contentView.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());
                // publishDate must be a decimal string; Long.parseLong throws for null or
                // non-numeric text.
                viewHolder.timeView.setText(DateFormatter.format(Long.parseLong(myTopic.publishDate), "yyyy-MM-dd HH:mm"));
            }
            // When the header URL is missing, the default head image is used, so a recycled row
            // does not keep another user's picture.
            if (topicVo.publishUserHeaderUrl != null) {
                viewHolder.headImage.setImageUri(topicVo.publishUserHeaderUrl);
            } else {
                viewHolder.headImage.setImageResource(R.drawable.icon_default_user_head);
            }
            return convertView;
        }

        class TopicViewHolder {
            public View rootView;

            public View transparentView;

            public RemoteCircleImageView headImage;
            public ImageView verifyIcon;

            public TextView titleView;

            public TextViewFixTouchConsume contentView;
            public TextView timeView;
        }

        private View.OnClickListener deletedClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shown when the overlay on a deleted talk is tapped.
                ToastUtil.showToast(TopicSearchActivity.this, R.string.info_deleted_remind);
            }
        };

        private View.OnClickListener loginClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkLogin gates opening. A deleted talk shows a notice; otherwise the talk id
                // opens TopicCommentActivity.
                if (user.checkLogin(TopicSearchActivity.this)) {
                    TopicVo topicVo = (TopicVo) v.getTag();
                    if (topicVo.casualTalk.delState == 1) {
                        ToastUtil.showToast(TopicSearchActivity.this, getString(R.string.info_deleted_remind));
                    } else if (topicVo != null) {
                        TopicCommentActivity.start(TopicSearchActivity.this, null, topicVo.casualTalk.id, false, 0L, 0L);
                    }
                }
            }
        };
    }

    /**
     * Target of the page loader; it forwards to loadPublicPageData with the keyword captured in
     * getData.
     */
    private void loadPageData(final int pageNo, int pageSize, boolean getCache, String m_UserName) {
        loadPublicPageData(pageNo, pageSize, getCache, m_UserName);
    }

    /**
     * Fetches one page of talks for key. When offline, it only shows a toast and sends no request.
     */
    private void loadPublicPageData(final int pageNo, int pageSize, boolean m_getCache, final String key) {
        if (!NetworkUtil.isNetworkAvailable(TopicSearchActivity.this)) {
            ToastUtil.showToast(TopicSearchActivity.this, R.string.errcode_network_unavailable);
        } else {
            // The adapter that is current when the request is made is captured so the reply can be
            // matched against it.
            final LazyLoadAdapter requestAdapter = topicAdapter;
            ClueApi.searchCasualTalks(TopicSearchActivity.this, departmentNo, key, pageNo, pageSize, new GatewayCallback<TopicPageResponse>() {
                @Override
                public void handleResponse(TopicPageResponse pageResponse) {
                    // Responses that arrive after the activity starts finishing, or after a newer
                    // search replaced the adapter, are dropped, so no views are touched.
                    if (!isFinishing() && requestAdapter == topicAdapter) {
                        if (pageResponse.isSuccess()) {
                            // An empty first page shows the no-result layout. Every other
                            // successful page, including an empty later page, hides that layout
                            // and saves key to history. Both paths pass the rows to onDataLoaded.
                            if (pageNo == 1 && CollectionUtil.isEmpty(pageResponse.response.getModule().rows)) {
                                ll_result.setVisibility(View.VISIBLE);
                                cleanAllHis.setVisibility(View.GONE);
                                ll_allHot.setVisibility(View.GONE);
                                v_Height.setVisibility(View.GONE);
                                btSearch.setEnabled(true);
                                btSearch.setTextColor(getResources().getColor(R.color.down));
                                ivClose.setVisibility(View.VISIBLE);
                            } else {
                                ll_result.setVisibility(View.GONE);
                                cleanAllHis.setVisibility(View.GONE);
                                ll_allHot.setVisibility(View.GONE);
                                v_Height.setVisibility(View.GONE);
                                btSearch.setEnabled(true);
                                btSearch.setTextColor(getResources().getColor(R.color.down));
                                ivClose.setVisibility(View.VISIBLE);
                                lazyListView.setVisibility(View.VISIBLE);
                                // This runs for each loaded page, but a keyword already in the
                                // history is not added again.
                                cacheKeywork(key);
                            }
                            topicAdapter.onDataLoaded(pageResponse.response.getModule().rows);
                        } else {
                            ToastUtil.showToast(TopicSearchActivity.this, pageResponse.getErrorMessage());
                            topicAdapter.onLoadFailed();
                        }
                    }
                }

                @Override
                public void onError(ApiException e) {
                    // Transport errors only mark the load as failed, and only for the adapter that
                    // made the request.
                    if (requestAdapter == topicAdapter) {
                        topicAdapter.onLoadFailed();
                    }
                }
            });
        }
    }

    //    缓存检索字符串
    private void cacheKeywork(String keywork) {
        // Puts a new keyword at the front of the history, trims the list to MAN_CACHE, saves it
        // comma-joined and reloads it from preferences. A keyword already present stays where it
        // is. Example: [a,b,c,d,e,f] plus g becomes [g,a,b,c,d,e,f], then index 6 is removed,
        // leaving [g,a,b,c,d,e].
        boolean isNew = true;
        if (StringUtil.isEmpty(keywork)) {
            return;
        }
        if (!CollectionUtil.isEmpty(mhisTopicList)) {
            for (String item : mhisTopicList) {
                if (item.equals(keywork)) {
                    isNew = false;
                }
            }
        }
        if (isNew) {
            mhisTopicList.add(0, keywork);
        }
        //条数的限制
        while (mhisTopicList.size() > MAN_CACHE) {
            // Each pass removes the element at index MAN_CACHE, which is the first one beyond the
            // limit, until the size fits.
            mhisTopicList.remove(MAN_CACHE);
        }
        sp.edit().putString("histopic_list", TextUtils.join(",", mhisTopicList)).commit();
        // Reading back from preferences builds a new list object, so the adapter is given it
        // through setHistories before being notified.
        split = sp.getString("histopic_list", "").split(",");
        mhisTopicList = new ArrayList<>(split.length);
        //重新获取缓存数据
        for (String item : split) {
            mhisTopicList.add(item);
        }
        adapter.setHistories(mhisTopicList);
        //刷新
        adapter.notifyDataSetChanged();
    }

    /**
     * Wraps a theme name as "# name # " and covers the whole string with one un-underlined,
     * theme-coloured clickable span. For example, "travel" gives an 11-character string with the
     * span over 0–11. A null or empty name gives an empty string, so no label is drawn.
     */
    protected CharSequence buildThemeLabelContentText(String themeasda) {
        if (TextUtils.isEmpty(themeasda)) {
            return "";
        }

        final String prefix = "# ";
        final String suffix = " # ";
        String contentText = prefix + themeasda + suffix;
        SpannableString spannableString = new SpannableString(contentText);
        // One ClickableSpan is created lazily and shared by all rows. It picks its target from the
        // tag of the tapped view, so each row must tag its content view with its item.
        if (clickableSpan == null) {
            clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Object tag = widget.getTag();
                    // An InformationVo tag opens the clue theme list and a TopicVo tag opens the
                    // topic theme list; any other tag does nothing.
                    if (tag instanceof InformationVo) {
                        InformationVo infoVo = (InformationVo) tag;
                        ClueThemeListActivity.start(TopicSearchActivity.this,
                                infoVo.information.themeContentId,
                                infoVo.themeContentName);
                    } else if (tag instanceof TopicVo) {
                        TopicVo topicVo = (TopicVo) tag;
                        TopicThemeListActivity.start(TopicSearchActivity.this,
                                topicVo.casualTalk.themeContentId,
                                topicVo.casualTalk.themeContentName);
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                    ds.setColor(getResources().getColor(R.color.theme_color));
                }
            };
        }
        spannableString.setSpan(clickableSpan, 0, contentText.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Created on first use in buildThemeLabelContentText and reused after that.
     */
    ClickableSpan clickableSpan = null;

    /**
     * 移除已删除的说说
     */
    @Subscribe
    public void onEventMainThread(Stats stats) {

        // Only Stats events whose infoType is 5 are handled. informationId is compared with the
        // talk id, and the first matching row is removed.
        if (stats.infoType == 5) {

            // Nothing happens before the first search, when no adapter exists yet, or when the
            // adapter holds no rows.
            if (topicAdapter != null) {
                List<TopicVo> topicVos = topicAdapter.getItems();
                TopicVo topicVo = null;
                if (!CollectionUtil.isEmpty(topicVos)) {
                    for (TopicVo item : topicVos) {
                        if (item.casualTalk.id == stats.informationId) {
                            topicVo = item;
                            break;
                        }
                    }
                } else {
                    return;
                }
                if (topicVo != null) {
                    // The matched row is removed from the list that getItems returns, and the list
                    // view is refreshed.
                    topicAdapter.getItems().remove(topicVo);
                    topicAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Subscribe
    public void onEventMainThread(TopicHolder holder) {
        // Copies the praise, comment, concern and view counts, plus the praise and concern states,
        // from the event onto every loaded row with the same talk id. The list is refreshed after
        // each match.
        if (topicAdapter != null) {
            List<TopicVo> topicVos = topicAdapter.getItems();
            if (topicVos != null) {
                for (TopicVo item : topicVos) {
                    if (item.casualTalk.id == holder.topic.casualTalk.id) {
                        item.casualTalk.praiseNum = holder.topic.casualTalk.praiseNum;
                        item.casualTalk.commentNum = holder.topic.casualTalk.commentNum;
                        item.casualTalk.concernNum = holder.topic.casualTalk.concernNum;
                        item.concernState = holder.topic.concernState;
                        item.praiseState = holder.topic.praiseState;
                        item.casualTalk.views = holder.topic.casualTalk.views;
                        topicAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * 搜索内容监听
     */
    class SearchTextWatcher implements TextWatcher {

        private CharSequence lastText;
        private final int initialCount = 0;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Keeps the CharSequence the field passes before each edit; afterTextChanged decides
            // from it.
            lastText = s;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // With initialCount at 0, any text longer than zero enables search. Otherwise the
            // screen returns to the idle panels, as the clear button does.
            if (!StringUtil.isEmpty(lastText.toString()) && lastText.length() > initialCount) {
                btSearch.setEnabled(true);
                btSearch.setTextColor(getResources().getColor(R.color.down));
                ivClose.setVisibility(View.VISIBLE);
            } else {
                btSearch.setEnabled(false);
                btSearch.setTextColor(getResources().getColor(R.color.up));
                ivClose.setVisibility(View.GONE);
                ll_result.setVisibility(View.GONE);
                lazyListView.setVisibility(View.GONE);
                if (!StringUtil.isEmpty(sp.getString("histopic_list", ""))) {
                    cleanAllHis.setVisibility(View.VISIBLE);
                } else {
                    cleanAllHis.setVisibility(View.GONE);
                }
                if (CollectionUtil.isEmpty(mhotList)) {
                    ll_allHot.setVisibility(View.GONE);
                    v_Height.setVisibility(View.GONE);
                } else {
                    ll_allHot.setVisibility(View.VISIBLE);
                    v_Height.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
