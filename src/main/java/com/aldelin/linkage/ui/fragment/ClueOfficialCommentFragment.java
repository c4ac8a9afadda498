/*
 * Shows a clue's handling timeline as an expandable list inside a ClueDetailActivity, with a
 * header for the official reply and a star rating and a footer that starts a repeat report. On
 * creation it reads the clue id from its arguments, builds the list once and fetches up to three
 * step sets: index 0 is the main set and indexes 1 and 2 are later sets. The adapter lays groups
 * out with the third set first, then the second, then the main set, and maps each flat group
 * position back to its set. Header visibility and a posted EventBus Flag both follow from the
 * newest set's state, its reply text, whether the signed-in user published the clue, and whether
 * the main set already has a score. Inner steps for groups in state 3 are fetched on demand and
 * cached by group position, with a loading map blocking repeat requests.
 */
package com.aldelin.linkage.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.aldelin.linkage.App;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.InformationStep;
import com.aldelin.linkage.api.entity.InformationStepVo;
import com.aldelin.linkage.api.entity.InformationVo;
import com.aldelin.linkage.api.entity.InnerStepVo;
import com.aldelin.linkage.api.entity.StepAttachFiles;
import com.aldelin.linkage.api.response.BooleanResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.InformationStepListResponse;
import com.aldelin.linkage.api.response.InnerStepListResponse;
import com.aldelin.linkage.event.Flag;
import com.aldelin.linkage.ui.activity.ClueDetailActivity;
import com.aldelin.linkage.ui.activity.RepeatClueActivity;
import com.aldelin.linkage.util.CollectionUtil;
import com.aldelin.linkage.util.ToastUtil;
import com.aldelin.linkage.widget.CollapsibleTextView;
import com.aldelin.linkage.widget.RemoteImageView;
import com.aldelin.linkage.widget.ScrollHelper;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.util.NetworkUtil;
import com.aldelin.mobilelibrary.util.StringUtil;
import com.aldelin.photopicker.PhotoPreviewActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Several methods cast getActivity() to ClueDetailActivity, so the fragment must be hosted there;
 * the list view, adapter and loaded step sets are kept as fields and survive view recreation.
 */
public class ClueOfficialCommentFragment extends ScrollableFragment implements View.OnClickListener,
        ExpandableListView.OnGroupClickListener, ScrollHelper.ScrollableViewProvider {
    private View mOfficeReplyLayout;
    private View mEvaluateLayout;
    private ExpandableListView mListView;
    private TextView mSubmit;
    private RatingBar mRatingBar;
    private View mRepeatView;
    private CollapsibleTextView mOfficeReply;
    private TextView mShowAll;
    private TextView mScoreHeader;

    /**
     * The main step set, taken from index 0 of the loaded list; null until the first successful
     * load, and every non-null later set implies this one is set too.
     */
    private InformationStepVo mInformationStepVo;
    /**
     * The set from index 1 of the loaded list; stays null when the list has a single entry.
     */
    private InformationStepVo mInformationStepVoSp1;
    /**
     * The set from index 2 of the loaded list; while it is null the repeat-report footer can still
     * be offered.
     */
    private InformationStepVo mInformationStepVoSp2;

    private StepAdapter mAdapter;
    /**
     * Inner steps keyed by flat group position rather than by step id, so an entry belongs to
     * whatever step sits at that position in the adapter's layout.
     */
    private HashMap<Integer, ArrayList<InnerStepVo>> mCache = new HashMap<>();
    /**
     * A key present here means an inner-step request for that group position is in flight; it is
     * removed when the response or error arrives while the activity is alive.
     */
    private HashMap<Integer, Boolean> mCacheLoading = new HashMap<>();

    /**
     * Filled from the "clue_id" argument in onCreate and sent as a string to every API call.
     */
    private long clueId;

    /**
     * 重复上报的footer view
     */
    private View createFooter(LayoutInflater inflater) {
        // Inflated without a parent; the repeat layout is kept in a field so refreshView can show
        // or hide it, and taps on the repeat button reach this fragment's onClick.
        View footer = inflater.inflate(R.layout.layout_clue_repeat, null);
        mRepeatView = footer.findViewById(R.id.clue_repeat_layout);
        footer.findViewById(R.id.clue_repeat).setOnClickListener(this);
        return footer;
    }

    /**
     * 加载信息步骤列表
     */
    private void loadStepData() {
        // Fetches all step sets for the clue; the callback fills the three set fields and then
        // refreshes header, flag and list together.
        ClueApi.loadInformationSteps(getActivity(), String.valueOf(clueId),
                new GatewayCallback<InformationStepListResponse>() {
                    @Override
                    public void handleResponse(InformationStepListResponse response) {
                        // The response can arrive after the fragment left its activity, so nothing
                        // touches views once the activity is gone or finishing.
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        if (response.isSuccess()) {
                            ArrayList<InformationStepVo> list = response.response.getModule();
                            // A null or empty list leaves the fields and views as they were.
                            if (list != null && !CollectionUtil.isEmpty(list)) {
                                int size = list.size();
                                // Index 0 is always the main set; indexes 1 and 2 are read only
                                // when present, e.g. a list of two fills the main set and the
                                // second set and leaves the third untouched.
                                mInformationStepVo = list.get(0);
                                if (size > 1) {
                                    mInformationStepVoSp1 = list.get(1);
                                }
                                if (size > 2) {
                                    mInformationStepVoSp2 = list.get(2);
                                }
                                // Order matters: both calls read the fields just assigned, and the
                                // adapter is notified last so the group count reflects all three
                                // sets.
                                postScoreStatus();
                                refreshView();
                                mAdapter.notifyDataSetChanged();
                            }
                        } else {
                            ToastUtil.showToast(getActivity(), response.getErrorMessage());
                        }
                    }

                    @Override
                    public void onError(ApiException error) {
                        super.onError(error);
                        // The base handler runs first; the toast is shown only while the activity
                        // is still alive.
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        ToastUtil.showToast(getActivity(), error.getDescription());
                    }
                });
    }

    /**
     * The only place that stores "clue_id", which onCreate reads back, so the fragment must be
     * created through here.
     */
    public static ClueOfficialCommentFragment newInstance(long clueId) {
        ClueOfficialCommentFragment fragment = new ClueOfficialCommentFragment();
        Bundle data = new Bundle();
        data.putLong("clue_id", clueId);
        fragment.setArguments(data);
        return fragment;
    }

    /**
     * Posts a Flag whose enabled value says whether rating is open; a Flag is posted on every
     * call, so subscribers always receive the current answer.
     */
    private void postScoreStatus() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // Throws ClassCastException if the host is not a ClueDetailActivity.
        InformationVo clue = ((ClueDetailActivity) getActivity()).getClue();
        // The newest set is the third if present, else the second, else the main one; e.g. with
        // the second set loaded and the third null, the second is used.
        InformationStepVo latest = mInformationStepVoSp2 == null ?
                (mInformationStepVoSp1 == null ? mInformationStepVo : mInformationStepVoSp1)
                : mInformationStepVoSp2;
        // Rating is open only when the newest set's informationState is 2, the clue is known, its
        // publishUserId as a string equals the current user's id, and the main set's score is
        // still 0; a non-null latest guarantees the main set is loaded.
        if (latest != null && (latest.informationState == 2)
                && clue != null
                && String.valueOf(clue.information.publishUserId).equals(App.getInstance().getUser().getId())
                && mInformationStepVo.score == 0) {
            Flag flag = new Flag();
            flag.enabled = true;
            EventBus.getDefault().post(flag);
        } else {
            Flag flag = new Flag();
            flag.enabled = false;
            EventBus.getDefault().post(flag);
        }
    }

    /**
     * Sets header and footer visibility from the loaded sets; called after each load and each time
     * the view is created.
     */
    private void refreshView() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        InformationVo clue = ((ClueDetailActivity) getActivity()).getClue();
        InformationStepVo latest = mInformationStepVoSp2 == null ?
                (mInformationStepVoSp1 == null ? mInformationStepVo : mInformationStepVoSp1)
                : mInformationStepVoSp2;
        // Before any set loads, the reply, rating and repeat areas are all hidden.
        if (latest == null) {
            mOfficeReplyLayout.setVisibility(View.GONE);
            mEvaluateLayout.setVisibility(View.GONE);
            mRepeatView.setVisibility(View.GONE);
        } else {
            // A non-zero score on the main set wins over every other case: the bar shows that
            // score read-only and submit and repeat are hidden.
            if (mInformationStepVo.score != 0) {
                mEvaluateLayout.setVisibility(View.VISIBLE);
                mRepeatView.setVisibility(View.GONE);
                mSubmit.setVisibility(View.GONE);
                mRatingBar.setRating(mInformationStepVo.score);
                mRatingBar.setIsIndicator(true);
                mScoreHeader.setText(R.string.already_score);
            } else if (latest.informationState == 2
                    && clue != null
                    && String.valueOf(clue.information.publishUserId).equals(App.getInstance().getUser().getId())) {
                // Same condition as in postScoreStatus with no score yet, so rating and submit are
                // shown; the repeat footer appears only while the third set is absent, so once
                // three sets exist it is hidden.
                mEvaluateLayout.setVisibility(View.VISIBLE);
                mSubmit.setVisibility(View.VISIBLE);
                if (mInformationStepVoSp2 == null) {
                    mRepeatView.setVisibility(View.VISIBLE);
                } else {
                    mRepeatView.setVisibility(View.GONE);
                }
            } else {
                // Any other state, or a clue published by someone else, hides rating and repeat.
                mEvaluateLayout.setVisibility(View.GONE);
                mRepeatView.setVisibility(View.GONE);
            }

            // The reply text always comes from the newest set, independent of which rating branch
            // ran above.
            String officialReply = latest.officialReply;
            if (!StringUtil.isEmpty(officialReply)) {
                mOfficeReplyLayout.setVisibility(View.VISIBLE);
                mOfficeReply.setText(officialReply);
            } else {
                mOfficeReplyLayout.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Sends the current rating truncated to an int, with the user id and clue id; onClick calls it
     * only after checking the rating is non-zero.
     */
    private void scroe() {
        ClueApi.updateInformationScore(getActivity(), App.getInstance().getUser().getId(),
                String.valueOf(clueId),
                (int) mRatingBar.getRating(), new GatewayCallback<BooleanResponse>() {
                    @Override
                    public void handleResponse(BooleanResponse response) {
                        // Success needs both a successful response and a true module value;
                        // anything else shows the server's error message.
                        if (response.isSuccess() && response.response.getModule()) {
                            if (mInformationStepVo != null) {
                                // Keeping the score locally makes later refreshView calls take the
                                // already-scored branch without reloading.
                                mInformationStepVo.score = (long) mRatingBar.getRating();
                            }
                            ToastUtil.showToast(getActivity(), R.string.success_score);
                            // A disabled Flag tells subscribers rating is closed now that a score
                            // exists.
                            Flag flag = new Flag();
                            flag.enabled = false;
                            EventBus.getDefault().post(flag);
                            mOfficeReplyLayout.setVisibility(View.GONE);
                            mEvaluateLayout.setVisibility(View.VISIBLE);
                            // Shows the saved score read-only, matching the already-scored branch
                            // of refreshView.
                            mRatingBar.setRating(mInformationStepVo.score);
                            mRatingBar.setIsIndicator(true);
                            mScoreHeader.setText(R.string.already_score);
                            mSubmit.setVisibility(View.GONE);
                        } else {
                            ToastUtil.showToast(getActivity(), response.getErrorMessage());
                        }
                    }

                    @Override
                    public void onError(ApiException error) {
                        super.onError(error);
                        ToastUtil.showToast(getActivity(), error.getDescription());
                    }
                });
    }

    /**
     * Only groups whose step state is 3 have inner steps; other states ignore the call.
     */
    private void showInnerStep(final int groupPosition) {
        InformationStep group = (InformationStep) mAdapter.getGroup(groupPosition);
        if (group.state == 3) {
            // A cached group expands at once without any request.
            if (mCache.containsKey(groupPosition)) {
                mListView.expandGroup(groupPosition);
            } else if (!mCacheLoading.containsKey(groupPosition)) {
                // The marker is set before the network check so a second tap while loading sends
                // no second request.
                mCacheLoading.put(groupPosition, true);
                if (NetworkUtil.isNetworkAvailable(getActivity())) {
                    ClueApi.loadStepInner(getActivity(), String.valueOf(group.id),
                            new GatewayCallback<InnerStepListResponse>() {
                                @Override
                                public void handleResponse(InnerStepListResponse response) {
                                    if (getActivity() == null || getActivity().isFinishing()) {
                                        return;
                                    }
                                    // The loading marker is cleared for both success and failure
                                    // responses, allowing another try.
                                    mCacheLoading.remove(groupPosition);
                                    if (response.isSuccess()) {
                                        ArrayList<InnerStepVo> data = response.response.getModule();
                                        // Null data is not cached, so the next tap requests again.
                                        if (data != null) {
                                            // The cache is filled and the adapter notified before
                                            // expanding, so getChildrenCount already reports the
                                            // new rows when the group opens.
                                            mCache.put(groupPosition, data);
                                            mAdapter.notifyDataSetChanged();
                                            mListView.expandGroup(groupPosition);
                                        }
                                    } else {
                                        ToastUtil.showToast(getActivity(), response.getErrorMessage());
                                    }
                                }

                                @Override
                                public void onError(ApiException error) {
                                    super.onError(error);
                                    // The marker is cleared only while the activity is alive,
                                    // together with the error toast.
                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        mCacheLoading.remove(groupPosition);
                                        ToastUtil.showToast(getActivity(), error.getDescription());
                                    }
                                }
                            });
                } else {
                    ToastUtil.showToast(getActivity(), R.string.errcode_network_unavailable);
                }
            }
        }
    }

    /**
     * Looks up the header views into fields that refreshView, scroe and the rating listener later
     * use, so it must run before any of them.
     */
    public View createHeader(LayoutInflater inflater) {
        View header = inflater.inflate(R.layout.layout_clue_score, null);
        mOfficeReplyLayout = header.findViewById(R.id.clue_office_reply_layout);
        mEvaluateLayout = header.findViewById(R.id.clue_evaluate_layout);
        mSubmit = (TextView) header.findViewById(R.id.clue_evaluate_submit);
        mScoreHeader = (TextView) header.findViewById(R.id.clue_evaluate_header);
        mSubmit.setOnClickListener(this);
        mRatingBar = (RatingBar) header.findViewById(R.id.clue_evaluate_ratingbar);
        //设置星级监听
        mRatingBar.setOnRatingBarChangeListener(new RatingChangeListener());
        mOfficeReply = (CollapsibleTextView) header.findViewById(R.id.clue_office_reply);
        mShowAll = (TextView) header.findViewById(R.id.clue_show_all);
        // Ties mShowAll to the collapsible reply as its toggle, with one label for the collapsed
        // state and one for the expanded state.
        mOfficeReply.bindToggle(mShowAll, "查看全部", "收起");
        return header;
    }

    @Override
    public View getScrollableView() {
        return mListView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clue_evaluate_submit:
                // The rating is truncated, so half a star counts as 0 and shows a prompt instead
                // of sending a score.
                int rating = (int) mRatingBar.getRating();
                if (rating == 0) {
                    ToastUtil.showToast(getActivity(), R.string.toast_mark);
                    return;
                }
                scroe();
                break;
            case R.id.clue_repeat:
                // Passes the clue and the second value the host returns to the repeat-report
                // screen.
                ClueDetailActivity activity = (ClueDetailActivity) getActivity();
                RepeatClueActivity.launch(getActivity(), activity.getClue(), activity.getClueSp1());
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Relies on arguments set by newInstance; without them getArguments returns null and this
        // line throws.
        clueId = arguments.getLong("clue_id");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The list, header, footer and adapter are built only on the first call; header and footer
        // are added before the adapter is set.
        if (mListView == null) {
            mListView = new ExpandableListView(getActivity());
            mListView.setDivider(null);
            mListView.setSelector(R.drawable.transparent);
            mListView.setGroupIndicator(null);
            mListView.addHeaderView(createHeader(inflater));
            mListView.addFooterView(createFooter(inflater));
            mAdapter = new StepAdapter();
            mListView.setAdapter(mAdapter);
            mListView.setOnGroupClickListener(this);
        } else {
            // On later calls the kept list is detached from its old parent, since a view cannot be
            // added to a second parent.
            if (mListView.getParent() != null) {
                ((ViewGroup) mListView.getParent()).removeView(mListView);
            }
        }
        // Rebinds header, flag and list from fields that survived view recreation before deciding
        // whether to load.
        postScoreStatus();
        refreshView();
        mAdapter.notifyDataSetChanged();
        // Loads only when no main set exists yet and the network is up; otherwise the kept data is
        // shown as is.
        if (mInformationStepVo == null && NetworkUtil.isNetworkAvailable(getContext())) {
            loadStepData();
        }
        return mListView;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        return true;
    }

    /**
     * Flattens the three sets into one group list: third set first, then second, then main. E.g.
     * with 2, 3 and 4 steps, positions 0–1 are the third set, 2–4 the second and 5–8 the main one,
     * for 9 groups.
     */
    public class StepAdapter extends BaseExpandableListAdapter implements View.OnClickListener {
        private int getMainStepCount() {
            return mInformationStepVo == null ? 0 : mInformationStepVo.informationSteps.size();
        }

        private int getSp1StepCount() {
            return mInformationStepVoSp1 == null ? 0 : mInformationStepVoSp1.informationSteps.size();
        }

        private int getSp2StepCount() {
            return mInformationStepVoSp2 == null ? 0 : mInformationStepVoSp2.informationSteps.size();
        }

        /**
         * With the counts 2, 3, 4: position 3 fails 2 > 3, then 3 > 1 holds, so the second set;
         * position 6 fails both checks and falls to the main set.
         */
        public InformationStepVo getStepVoForGroup(int groupPosition) {
            int sc2 = getSp2StepCount();
            if (sc2 > groupPosition) {
                return mInformationStepVoSp2;
            }
            int sc1 = getSp1StepCount();
            if (sc1 > groupPosition - sc2) {
                return mInformationStepVoSp1;
            }
            return mInformationStepVo;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Only reached for groups with a cache entry, since getChildrenCount reports 0
            // children otherwise.
            return mCache.get(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            ChildViewHolder holder;
            // Views are looked up once per inflated row and reused through the holder on recycled
            // rows.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_information_inner_step, null);
                holder = new ChildViewHolder();
                holder.timePointHeader = convertView.findViewById(R.id.time_point_header);
                holder.timePoint = (ImageView) convertView.findViewById(R.id.time_point);
                holder.progress = (TextView) convertView.findViewById(R.id.progress);
                holder.bubble = (TextView) convertView.findViewById(R.id.bubble);
                holder.imageLine = convertView.findViewById(R.id.image_line);
                holder.attachFile = (LinearLayout) convertView.findViewById(R.id.attach_file);
                // One image slot per child of the attach layout, so the layout fixes how many
                // thumbnails fit.
                holder.images = new RemoteImageView[holder.attachFile.getChildCount()];
                for (int i = 0; i < holder.images.length; i++) {
                    holder.images[i] = (RemoteImageView) holder.attachFile.getChildAt(i);
                    // Giving each slot this id routes its taps to the child-image branch of the
                    // adapter's onClick.
                    holder.images[i].setId(R.id.child_image);
                }
                holder.time = (TextView) convertView.findViewById(R.id.time);
                holder.divider = convertView.findViewById(R.id.divider);
                convertView.setTag(holder);
            } else {
                holder = ((ChildViewHolder) convertView.getTag());
            }
            InformationStepVo root = getStepVoForGroup(groupPosition);
            InnerStepVo vo = (InnerStepVo) getChild(groupPosition, childPosition);
            holder.progress.setText(vo.innerStep.description);
            holder.progress.setTextColor(ActivityCompat.getColor(getActivity(), R.color.blue));
            // createDate holds epoch milliseconds as text, formatted in the device's default time
            // zone; non-numeric text makes Long.parseLong throw.
            if (!TextUtils.isEmpty(vo.innerStep.createDate)) {
                holder.time.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        .format(new Date(Long.parseLong(vo.innerStep.createDate))));
            }
            // Reset first because rows are recycled and may still show a previous step's
            // attachments.
            holder.imageLine.setVisibility(View.GONE);
            holder.attachFile.setVisibility(View.GONE);
            // Opinion and attachments appear only when the owning set's opinionSwit is 1 and the
            // opinion is non-empty.
            if (root.opinionSwit == 1 && !TextUtils.isEmpty(vo.innerStep.opinion)) {
                holder.bubble.setVisibility(View.VISIBLE);
                holder.bubble.setText(vo.innerStep.opinion);
                List<StepAttachFiles> attachFiles = vo.stepAttachFiles;
                if (!CollectionUtil.isEmpty(attachFiles)) {
                    holder.attachFile.setVisibility(View.VISIBLE);
                    holder.imageLine.setVisibility(View.VISIBLE);
                    int length = attachFiles.size();
                    for (int i = 0; i < holder.images.length; i++) {
                        RemoteImageView imageView = holder.images[i];
                        // Unused slots become INVISIBLE and keep their space; with 2 files and 3
                        // slots, the third slot is blank.
                        if (i < length) {
                            StepAttachFiles file = attachFiles.get(i);
                            imageView.setVisibility(View.VISIBLE);
                            imageView.setImageUri(file.thumbnailImgUrl);
                            // Group position, child position and slot index are tagged so onClick
                            // can find the cached inner step and the image to open.
                            imageView.setTag(R.id.group_position, groupPosition);
                            imageView.setTag(R.id.child_position, childPosition);
                            imageView.setTag(R.id.index, i);
                            imageView.setOnClickListener(this);
                        } else {
                            imageView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            } else {
                holder.bubble.setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Zero until the inner steps for this position are cached.
            return mCache.containsKey(groupPosition) ? mCache.get(groupPosition).size() : 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            Object object;
            int sc2 = getSp2StepCount();
            if (sc2 > groupPosition) {
                object = mInformationStepVoSp2.informationSteps.get(groupPosition);
            } else {
                int sc1 = getSp1StepCount();
                if (sc1 > groupPosition - sc2) {
                    object = mInformationStepVoSp1.informationSteps.get(groupPosition - sc2);
                } else {
                    object = mInformationStepVo.informationSteps.get(groupPosition - sc1 - sc2);
                }
            }
            return object;
        }

        @Override
        public int getGroupCount() {
            // The flat layout is the three set sizes added together; unloaded sets count as 0.
            return getMainStepCount() + getSp1StepCount() + getSp2StepCount();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Child rows are not selectable; their images take taps through their own listeners.
            return false;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            GroupViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_information_step, null);
                holder = new GroupViewHolder();
                holder.timePointHeader = convertView.findViewById(R.id.time_point_header);
                holder.timePoint = (ImageView) convertView.findViewById(R.id.time_point);
                holder.progress = (TextView) convertView.findViewById(R.id.progress);
                holder.close = (TextView) convertView.findViewById(R.id.close);
                holder.bubble = (TextView) convertView.findViewById(R.id.bubble);
                holder.imageLine = convertView.findViewById(R.id.image_line);
                holder.attachFile = (LinearLayout) convertView.findViewById(R.id.attach_file);
                holder.images = new RemoteImageView[holder.attachFile.getChildCount()];
                for (int i = 0; i < holder.images.length; i++) {
                    holder.images[i] = (RemoteImageView) holder.attachFile.getChildAt(i);
                    // Giving each slot this id routes its taps to the group-image branch of
                    // onClick.
                    holder.images[i].setId(R.id.image);
                }
                holder.time = (TextView) convertView.findViewById(R.id.time);
                holder.org = (TextView) convertView.findViewById(R.id.org);
                holder.officialReply = (TextView) convertView.findViewById(R.id.officialreply);
                holder.divider = convertView.findViewById(R.id.divider);
                holder.officeReplyLayout = convertView.findViewById(R.id.clue_office_reply_layout);
                holder.officeReply = (CollapsibleTextView) convertView.findViewById(R.id.clue_office_reply);
                holder.showAll = (TextView) convertView.findViewById(R.id.clue_show_all);
                holder.officeReply.bindToggle(holder.showAll, "查看全部", "收起");
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }
            // rc2, rc and dc are the third, second and main set sizes that locate set boundaries
            // below.
            InformationStepVo root = getStepVoForGroup(groupPosition);
            InformationStep step = (InformationStep) getGroup(groupPosition);
            int dc = getMainStepCount();
            int rc = getSp1StepCount();
            int rc2 = getSp2StepCount();
            if (step.orgName != null) {
                holder.org.setVisibility(View.VISIBLE);
                holder.org.setText(step.orgName);
            } else {
                holder.org.setVisibility(View.GONE);
            }

            if (groupPosition == 0 && !TextUtils.isEmpty(root.officialReply)) {
                holder.officeReplyLayout.setVisibility(View.VISIBLE);
                holder.officeReply.setText(root.officialReply);
            } else {
                holder.officeReplyLayout.setVisibility(View.GONE);
            }

            // For state 3 createDate is parsed without a null check, so such steps must carry a
            // date; other states skip formatting when it is null.
            if (step.state == 3) {
                holder.time.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        .format(new Date(Long.parseLong(step.createDate))));
            } else {
                if (step.createDate != null) {
                    holder.time.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                            .format(new Date(Long.parseLong(step.createDate))));
                }
            }
            /**
             * 设置回复箭头和文本内容显示
             */
            holder.officeReplyLayout.setVisibility(View.GONE);
            // Each known state gets a fixed icon, label and color; only state 2 uses the selected
            // icon and theme color.
            if (step.state == 2) {
                holder.timePoint.setImageResource(R.drawable.timeline_select);
                holder.progress.setText("办结");
                holder.progress.setTextColor(ActivityCompat.getColor(getActivity(), R.color.theme_color));
            } else if (step.state == 1 || step.state == 5) {
                holder.timePoint.setImageResource(R.drawable.timeline_normal);
                holder.progress.setText("受理");
                holder.progress.setTextColor(ActivityCompat.getColor(getActivity(), R.color.text_color_primary));
            } else if (step.state == 6) {
                holder.timePoint.setImageResource(R.drawable.timeline_normal);
                holder.progress.setText("退回");
                holder.progress.setTextColor(ActivityCompat.getColor(getActivity(), R.color.text_color_primary));
            } else if (step.state == 3) {
                holder.timePoint.setImageResource(R.drawable.timeline_normal);
                holder.progress.setText("办理");
                holder.progress.setTextColor(ActivityCompat.getColor(getActivity(), R.color.text_color_primary));
            } else {
                holder.timePoint.setImageResource(R.drawable.timeline_normal);
                // Positions at or past rc + rc2 are in the main set and get one label, earlier
                // ones are in later sets and get another; e.g. with rc 3 and rc2 2, positions 5
                // and up.
                if (groupPosition >= rc + rc2) {//主信息/首次办理
                    holder.progress.setText("新增");
                    holder.progress.setTextColor(ActivityCompat.getColor(getActivity(), R.color.text_color_primary));
                } else {
                    holder.progress.setText("重新提交");
                    holder.progress.setTextColor(ActivityCompat.getColor(getActivity(), R.color.text_offical_reply));
                }
            }
            // This is the step's own officialreply field, separate from the set-level
            // officialReply used by the header.
            if (step.officialreply != null) {
                holder.officialReply.setVisibility(View.VISIBLE);
                holder.officialReply.setText("官方回复: " + step.officialreply);
            } else {
                holder.officialReply.setVisibility(View.GONE);
            }

            // The connector above the dot is hidden for each set's first group; with rc2 2 and rc
            // 3 that is positions 0, 2 and 5, and with rc2 0 the first two checks coincide.
            if (groupPosition == 0 || groupPosition == rc2 || groupPosition == rc + rc2) {
                holder.timePointHeader.setVisibility(View.INVISIBLE);
            } else {
                holder.timePointHeader.setVisibility(View.VISIBLE);
            }

            // The divider is hidden after each set's last group; with counts 2, 3, 4 that is
            // positions 1, 4 and 8, and a zero count gives −1, which matches no position.
            if (groupPosition == rc2 - 1 || groupPosition == rc + rc2 - 1 || groupPosition == dc + rc + rc2 - 1) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }

            // Reset before binding because rows are recycled.
            holder.imageLine.setVisibility(View.GONE);
            holder.attachFile.setVisibility(View.GONE);
            if (step.state == 2 || step.state == 3) {
                holder.bubble.setVisibility(View.VISIBLE);
                holder.bubble.setText(step.replyContent);
                holder.bubble.setVisibility(View.GONE);
                List<StepAttachFiles> attachFiles = step.stepAttachFiles;
                if (!CollectionUtil.isEmpty(attachFiles)) {
                    if ((step.state == 2 || step.state == 3)) {
                        holder.attachFile.setVisibility(View.VISIBLE);
                        holder.imageLine.setVisibility(View.GONE);
                        int length = attachFiles.size();
                        // Same slot filling as child rows; only thumbnails are set here, full-size
                        // paths are gathered on tap.
                        for (int i = 0; i < holder.images.length; i++) {
                            RemoteImageView imageView = holder.images[i];
                            if (i < length) {
                                StepAttachFiles file = attachFiles.get(i);
                                imageView.setVisibility(View.VISIBLE);
                                imageView.setImageUri(file.thumbnailImgUrl);
                                imageView.setTag(R.id.position, groupPosition);
                                imageView.setTag(R.id.index, i);
                                imageView.setOnClickListener(this);
                            } else {
                                imageView.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
            } else {
                holder.bubble.setVisibility(View.GONE);
            }

            if (step.state == 3) {
                holder.close.setVisibility(View.VISIBLE);
                // The tag carries the group position that onClick reads to expand or collapse.
                holder.close.setTag(R.id.position, groupPosition);
                holder.close.setOnClickListener(this);
                if (isExpanded) {
                    holder.close.setText("收起");
                    holder.close.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.officereply_icon_open, 0);
                } else {
                    holder.close.setText("展开");
                    holder.close.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.officereply_icon_close, 0);
                }
            } else {
                holder.close.setVisibility(View.GONE);
            }
            // The expand toggle is always hidden
            holder.close.setVisibility(View.GONE);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // Dispatches on the ids given to views in getGroupView and getChildView.
            switch (v.getId()) {
                case R.id.image:
                    // Builds the full-size path list from every attachment of the tapped step and
                    // opens the preview at the tapped slot index.
                    InformationStep group = (InformationStep) getGroup((Integer) v.getTag(R.id.position));
                    List<StepAttachFiles> stepAttachFiles = group.stepAttachFiles;
                    ArrayList<String> urls = new ArrayList<>(group.stepAttachFiles.size());
                    for (StepAttachFiles file : stepAttachFiles) {
                        urls.add(file.physicsFullFileName);
                    }
                    PhotoPreviewActivity.startPreview(getActivity(),
                            urls,
                            (Integer) v.getTag(R.id.index));
                    break;
                case R.id.close:
                    // Collapses an open group; a closed one goes through showInnerStep, which may
                    // load and cache first.
                    int position = (Integer) v.getTag(R.id.position);
                    boolean expanded = mListView.isGroupExpanded(position);
                    if (expanded) {
                        mListView.collapseGroup(position);
                    } else {
                        showInnerStep(position);
                    }
                    break;
                case R.id.child_image:
                    // Finds the cached inner step from the two position tags and previews all its
                    // attachments starting at the tapped slot.
                    InnerStepVo qq = (InnerStepVo) mCache
                            .get((Integer) v.getTag(R.id.group_position))
                            .get((Integer) v.getTag(R.id.child_position));
                    ArrayList<String> qqs = new ArrayList<>(qq.stepAttachFiles.size());
                    for (StepAttachFiles file : qq.stepAttachFiles) {
                        qqs.add(file.physicsFullFileName);
                    }
                    PhotoPreviewActivity.startPreview(getActivity(),
                            qqs,
                            (Integer) v.getTag(R.id.index));
                    break;
            }
        }
    }

    /**
     * Holds the looked-up views of a group row so recycled rows skip findViewById.
     */
    private class GroupViewHolder {
        View timePointHeader;
        ImageView timePoint;
        TextView progress;
        TextView close;
        TextView bubble;
        View imageLine;
        LinearLayout attachFile;
        RemoteImageView[] images;
        TextView time;
        TextView org;//主题，部门名称
        TextView officialReply;
        View divider;
        View officeReplyLayout;
        CollapsibleTextView officeReply;
        TextView showAll;
    }

    /**
     * Holds the looked-up views of an inner-step row for reuse across recycled rows.
     */
    private class ChildViewHolder {
        View timePointHeader;
        ImageView timePoint;
        TextView progress;
        TextView bubble;
        View imageLine;
        LinearLayout attachFile;
        RemoteImageView[] images;
        TextView time;
        View divider;
    }

    /**
     * Swaps the submit button's background by rating: a truncated score of 0 gets one drawable and
     * any higher score another, e.g. 0.5 counts as 0.
     */
    class RatingChangeListener implements RatingBar.OnRatingBarChangeListener {

        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            // fromUser is ignored, so ratings set in code by refreshView and scroe also change the
            // background.
            int score = (int) ratingBar.getRating();
            if (score == 0) {
                mSubmit.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_submit_divider));
                return;
            } else {
                mSubmit.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_submit_theme));
            }

        }
    }

}
