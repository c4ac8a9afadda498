/*
 * Shows the points ranking for the current working area: a pinned row with the signed-in user's
 * own rank and points sits above a paged, pull-to-refresh list of everyone's ranks. initView
 * prepares the pinned row, fires initModel for the user's own figures, then wires the list adapter
 * so that both refreshes and further page loads go through loadPublicPageData. RankViewHolder
 * serves both the pinned row and the list rows, with setMeStyle and setListStyle giving each its
 * look. Once the user's own rank arrives it is also posted on the EventBus as an Order, and
 * tapping the pinned row opens AreaRankListActivity.
 */
package com.aldelin.linkage.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldelin.linkage.App;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.Rank;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.RankPageResponse;
import com.aldelin.linkage.api.response.RankResponse;
import com.aldelin.linkage.event.Order;
import com.aldelin.linkage.widget.ActionBarHost;
import com.aldelin.linkage.widget.RemoteCircleImageView;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.widget.list.PtrLazyAdapter;
import com.aldelin.mobilelibrary.widget.list.PtrLazyListView;

import org.greenrobot.eventbus.EventBus;

/**
 * 排行榜页面
 */
public class RankListActivity extends ActionBarActivity implements View.OnClickListener {

    private PtrLazyListView ptrLazyListView;
    private PtrLazyAdapter<Rank> adapter;
    //我的排名row
    private RankViewHolder meHolder;

    /**
     * The county whose ranking is shown: the working area.
     */
    protected String getDepartmentNo() {
        // Read from App on each call, so the statistics request, every page request and the posted
        // Order all use the area that is current at that moment.
        return App.getInstance().getAreaEntity().departmentNo;
    }

    private void initModel() {
        // Without a user id no request is made, so the pinned row stays hidden as initView left
        // it.
        if (TextUtils.isEmpty(user.getId())) {
            return;
        }
        ClueApi.getPointsStatistics(this, getDepartmentNo(),
                new GatewayCallback<RankResponse>() {
                    @Override
                    public void onError(ApiException error) {
                        super.onError(error);
                        toastIfResumed(error.getDescription());
                    }

                    @Override
                    public void handleResponse(RankResponse response) {
                        // Replies that arrive after the screen starts finishing are dropped, so no
                        // views of a closing screen are touched.
                        if (isFinishing()) {
                            return;
                        }
                        if (response.isSuccess()) {
                            Rank module = response.response.getModule();
                            //显示icon图标
                            if (user.getCertifiedType() > 0) {
                                // The icon shows only for a certifiedType above 0; 0 or less hides
                                // it.
                                meHolder.vipIconView.setVisibility(View.VISIBLE);
                            } else {
                                meHolder.vipIconView.setVisibility(View.GONE);
                            }
                            // The pinned row becomes visible only here, on a successful reply.
                            meHolder.meRowView.setVisibility(View.VISIBLE);
                            meHolder.nameView.setText(user.getNickName());
                            //显示机构名称
                            meHolder.orgNameView.setText(App.getInstance().getAreaEntity().orgName);
                            meHolder.scoreView.setText(Html.fromHtml("<i>" + module.pointsStatistics
                                    .sumPoints + "积分<i>"));
                            if (!TextUtils.isEmpty(user.getHeaderUrl())) {
                                meHolder.headImageView.setImageUri(user.getHeaderUrl());
                            } else {
                                meHolder.headImageView.setImageResource(R.drawable.icon_default_user_head);
                            }
                            // A rankingNo of 0 or less leaves the label blank; 7 becomes "No.7".
                            meHolder.rankNoView.setText(module.rankingNo > 0 ? "No." + module.rankingNo : "");
                            //广播我的排名与积分
                            Order order = new Order();
                            // Any EventBus subscriber for Order receives the area, rank and points
                            // shown in the pinned row.
                            order.departmentNo = getDepartmentNo();
                            order.rank = module.rankingNo;
                            order.points = module.pointsStatistics.sumPoints;
                            EventBus.getDefault().post(order);
                        } else {
                            // A non-success reply keeps the pinned row hidden and shows the
                            // server's message.
                            toastIfResumed(response.getErrorMessage());
                        }
                    }
                });
    }

    private void initView() {
        // The pinned row reuses the list's holder type; setMeStyle hides rankNumberView, and
        // rankNoView carries the "No.X" text instead.
        meHolder = new RankViewHolder();
        meHolder.rankNoView = (TextView) findViewById(R.id.fen);
        meHolder.rankNumberView = (TextView) findViewById(R.id.rank);
        meHolder.nameView = (TextView) findViewById(R.id.name);
        meHolder.orgNameView = (TextView) findViewById(R.id.tv_org_name);
        meHolder.scoreView = (TextView) findViewById(R.id.me_fen);
        meHolder.meRowView = findViewById(R.id.line_me);
        meHolder.dividerView = findViewById(R.id.v_divider);
        meHolder.headImageView = (RemoteCircleImageView) findViewById(R.id.img_head);
        meHolder.vipIconView = (ImageView) findViewById(R.id.v_icon);
        setMeStyle();
        // Hidden until initModel's reply fills it; the divider stays hidden for the pinned row.
        meHolder.meRowView.setVisibility(View.GONE);
        meHolder.dividerView.setVisibility(View.GONE);
        meHolder.orgNameView.setVisibility(View.VISIBLE);
        meHolder.meRowView.setOnClickListener(this);

        // The user's own figures are requested before the adapter exists, and both requests run at
        // the same time once refresh starts the first page.
        initModel();
        ptrLazyListView = (PtrLazyListView) findViewById(R.id.ptr_lazy_list_view);
        adapter = new RankListAdapter(this, ptrLazyListView);
        // Ten rows per page; the adapter hands pageIndex and pageSize to the listener below.
        adapter.setPageSize(10);
        // requestPage is handled as a refresh and onLoadPage as a further page; the boolean passed
        // on tells onDataError and onDataSuccess which adapter method to call.
        adapter.setRequestListener(new PtrLazyAdapter.PtrPageRequestListener() {
            @Override
            public void requestPage(int pageIndex, int pageSize) {
                loadPageData(pageIndex, pageSize, true);
            }

            @Override
            public void onLoadPage(int pageIndex, int pageSize) {
                loadPageData(pageIndex, pageSize, false);
            }
        });
        ptrLazyListView.setAdapter(adapter);
        // Starts the first page request through requestPage.
        adapter.refresh();
    }

    /**
     * Single route shared by both listener callbacks.
     */
    private void loadPageData(int pageIndex, int pageSize, boolean isRefresh) {
        loadPublicPageData(pageIndex, pageSize, isRefresh);
    }

    private void loadPublicPageData(final int pageIndex, int pageSize,
                                    final boolean isRefresh) {
        ClueApi.loadPointsStatistics(this, getDepartmentNo(), pageIndex, pageSize,
                new GatewayCallback<RankPageResponse>() {
                    @Override
                    public void onError(ApiException error) {
                        // Request failures only change the adapter's state; no toast is shown.
                        onDataError(isRefresh);
                    }

                    @Override
                    public void handleResponse(RankPageResponse response) {
                        if (isFinishing()) {
                            return;
                        }
                        if (response.isSuccess()) {
                            onDataSuccess(response, isRefresh);
                        } else {
                            // A non-success reply shows a toast and is handled like a failed
                            // request; onDataSuccess is reached only on success.
                            toastIfResumed(response.getErrorMessage());
                            onDataError(isRefresh);
                        }
                    }
                });
    }

    private void onDataError(boolean isRefresh) {
        // A failed refresh calls onRefreshEmpty, and a failed further page calls onLoadFailed.
        if (isRefresh) {
            adapter.onRefreshEmpty();
        } else {
            adapter.onLoadFailed();
        }
    }

    private void onDataSuccess(RankPageResponse response, boolean isRefresh) {
        // Repeats the success check so the method stands on its own; when reached from
        // loadPublicPageData it always passes.
        if (!response.isSuccess()) {
            onDataError(isRefresh);
            return;
        }
        // Rows go to refreshData on a refresh and to onDataLoaded for later pages.
        if (isRefresh) {
            adapter.refreshData(response.response.getModule().rows);
        } else {
            adapter.onDataLoaded(response.response.getModule().rows);
        }
    }

    /**
     * Shared by the pinned row and the list rows; getView never looks up orgNameView, so it stays
     * null in list rows.
     */
    class RankViewHolder {
        TextView rankNoView; //fen：No.XX
        TextView rankNumberView;//rank：排名
        TextView nameView;
        TextView orgNameView;   //机构名称
        TextView scoreView;
        View meRowView; //整个row
        View dividerView; //分割线
        RemoteCircleImageView headImageView;
        ImageView vipIconView; //是否显示icon
    }

    /**
     * 设置排名列表样式
     *
     * @param holder
     */
    private void setListStyle(RankViewHolder holder) {
        // List rows get a white background, a visible ordinal and divider, and hide the "No.X"
        // label the pinned row uses.
        holder.meRowView.setBackgroundColor(this.getResources().getColor(R.color.white));
        holder.rankNumberView.setVisibility(View.VISIBLE);
        holder.scoreView.setVisibility(View.VISIBLE);
        holder.dividerView.setVisibility(View.VISIBLE);
        holder.scoreView.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
        holder.rankNoView.setVisibility(View.GONE);
    }

    /**
     * 设置我的排名样式
     */
    private void setMeStyle() {
        // The pinned row gets a grey background, hides the ordinal, and shows "No.X" in the theme
        // colour.
        meHolder.meRowView.setBackgroundColor(this.getResources().getColor(R.color.me_bg_gray));
        meHolder.rankNumberView.setVisibility(View.GONE);
        meHolder.scoreView.setVisibility(View.VISIBLE);
        meHolder.scoreView.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
        meHolder.rankNoView.setTextColor(this.getResources().getColor(R.color.theme_color));
        meHolder.rankNoView.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        needSession();
        setContentView(R.layout.activity_rank_list);
        setTitle(R.string.module_rank);
        // Adds a right-hand action bar button that opens the score rule screen.
        addRightButton(new ActionBarHost.ActionItem(getString(R.string.score_rule), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(RankListActivity.this, ScoreRuleActivity.class));
            }
        }));
        // Runs after setContentView, because initView looks up views in the layout.
        initView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.line_me:
                startActivity(new Intent(RankListActivity.this, AreaRankListActivity.class));
                break;
            default:
                break;
        }
    }

    public class RankListAdapter extends PtrLazyAdapter<Rank> {

        public RankListAdapter(Context context, PtrLazyListView listView) {
            super(context, listView);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Rank rank = getItem(position);
            RankViewHolder holder = null;
            // A view with no holder tag is inflated afresh; otherwise its stored holder is reused
            // and only the content below is rebound.
            if (convertView == null || convertView.getTag() == null) {
                convertView = RankListActivity.this.getLayoutInflater().inflate(R.layout.item_rank, null);
                holder = new RankViewHolder();
                holder.rankNoView = (TextView) convertView.findViewById(R.id.fen);
                holder.rankNumberView = (TextView) convertView.findViewById(R.id.rank);
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.scoreView = (TextView) convertView.findViewById(R.id.me_fen);
                holder.meRowView = convertView.findViewById(R.id.line_me);
                holder.dividerView = convertView.findViewById(R.id.v_divider);
                holder.headImageView = (RemoteCircleImageView) convertView.findViewById(R.id.img_head);
                holder.vipIconView = (ImageView) convertView.findViewById(R.id.v_icon);
                // Styling happens once per inflated view; later binds change only data.
                setListStyle(holder);
                convertView.setTag(holder);
            } else {
                holder = (RankViewHolder) convertView.getTag();
            }
            //显示icon图标
            if (rank.certifiedType > 0) {
                holder.vipIconView.setVisibility(View.VISIBLE);
            } else {
                holder.vipIconView.setVisibility(View.GONE);
            }
            // The rank number comes from the list position, not the server: position 0 shows 1 and
            // position 9 shows 10.
            holder.rankNumberView.setText((position + 1) + "");
            holder.nameView.setText(rank.pointsStatistics.userName);
            // For example, sumPoints 85 becomes "85积分", rendered in italics.
            String scoreInfo = rank.pointsStatistics.sumPoints + "积分";
            holder.scoreView.setText(Html.fromHtml("<i>" + scoreInfo + "</i>"));
            // Rows without a head URL show the default head drawable.
            if (TextUtils.isEmpty(rank.userHeaderUrl)) {
                holder.headImageView.setImageResource(R.drawable.icon_default_user_head);
            } else {
                holder.headImageView.setImageUri(rank.userHeaderUrl);
            }
            return convertView;
        }
    }
}
