/*
 * Shows a paged, pull-to-refresh list of topics whose source depends on listType: the public list
 * filtered by department and theme, the user's own topics, or the topics the user follows.
 * initAdapter builds TopicAdapter once and points its page requests at loadPageData, which picks
 * one of three ClueApi loaders; their callbacks go through onDataSuccess or onDataError, which
 * either replace the rows on refresh or append the next page. The adapter's TopicVo rows are
 * shared state: click listeners, API callbacks and EventBus subscribers change them in place or
 * remove them, then call notifyDataSetChanged to redraw. EventBus registration spans onCreate to
 * onDestroy, so Timer, TopicHolder and Stats events can refresh the list, sync counters or drop
 * rows.
 */
package com.aldelin.linkage.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldelin.linkage.Analytics;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.AttachFile;
import com.aldelin.linkage.api.entity.Topic;
import com.aldelin.linkage.api.entity.TopicVo;
import com.aldelin.linkage.api.response.BooleanResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.TopicPageResponse;
import com.aldelin.linkage.dialog.ClueOperationDialog;
import com.aldelin.linkage.event.Stats;
import com.aldelin.linkage.event.Timer;
import com.aldelin.linkage.event.TopicHolder;
import com.aldelin.linkage.ui.activity.TopicCommentActivity;
import com.aldelin.linkage.util.CollectionUtil;
import com.aldelin.linkage.util.ToastUtil;
import com.aldelin.linkage.widget.RemoteCircleImageView;
import com.aldelin.linkage.widget.RemoteImageView;
import com.aldelin.linkage.widget.TextViewFixTouchConsume;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.util.DateFormatter;
import com.aldelin.mobilelibrary.util.NetworkUtil;
import com.aldelin.mobilelibrary.util.StringUtil;
import com.aldelin.mobilelibrary.widget.list.PtrLazyAdapter;
import com.aldelin.mobilelibrary.widget.list.PtrLazyListView;
import com.aldelin.photopicker.PhotoPreviewActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Uses user, listType, themeId, themeName, departmentNo, layoutInflater and ptrLazyListView from
 * SquareBaseListFragment, since none of them is declared in this class.
 */
public class TopicListFragment extends SquareBaseListFragment {
    /**
     * Stays null until initAdapter runs, which is why each EventBus handler checks it before use.
     */
    private TopicAdapter adapter;

    /**
     * Opens the comment screen for a tapped row after the login check; the fourth argument is true
     * only when listType is 2, and both trailing arguments are passed as 0L.
     */
    private View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // If checkLogin returns false, nothing is opened from this listener.
            if (user.checkLogin(getActivity())) {
                TopicVo topicVo = (TopicVo) view.getTag();
                if (topicVo != null) {
                    // Reads the id through casualTalk, so a row whose casualTalk is null would
                    // throw here.
                    TopicCommentActivity.start(getActivity(), null,
                            topicVo.casualTalk.id, listType == 2, 0L, 0L);
                }
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here, paired with the unregister in onDestroy, means events can arrive
        // before initAdapter has created the adapter.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy stops any further event delivery to a fragment that
        // is being torn down.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Binds TopicVo rows to item_topic views; paging, page counts and load-failure states are
     * delegated to PtrLazyAdapter through the calls made from the fragment.
     */
    public class TopicAdapter extends PtrLazyAdapter<TopicVo> {
        /**
         * One builder serves every row: getView clears it, fills it and passes it to setText, so
         * its contents only hold the most recently bound row.
         */
        private SpannableStringBuilder contentBuilder = new SpannableStringBuilder();

        /**
         * Sends a praise only when praiseState is 0; for any other state it just shows the
         * already-praised toast, so a topic is never praised twice from this list.
         */
        private View.OnClickListener praiseClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (user.checkLogin(getActivity())) {
                    TopicVo topic = (TopicVo) view.getTag();
                    if (topic.praiseState == 0) {
                        praiseTopic(topic);
                    } else {
                        ToastUtil.showToast(getActivity(), R.string.praise_already);
                    }
                }
            }
        };

        /**
         * Attached only to the overlay of rows whose delState is 1; the toast is shown before
         * deleteConcern runs, and deleteConcern sends nothing unless listType is 3.
         */
        private View.OnClickListener deleteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (user.checkLogin(getActivity())) {
                    TopicVo topic = (TopicVo) view.getTag();
                    ToastUtil.showToast(getActivity(), R.string.info_deleted_remind);
                    deleteConcern(topic);
                }
            }
        };

        /**
         * Builds the full-size URL list from every image attachment, not only the three shown, and
         * opens the preview at the tapped position; for example five attachments and a tap on the
         * third thumbnail give a list of five names with index 2.
         */
        private View.OnClickListener imageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The ImageTag is stored under the key R.id.index, so the plain view tag stays
                // free.
                ImageTag tag = (ImageTag) view.getTag(R.id.index);
                ArrayList<String> listData = new ArrayList<>(tag.topic.imgAttachFiles.size());
                for (AttachFile f : tag.topic.imgAttachFiles) {
                    listData.add(f.physicsFullFileName);
                }
                PhotoPreviewActivity.startPreview(getActivity(), listData, tag.index);
            }
        };

        /**
         * Opens ClueOperationDialog for the row's topic; its two callbacks update this adapter
         * when the dialog reports a change.
         */
        private View.OnClickListener operationClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final TopicVo topic = (TopicVo) view.getTag();
                if (null != topic) {
                    Analytics.onEvent(getActivity(), "EVENT_TOPIC_LIST_OPERATION");
                    ClueOperationDialog dialog = new ClueOperationDialog(getActivity(), topic, new ClueOperationDialog.OperationListener() {
                        @Override
                        public void onStateChanged(int operationType) {
                            // Any state change removes the row, but only while the fragment is
                            // added; the toast is chosen only for operationType 1 (delete) or 2
                            // (update), and other values show none.
                            if (isAdded()) {
                                adapter.getItems().remove(topic);
                                adapter.notifyDataSetChanged();
                            }
                            if (operationType == 1) {
                                ToastUtil.showToast(getActivity(), R.string.delete_success);
                            } else if (operationType == 2) {
                                ToastUtil.showToast(getActivity(), R.string.update_success);
                            }
                        }

                        @Override
                        public void onConcernChanged(boolean operationResult) {
                            //concernState:0可以关注，1已关注
                            if (operationResult) {
                                topic.concernState = 1;
                                topic.casualTalk.concernNum = topic.casualTalk.concernNum + 1;
                            } else {
                                topic.concernState = 0;
                                topic.casualTalk.concernNum = topic.casualTalk.concernNum - 1;
                                // In list type 3 a row whose concern was cancelled is dropped,
                                // while other list types keep it with the updated count.
                                if (listType == 3) {
                                    adapter.getItems().remove(topic);
                                }
                            }

                            // Runs whether or not the fragment is added, while the toasts below
                            // are guarded by isAdded.
                            adapter.notifyDataSetChanged();
                            if (isAdded()) {
                                if (operationResult) {
                                    ToastUtil.showToast(getActivity(), R.string.concern_success);
                                } else {
                                    ToastUtil.showToast(getActivity(), R.string.cancel_concern_success);
                                }
                            }

                        }
                    });
                    // Passes an event name string to the dialog through setMessage.
                    dialog.setMessage("EVENT_TOPIC_LIST_ATTENTION");
                    dialog.show();
                }
            }
        };

        public TopicAdapter(Context context, PtrLazyListView listView) {
            super(context, listView);
        }

        /**
         * Pairs a topic with a thumbnail position so one shared imageClickListener can tell which
         * image of which row was tapped.
         */
        class ImageTag {
            final TopicVo topic;
            final int index;

            public ImageTag(TopicVo topic, int index) {
                this.topic = topic;
                this.index = index;
            }
        }

        /**
         * Uses the view-holder pattern: views are looked up only when a new row is inflated, and
         * every listener and tag is reset on each bind because recycled views keep values from
         * their previous row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Inflated with a null parent, so the inflated root is not attached to the list
                // here.
                convertView = TopicListFragment.this.layoutInflater.inflate(R.layout.item_topic, null);
                holder = new ViewHolder();
                holder.stickIcon = (ImageView) convertView.findViewById(R.id.iv_stick);
                holder.rootView = convertView.findViewById(R.id.root_view);
                holder.transparentView = convertView.findViewById(R.id.transparent);
                holder.userHead = (RemoteCircleImageView) convertView.findViewById(R.id.user_head);
                holder.verifiedIcon = (ImageView) convertView.findViewById(R.id.v_icon);
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.contentView = (TextViewFixTouchConsume) convertView.findViewById(R.id.content);
                holder.publishTimeView = (TextView) convertView.findViewById(R.id.publish_time);
                holder.commentNumView = (TextView) convertView.findViewById(R.id.comment_num);
                holder.praiseNumView = (TextView) convertView.findViewById(R.id.praise_num);
                holder.operationButton = (ImageView) convertView.findViewById(R.id.operation_button);
                holder.imageLayout = (LinearLayout) convertView.findViewById(R.id.image_layout);
                holder.image1View = (RemoteImageView) convertView.findViewById(R.id.image_1);
                holder.image2View = (RemoteImageView) convertView.findViewById(R.id.image_2);
                holder.image3View = (RemoteImageView) convertView.findViewById(R.id.image_3);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            TopicVo topicVo = getItem(position);
            // A deleted topic (delState 1) gets a visible overlay that takes taps for
            // deleteClickListener; otherwise the overlay is hidden and its listener cleared so a
            // recycled row does not keep the old handler.
            if (topicVo.casualTalk.delState == 1) {
                holder.transparentView.setVisibility(View.VISIBLE);
                holder.transparentView.setOnClickListener(deleteClickListener);
            } else {
                holder.transparentView.setVisibility(View.GONE);
                holder.transparentView.setOnClickListener(null);
            }
            holder.transparentView.setTag(topicVo);

            holder.rootView.setTag(topicVo);
            holder.rootView.setOnClickListener(onItemClickListener);

            holder.operationButton.setTag(topicVo);
            holder.operationButton.setOnClickListener(operationClickListener);

            Topic topic = topicVo.casualTalk;
            if (topic != null) {
                // The pin icon shows only in list type 1 and only when topState is the string "1";
                // an empty or null topState hides it.
                if (!StringUtil.isEmpty(topic.topState) && topic.topState.equals("1") && listType == 1) {
                    holder.stickIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.stickIcon.setVisibility(View.GONE);
                }

                holder.titleView.setText(topic.nickName);
                // The content is the theme label built from themeContentName followed by the topic
                // text, both in the shared builder.
                contentBuilder.clear();
                contentBuilder.append(buildThemeLabelContentText(topic.themeContentName));
                contentBuilder.append(topic.contentText);
                com.keyboard.d.d.setText(getActivity(), holder.contentView, contentBuilder);
                holder.contentView.setText(contentBuilder);
                holder.contentView.setTag(topicVo);
                holder.contentView.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());
                // publishDate is held as a string and parsed with Long.parseLong, which throws
                // NumberFormatException on a null or non-numeric value, before DateFormatter
                // formats it with this pattern.
                holder.publishTimeView.setText(DateFormatter.format(Long.parseLong(topic.publishDate), "yyyy-MM-dd HH:mm"));
                holder.commentNumView.setText(String.valueOf(topic.commentNum));
                holder.praiseNumView.setText(String.valueOf(topic.praiseNum));
            }

            // Icons are set outside the null check on casualTalk and read commentNum and
            // praiseState straight from the row.
            setCommentIcon(holder.commentNumView, topicVo.casualTalk.commentNum);
            setPraiseIcon(holder.praiseNumView, topicVo.praiseState);

            holder.praiseNumView.setTag(topicVo);
            holder.praiseNumView.setOnClickListener(praiseClickListener);

            if (topicVo.publishUserHeaderUrl != null) {
                holder.userHead.setImageUri(topicVo.publishUserHeaderUrl);
            } else {
                holder.userHead.setImageResource(R.drawable.icon_default_user_head);
            }

            // The verified badge follows the row's certifiedType, visible for any value above
            // zero.
            if (topicVo.certifiedType > 0) {
                holder.verifiedIcon.setVisibility(View.VISIBLE);
            } else {
                holder.verifiedIcon.setVisibility(View.GONE);
            }

            // In list type 2 the badge is set again from the signed-in user's certifiedType,
            // overriding the per-row value above.
            if (listType == 2) {// 我的话题。
                //是否是认证用户
                if (user.getCertifiedType() > 0) {
                    holder.verifiedIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.verifiedIcon.setVisibility(View.GONE);
                }
            }

            // Shows up to three thumbnails: all three are first reset to INVISIBLE so a recycled
            // row shows no stale image, and the loop breaks after the third; with two attachments,
            // image1 and image2 show and image3 stays invisible but still takes up its space.
            if (topicVo.imgAttachFiles != null && topicVo.imgAttachFiles.size() != 0) {
                holder.imageLayout.setVisibility(View.VISIBLE);
                holder.image1View.setVisibility(View.INVISIBLE);
                holder.image2View.setVisibility(View.INVISIBLE);
                holder.image3View.setVisibility(View.INVISIBLE);
                for (int i = 0; i < topicVo.imgAttachFiles.size(); i++) {
                    AttachFile file = topicVo.imgAttachFiles.get(i);
                    if (i == 0) {
                        holder.image1View.setVisibility(View.VISIBLE);
                        holder.image1View.setTag(R.id.index, new ImageTag(topicVo, 0));
                        holder.image1View.setImageUri(file.thumbnailImgUrl);
                        holder.image1View.setOnClickListener(imageClickListener);
                    } else if (i == 1) {
                        holder.image2View.setVisibility(View.VISIBLE);
                        holder.image2View.setTag(R.id.index, new ImageTag(topicVo, 1));
                        holder.image2View.setImageUri(file.thumbnailImgUrl);
                        holder.image2View.setOnClickListener(imageClickListener);
                    } else if (i == 2) {
                        holder.image3View.setVisibility(View.VISIBLE);
                        holder.image3View.setTag(R.id.index, new ImageTag(topicVo, 2));
                        holder.image3View.setImageUri(file.thumbnailImgUrl);
                        holder.image3View.setOnClickListener(imageClickListener);
                        break;
                    }
                }
            } else {
                holder.imageLayout.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Caches the views found in a row so recycled rows skip the findViewById lookups.
         */
        class ViewHolder {
            public ImageView stickIcon;
            public View rootView;
            public View transparentView;
            public RemoteCircleImageView userHead;
            public ImageView verifiedIcon;
            public TextView titleView;
            public TextViewFixTouchConsume contentView;
            public TextView publishTimeView;
            public TextView commentNumView;
            public TextView praiseNumView;
            public ImageView operationButton;
            public LinearLayout imageLayout;
            public RemoteImageView image1View;
            public RemoteImageView image2View;
            public RemoteImageView image3View;
        }

        /**
         * Sends the praise for the current user; on success the callback sets praiseState to 1 and
         * adds one to praiseNum locally instead of reloading the list.
         */
        private void praiseTopic(final TopicVo topic) {
            ClueApi.addCasualTalkPraise(getActivity(), topic.casualTalk.id, user.getId(),
                    new GatewayCallback<BooleanResponse>() {
                        @Override
                        public void onError(ApiException e) {
                            // On failure the message depends on connectivity: a fixed
                            // network-unavailable string when offline, otherwise the exception's
                            // description.
                            if (!NetworkUtil.isNetworkAvailable(getActivity())) {
                                ToastUtil.showToast(getActivity(), R.string.errcode_network_unavailable);
                            } else {
                                ToastUtil.showToast(getActivity(), e.getDescription());
                            }
                        }

                        @Override
                        public void handleResponse(BooleanResponse response) {
                            // Skips the update once isFinishing() reports true; a successful
                            // response still needs getModule() to be true before the topic is
                            // marked praised.
                            if (!isFinishing()) {
                                if (response.isSuccess() && response.response.getModule()) {
                                    topic.praiseState = 1;
                                    topic.casualTalk.praiseNum = topic.casualTalk.praiseNum + 1;
                                    if (isAdded()) {
                                        adapter.notifyDataSetChanged();
                                        ToastUtil.showToast(getActivity(), R.string.praise_success);
                                    }
                                } else {
                                    ToastUtil.showToast(getActivity(), response.getErrorMessage());
                                }
                            }
                        }
                    });
        }
    }


    /**
     * 从关注列表中移除话题
     */
    private void deleteConcern(TopicVo cu) {
        // Sends the concern update only for list type 3; for any other list type this method does
        // nothing and the row stays, and on success the row is removed locally with no toast.
        if (listType == 3) {
            ClueApi.updateCasualTalkConcern(getActivity(),
                    cu.casualTalk.id, user.getId(),
                    new GatewayCallback<BooleanResponse>() {
                        @Override
                        public void onError(ApiException e) {
                            if (!NetworkUtil.isNetworkAvailable(getActivity())) {
                                ToastUtil.showToast(getActivity(), R.string.errcode_network_unavailable);
                            } else {
                                ToastUtil.showToast(getActivity(), e.getDescription());
                            }
                        }

                        @Override
                        public void handleResponse(BooleanResponse response) {

                            if (!isFinishing()) {
                                // The row is removed only when both the response and its module
                                // report success; otherwise the server's error message is shown
                                // and the row stays.
                                if (response.isSuccess() && response.response.getModule()) {
                                    adapter.getItems().remove(cu);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    ToastUtil.showToast(getActivity(), response.getErrorMessage());
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Picks the loader that matches listType; a value matching none of the three cases loads
     * nothing, so neither the success nor the error handler runs.
     */
    private void loadPageData(int pageIndex, int pageSize, final boolean isRefresh) {
        switch (listType) {
            case LIST_TYPE_PUBLIC:
                loadPublicTopicList(pageIndex, pageSize, isRefresh);
                break;
            case LIST_TYPE_MINE:
                loadMyTopicList(pageIndex, pageSize, isRefresh);
                break;
            case LIST_TYPE_MY_CONCERT:
                loadMyConcernTopicList(pageIndex, pageSize, isRefresh);
                break;
        }
    }

    /**
     * Only the public list is filtered by departmentNo and themeId, and only this loader passes
     * the user id.
     */
    private void loadPublicTopicList(final int pageIndex, int pageSize, final boolean isRefresh) {
        ClueApi.loadCasualTalks(null,
                user.getId(), departmentNo, themeId,
                pageIndex, pageSize,
                new GatewayCallback<TopicPageResponse>() {
                    @Override
                    public void handleResponse(TopicPageResponse response) {
                        onDataSuccess(response, isRefresh);
                    }

                    @Override
                    public void onError(ApiException error) {
                        onDataError(isRefresh);
                    }
                });
    }

    /**
     * Fetches the signed-in user's own topics; no user id is passed.
     */
    private void loadMyTopicList(final int pageIndex, final int pageSize, final boolean isRefresh) {
        ClueApi.loadUserCasualTalks(null,
                pageIndex, pageSize,
                new GatewayCallback<TopicPageResponse>() {
                    @Override
                    public void handleResponse(TopicPageResponse response) {
                        onDataSuccess(response, isRefresh);
                    }

                    @Override
                    public void onError(ApiException error) {
                        onDataError(isRefresh);
                    }
                });
    }

    /**
     * Page index and size are cast to long here, unlike in the other two loaders.
     */
    private void loadMyConcernTopicList(final int pageIndex, final int pageSize, final boolean isRefresh) {
        ClueApi.loadUserCasualTalkConcerns(null, (long) pageIndex,
                (long) pageSize,
                new GatewayCallback<TopicPageResponse>() {
                    @Override
                    public void handleResponse(TopicPageResponse response) {
                        onDataSuccess(response, isRefresh);
                    }

                    @Override
                    public void onError(ApiException error) {
                        onDataError(isRefresh);
                    }
                });
    }

    /**
     * A failed refresh shows the adapter's reload prompt, while a failed next-page load is
     * reported through onLoadFailed.
     */
    private void onDataError(boolean isRefresh) {
        if (isRefresh) {
            adapter.showReloadPrompt();
        } else {
            adapter.onLoadFailed();
        }
    }

    /**
     * The module's total goes to setTotalPages; its rows either replace the list on refresh or are
     * appended for a next page, and an unsuccessful response is handled as an error.
     */
    private void onDataSuccess(TopicPageResponse response, boolean isRefresh) {
        if (response.isSuccess()) {
            adapter.setTotalPages(response.response.getModule().total);
            if (isRefresh) {
                adapter.refreshData(response.response.getModule().rows);
            } else {
                adapter.onDataLoaded(response.response.getModule().rows);
            }
        } else {
            onDataError(isRefresh);
        }
    }

    /**
     * Builds the adapter only on the first call, so later calls leave the existing rows and loader
     * in place.
     */
    @Override
    protected void initAdapter() {
        if (adapter == null) {
            adapter = new TopicAdapter(getActivity(), ptrLazyListView);
            // Each request to the server asks for pages of ten topics.
            adapter.setPageSize(10);
            // requestPage is wired to a refresh that replaces the rows, and onLoadPage to a load
            // that appends them.
            adapter.setPageLoader(new PtrLazyAdapter.PtrPageRequestListener() {
                @Override
                public void requestPage(int pageNumber, int pageSize) {
                    loadPageData(pageNumber, pageSize, true);
                }

                @Override
                public void onLoadPage(int pageNumber, int pageSize) {
                    loadPageData(pageNumber, pageSize, false);
                }
            });
            ptrLazyListView.setAdapter(adapter);
            // The page loader is set before refresh() so any page request it makes reaches
            // loadPageData.
            adapter.refresh();
        }
    }

    @Override
    public void onClick(View v) {}

    @Subscribe
    public void onEventMainThread(Timer event) {
        // Refreshes when the theme name is "最新", when this is list type 2, or when the event's
        // themeId, as a string, equals themeId; any other theme ignores the event.
        if (adapter != null && ("最新".equals(themeName) || listType == 2 || String.valueOf(event.themeId).equals(themeId))) {
            adapter.refresh();
        }
    }

    /**
     * Finds every row whose casualTalk id matches the event topic and copies its counters and both
     * states into it; the loop does not break, so each match is updated and topicVo keeps the last
     * one.
     */
    @Subscribe
    public void onEventMainThread(TopicHolder event) {
        if (adapter != null) {
            List<TopicVo> list = adapter.getItems();
            TopicVo topicVo = null;
            if (list != null) {
                for (TopicVo c : list) {
                    if (c.casualTalk.id == event.topic.casualTalk.id) {
                        c.casualTalk.praiseNum = event.topic.casualTalk.praiseNum;
                        c.casualTalk.commentNum = event.topic.casualTalk.commentNum;
                        c.casualTalk.concernNum = event.topic.casualTalk.concernNum;
                        c.concernState = event.topic.concernState;
                        c.praiseState = event.topic.praiseState;
                        c.casualTalk.views = event.topic.casualTalk.views;
                        topicVo = c;
                    }
                }
                // In list type 3 a topic whose concernState has become 0 no longer belongs in the
                // list, so that row is dropped.
                if (listType == 3 && event.topic.concernState == 0 && topicVo != null) {
                    adapter.getItems().remove(topicVo);
                }
                // Redraws even when no row matched, as long as the item list exists.
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Subscribe
    public void onEventMainThread(Stats event) {
        // Only events whose infoType is 5 are handled, and the item is found by comparing each
        // casualTalk id with the event's informationId. The first match wins.
        if (5 == event.infoType && adapter != null) {
            List<TopicVo> cus = adapter.getItems();
            if (!CollectionUtil.isEmpty(cus)) {
                TopicVo tv = null;
                for (TopicVo c : cus) {
                    if (c.casualTalk.id == event.informationId) {
                        tv = c;
                        break;
                    }
                }

                if (tv != null) {
                    // In list type 3 removal goes through deleteConcern, which removes the row
                    // only after the server call succeeds; other list types remove it locally at
                    // once.
                    if (listType == 3) {// 取消关注。
                        deleteConcern(tv);
                    } else {
                        adapter.getItems().remove(tv);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
