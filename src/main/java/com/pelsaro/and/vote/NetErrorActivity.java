/*
 * Screen shown when no network is found. Each time it resumes or is touched it checks the network
 * again, and once a connection exists it opens MainActivity and closes itself.
 */
package com.pelsaro.and.vote;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

public class NetErrorActivity extends BaseActivity {

    @Override
    protected void showBackButton() {
        //不显示返回键
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_net_error);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        checkNetToMain();
        return super.onTouchEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecking here means that when the user comes back, for example from system settings,
        // with the network up, the app moves straight on.
        checkNetToMain();
    }

    private void checkNetToMain() {
        if(existAvailableNetwork()) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            // Closing this screen keeps it out of the back stack once the network is back.
            finish();
        }
    }
}
