/*
 * Shows a paged list of clues (information items), loaded through one of three ClueApi queries
 * chosen by the inherited listType, and keeps that list in step with events posted elsewhere in
 * the app. The pull-to-refresh adapter asks for pages through loadPageData. Each response either
 * replaces or extends the adapter's items in onDataSuccess, and failures go to onDataError.
 * EventBus subscribers update counters, reload the list or drop rows when a Stamp,
 * InformationHolder or Stats event arrives; they are registered from onCreate to onDestroy and do
 * nothing while the adapter is still null. Row clicks open the detail screen, send a praise, show
 * the operation dialog, preview images or play a voice note, and one VoicePlayer is shared by all
 * rows and stopped on pause.
 */
package com.aldelin.linkage.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldelin.linkage.Analytics;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.AttachFile;
import com.aldelin.linkage.api.entity.Information;
import com.aldelin.linkage.api.entity.InformationVo;
import com.aldelin.linkage.api.response.BooleanResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.InformationPageResponse;
import com.aldelin.linkage.dialog.ClueOperationDialog;
import com.aldelin.linkage.event.InformationHolder;
import com.aldelin.linkage.event.Stamp;
import com.aldelin.linkage.event.Stats;
import com.aldelin.linkage.media.VoicePlayer;
import com.aldelin.linkage.ui.activity.AddClueActivity;
import com.aldelin.linkage.ui.activity.ClueDetailActivity;
import com.aldelin.linkage.util.CollectionUtil;
import com.aldelin.linkage.util.ToastUtil;
import com.aldelin.linkage.widget.RemoteCircleImageView;
import com.aldelin.linkage.widget.RemoteImageView;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.util.DateFormatter;
import com.aldelin.mobilelibrary.util.NetworkUtil;
import com.aldelin.mobilelibrary.widget.list.PtrLazyAdapter;
import com.aldelin.mobilelibrary.widget.list.PtrLazyListView;
import com.aldelin.photopicker.PhotoPreviewActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ClueListFragment extends SquareBaseListFragment {

    /**
     * Created once by initAdapter and reused after that; the event handlers and list callbacks all
     * read and change its item list directly.
     */
    private ClueAdapter adapter;

    /**
     * Holds the player for the voice note that is playing now; playVoice replaces it on each tap,
     * and onPause stops it.
     */
    private VoicePlayer remoteSoundPlayer;

    @Override
    protected void initAdapter() {
        // The null guard makes repeat calls harmless, so the adapter, its listener and the first
        // refresh are each set up only once.
        if (null == adapter) {
            adapter = new ClueAdapter(getActivity(), ptrLazyListView);
            adapter.setPageSize(10);
            // requestPage passes isRefresh true, so onDataSuccess replaces the items with the
            // result; onLoadPage passes false, so the rows are appended as a further page.
            adapter.setRequestListener(new PtrLazyAdapter.PtrPageRequestListener() {
                @Override
                public void requestPage(int page, int pageSize) {
                    loadPageData(page, pageSize, true);
                }

                @Override
                public void onLoadPage(int page, int pageSize) {
                    loadPageData(page, pageSize, false);
                }
            });
            ptrLazyListView.setAdapter(adapter);
            // Starts the first load straight away, with the page size of 10 set just above.
            adapter.refresh();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_add_clue) {
            // The second argument is passed as 0 to AddClueActivity.launch.
            AddClueActivity.launch(this.getActivity(), 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and unregistered in onDestroy, so events are also delivered while
        // the view is gone; each handler therefore checks that the adapter exists before using it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEventMainThread(Stamp event) {
        // Reloads from the first page when this fragment shows the "最新" theme, shows the user's
        // own clues (listType 2), or its themeId matches the event's one rendered as a string.
        // Any other list ignores the stamp.
        if (null != adapter&&("最新".equals(themeName)||listType==2||String.valueOf(event.themeId).equals(themeId))) {
            adapter.refresh();
        }
    }

    @Subscribe
    public void onEventMainThread(InformationHolder event) {
        // Events can arrive before initAdapter has run; with no adapter there is nothing to
        // update.
        if (adapter == null) {
            return;
        }

        InformationVo item = null;
        List<InformationVo> items = adapter.getItems();
        if (items == null) {
            return;
        }
        // The loop has no break, so every row with the same id gets the new praise, comment, view
        // counts and states, and item ends up as the last one that matched.
        for (InformationVo vo : items) {
            if (vo.information.id == event.information.information.id) {
                item = vo;
                vo.information.praiseNum = event.information.information.praiseNum;
                vo.information.commentNum = event.information.information.commentNum;
                vo.concernState = event.information.concernState;
                vo.praiseState = event.information.praiseState;
                vo.information.views = event.information.information.views;
            }
        }
        // In listType 3 a row whose concern state came back as 0 no longer belongs in the list, so
        // it is removed; elsewhere the row stays and only shows the new counts.
        if ((listType == 3) && event.information.concernState == 0 && item != null) {
            adapter.getItems().remove(item);
        }
        // Redraws even when no id matched, which is harmless since nothing changed.
        adapter.notifyDataSetChanged();
    }

    @Subscribe
    public void onEventMainThread(Stats event) {
        // Only an infoType of 0 (a clue) acts here: the information with that id is dropped from
        // the list.
        if (event.infoType == 0 && null != adapter) {
            InformationVo item = null;
            List<InformationVo> items = adapter.getItems();
            if (!CollectionUtil.isEmpty(items)) {
                for (InformationVo vo : items) {
                    // Unlike the InformationHolder handler, this stops at the first row with the
                    // id.
                    if (vo.information.id == event.informationId) {
                        item = vo;
                        break;
                    }
                }
                if (item != null) {
                    // In listType 3 the row leaves only after the server call in deleteConcern
                    // succeeds; other lists drop it at once on the client.
                    if (listType == 3) {
                        deleteConcern(item);
                    } else {
                        adapter.getItems().remove(item);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private void loadPageData(int page, int pageSize, final boolean isRefresh) {
        // There is no default branch, so a listType other than these three constants sends no
        // request and the adapter gets no callback for that page.
        switch (listType) {
            case LIST_TYPE_PUBLIC:
                loadPublicClueList(page, pageSize, isRefresh);
                break;
            case LIST_TYPE_MINE:
                loadMyClueList(page, pageSize, isRefresh);
                break;
            case LIST_TYPE_MY_CONCERT:
                loadMyConcernClueList(page, pageSize, isRefresh);
                break;
        }
    }

    private void loadPublicClueList(int page, int pageSize, final boolean isRefresh) {
        // Only this query passes departmentNo and themeId, so the public list is narrowed by
        // department and theme, while the other two queries depend only on the user.
        ClueApi.loadInformations(null, user.getId(), departmentNo, themeId, page, pageSize,
                new GatewayCallback<InformationPageResponse>() {
                    @Override
                    public void handleResponse(InformationPageResponse statusResponse) {
                        onDataSuccess(statusResponse, isRefresh);
                    }

                    @Override
                    public void onError(ApiException error) {
                        onDataError(isRefresh);
                    }
                });
    }

    private void loadMyClueList(int page, int pageSize, final boolean isRefresh) {
        ClueApi.loadUserInformations(null, user.getId(), page, pageSize, new GatewayCallback<InformationPageResponse>() {
            @Override
            public void handleResponse(InformationPageResponse statusResponse) {
                onDataSuccess(statusResponse, isRefresh);
            }

            @Override
            public void onError(ApiException error) {
                onDataError(isRefresh);
            }
        });
    }

    private void loadMyConcernClueList(int page, int pageSize, final boolean isRefresh) {
        // The concern query sends no user id from this code, unlike the other two queries.
        ClueApi.loadUserConcerns(null, page, pageSize, new GatewayCallback<InformationPageResponse>() {
            @Override
            public void handleResponse(InformationPageResponse statusResponse) {
                onDataSuccess(statusResponse, isRefresh);
            }

            @Override
            public void onError(ApiException error) {
                onDataError(isRefresh);
            }

        });
    }

    private void onDataSuccess(InformationPageResponse information, boolean isRefresh) {
        // A response that arrives but reports failure is handled exactly like a network error.
        if (information.isSuccess()) {
            // The total from the response module is handed to the adapter as its page count, which
            // it can use to tell when no further page exists.
            adapter.setTotalPages(information.response.getModule().total);
            if (isRefresh) {
                adapter.refreshData(information.response.getModule().rows);
            } else {
                adapter.onDataLoaded(information.response.getModule().rows);
            }
            // The no-data panel appears only in listType 2 when the list is empty; every other
            // result hides it again, which clears a panel left visible by an earlier empty result.
            if (listType == 2 && CollectionUtil.isEmpty(adapter.getItems())) {
                linNoData.setVisibility(View.VISIBLE);
            } else {
                linNoData.setVisibility(View.GONE);
            }
        } else {
            onDataError(isRefresh);
        }
    }

    private void onDataError(boolean isRefresh) {
        // A failed refresh leaves the adapter in its empty state, while a failed later page only
        // marks that page as failed and keeps the rows already loaded.
        if (isRefresh) {
            adapter.onRefreshEmpty();
        } else {
            adapter.onLoadFailed();
        }

    }

    private View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the content and official comment views log an analytics event; a click on the
            // row root goes straight to the login check below.
            switch (v.getId()) {
                case R.id.content:
                    Analytics.onEvent(getActivity(), "EVENT_CLUE_LIST_CLICK_CONTENT");
                    break;
                case R.id.official_comment:// 进入信息详情页
                    Analytics.onEvent(getActivity(), "EVENT_CLUE_LIST_CLICK_OFFICE");
                    break;
            }
            if (user.checkLogin(getActivity())) {
                // The position tag is set on each of these views in getView, so the cast always
                // finds an Integer there.
                int pos = (Integer) v.getTag(R.id.position);
                InformationVo item = adapter.getItem(pos);
                if (item != null) {
                    // The fifth argument is false here, while commentClickListener passes true for
                    // the same item.
                    ClueDetailActivity.launch(getActivity(), null, String.valueOf(item.information.id),
                            listType == 2, false, 0, 0);
                }
            }
        }
    };

    /**
     * List adapter for the clue rows; it binds InformationVo items into item_clue rows and keeps
     * the click listeners that act on one row.
     */
    public class ClueAdapter extends PtrLazyAdapter<InformationVo> {

        public ClueAdapter(Context context, PtrLazyListView ptrLazyListView) {
            super(context, ptrLazyListView);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Standard view holder reuse: the child views are looked up only when a row is
            // inflated, and recycled rows get them back from the tag.
            if (null == convertView) {
                convertView = ClueListFragment.this.layoutInflater.inflate(R.layout.item_clue, null);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.rootView = convertView.findViewById(R.id.root_view);
                viewHolder.transparentView = convertView.findViewById(R.id.transparent);
                viewHolder.userHeadView = (RemoteCircleImageView) convertView.findViewById(R.id.user_head);
                viewHolder.vIconView = (ImageView) convertView.findViewById(R.id.v_icon);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.title);
                viewHolder.contentView = (TextView) convertView.findViewById(R.id.content);
                viewHolder.publishTimeView = (TextView) convertView.findViewById(R.id.publish_time);
                viewHolder.statusView = (TextView) convertView.findViewById(R.id.status);
                viewHolder.officialCommentView = (TextView) convertView.findViewById(R.id.official_comment);
                viewHolder.commentNumView = (TextView) convertView.findViewById(R.id.comment_num);
                viewHolder.praiseNumView = (TextView) convertView.findViewById(R.id.praise_num);
                viewHolder.operationButtonView = convertView.findViewById(R.id.operation_button);
                viewHolder.imageLayoutView = (LinearLayout) convertView.findViewById(R.id.image_layout);
                viewHolder.image1View = (RemoteImageView) convertView.findViewById(R.id.image_1);
                viewHolder.image2View = (RemoteImageView) convertView.findViewById(R.id.image_2);
                viewHolder.image3View = (RemoteImageView) convertView.findViewById(R.id.image_3);
                viewHolder.voiceButtonView = convertView.findViewById(R.id.voice_btn);
                // The status view is hidden once, when the row is inflated; later binds change
                // only its text and colour.
                viewHolder.statusView.setVisibility(View.GONE);
                convertView.setTag(viewHolder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();

            InformationVo item = getItem(position);

            // A row whose information is marked deleted gets a visible overlay that catches taps
            // and sends them to deleteClickListener.
            if (item.information.delState == 1) { // 信息已删除
                holder.transparentView.setVisibility(View.VISIBLE);
                holder.transparentView.setOnClickListener(deleteClickListener);
            } else {
                holder.transparentView.setVisibility(View.GONE);
                // The listener is cleared as well as the overlay hidden, because a recycled row
                // could otherwise keep a listener from an earlier deleted item.
                holder.transparentView.setOnClickListener(null);
            }
            // Every view that reads a position tag gets it again on every bind, since a recycled
            // row holds the position of the item it showed before.
            holder.transparentView.setTag(R.id.position, position);

            Information information = item.information;
            if (information != null) {
                holder.titleView.setText(information.nickName);
                // The content text is the theme label built from themeContentName followed by the
                // clue's own text, appended to the same view.
                holder.contentView.setText(buildThemeLabelContentText(item.themeContentName));
                holder.contentView.append(information.contentText);
                // This untagged setTag and the keyed R.id.position tag below are stored
                // separately, so setting one does not overwrite the other.
                holder.contentView.setTag(item);
                // Shows the resubmit date, not a first publish date, in the "yyyy-MM-dd HH:mm"
                // pattern.
                holder.publishTimeView.setText(DateFormatter.format(information.reSubmitDate, "yyyy-MM-dd HH:mm"));
                // Colour and label both come from the state together with the reSubmit flag, so
                // the same state can look different for a resubmitted clue.
                holder.statusView.setBackgroundColor(ActivityCompat.getColor(getActivity(),
                        Information.getStateColorRes(information.state, information.reSubmit)));
                holder.statusView.setText(Information.getStateStringRes(information.state, information.reSubmit));
                holder.officialCommentView.setText(getString(R.string.offical_reply_num, information.stepNum));
                holder.commentNumView.setText(getString(R.string.comment_num, information.commentNum));
                holder.praiseNumView.setText(getString(R.string.praise_num, information.praiseNum));
            }
            holder.rootView.setTag(R.id.position, position);
            holder.rootView.setOnClickListener(onItemClickListener);
            holder.contentView.setTag(R.id.position, position);
            holder.contentView.setOnClickListener(onItemClickListener);
            holder.officialCommentView.setTag(R.id.position, position);
            holder.officialCommentView.setOnClickListener(onItemClickListener);

            holder.operationButtonView.setTag(R.id.position, position);
            holder.operationButtonView.setOnClickListener(concernClickListener);

            holder.praiseNumView.setTag(R.id.position, position);
            holder.praiseNumView.setOnClickListener(praiseClickListener);

            holder.commentNumView.setTag(R.id.position, position);
            holder.commentNumView.setOnClickListener(commentClickListener);

            if (item.publishUserHeaderUrl != null) {
                holder.userHeadView.setImageUri(item.publishUserHeaderUrl);
            } else {
                holder.userHeadView.setImageResource(R.drawable.icon_default_user_head);
            }

            // The verified icon first follows the publisher's certifiedType stored on the item.
            if (item.certifiedType > 0) {
                holder.vIconView.setVisibility(View.VISIBLE);
            } else {
                holder.vIconView.setVisibility(View.GONE);
            }

            // In listType 2 this replaces the per-item result with the signed-in user's
            // certifiedType, so every row in that list shows the same icon state.
            if (listType == 2) {
                if (user.getCertifiedType() > 0) {
                    holder.vIconView.setVisibility(View.VISIBLE);
                } else {
                    holder.vIconView.setVisibility(View.GONE);
                }
            }

            // A null list and an empty list are treated alike and hide the whole image strip.
            if (item.imgAttachFiles != null && item.imgAttachFiles.size() != 0) {
                holder.imageLayoutView.setVisibility(View.VISIBLE);
                // All three thumbnails are reset to INVISIBLE before the loop, so a recycled row
                // cannot show an old image, and empty slots keep their space in the layout. With
                // two attachments, slots 1 and 2 become visible and slot 3 stays invisible.
                holder.image1View.setVisibility(View.INVISIBLE);
                holder.image2View.setVisibility(View.INVISIBLE);
                holder.image3View.setVisibility(View.INVISIBLE);
                for (int i = 0; i < item.imgAttachFiles.size(); i++) {
                    AttachFile attachFile = item.imgAttachFiles.get(i);
                    if (0 == i) {
                        holder.image1View.setVisibility(View.VISIBLE);
                        // The ImageTag keeps the whole item and this slot's index, so a tap can
                        // preview every attachment starting from the one tapped.
                        holder.image1View.setTag(R.id.index, new ImageTag(item, 0));
                        holder.image1View.setImageUri(attachFile.thumbnailImgUrl);
                        holder.image1View.setOnClickListener(imageClickListener);
                    } else if (1 == i) {
                        holder.image2View.setVisibility(View.VISIBLE);
                        holder.image2View.setTag(R.id.index, new ImageTag(item, 1));
                        holder.image2View.setImageUri(attachFile.thumbnailImgUrl);
                        holder.image2View.setOnClickListener(imageClickListener);
                    } else if (2 == i) {
                        holder.image3View.setVisibility(View.VISIBLE);
                        holder.image3View.setTag(R.id.index, new ImageTag(item, 2));
                        holder.image3View.setImageUri(attachFile.thumbnailImgUrl);
                        holder.image3View.setOnClickListener(imageClickListener);
                        // Only three thumbnails fit in the row, so the loop stops after filling
                        // the third one even if more attachments exist.
                        break;
                    }
                }
            } else {
                holder.imageLayoutView.setVisibility(View.GONE);
            }
            // Only the first voice attachment is offered; its AttachFile is stored as the button's
            // untagged tag for voiceClickListener to read.
            if (item.voiceAttachFiles != null && item.voiceAttachFiles.size() > 0) {
                holder.voiceButtonView.setVisibility(View.VISIBLE);
                holder.voiceButtonView.setTag(item.voiceAttachFiles.get(0));
                holder.voiceButtonView.setOnClickListener(voiceClickListener);
            } else {
                holder.voiceButtonView.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Opens the detail screen the same way as a row click, but with the fifth argument true,
         * and it always logs its own analytics event first.
         */
        private View.OnClickListener commentClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.onEvent(getActivity(), "EVENT_CLUE_LIST_CLICK_COMMENT");
                if (user.checkLogin(getActivity())) {
                    int pos = (Integer) v.getTag(R.id.position);
                    InformationVo item = adapter.getItem(pos);
                    // No null check on the item here, unlike the row click listener.
                    ClueDetailActivity.launch(getActivity(), null, String.valueOf(item.information.id),
                            listType == 2, true, 0, 0);
                }
            }
        };

        private View.OnClickListener praiseClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.onEvent(getActivity(), "EVENT_CLUE_LIST_CLICK_PRAISE");
                if (user.checkLogin(getActivity())) {
                    int pos = (Integer) v.getTag(R.id.position);
                    final InformationVo item = adapter.getItem(pos);
                    // A praise is sent only while praiseState is 0; once it is set, a tap only
                    // shows the already-praised toast.
                    if (item.praiseState == 0) {
                        praise(item);
                    } else {
                        ToastUtil.showToast(getActivity(), R.string.praise_already);
                    }
                }
            }
        };

        private View.OnClickListener voiceClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AttachFile attachFile = (AttachFile) v.getTag();
                // Nothing plays when the attachment or its file name is missing.
                if (attachFile != null && attachFile.physicsFullFileName != null) {
                    // Depends on the voice button being a LinearLayout whose first child is the
                    // ImageView that shows the playing animation.
                    ImageView imageView = (ImageView) ((LinearLayout) v).getChildAt(0);
                    playVoice(attachFile, imageView);
                }
            }
        };

        private View.OnClickListener imageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageTag imageTag = (ImageTag) v.getTag(R.id.index);
                // Collects the full-size file names of all image attachments, not just the three
                // thumbnails, so with five images a tap on the second thumbnail opens a preview of
                // all five starting at index 1.
                ArrayList<String> urls = new ArrayList<>(imageTag.item.imgAttachFiles.size());
                for (AttachFile attachFile : imageTag.item.imgAttachFiles) {
                    urls.add(attachFile.physicsFullFileName);
                }
                PhotoPreviewActivity.startPreview(getActivity(), urls, imageTag.position);
            }
        };

        private View.OnClickListener concernClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int pos = (Integer) v.getTag(R.id.position);
                final InformationVo item = adapter.getItem(pos);
                if (item != null) {
                    Analytics.onEvent(getActivity(), "EVENT_CLUE_LIST_OPERATION");
                    // The dialog reports results through this listener, which updates the row
                    // locally instead of reloading the page.
                    ClueOperationDialog dialog = new ClueOperationDialog(getActivity(), item, new ClueOperationDialog.OperationListener() {
                        @Override
                        public void onStateChanged(int position) {
                            // The row is removed only while the fragment is still attached, but
                            // the success toast below is shown in both cases.
                            if (isAdded()) {
                                adapter.getItems().remove(item);
                                adapter.notifyDataSetChanged();
                                // When the last row goes, listType 2 shows the no-data panel, and
                                // any other list shows the adapter's own empty message and hides
                                // the panel.
                                if (adapter.getCount() == 0) {
                                    if (listType == 2) {
                                        linNoData.setVisibility(View.VISIBLE);
                                    } else {
                                        adapter.showEmptyStatus(R.string.no_data_center);
                                        linNoData.setVisibility(View.GONE);
                                    }
                                }
                            }
                            ToastUtil.showToast(getActivity(), R.string.delete_success);
                        }

                        @Override
                        public void onConcernChanged(boolean concerned) {
                            if (concerned) {
                                // The concern count is changed by one on the client so the row
                                // updates at once, without waiting for a reload.
                                item.concernState = 1;
                                item.information.concernNum += 1;
                            } else {
                                item.concernState = 0;
                                item.information.concernNum -= 1;
                                // Removing a concern also drops the row from listType 3, since
                                // that list only holds concerned items.
                                if (listType == 3) {
                                    adapter.getItems().remove(item);
                                }
                            }
                            adapter.notifyDataSetChanged();
                            if (isAdded()) {
                                if (concerned) {
                                    ToastUtil.showToast(getActivity(), R.string.concern_success);
                                } else {
                                    ToastUtil.showToast(getActivity(), R.string.cancel_concern_success);
                                }
                            }

                        }
                    });
                    dialog.setMessage("EVENT_CLUE_LIST_ATTENTION");
                    dialog.show();
                }
            }
        };

        private View.OnClickListener deleteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap is swallowed when the user is not logged in.
                if (user.checkLogin(getActivity())) {
                    int pos = (Integer) v.getTag(R.id.position);
                    final InformationVo item = adapter.getItem(pos);
                    // The reminder toast is always shown, while deleteConcern acts only in
                    // listType 3, so in other lists the tap only shows the toast.
                    ToastUtil.showToast(getActivity(), R.string.info_deleted_remind);
                    deleteConcern(item);
                }
            }
        };

        /**
         * Sends the praise, and on success marks the item praised and adds one to its count
         * locally, so the row does not need a fresh fetch.
         */
        private void praise(final InformationVo item) {
            ClueApi.addPraise(getActivity(), item.information.id, user.getId(), new GatewayCallback<BooleanResponse>() {
                @Override
                public void handleResponse(BooleanResponse praiseResponse) {
                    // A response that arrives after the host is finishing is ignored, so no toast
                    // or row update touches a closing screen.
                    if (!isFinishing()) {
                        // Success needs both the response status and a true module value;
                        // otherwise the server's own error message is shown.
                        if (praiseResponse.isSuccess() && praiseResponse.response.getModule()) {
                            item.praiseState = 1;
                            item.information.praiseNum = item.information.praiseNum + 1;
                            if (isAdded()) {
                                adapter.notifyDataSetChanged();
                                ToastUtil.showToast(getActivity(), R.string.praise_success);
                            }
                        } else {
                            ToastUtil.showToast(getActivity(), praiseResponse.getErrorMessage());
                        }
                    }
                }

                @Override
                public void onError(ApiException error) {
                    // The network check picks the message: with no connection a fixed unavailable
                    // notice, otherwise the error's description.
                    if (!NetworkUtil.isNetworkAvailable(getActivity())) {
                        ToastUtil.showToast(getActivity(), R.string.errcode_network_unavailable);
                    } else {
                        ToastUtil.showToast(getActivity(), error.getDescription());
                    }
                }
            });
        }

        /**
         * Child views of one row, looked up once at inflation and stored as the row's tag.
         */
        class ViewHolder {
            public View rootView;
            public View transparentView;
            public RemoteCircleImageView userHeadView;
            public ImageView vIconView;
            public TextView titleView;
            public TextView contentView;
            public TextView publishTimeView;
            public TextView statusView;
            public TextView officialCommentView;
            public TextView commentNumView;
            public TextView praiseNumView;
            public View operationButtonView;
            public View voiceButtonView;
            public LinearLayout imageLayoutView;
            public RemoteImageView image1View;
            public RemoteImageView image2View;
            public RemoteImageView image3View;
        }

        /**
         * Ties a thumbnail to its item and to the index of its image in that item's
         * imgAttachFiles, which becomes the preview start position.
         */
        class ImageTag {
            public ImageTag(InformationVo item, int position) {
                this.item = item;
                this.position = position;
            }

            final InformationVo item;
            final int position;
        }
    }

    /**
     * Shared by the Stats handler and deleteClickListener; it only sends a request in listType 3
     * and does nothing in other lists.
     */
    private void deleteConcern(final InformationVo item) {
        if (listType == 3) {
            ClueApi.updateConcern(getActivity(), item.information.id, user.getId(), new GatewayCallback<BooleanResponse>() {
                @Override
                public void handleResponse(BooleanResponse booleanResponse) {
                    if (!isFinishing()) {
                        // The row is removed only after the server confirms; on failure it stays
                        // and the error message is shown.
                        if (booleanResponse.isSuccess() && booleanResponse.response.getModule()) {
                            adapter.getItems().remove(item);
                            adapter.notifyDataSetChanged();
                        } else {
                            ToastUtil.showToast(getActivity(), booleanResponse.getErrorMessage());
                        }
                    }
                }

                @Override
                public void onError(ApiException error) {
                    if (!NetworkUtil.isNetworkAvailable(getActivity())) {
                        ToastUtil.showToast(getActivity(), R.string.errcode_network_unavailable);
                    } else {
                        ToastUtil.showToast(getActivity(), error.getDescription());
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any voice note when the fragment pauses; the player is kept so the next playVoice
        // can release it.
        if (remoteSoundPlayer != null) {
            remoteSoundPlayer.stop();
        }
    }

    private void playVoice(final AttachFile attachFile, final ImageView imageView) {
        // The previous player is stopped and released first, so at most one voice note plays and
        // its resources are freed before a new one is made.
        if (remoteSoundPlayer != null) {
            remoteSoundPlayer.stop();
            remoteSoundPlayer.release();
        }
        remoteSoundPlayer = new VoicePlayer(attachFile.physicsFullFileName);
        remoteSoundPlayer.setListener(new VoicePlayer.RemoteSoundPlayerListener() {
            @Override
            public void onStart(String url) {
                // Resets the icon to its still image when playback starts and again on error.
                imageView.setImageResource(R.drawable.icon_thread_voice_reply_curve_one);
            }

            @Override
            public void onPlay(String url, String resDirPath) {
                // The animation is started only when playback is reported, so the icon moves only
                // while sound is actually playing.
                AnimationDrawable drawable = (AnimationDrawable) getResources().getDrawable(R.drawable.voice_btn_play_anim);
                if (drawable != null) {
                    imageView.setImageDrawable(drawable);
                    drawable.start();
                }
            }

            @Override
            public void onError(String url) {
                imageView.setImageResource(R.drawable.icon_thread_voice_reply_curve_one);
            }
        });
        remoteSoundPlayer.play();
    }
}
