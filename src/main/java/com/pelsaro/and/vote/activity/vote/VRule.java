/*
 * Activity that only shows the v_rule layout after the setup done by BaseActivity, and keeps no
 * state of its own.
 */
package com.pelsaro.and.vote.activity.vote;

import android.os.Bundle;

import com.pelsaro.and.vote.BaseActivity;
import com.pelsaro.and.vote.R;

public class VRule extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v_rule);

    }

}
