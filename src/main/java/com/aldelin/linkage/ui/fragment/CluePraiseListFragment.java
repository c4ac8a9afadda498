/*
 * Shows a paged list of the users who praised one clue, with each row showing an avatar, a name, a
 * praise time and a certification badge. newInstance stores the clue id in the arguments, and
 * onCreate reads it back and subscribes to EventBus. onCreateView builds the list view and adapter
 * once and reuses both on later calls. Each page the adapter asks for goes through
 * loadPublicPageData to ClueApi.loadPraiseUsers, and the result goes back to the adapter. A
 * Message2 event reloads the list from the start, and onDestroy ends the subscription.
 */
package com.aldelin.linkage.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.PriseUser;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.PriseUserPageResponse;
import com.aldelin.linkage.event.Message2;
import com.aldelin.linkage.util.ToastUtil;
import com.aldelin.linkage.widget.RemoteCircleImageView;
import com.aldelin.linkage.widget.ScrollHelper;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.util.StringUtil;
import com.aldelin.mobilelibrary.widget.list.LazyLoadAdapter;
import com.aldelin.mobilelibrary.widget.list.LazyLoadListView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CluePraiseListFragment extends ScrollableFragment implements ScrollHelper.ScrollableViewProvider {
    /**
     * Set from the "clue_id" argument in onCreate and sent with every page request.
     */
    private long clueId;
    /**
     * This field and the adapter below are kept for the life of the fragment, so the loaded rows
     * survive when the view is destroyed and rebuilt.
     */
    private LazyLoadListView lazyLoadListView;
    private PraiseAdapter praiseAdapter;

    /**
     * Called only from the adapter's page loader, which supplies the page number and a page size
     * of 20. The outcome goes back to the adapter: onDataLoaded with the rows on success, or
     * onLoadFailed on an error response or an ApiException.
     */
    private void loadPublicPageData(final int page, int pageSize) {
        ClueApi.loadPraiseUsers(getActivity(), clueId, 0L, page, pageSize, new GatewayCallback<PriseUserPageResponse>() {
            public void handleResponse(PriseUserPageResponse response) {
                if (response.isSuccess()) {
                    // This inner check repeats the outer one, so onLoadFailed in its else branch
                    // is never reached from here; a failed response shows a toast and calls
                    // onLoadFailed below.
                    if (response.isSuccess()) {
                        praiseAdapter.onDataLoaded(response.response.getModule().rows);
                    } else {
                        praiseAdapter.onLoadFailed();
                    }
                } else {
                    ToastUtil.showToast(CluePraiseListFragment.this.getActivity(), response.getErrorMessage());
                    praiseAdapter.onLoadFailed();
                }
            }

            public void onError(ApiException e) {
                ToastUtil.showToast(CluePraiseListFragment.this.getActivity(), e.getDescription());
                praiseAdapter.onLoadFailed();
            }
        });
    }

    /**
     * The id goes into the argument Bundle rather than a field, because the framework restores the
     * arguments when it recreates the fragment.
     */
    public static CluePraiseListFragment newInstance(long clueId) {
        CluePraiseListFragment f = new CluePraiseListFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("clue_id", clueId);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public View getScrollableView() {
        return lazyLoadListView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() returns null when the fragment was not built through newInstance, and
        // this line then throws.
        clueId = getArguments().getLong("clue_id");
        // Paired with unregister in onDestroy. This subscription lets onEventMainThread receive
        // Message2 events.
        EventBus.getDefault().register(this);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The first call inflates the list with no parent. Later calls reuse the same view and
        // first detach it from its old parent, because a view with a parent cannot be added to the
        // new container.
        if (lazyLoadListView == null) {
            lazyLoadListView = (LazyLoadListView) inflater.inflate(R.layout.fragment_clue_comment, null);
        } else {
            if (lazyLoadListView.getParent() != null) {
                ((ViewGroup) lazyLoadListView.getParent()).removeView(lazyLoadListView);
            }
        }
        // The adapter is created only once. That first time it is wired to loadPublicPageData and
        // refresh() requests the first page. On later calls only notifyDataSetChanged runs, so the
        // existing rows are redrawn without a new request.
        if (praiseAdapter == null) {
            praiseAdapter = new PraiseAdapter(getActivity(), lazyLoadListView);
            praiseAdapter.setPageSize(20);
            praiseAdapter.setPageLoader(new LazyLoadAdapter.LoadPageListener() {
                @Override
                public void onLoadPage(int page, int pageSize) {
                    loadPublicPageData(page, pageSize);
                }
            });
            praiseAdapter.refresh();
        } else {
            praiseAdapter.notifyDataSetChanged();
        }
        return lazyLoadListView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Any Message2 event restarts paging through refresh(). The adapter is assigned in
     * onCreateView, after the registration made in onCreate.
     */
    @Subscribe
    public void onEventMainThread(Message2 event) {
        praiseAdapter.refresh();
    }

    public class PraiseAdapter extends LazyLoadAdapter<PriseUser> {

        public PraiseAdapter(Context context, LazyLoadListView listView) {
            super(context, listView);
        }

        @Override
        public View getView(int position, View v, ViewGroup container) {
            PriseUser item = getItem(position);
            PraiseViewHolder holder;
            // A recycled row carries its holder in the tag. Only a new row is inflated and has its
            // child views looked up.
            if (v != null && v.getTag() != null) {
                holder = (PraiseViewHolder) v.getTag();
            } else {
                v = LayoutInflater.from(getActivity()).inflate(R.layout.prise_user_item, null);
                holder = new PraiseViewHolder();
                holder.certifiedView = (ImageView) v.findViewById(R.id.v_icon);
                holder.nameView = (TextView) v.findViewById(R.id.comment_item_name);
                holder.timeView = (TextView) v.findViewById(R.id.comment_item_time);
                holder.avatarView = (RemoteCircleImageView) v.findViewById(R.id.comment_item_icon);
                holder.spaceView = v.findViewById(R.id.view_space);
                v.setTag(holder);
            }
            // The spacer is made visible first because a recycled row may still have it hidden. It
            // is then hidden only on the last row. For example, with 5 items, position 4 loses its
            // spacer.
            if (null != holder.spaceView) {
                holder.spaceView.setVisibility(View.VISIBLE);
                if (position == getItems().size() - 1) {
                    holder.spaceView.setVisibility(View.GONE);
                }
            }
            if (item != null) {
                // The old avatar is cleared before the new one is set, so a recycled row does not
                // keep the previous user's image.
                holder.avatarView.setImageUri(null);
                holder.nameView.setText(item.nickName);
                if (!StringUtil.isEmpty(item.praiseDate)) {
                    // praiseDate holds epoch milliseconds as a decimal string, and a non-numeric
                    // value throws NumberFormatException. For example, "0" is formatted as
                    // 1970-01-01 00:00:00 UTC, shown in the device's time zone.
                    Date date = new Date(Long.valueOf(item.praiseDate));
                    holder.timeView.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
                }
                if (item.headerUrl != null) {
                    holder.avatarView.setImageUri(item.headerUrl);
                } else {
                    holder.avatarView.setImageResource(R.drawable.icon_default_user_head);
                }
                Long certifiedType = item.certifiedType;
                // The badge shows only for a positive certifiedType. Null, 0 or a negative value
                // hides it.
                if (certifiedType != null && certifiedType > 0) {
                    holder.certifiedView.setVisibility(View.VISIBLE);
                } else {
                    holder.certifiedView.setVisibility(View.GONE);
                }

            }
            return v;
        }
    }

    /**
     * Filled once per inflated row and stored in the row's tag. spaceView may be null, and getView
     * checks for that.
     */
    class PraiseViewHolder {
        public RemoteCircleImageView avatarView;
        public TextView nameView;
        public ImageView certifiedView;
        public TextView timeView;
        public View spaceView;
    }
}
