/*
 * Shows a paged, pull-to-refresh list of weekly selections for the department of the current area.
 * The adapter asks for data through its request listener, and both callbacks go through
 * loadPageData to ClueApi.loadWeeklySelections. The response callback either gives the adapter the
 * total and the rows, or tells it that the request failed. Rows from a refresh replace the list,
 * while rows from a later page are appended. Tapping a row opens a detail screen picked by the
 * item's case type: "2" opens the HTML description view, "1" the link page, and "-1" the clue
 * detail by id. Any other case type does nothing.
 */
package com.aldelin.linkage.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.aldelin.linkage.App;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.WeeklySelection;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.WeeklySelectionPageResponse;
import com.aldelin.linkage.util.DateFormatUtil;
import com.aldelin.linkage.widget.RemoteImageView;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.widget.list.PtrLazyAdapter;
import com.aldelin.mobilelibrary.widget.list.PtrLazyListView;

public class ChoiceListActivity extends ActionBarActivity {
    private PtrLazyListView ptrLazyListView;
    private PtrLazyAdapter<WeeklySelection> adapter;
    private ViewHolder meHolder;
    long mInfoType = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_list);
        setTitle("特别关注");
        initView();
    }

    private void initView() {
        meHolder = new ViewHolder();
        ptrLazyListView = (PtrLazyListView) findViewById(R.id.ptr_lazy_list_view);
        adapter = new ChoiceListAdapter(this, ptrLazyListView);
        // Each request asks for 15 rows, so for example page 3 covers items 31 to 45.
        adapter.setPageSize(15);
        // The two callbacks differ only in the isRefresh flag. requestPage passes true, so its
        // rows replace the list. onLoadPage passes false, so its rows are added after the existing
        // ones.
        adapter.setRequestListener(new PtrLazyAdapter.PtrPageRequestListener() {
            @Override
            public void requestPage(int pageNo, int pageSize) {
                loadPageData(pageNo, pageSize, true);
            }

            @Override
            public void onLoadPage(int pageNo, int pageSize) {
                loadPageData(pageNo, pageSize, false);
            }
        });
        ptrLazyListView.setAdapter(adapter);
        adapter.refresh();
        ptrLazyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position indexes straight into the adapter's item list, and the case
                // type string then selects the screen; the two WebView screens receive the whole
                // item as the "data" extra.
                WeeklySelection data = adapter.getItems().get(position);
                if (data.getCaseType().equals("2")) {
                    Intent intent = new Intent(ChoiceListActivity.this, ChoiceImageDetailActivity.class);
                    intent.putExtra("data", data);
                    startActivity(intent);
                } else if (data.getCaseType().equals("1")) {
                    Intent intent = new Intent(ChoiceListActivity.this, ChoiceHtmlDetailActivity.class);
                    intent.putExtra("data", data);
                    startActivity(intent);
                } else if (data.getCaseType().equals("-1")) {
                    // Case "-1" passes only the item id, as a string, to
                    // ClueDetailActivity.launch.
                    ClueDetailActivity.launch(ChoiceListActivity.this, null, String.valueOf(data.getId()),
                            false, false, 0, 0);
                }


            }
        });
    }


    private void loadPageData(int pageNo, int pageSize, boolean isRefresh) {
        loadPublicPageData(pageNo, pageSize, isRefresh);
    }

    private void loadPublicPageData(final int pageNo, final int pageSize, final boolean isRefresh) {
        // The request is scoped by the current area's departmentNo together with the page number
        // and page size asked for by the adapter.
        ClueApi.loadWeeklySelections(this, App.getInstance().getAreaEntity().departmentNo,
                pageNo, pageSize, new GatewayCallback<WeeklySelectionPageResponse>() {
                    @Override
                    public void handleResponse(WeeklySelectionPageResponse response) {
                        // Responses that arrive while the activity is finishing are dropped, so
                        // the adapter is not updated.
                        if (!isFinishing()) {
                            if (response.isSuccess()) {
                                onDataSuccess(response, isRefresh);
                            } else {
                                // For a failure reported by the server, its message is shown first
                                // and then the same error path as an exception is taken.
                                toastIfResumed(response.getErrorMessage());
                                onDataError(isRefresh);
                            }
                        }
                    }

                    @Override
                    public void onError(ApiException e) {
                        // An API exception shows no message; it only ends the refresh or page load
                        // through onDataError.
                        onDataError(isRefresh);
                    }
                }
        );
    }

    /**
     * Keeps the adapter's state matching the request type: a failed refresh becomes the empty
     * state through onRefreshEmpty, and a failed page load is reported through onLoadFailed.
     */
    private void onDataError(boolean isRefresh) {
        if (isRefresh) {
            adapter.onRefreshEmpty();
        } else {
            adapter.onLoadFailed();
        }
    }

    private void onDataSuccess(WeeklySelectionPageResponse response, boolean isRefresh) {
        // Success is checked again here, so any unsuccessful response passed in still goes down
        // the error path.
        if (response.isSuccess()) {
            // The total from the response module is set before the rows are handed over, for both
            // a refresh and a page load.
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

    public class ChoiceListAdapter extends PtrLazyAdapter<WeeklySelection> {
        public ChoiceListAdapter(Context context, PtrLazyListView listView) {
            super(context, listView);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WeeklySelection weeklySelection = getItem(position);
            ViewHolder viewHolder = null;
            // A row view is reused only when it carries a ViewHolder tag; otherwise a new row is
            // inflated and its holder is stored as the tag.
            if (convertView == null || convertView.getTag() == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_choice_list, null);
                viewHolder = new ViewHolder();
                viewHolder.caseImage = (RemoteImageView) convertView.findViewById(R.id.iv_choice);
                viewHolder.titleText = (TextView) convertView.findViewById(R.id.tv_title);
                viewHolder.timeText = (TextView) convertView.findViewById(R.id.tv_time);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The image view is hidden when the image URL is null or the empty string, and shown
            // otherwise.
            if (weeklySelection.getCaseImgUrl() == null || "".equals(weeklySelection.getCaseImgUrl())) {
                viewHolder.caseImage.setVisibility(View.GONE);
            } else {
                viewHolder.caseImage.setVisibility(View.VISIBLE);
            }
            // setImageUri is called in both cases with the same value that decided the visibility
            // above.
            viewHolder.caseImage.setImageUri(weeklySelection.getCaseImgUrl());
            viewHolder.titleText.setText(weeklySelection.getTitle());
            // The start time is formatted by DateFormatUtil.formatDate for the time label.
            viewHolder.timeText.setText(DateFormatUtil.formatDate(weeklySelection.getStartTime()));
            return convertView;
        }
    }

    /**
     * Caches the image, title and time views of one row, so a reused row does not have to look
     * them up again.
     */
    class ViewHolder {
        private RemoteImageView caseImage;
        private TextView titleText;
        private TextView timeText;
    }
}
