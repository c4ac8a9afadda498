/*
 * Shows a points-mall screen: a list whose header holds a rotating banner carousel, the user's
 * points and an exchange-record link, followed by a paged list of commodities. onCreate wires the
 * views through initView, then fetches banners through loadActive and points plus the first
 * commodity page through refresh. Further pages arrive through the LazyLoadAdapter page loader.
 * Both refresh requests end in loadFinish, which stops the pull-to-refresh spinner. mActiveList is
 * shared with AdPagerAdapter, and the cached user score is shared with the row styling and the
 * item-click check. A checked Toggle event arms one refresh for the next onResume.
 */
package com.aldelin.linkage.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rey.material.widget.DrawableCenterTextView;
import com.aldelin.linkage.App;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.ActiveScoreEntity;
import com.aldelin.linkage.api.entity.CommodityConfig;
import com.aldelin.linkage.api.entity.PageEntity;
import com.aldelin.linkage.api.entity.Points;
import com.aldelin.linkage.api.response.ActivePromptResponse;
import com.aldelin.linkage.api.response.ActiveScoreListResponse;
import com.aldelin.linkage.api.response.CommodityConfigPageResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.PointsResponse;
import com.aldelin.linkage.event.Order;
import com.aldelin.linkage.event.Toggle;
import com.aldelin.linkage.util.CollectionUtil;
import com.aldelin.linkage.widget.ActionBarHost;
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

public class ScoreMallListActivity extends ActionBarActivity implements View.OnClickListener {
	private TextView mActivePromptText;
	private RelativeLayout mActiveEnd;
	/**
	 * Set on every pager scroll-state change; scrollAdView skips an automatic advance within 2
	 * seconds of it.
	 */
	private long mLastScrollTime;
	private CycleViewPager mAdViewPager;
	private DotView mAdDotView;
	/**
	 * Raw pager position from the last onPageSelected, which can exceed the banner count;
	 * updateAdView reduces it modulo the count.
	 */
	private int mCurrentAdIndex;
	private RemoteImageView mDefaultAdImage;
	/**
	 * Backing data for AdPagerAdapter, cleared and refilled by loadActive; when it is empty the
	 * default ad image is shown instead of the pager.
	 */
	private ArrayList<ActiveScoreEntity> mActiveList;
	private AdPagerAdapter mAdPagerAdapter;
	private LinearLayout mLinScore, mLinRecord;
	private TextView mTextScore;
	private RelativeLayout mReload;
	private RelativeLayout mNotData;
	private TextView mOrgName;
	private PtrFrameLayout mPtrFrame;
	private LazyLoadListView mListView;
	private LazyLoadAdapter<CommodityConfig> mAdapter;

	private TextView textError;
	private DrawableCenterTextView reloadButton;
	/**
	 * Set by a checked Toggle event and consumed by onResume, which then runs one refresh.
	 */
	private boolean unRefresh = false;
	/**
	 * Auto-scroll loop: each message 1 re-posts itself 3 seconds later before scrolling, so it
	 * runs until the activity is finishing or destroyed. The first message is sent 5 seconds after initView.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Returning here without re-posting ends the loop once the activity is finishing.
			if (isFinishing()) {
				return;
			}
			super.handleMessage(msg);
			switch (msg.what) {
				case 1:
					mHandler.sendEmptyMessageDelayed(1, 3000);
					scrollAdView();
					break;
			}
		}
	};

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		needSession();
		setContentView(R.layout.activity_score_mall);
		setTitle(R.string.score_mall);
		addRightButton(
				new ActionBarHost.ActionItem(getString(R.string.score_rule), new View.OnClickListener() {
					@Override public void onClick(View v) {
						startActivity(new Intent(ScoreMallListActivity.this, ScoreRuleActivity.class));
					}
				}));
		// initView must run first, because loadActive, updateAdView and refresh all use the
		// adapters it creates. updateAdView runs here while the list is still empty, so the
		// default image shows until loadActive answers.
		initView();
		loadActive();
		updateAdView();
		refresh();
	}

	private void initView() {
		// Starts the auto-scroll loop. The first advance comes after 5 seconds, and later ones
		// every 3 seconds.
		mHandler.sendEmptyMessageDelayed(1, 5000);
		mActiveList = new ArrayList<>();
		mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.ptr_frame);
		mListView = (LazyLoadListView) findViewById(R.id.list_view);
		// The header becomes list position 0 via addHeaderView, which is why item clicks subtract
		// one.
		View view = getLayoutInflater().inflate(R.layout.item_score_head, null);
		mAdViewPager = (CycleViewPager) view.findViewById(R.id.viewpager);
		mAdDotView = (DotView) view.findViewById(R.id.dots);
		mDefaultAdImage = (RemoteImageView) view.findViewById(R.id.default_ad_img);
		mDefaultAdImage.setDefaultImageResource(R.drawable.shop_pic_ad);
		mDefaultAdImage.setErrorImageResource(R.drawable.shop_pic_ad);
		mAdPagerAdapter = new AdPagerAdapter();
		mAdViewPager.setAdapter(mAdPagerAdapter);
		mAdViewPager.setOnPageChangeListener(new PageChangeListener());
		mLinScore = (LinearLayout) view.findViewById(R.id.lin_my_score);
		mLinRecord = (LinearLayout) view.findViewById(R.id.lin_exchange_record);
		mOrgName = (TextView) view.findViewById(R.id.tv_org_name);
		mTextScore = (TextView) view.findViewById(R.id.tv_my_score);
		mActivePromptText = (TextView) view.findViewById(R.id.tv_active_prompt);
		mActiveEnd = (RelativeLayout) view.findViewById(R.id.rl_active_end);
		mNotData = (RelativeLayout) view.findViewById(R.id.rl_not_data);
		mReload = (RelativeLayout) view.findViewById(R.id.rl_reload);

		mLinScore.setOnClickListener(this);
		mLinRecord.setOnClickListener(this);
		mListView.addHeaderView(view);
		mAdapter = new CommodityAdapter(this, mListView);
		// Page size 10 is used both by the page loader and by refresh's explicit request for page
		// 1.
		mAdapter.setPageSize(10);
		// LazyLoadAdapter calls this for the pages after the first as the user scrolls.
		mAdapter.setPageLoader(new LazyLoadAdapter.LoadPageListener() {
			@Override
			public void onLoadPage(int page, int pageSize) {
				loadPublicPageData(page, pageSize);
			}
		});
		mListView.setAdapter(mAdapter);

		mPtrFrame.autoRefresh(true);
		mPtrFrame.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				refresh();
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// Pull-to-refresh starts only when the list content is already scrolled to its
				// top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the header, so position 3 maps to item index 2.
				if (position >= 1) {// exclude the head item
					CommodityConfig config = mAdapter.getItems().get(position - 1);
					// The tap is ignored unless stock remains and the price fits the cached score.
					// For example, needPoint 500 against a score of 300 does nothing. Type 1 opens
					// the purchase detail, type 0 the plain detail, and any other type does
					// nothing.
					if (config.remnantInventory > 0 && config.needPoint.intValue() <= user.getScore()) {
						if (config.commodityType.intValue() == 1) {
							ScoreMallPurchaseDetailActivity.launch(ScoreMallListActivity.this, config, "");
						} else if (config.commodityType.intValue() == 0) {
							ScoreMallDetailActivity.launch(ScoreMallListActivity.this, config, "");
						}
					}
				}
			}
		});
	}

	private void refresh() {
		// When offline, no request is made and showErrorView shows the reload panel if the list is
		// empty.
		if (!NetworkUtil.isNetworkAvailable(this)) {
			showErrorView(getString(R.string.errcode_network_unavailable));
		} else {
			// Two independent requests both end in loadFinish. The first to arrive completes the
			// spinner, so an error from the later one is not toasted.
			loadScore();
			loadPublicPageData(1, mAdapter.getPageSize());
		}
	}

	private void loadScore() {
		ClueApi.getUserPoint(null, user.getId(), new GatewayCallback<PointsResponse>() {
			@Override
			public void handleResponse(PointsResponse response) {
				if (isFinishing()) {
					return;
				} else if (response.isSuccess()) {
					Points score = response.response.getModule();
					// The cached score is written before display because the item-click check and
					// CommodityAdapter read it.
					user.setScore(score.points);
					mOrgName.setText(App.getInstance().getAreaEntity().orgName);
					mTextScore.setText(user.getScore() + " 积分");
					// Broadcasts the department number and new point total to EventBus
					// subscribers.
					Order order = new Order();
					order.departmentNo = App.getInstance().getAreaEntity().departmentNo;
					order.points = score.points;
					EventBus.getDefault().post(order);
				}
				// Reached on success too; loadFinish toasts only a non-empty message.
				loadFinish(response.getErrorMessage());
			}

			@Override
			public void onError(ApiException e) {
				super.onError(e);
				loadFinish(e.getDescription());
			}
		});
	}


	/**
	 * Pages are 1-based, and the page number the server echoes decides whether to reset. Page 1
	 * clears the adapter state and the list's no-more-data flag so the rows are replaced rather
	 * than appended.
	 */
	private void loadPublicPageData(int page, int pageSize) {
		ClueApi.searchCommodities(this, "active", page, pageSize,
				new GatewayCallback<CommodityConfigPageResponse>() {
					@Override
					public void handleResponse(CommodityConfigPageResponse response) {
						if (isFinishing()) {
							return;
						} else if (response.isSuccess()) {
							PageEntity pageEntity = response.response.getModule();
							if (pageEntity != null) {
								if (pageEntity.page == 1) {
									mAdapter.resetState();
									mListView.resetNoMoreData();
								}
								mAdapter.onDataLoaded(response.response.getModule().rows);
							} else {
								// A successful response with no page module is handled as a failed
								// page load.
								mAdapter.onLoadFailed();
							}
							// Any successful reply hides the reload panel. The empty-state panel
							// then depends on whether the adapter holds any rows, across all pages
							// loaded so far.
							mReload.setVisibility(View.GONE);

							if (CollectionUtil.isEmpty(mAdapter.getItems())) {
								mNotData.setVisibility(View.VISIBLE);
							} else {
								mNotData.setVisibility(View.GONE);
							}
						} else {
							mAdapter.onLoadFailed();
						}
						loadFinish(response.getErrorMessage());
					}

					@Override
					public void onError(ApiException e) {
						mAdapter.onLoadFailed();
						loadFinish(e.getDescription());
					}
				});
	}

	/**
	 * Acts only while the spinner is showing. A failed lazy page load with no refresh in progress
	 * therefore completes nothing and shows no toast.
	 */
	private void loadFinish(String error) {
		if (!isFinishing() && mPtrFrame != null && mPtrFrame.isRefreshing()) {
			mPtrFrame.refreshComplete();
			if (!TextUtils.isEmpty(error)) {
				toastIfResumed(error);
			}
		}
	}


	/**
	 * Handles the header's record link and the reload button, whose listener showErrorView sets.
	 * Reload requests commodity page 1 only, not the points.
	 */
	@Override public void onClick(View v) {
		switch (v.getId()) {
			case R.id.lin_exchange_record:
				startActivity(new Intent(this, ScoreMallRecordListActivity.class));
				break;
			case R.id.btn_reload:
				loadPublicPageData(1, mAdapter.getPageSize());
				break;
		}
	}

	/**
	 * The list is cleared before refilling, so a successful but empty or null module falls back to
	 * the default image.
	 */
	private void loadActive() {
		ClueApi.loadStoreImages(null, new GatewayCallback<ActiveScoreListResponse>() {
			@Override
			public void handleResponse(ActiveScoreListResponse response) {
				if (isFinishing()) {
					return;
				} else if (response.isSuccess()) {
					ArrayList<ActiveScoreEntity> activeList = response.response.getModule();
					mActiveList.clear();
					if (!CollectionUtil.isEmpty(activeList)) {
						mActiveList.addAll(activeList);
					}
					updateAdView();
				} else {
					loadActiveError(response.getErrorMessage());
				}
			}

			@Override
			public void onError(ApiException e) {
				super.onError(e);
				loadActiveError(e.getDescription());
			}
		});
	}

	/**
	 * On failure mActiveList is left as it was, but the default image is shown and the dots are
	 * hidden.
	 */
	private void loadActiveError(String error) {
		toastIfResumed(error);
		mDefaultAdImage.setVisibility(View.VISIBLE);
		mAdDotView.setVisibility(View.GONE);
		mDefaultAdImage.setImageResource(R.drawable.shop_pic_ad);
	}

	/**
	 * Advances one page only when the last scroll-state change was more than 2 s ago and at least
	 * one banner exists. For example, a swipe at t=0 makes a tick at t=1.5 s skip, and the tick at
	 * t=4.5 s advances.
	 */
	private void scrollAdView() {
		if ((System.currentTimeMillis() - mLastScrollTime > 2 * 1000)
				&& (mAdPagerAdapter.getRealCount() > 0)) {
			mAdViewPager.setCurrentItem(mAdViewPager.getCurrentItem() + 1);
		}
	}

	private void loadActivePrompt() {
		ClueApi.getActiveTimeConfig(null, App.getInstance().getAreaEntity().departmentNo,
				new GatewayCallback<ActivePromptResponse>() {
					@Override
					public void handleResponse(ActivePromptResponse response) {
						if (isFinishing()) {
							return;
						}
						if (!response.isSuccess()) {
							showErrorView(response.getErrorMessage());
						}
					}

					@Override
					public void onError(ApiException e) {
						super.onError(e);
						showErrorView(e.getDescription());
					}
				});
	}

	/**
	 * The toast is shown every time. The reload panel replaces the other header panels only when
	 * the list has no rows, so rows already loaded stay visible, and the spinner is also completed
	 * here.
	 */
	private void showErrorView(String error) {
		toastIfResumed(error);
		if (CollectionUtil.isEmpty(mAdapter.getItems())) {
			mActivePromptText.setVisibility(View.GONE);
			mActiveEnd.setVisibility(View.GONE);
			mNotData.setVisibility(View.GONE);
			mListView.hideFooter();
			mReload.setVisibility(View.VISIBLE);
			reloadButton = (DrawableCenterTextView) mReload.findViewById(R.id.btn_reload);
			reloadButton.setOnClickListener(this);
			textError = (TextView) mReload.findViewById(R.id.tv_error);
			textError.setText(error);
		}
		mAdapter.notifyDataSetChanged();
		if (mPtrFrame != null && mPtrFrame.isRefreshing()) {
			mPtrFrame.refreshComplete();
		}
	}

	/**
	 * Notifying first lets the pager rebuild its pages, because getItemPosition returns
	 * POSITION_NONE. The dot total and index are applied only with more than one banner. For
	 * example, a stored index of 7 with 3 banners becomes 1.
	 */
	private void updateAdView() {
		mAdPagerAdapter.notifyDataSetChanged();
		if (CollectionUtil.isEmpty(mActiveList)) {
			mDefaultAdImage.setVisibility(View.VISIBLE);
			mAdDotView.setVisibility(View.GONE);
			mDefaultAdImage.setImageResource(R.drawable.shop_pic_ad);
		} else {
			mDefaultAdImage.setVisibility(View.GONE);
			mAdDotView.setVisibility(View.VISIBLE);
			if (mAdPagerAdapter.getRealCount() > 1) {
				mAdDotView.setTotal(mAdPagerAdapter.getRealCount());
				mCurrentAdIndex %= mAdPagerAdapter.getRealCount();
				mAdViewPager.setCurrentItem(mCurrentAdIndex);
			}
		}
	}

	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int i, float v, int i2) {

		}

		@Override
		public void onPageSelected(int position) {
			// Stores the raw cycling position, which updateAdView later wraps.
			mCurrentAdIndex = position;
			mAdDotView.setIndex(position);
		}

		@Override
		public void onPageScrollStateChanged(int i) {
			// Fires for automatic scrolls too. That is why the 3 s timer must exceed the 2 s gap,
			// or auto-advances would block each other.
			mLastScrollTime = System.currentTimeMillis();
		}
	}

	/**
	 * Cycling banner adapter over mActiveList. Each view maps its pager position to a banner index
	 * and opens that banner's detail when tapped.
	 */
	private class AdPagerAdapter extends CycleViewPagerAdapter implements View.OnClickListener {

		@Override public View createView() {
			final RemoteImageView view = new RemoteImageView(ScoreMallListActivity.this);
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			view.setScaleType(ImageView.ScaleType.FIT_XY);
			view.setDefaultImageResource(R.drawable.default_image_loading);
			view.setErrorImageResource(R.drawable.default_image_loading);
			return view;
		}

		@Override public void bindView(View view, int position) {
			final RemoteImageView imageView = (RemoteImageView) view;
			// The tag holds the real index so onClick can find the entity from the view alone.
			view.setTag(R.id.index, getRealPosition(position));
			view.setOnClickListener(this);
			imageView.setImageUri(
					ClueApi.resolveServerUrl(mActiveList.get(getRealPosition(position)).androidImgUrl));
		}

		@Override public int getRealCount() {
			return mActiveList.size();
		}

		@Override public void onClick(View v) {
			int index = (Integer) v.getTag(R.id.index);
			ActiveScoreEntity entity = mActiveList.get(index);
			ActiveScoreDetailActivity.launch(ScoreMallListActivity.this, entity);
		}

		/**
		 * POSITION_NONE forces every page to be recreated on notifyDataSetChanged, so a new banner
		 * list shows at once.
		 */
		@Override public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override public int getRealPosition(int position) {
			// Wraps the unbounded pager position onto the list; position 5 with 3 banners gives
			// index 2.
			return position % getRealCount();
		}
	}

	/**
	 * Renders commodity rows from the inherited items list, reusing row views through an
	 * ItemHolder stored as the view tag.
	 */
	public class CommodityAdapter extends LazyLoadAdapter<CommodityConfig> {
		public CommodityAdapter(Context context, LazyLoadListView listView) {
			super(context, listView);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CommodityConfig commodityConfig = items.get(position);
			ItemHolder holder;
			// Recycled rows carry their holder in the tag, so findViewById runs only for newly
			// inflated rows.
			if (convertView != null && convertView.getTag() != null) {
				holder = (ItemHolder) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(ScoreMallListActivity.this)
						.inflate(R.layout.item_score_mall_list, null);
				holder = new ItemHolder();
				holder.imageView = (RemoteImageView) convertView.findViewById(R.id.imageView);
				holder.typeText = (TextView) convertView.findViewById(R.id.tv_type);
				holder.integralText = (TextView) convertView.findViewById(R.id.tv_integral);
				holder.exchangeText = (TextView) convertView.findViewById(R.id.tv_exchange);
				holder.stockText = (TextView) convertView.findViewById(R.id.tv_stock);
				holder.exchangeIcon = (TextView) convertView.findViewById(R.id.iv_exchange);
				convertView.setTag(holder);
			}

			// A null thumbnail URL falls back to the loading placeholder.
			if (commodityConfig.commodityThumbnailImgUrl != null) {
				holder.imageView.setImageUri(commodityConfig.commodityThumbnailImgUrl);
			} else {
				holder.imageView.setImageResource(R.drawable.default_image_loading);
			}
			holder.typeText.setText(commodityConfig.commodityName != null ? commodityConfig.commodityName :
					"无商品名");
			holder.integralText.setText(commodityConfig.needPoint + "积分");
			// Exchanged count is total stock minus the remaining stock; 100 total with 37 left
			// shows "63件已兑换".
			holder.exchangeText.setText(
					(commodityConfig.totalStock.longValue() - commodityConfig.remnantInventory.longValue())
							+ "件已兑换");
			// The stock line is shown only for type 0 commodities.
			if (commodityConfig.commodityType.intValue() == 0) {
				holder.stockText.setVisibility(View.VISIBLE);
				holder.stockText.setText("库存" + commodityConfig.remnantInventory + "件");
			} else {
				holder.stockText.setVisibility(View.GONE);
			}
			// The theme background is used only when stock remains, the type is not 1, and the
			// price fits the score. The price check below runs last and overrides the others. For
			// example, type 0 with 5 in stock, needPoint 200 and score 150 gets theme and then
			// divider.
			if (commodityConfig.remnantInventory > 0) {
				if (commodityConfig.commodityType.intValue() == 1) {
					holder.exchangeIcon.setBackgroundDrawable(
							getResources().getDrawable(R.drawable.btn_submit_divider));
				} else {
					holder.exchangeIcon.setBackgroundDrawable(
							getResources().getDrawable(R.drawable.btn_submit_theme));
				}
			} else {
				holder.exchangeIcon.setBackgroundDrawable(
						getResources().getDrawable(R.drawable.btn_submit_divider));
			}
			if (commodityConfig.needPoint.intValue() > user.getScore()) {
				holder.exchangeIcon.setBackgroundDrawable(
						getResources().getDrawable(R.drawable.btn_submit_divider));
			}
			return convertView;
		}
	}

	public class ItemHolder {
		private RemoteImageView imageView;
		private TextView typeText;
		private TextView integralText;
		private TextView exchangeText;
		private TextView stockText;
		private TextView exchangeIcon;
	}

	/**
	 * A checked toggle arms a refresh for the next onResume, and an unchecked one is ignored.
	 */
	@Subscribe public void onEventMainThread(Toggle event) {
		if (isFinishing()) {
			return;
		} else if (event.checked) {
			unRefresh = true;
		}
	}

	@Override public void onResume() {
		super.onResume();
		// The flag is cleared after refresh so that each armed event triggers exactly one reload.
		if (unRefresh) {
			refresh();
			unRefresh = false;
		}
	}

	@Override public void onDestroy() {
		// Removing pending messages ends the auto-scroll loop, which would otherwise keep
		// re-posting itself.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
