/*
 * Lets the user pick one of two share modes kept through SPUtil. The saved value pre-checks the
 * matching radio button. A new choice is saved, a confirmation alert is shown, and the alert's
 * callback closes the screen.
 */
package com.pelsaro.and.vote.activity.common;

import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pelsaro.and.vote.BaseActivity;
import com.pelsaro.and.vote.R;
import com.pelsaro.and.vote.util.Alert;
import com.pelsaro.and.vote.util.SPUtil;

public class ChooseShareType extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.common_choose_share_type);

        // The stored value is compared as the strings "1" and "2"; any other value leaves both
        // buttons unchecked.
        shareType = SPUtil.getShareType(getActivity());
        if ("1".equals(shareType)) {
            RadioButton rb1 = findViewById(R.id.rb1);
            rb1.toggle();
        }
        if ("2".equals(shareType)) {
            RadioButton rb2 = findViewById(R.id.rb2);
            rb2.toggle();
        }

        // The listener is attached only after the initial toggle, so restoring the saved choice
        // does not itself save the value and close the screen.
        RadioGroup rg = findViewById(R.id.rg);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int shareType = 0;
                if(checkedId == R.id.rb1){
                    shareType = 1;
                }
                if(checkedId == R.id.rb2){
                    shareType = 2;
                }

                if(shareType > 0){
                    SPUtil.setShareType(getActivity(), shareType);
                    Alert.alert(getActivity(), "设置成功", new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            }
        });
    }
}
