/*
 * Shows the two server addresses held by ClueApi, the main one and the center one, in editable
 * fields. The button saves both trimmed values together in a single call.
 */
package com.aldelin.linkage.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;

import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;

public class SetUrlActivity extends BaseActivity {
  private EditText name, nameCenter;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_set_url);
    setTitle("设置IP");
    name = (EditText) findViewById(R.id.serer_name);
    nameCenter = (EditText) findViewById(R.id.serer_name_center);
    name.setText(ClueApi.getServerUrl());
    nameCenter.setText(ClueApi.getCenterServerUrl());
    findViewById(R.id.change).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (name.getText() != null || nameCenter.getText() != null) {
          ClueApi.saveServerAddress(name.getText().toString().trim(),nameCenter.getText().toString().trim());
        }
      }
    });
  }
}
