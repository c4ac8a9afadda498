/*
 * Settings screen with a push-message switch, an FAQ page, a password change and logout. The
 * switch is checked when the user's messageSwit is 0. A change sends a request to update it, and
 * any failure puts the switch back to the stored value. Logout clears the local session even when
 * offline.
 */
package com.aldelin.linkage.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.response.BooleanResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.widget.WiperSwitch;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.util.NetworkUtil;

/**
 * 设置界面
 * 
 */
public class SettingActivity extends ActionBarActivity implements View.OnClickListener {

  private WiperSwitch mSwitchButton;

  private void onMessageSwit(final int swit) {
    if (!NetworkUtil.isNetworkAvailable(this)) {
      toastIfResumed(R.string.errcode_network_unavailable);
      // Without a network connection, the switch goes back to match the stored value, since no
      // request is sent.
      mSwitchButton.setChecked(user.getMessageSwit() == 0);
      return;
    }
    ClueApi.updateMessageSwitch(this, user.getId(), swit, new GatewayCallback<BooleanResponse>() {

      @Override
      public void onError(ApiException error) {
        super.onError(error);
        toastIfResumed(error.getDescription());
        mSwitchButton.setChecked(user.getMessageSwit() == 0);
      }

      @Override
      public void handleResponse(BooleanResponse result) {
        // The stored value is updated only when the call succeeds and its module is true. Every
        // other outcome shows the error and resets the switch.
        if (result.isSuccess() && result.response.getModule()) {
          user.updateMessageSwit(swit);
          if (swit == 0) {
            toastIfResumed(R.string.setting_push_on);
          } else {
            toastIfResumed(R.string.setting_push_off);
          }
        } else {
          toastIfResumed(result.getErrorMessage());
          mSwitchButton.setChecked(user.getMessageSwit() == 0);
        }
      }
    });
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.faq:
        BrowserActivity.launch(this, getString(R.string.faq), ClueApi
            .resolveCenterUrl("/mobilehtml/commonProblem/comProblem.html"));
        break;
      case R.id.update_password:
        startActivity(new Intent(this, UpdatePasswordActivity.class));
        break;
      case R.id.exit:
        // The server logout is attempted only when online. The local logout and finish still run
        // without a connection.
        if (NetworkUtil.isNetworkAvailable(this)) {
          ClueApi.logout(null, null);
        }
        user.logout();
        finish();
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_setting);
    needSession();
    setTitle(R.string.setting);
    mSwitchButton = (WiperSwitch) findViewById(R.id.switch_button);
    mSwitchButton.setChecked(user.getMessageSwit() == 0);
    mSwitchButton.setOnChangedListener(new WiperSwitch.OnChangedListener() {

      @Override
      public void onChanged(WiperSwitch switchButton, boolean checkState) {
        // Checked maps to 0 (push on) and unchecked to 1. Because of the equality check, a reset
        // back to the stored value never sends a request.
        int swit = checkState ? 0 : 1;
        if (swit != user.getMessageSwit()) {
          onMessageSwit(swit);
        }
      }
    });
    findViewById(R.id.faq).setOnClickListener(this);
    findViewById(R.id.update_password).setOnClickListener(this);
    findViewById(R.id.exit).setOnClickListener(this);
  }
}
