/*
 * Screen for the convenience phone list. It hosts PhonesFragment in R.id.fragment, and a
 * right-hand search button opens SearchPhoneActivity.
 */
package com.aldelin.linkage.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.aldelin.linkage.R;
import com.aldelin.linkage.ui.fragment.PhonesFragment;
import com.aldelin.linkage.widget.ActionBarHost;

/**
 * 便民电话列表界面
 * 
 */
public class TelActivity extends ActionBarActivity {

  private View.OnClickListener mSearchListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      startActivity(new Intent(TelActivity.this, SearchPhoneActivity.class));
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_tel);
    setTitle(R.string.convenient_telephone);
    addRightButton(new ActionBarHost.ActionItem(R.drawable.search_icon_service, mSearchListener));
    // On first creation, adds PhonesFragment into R.id.fragment and commits the transaction.
    if (savedInstanceState == null) {
      // Skipped when the activity is being restored, because the fragment manager brings the
      // existing PhonesFragment back and adding another would stack a second copy.
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.add(R.id.fragment, new PhonesFragment());
      transaction.commit();
    }
  }
}
