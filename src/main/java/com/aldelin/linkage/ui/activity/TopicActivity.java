/*
 * Hosts ThemeLabelFragment for one of two lists, chosen by the boolean "topic" intent extra. That
 * flag sets the title, passes type 2 (topic) or 1 (otherwise) to the fragment, and picks which
 * search screen the right-hand button opens.
 */
package com.aldelin.linkage.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.aldelin.linkage.R;
import com.aldelin.linkage.ui.fragment.ThemeLabelFragment;
import com.aldelin.linkage.widget.ActionBarHost;

public class TopicActivity extends ActionBarActivity {
  private boolean isTopic;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_topic);
    isTopic = getIntent().getBooleanExtra("topic", false);
    if (isTopic) {
      setTitle("说说");
    } else {
      setTitle("爆料");
    }
    addRightButton(new ActionBarHost.ActionItem(R.drawable.search_icon_service, mRightOnClickListener));
    // On restore, the fragment manager has already brought back the existing fragment, so adding
    // one again would create a duplicate.
    if (savedInstanceState != null) {
      return;
    }
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    ThemeLabelFragment themeLabelFragment = new ThemeLabelFragment();
    Bundle bundle = new Bundle();
    // The fragment reads this "type" argument: 2 when the extra is true, 1 otherwise.
    if (isTopic) {
      bundle.putInt("type", 2);
    } else {
      bundle.putInt("type", 1);
    }
    themeLabelFragment.setArguments(bundle);
    transaction.add(R.id.square_container, themeLabelFragment);
    transaction.commit();
  }



  /**
   * 响应右边按钮点击事件
   */
  private View.OnClickListener mRightOnClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      // Reads the flag set in onCreate, so the search screen matches the list being shown.
      if (isTopic) {
        startActivity(new Intent(TopicActivity.this, TopicSearchActivity.class));
      } else {
        startActivity(new Intent(TopicActivity.this, ClueSearchActivity.class));
      }
    }
  };
}
