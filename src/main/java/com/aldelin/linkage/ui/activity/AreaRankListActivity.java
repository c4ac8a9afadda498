package com.aldelin.linkage.ui.activity;

/**
 * The points ranking of the user's own county, opened from the "my rank" row of the working
 * area's ranking.
 */
public class AreaRankListActivity extends RankListActivity {

    @Override
    protected String getDepartmentNo() {
        // The user's own departmentNo, independent of the working area held in App.
        return user.getDepartmentNo();
    }
}
