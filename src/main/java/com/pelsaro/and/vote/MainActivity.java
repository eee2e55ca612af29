/*
 * Keeps the container in step with the tab bar. Every tab selection builds a new fragment for that
 * position and replaces whatever the container held, and onCreate fills it once for the initially
 * selected tab. Reselecting a tab does nothing, so the shown fragment is kept as it is.
 */
package com.pelsaro.and.vote;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;

import com.pelsaro.and.vote.fragment.IndexFragment;
import com.pelsaro.and.vote.fragment.TaskFragment;

/**
 * Main screen with four tabs: tasks, novice tasks, inviting students and the profile. Only the
 * shown tab's fragment is alive; each selection puts a new one in, so the tab loads afresh in its
 * onResume.
 */
public class MainActivity extends BaseActivity {

    /**
     * Left empty so the main screen shows no back button.
     */
    @Override
    protected void showBackButton() {
        //不显示返回键
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        TabLayout tabs = (TabLayout) findViewById(R.id.main_tabs);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            // No reload on reselect: the current fragment stays.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // The tab bar starts on the first tab, also when the activity is recreated, so the
        // container is filled to match it.
        showTab(tabs.getSelectedTabPosition());
    }

    /**
     * Positions 1 to 3 map to their own fragments. Anything else gives TaskFragment, including 0
     * and the -1 that TabLayout reports when no tab is selected.
     */
    private void showTab(int position) {
        Fragment fragment;
        if (position == 1) {
            fragment = new FragmentNews();
        } else if (position == 2) {
            fragment = new FragmentStudent();
        } else if (position == 3) {
            fragment = new IndexFragment();
        } else {
            fragment = new TaskFragment();
        }
        // replace removes the previous fragment. commit is asynchronous, so the new fragment is
        // attached after this call returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
    }
}
