/*
 * Shows either the user's published clues or published topics in a single fragment, chosen by the
 * type extra that launchClue or launchTopic puts in the intent. onCreate builds the matching list
 * fragment, sets it to the mine-list mode and places it in the container.
 */
package com.aldelin.linkage.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.aldelin.linkage.R;
import com.aldelin.linkage.ui.fragment.ClueListFragment;
import com.aldelin.linkage.ui.fragment.SquareBaseListFragment;
import com.aldelin.linkage.ui.fragment.TopicListFragment;

/**
 * 我发布的线索或话题
 */
public class MyPublishActivity extends ActionBarActivity {
    /**
     * 查看类型:1:线索 2:话题
     */
    private int type;

    public static void launchClue(Context context) {
        Intent intent = new Intent(context, MyPublishActivity.class);
        intent.putExtra("type", 1);
        context.startActivity(intent);
    }

    public static void launchTopic(Context context) {
        Intent intent = new Intent(context, MyPublishActivity.class);
        intent.putExtra("type", 2);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 marks a missing extra; every value other than 1, including -1, falls through to the
        // topic list.
        type = getIntent().getIntExtra("type", -1);
        setContentView(R.layout.activity_my_publish);
        needSession();
        SquareBaseListFragment fragment;

        if (type == 1) {
            fragment = new ClueListFragment();
            setTitle(R.string.my_clue);
        } else {
            fragment = new TopicListFragment();
            setTitle(R.string.my_topic);
        }

        // The list mode is set before the transaction, so the fragment already has it when it is
        // attached.
        fragment.setMineListType();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        // State loss is allowed on commit; each onCreate, including after recreation, replaces the
        // container's fragment with a new one.
        transaction.commitAllowingStateLoss();
    }
}
