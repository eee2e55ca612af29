/*
 * Remembers the direction of the latest scroll step. When scrolling settles, it checks whether the
 * last item is visible before asking for more.
 */
package com.pelsaro.and.vote.listener;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls onLoadMore() when a scroll towards the end stops with the last item in view. Needs a
 * LinearLayoutManager.
 */
public abstract class RecycleOnscrollListener extends RecyclerView.OnScrollListener {

    private boolean towardsEnd;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Each step overwrites the flag, so only the last movement counts; a dy of 0 or less
        // clears it.
        towardsEnd = dy > 0;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE && towardsEnd) {
            LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
            // With 20 items, a last visible position of 19 equals 20 - 1, so onLoadMore runs.
            if (lm.findLastVisibleItemPosition() == lm.getItemCount() - 1) {
                onLoadMore();
            }
        }
    }

    public abstract void onLoadMore();
}
