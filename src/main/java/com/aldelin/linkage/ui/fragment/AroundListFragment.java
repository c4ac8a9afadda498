/*
 * Shows a paged, pull-to-refresh list of nearby information items around a coordinate taken from
 * the fragment arguments, and opens the detail screen for a tapped item. The adapter's request
 * listener routes refreshes and later page loads into loadPageData. Its gateway callback passes
 * the same refresh flag on to onDataSuccess or onDataError. The fragment stays registered on the
 * default EventBus from onCreate to onDestroy, so a matching Stats event removes an item from the
 * list. Rows share one click listener and one clickable theme span, and both read the item back
 * from view tags set in getView.
 */
package com.aldelin.linkage.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldelin.linkage.App;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.Information;
import com.aldelin.linkage.api.entity.InformationVo;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.InformationPageResponse;
import com.aldelin.linkage.event.Stats;
import com.aldelin.linkage.ui.activity.ClueDetailActivity;
import com.aldelin.linkage.ui.activity.ClueThemeListActivity;
import com.aldelin.linkage.util.CollectionUtil;
import com.aldelin.linkage.util.DistanceUtil;
import com.aldelin.linkage.widget.RemoteCircleImageView;
import com.aldelin.linkage.widget.TextViewFixTouchConsume;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.util.DateFormatter;
import com.aldelin.mobilelibrary.widget.list.PtrLazyAdapter;
import com.aldelin.mobilelibrary.widget.list.PtrLazyListView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AroundListFragment extends Fragment {

	private PtrLazyListView ptrLazyListView;
	private PtrLazyAdapter<InformationVo> adapter;
	// 状态
	private int mState;
	// 坐标
	private double latitude;
	private double longitude;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_around_list, null);
		// getArguments() must be non-null here. "progress_x" fills longitude and "progress_y"
		// fills latitude, and the state value is sent with every search and picks the page limit
		// in onDataSuccess.
		mState = getArguments().getInt("progress_state");
		longitude = getArguments().getDouble("progress_x");
		latitude = getArguments().getDouble("progress_y");
		ptrLazyListView = (PtrLazyListView) view.findViewById(R.id.ptr_lazy_list_view);
		adapter = new AroundListAdapter(getActivity(), ptrLazyListView);
		adapter.setPageSize(10);
		// requestPage is handled as a refresh that replaces the list, onLoadPage as an append of a
		// later page; the flag decides which adapter method receives the rows.
		adapter.setRequestListener(new PtrLazyAdapter.PtrPageRequestListener() {
			@Override
			public void requestPage(int index, int pageSize) {
				loadPageData(index, pageSize, true);
			}

			@Override
			public void onLoadPage(int index, int pageSize) {
				loadPageData(index, pageSize, false);
			}
		});
		ptrLazyListView.setAdapter(adapter);
		// Called only after the request listener and the list binding are in place, so any page
		// request it triggers reaches loadPageData.
		adapter.refresh();

		ptrLazyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Requires a logged-in user; position indexes adapter.getItems() directly.
				if (App.getInstance().getUser().checkLogin(getActivity())) {
					InformationVo item = adapter.getItems().get(position);
					if (item != null) {
						ClueDetailActivity.launch(getActivity(), null, String.valueOf(item.information.id),
								false, false, 0, 0);
					}
				}
			}
		});

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Subscribe
	public void onEventMainThread(Stats stats) {
		// Only events with infoType 0 are handled, and nothing happens before the adapter exists
		// or while it holds no items.
		if (stats.infoType != 0 || adapter == null) {
			return;
		}
		List<InformationVo> items = adapter.getItems();
		if (CollectionUtil.isEmpty(items)) {
			return;
		}
		InformationVo removeItem = null;
		for (InformationVo item: items) {
			// The event's informationId is compared against the item id; only the first match is
			// removed.
			if (item.information.id == stats.informationId) {
				removeItem = item;
				break;
			}
		}
		if (removeItem != null) {
			// The removal goes through getItems() and is followed by notifyDataSetChanged so the
			// list redraws without a new request.
			adapter.getItems().remove(removeItem);
			adapter.notifyDataSetChanged();
		}
	}

	private void onDataError(boolean isRefresh) {
		// A failed refresh shows the adapter's empty state, while a failed later page is reported
		// through onLoadFailed.
		if (isRefresh) {
			adapter.onRefreshEmpty();
		} else {
			adapter.onLoadFailed();
		}
	}

	private void onDataSuccess(InformationPageResponse response, boolean isRefresh) {
		if (response.isSuccess()) {
			List<InformationVo> rows = null;
			// The page number read from the response, not the requested index, caps the list.
			// State -1 keeps rows up to page 5 and other states up to page 2; after that null rows
			// are handed to the adapter. For example, state 0 with response page 3 passes null to
			// onDataLoaded.
			if (mState == -1) {
				rows = response.response.getModule().page <= 5 ? response.response.getModule().rows : null;
			} else {
				rows = response.response.getModule().page <= 2 ? response.response.getModule().rows : null;
			}
			if (isRefresh) {
				adapter.refreshData(rows);
			} else {
				adapter.onDataLoaded(rows);
			}
		} else {
			onDataError(isRefresh);
		}
	}

	private void loadPageData(int page, int pageSize, boolean isRefresh) {
		loadPublicPageData(page, pageSize, isRefresh);
	}

	private void loadPublicPageData(final int page, final int pageSize, final boolean isRefresh) {
		// Longitude is passed before latitude, both read from the arguments in onCreateView, and
		// page and pageSize come straight from the adapter's request.
		ClueApi.searchNearbyInformations(getActivity(), longitude, latitude, 5000, mState, page, pageSize, "", "",
				new GatewayCallback<InformationPageResponse>() {
					@Override
					public void handleResponse(InformationPageResponse response) {
						onDataSuccess(response, isRefresh);
					}

					@Override
					public void onError(ApiException apiException) {
						onDataError(isRefresh);
					}
				});
	}

	public class AroundListAdapter extends PtrLazyAdapter<InformationVo> {

		public AroundListAdapter(Context context, PtrLazyListView listView) {
			super(context, listView);
		}

		@Override
		public int getCount() {
			return super.getCount();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			InformationVo item = getItem(position);
			// A row is reused only when convertView carries a holder tag; otherwise a new row is
			// inflated and its child views are looked up once and cached in the holder.
			ItemViewHolder holder = (convertView == null || convertView.getTag() == null) ? null : (ItemViewHolder) convertView.getTag();
			if (holder == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_around_list, null);
				holder = new ItemViewHolder();
				holder.rootView = convertView.findViewById(R.id.root_view);
				holder.userHead = (RemoteCircleImageView) convertView.findViewById(R.id.user_head);
				holder.vIcon = (ImageView) convertView.findViewById(R.id.v_icon);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.content = (TextViewFixTouchConsume) convertView.findViewById(R.id.content);
				holder.publishTime = (TextView) convertView.findViewById(R.id.publish_time);
				holder.status = (TextView) convertView.findViewById(R.id.status);
				holder.tvAway = (TextView) convertView.findViewById(R.id.tv_away);
				convertView.setTag(holder);
			}

			// The text fields and the distance are only filled when information is non-null.
			Information information = item.information;
			if (information != null) {
				holder.title.setText(information.nickName);
				// The theme label, possibly empty, is set first and the body text appended after
				// it. The item is stored as the view's tag so the shared theme span can read it on
				// click.
				holder.content.setText(buildThemeLabelContentText(item.themeContentName));
				holder.content.append(information.contentText);
				holder.content.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());
				holder.content.setTag(item);
				holder.publishTime.setText(DateFormatter.format(information.reSubmitDate, "yyyy-MM-dd HH:mm"));
				holder.status.setBackgroundColor(getResources().getColor(Information.getStateColorRes(information.state)));
				holder.status.setText(Information.getStateStringRes(information.state));
			}

			// The position tag lets the single onItemClickListener find this row's item.
			holder.rootView.setTag(R.id.position, position);
			holder.rootView.setOnClickListener(onItemClickListener);

			if (item.publishUserHeaderUrl != null) {
				holder.userHead.setImageUri(item.publishUserHeaderUrl);
			} else {
				holder.userHead.setImageResource(R.drawable.icon_default_user_head);
			}
			if (item.certifiedType > 0) {
				holder.vIcon.setVisibility(View.VISIBLE);
			} else {
				holder.vIcon.setVisibility(View.GONE);
			}
			if (information != null) {
				// The distance is truncated to an int before formatting, e.g. 999.9 shows as 999m
				// and 1234 as 1.2km.
				int distance = (int) DistanceUtil.calculateDistance(longitude, latitude, information.baiduX, information.baiduY);
				if (distance < 1000) {
					holder.tvAway.setText(distance + "m");
				} else {
					double distancekm = distance * 1.0 / 1000.0;
					holder.tvAway.setText(String.format("%.1f", distancekm) + "km");
				}
			}
			return convertView;
		}
	}

	/**
	 * Caches a row's child views so getView looks them up only when a row is first inflated.
	 */
	class ItemViewHolder {
		public View rootView;
		public RemoteCircleImageView userHead;
		public TextView title;
		public ImageView vIcon;
		public TextViewFixTouchConsume content;
		public TextView publishTime;
		public TextView status;
		public TextView tvAway;
	}

	private View.OnClickListener onItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (App.getInstance().getUser().checkLogin(getActivity())) {
				// The tag set in getView gives the adapter position; the detail screen opens only
				// after the login check passes.
				int position = (Integer) v.getTag(R.id.position);
				InformationVo item = adapter.getItem(position);
				if (item != null) {
					ClueDetailActivity.launch(getActivity(), null, String.valueOf(item.information.id),
							false, false, 0, 0);
				}
			}
		}
	};

	/**
	 * Created on the first themed row and then reused for every row; it holds no item itself and
	 * reads one from the clicked widget's tag.
	 */
	private ClickableSpan clickableSpan = null;

	private CharSequence buildThemeLabelContentText(String themeName) {
		// With a theme name the label is "# name # ", e.g. "Park" gives a 9-character label whose
		// whole length is made clickable. Without one an empty string is returned, so only the
		// body text shows.
		CharSequence subText = TextUtils.isEmpty(themeName) ? "" : "# " + themeName + " # ";
		CharSequence contentText;
		// 如果该信息有关联专题内容，在内容前加专题标签
		if (!TextUtils.isEmpty(themeName)) {
			SpannableString ss = new SpannableString(subText);
			if (clickableSpan == null) {
				clickableSpan = new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						InformationVo informationVo = (InformationVo) widget.getTag();
						if (App.getInstance().getUser().checkLogin(getActivity())) {
							ClueThemeListActivity.start(getActivity(), informationVo.information.themeContentId, informationVo.themeContentName);
						}
					}

					@Override
					public void updateDrawState(TextPaint ds) {
						// Removes the default underline and draws the label in the theme colour.
						ds.setUnderlineText(false);
						ds.setColor(getActivity().getResources().getColor(R.color.theme_color));
					}
				};
			}
			ss.setSpan(clickableSpan, 0, subText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			contentText = ss;
		} else {
			contentText = subText;
		}
		return contentText;
	}
}
