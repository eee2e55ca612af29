/*
 * Settings screen with two actions: a manual update check and a logout that asks for confirmation
 * first. Logout clears the login through LoginInfo, sets the inherited exit flag and finishes the
 * activity.
 */
package com.pelsaro.and.vote.activity.common;

import android.os.Bundle;
import android.view.View;

import com.pelsaro.and.vote.BaseActivity;
import com.pelsaro.and.vote.R;
import com.pelsaro.and.vote.util.Confirm;
import com.pelsaro.and.vote.util.LoginInfo;
import com.pelsaro.and.vote.util.VersionReceiver;

public class Setting extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.common_setting);

    findViewById(R.id.user_index_update).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Unlike the background check in FragmentTask, this check reports "already up to date"
        // too.
        VersionReceiver.check(getActivity(), true);
      }
    });

    findViewById(R.id.user_index_logout).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Logout happens only when the user answers yes; a no answer just closes the dialog.
        new Confirm() {
          @Override
          public void yes() {
            LoginInfo.logout(getActivity());
            // The flag is set before finish so that it is already in place when the activity
            // closes.
            exit = true;
            finish();
          }
          @Override
          public void no() {}
        }.go(getActivity(), "确定退出登录？", "确定", "取消");
      }
    });

  }

}
