/*
 * Shows the area's company phone numbers grouped by category in an expandable list, and lets the
 * user call one. When the view is built, updateData requests the first 100 entries for the current
 * area's department. Its callback passes the rows to fillData, which replaces the contents of the
 * shared mPhoneGroup list and switches between the list and the centered empty view. The adapter
 * reads mPhoneGroup directly for every group and child. Tapping a child stores it in mPhone and
 * shows a shared action sheet; that sheet's call button, handled by mOnClickListener, dials the
 * stored number.
 */
package com.aldelin.linkage.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldelin.linkage.App;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.CategoryPhoneEntity;
import com.aldelin.linkage.api.entity.CommonPhone;
import com.aldelin.linkage.api.response.CategoryPhonePageResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.util.CollectionUtil;
import com.aldelin.linkage.util.ToastUtil;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.widget.ActionSheetDialog;
import com.aldelin.mobilelibrary.widget.ActionSheetHelper;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

public class PhonesFragment extends Fragment {

    private ExpandableListView mListView;

    private PhonesExpandableAdapter mAdapter;

    private PtrFrameLayout mPtrFrame;
    /**
     * Categories backing the adapter; each category's companyPhones are its child rows.
     */
    private ArrayList<CategoryPhoneEntity> mPhoneGroup;
    /**
     * Empty-state text, shown instead of the list when the result is empty or the request fails.
     */
    private TextView mCenter;
    /**
     * Child last tapped; the call button reads it and the cancel button clears it.
     */
    private CommonPhone mPhone;
    private TextView mCallPhone;
    /**
     * Built on the first child tap and reused afterwards, so its views and listeners are wired
     * only once.
     */
    private ActionSheetDialog operationDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept across view re-creation because the fragment instance survives; each successful
        // load replaces its contents.
        mPhoneGroup = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vContent = inflater.inflate(R.layout.fragment_phone_list, null);
        mPtrFrame = (PtrClassicFrameLayout) vContent.findViewById(R.id.ptr_frame);
        mListView = (ExpandableListView) vContent.findViewById(R.id.ptr_list_view);
        mCenter = (TextView) vContent.findViewById(R.id.tv_center);
        // Starts the load before the list is configured; the rows arrive later through the
        // callback into fillData.
        updateData();

        // Removes the default expand arrow, since group rows draw their own indicator in
        // getGroupView.
        mListView.setGroupIndicator(null);
        mListView.setDivider(null);
        mListView.setSelector(android.R.color.transparent);
        mAdapter = new PhonesExpandableAdapter();
        mListView.setAdapter(mAdapter);
        // Starts the pull-to-refresh header animation when the screen opens.
        mPtrFrame.autoRefresh(true);

        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Ends the refresh at once without reloading; data is fetched only by updateData.
                mPtrFrame.refreshComplete();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Allows a pull only when the list content is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The group and child positions index straight into mPhoneGroup, the same data the
                // adapter displays.
                mPhone = mPhoneGroup.get(groupPosition).companyPhones.get(childPosition);
                if (operationDialog == null) {
                    // Reuses the comment-operation layout: its reply row becomes the call button
                    // and its delete row is hidden.
                    View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_my_comment_operation, null);
                    mCallPhone = (TextView) contentView.findViewById(R.id.reply_comment);
                    contentView.findViewById(R.id.reply_comment).setOnClickListener(mOnClickListener);
                    contentView.findViewById(R.id.delete_comment).setVisibility(View.GONE);
                    contentView.findViewById(R.id.cancel).setOnClickListener(mOnClickListener);
                    operationDialog = ActionSheetHelper.createActionSheet(getActivity(), contentView);
                }
                // Set on every tap because one dialog serves all children.
                mCallPhone.setText(mPhone.telePhone);
                operationDialog.show();
                // Returning true marks the click as handled.
                return true;
            }
        });
        return vContent;
    }

    public void updateData() {
        // Requests page 1 with size 100, so at most the first 100 entries are loaded; the
        // department number comes from the app's current area.
        ClueApi.loadCompanyPhones(getActivity(), App.getInstance().getAreaEntity().departmentNo, 1L, 100L, new GatewayCallback<CategoryPhonePageResponse>() {
            @Override
            public void handleResponse(CategoryPhonePageResponse response) {
                if (response.isSuccess()) {
                    fillData(response.response.getModule().rows);
                } else {
                    ToastUtil.showToast(getActivity(), response.getErrorMessage());
                }
            }

            @Override
            public void onError(ApiException e) {
                super.onError(e);
                ToastUtil.showToast(getActivity(), e.getDescription());
                // A failed request hides the list and shows the empty view, the same state an
                // empty result produces.
                mPtrFrame.setVisibility(View.GONE);
                mCenter.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * A null or empty result shows the empty view; otherwise the rows replace the current
     * categories.
     */
    private void fillData(List<CategoryPhoneEntity> entity) {
        if (!CollectionUtil.isEmpty(entity)) {
            // Clearing before adding means a repeated load replaces the categories instead of
            // duplicating them.
            mPhoneGroup.clear();
            mPhoneGroup.addAll(entity);
            mPtrFrame.setVisibility(View.VISIBLE);
            mCenter.setVisibility(View.GONE);
            // Makes the list re-query group and child counts from mPhoneGroup.
            mAdapter.notifyDataSetChanged();
        } else {
            mPtrFrame.setVisibility(View.GONE);
            mCenter.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads mPhoneGroup live: groups are categories, children are their companyPhones, and each id
     * equals its position.
     */
    public class PhonesExpandableAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            // mPhoneGroup is created in onCreate, so the null branch gives an empty list only
            // before that.
            return mPhoneGroup == null ? 0 : mPhoneGroup.size();
        }

        @Override
        public int getChildrenCount(int arg0) {
            return mPhoneGroup == null ? 0 : mPhoneGroup.get(arg0).companyPhones.size();
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mPhoneGroup.get(groupPosition).companyPhones.get(childPosition);
        }

        @Override
        public long getChildId(int arg0, int arg1) {
            return arg1;
        }

        @Override
        public View getChildView(int arg0, int arg1, boolean arg2, View convertView, ViewGroup arg4) {
            ChildViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.expand_child_item, null);
                holder = new ChildViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.expandable_text);
                convertView.setTag(holder);
            } else {
                holder = (ChildViewHolder) convertView.getTag();
            }
            // Child rows show only the company name; the number appears in the dialog.
            holder.text.setText(mPhoneGroup.get(arg0).companyPhones.get(arg1).companyName);
            return convertView;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mPhoneGroup.get(groupPosition);
        }

        @Override
        public long getGroupId(int arg0) {
            return arg0;
        }


        @Override
        public View getGroupView(int arg0, boolean arg1, View convertView, ViewGroup arg3) {
            GroupViewHolder groupHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.expandablelistview_board, null);
                groupHolder = new GroupViewHolder();
                groupHolder.indicator = (ImageView) convertView
                        .findViewById(R.id.expandable_img);
                groupHolder.title = (TextView) convertView
                        .findViewById(R.id.expandable_text);
                convertView.setTag(groupHolder);
            } else {
                groupHolder = (GroupViewHolder) convertView.getTag();
            }
            // arg1 is the expanded flag: the arrow points down when the group is open and right
            // when it is collapsed.
            if (arg1) {
                groupHolder.indicator.setImageResource(R.drawable.icon_expand_down);
            } else {
                groupHolder.indicator.setImageResource(R.drawable.icon_expand_right);
            }
            groupHolder.title.setText(mPhoneGroup.get(arg0).categoryName);
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int arg0, int arg1) {
            return true;
        }
    }


    private class GroupViewHolder {
        TextView title;
        ImageView indicator;
    }

    private class ChildViewHolder {
        TextView text;
    }


    /**
     * Shared by the dialog's cancel and call rows and dispatched by view id.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cancel:
                    // Cancel forgets the selection, so a later call cannot use it.
                    mPhone = null;
                    operationDialog.dismiss();
                    break;
                case R.id.reply_comment:
                    operationDialog.dismiss();
                    if (mPhone != null) {
                        // ACTION_CALL places the call directly instead of opening the dialer,
                        // which needs the call-phone permission.
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mPhone.telePhone));
                        startActivity(intent);
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
