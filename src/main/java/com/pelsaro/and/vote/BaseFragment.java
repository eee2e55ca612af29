/*
 * Gives hosted fragments the same helpers as their host activity. View lookups and text setting
 * work on contentView, while network checks, the error page and login expiry are passed on to the
 * host. The host must be a BaseActivity, since every delegating call casts getActivity() to it,
 * and contentView must be set before any lookup.
 */
package com.pelsaro.and.vote;

import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.pelsaro.and.vote.util.LoginInfo;

/**
 * The fragment counterpart of BaseActivity. Subclasses inflate their layout into contentView in
 * onCreateView, and the view helpers here look ids up in it. The fragments are hosted by
 * MainActivity, a BaseActivity, whose network helpers they use.
 */
public class BaseFragment extends Fragment implements View.OnClickListener {
    /**
     * The same main-thread handler the activities use.
     */
    protected static final Handler handler = BaseActivity.handler;
    protected boolean isLoading;
    protected View contentView;

    /**
     * Returns null for an id that is not in contentView, and throws if contentView has not been
     * inflated yet.
     */
    protected <T extends View> T findViewById(@IdRes int viewId) {
        return contentView.findViewById(viewId);
    }

    /**
     * 当前是否存在可用的网络
     * @return true:存在可用的网络
     */
    protected boolean existAvailableNetwork() {
        return getBaseActivity().existAvailableNetwork();
    }

    /**
     * Opens the error page and finishes the host activity; the error page opens MainActivity again
     * once a network is connected.
     */
    protected void toNetErrorPage() {
        getBaseActivity().toNetErrorPage();
    }

    private BaseActivity getBaseActivity() {
        // The cast fails for a host that is not a BaseActivity, and getActivity() is null once the
        // fragment is detached.
        return (BaseActivity) getActivity();
    }

    protected void setText(@IdRes int viewId, Object text) {
        TextView tv = findViewById(viewId);
        // Null shows as empty text rather than "null".
        tv.setText(text != null ? text.toString() : "");
    }

    protected void addClickListener(@IdRes int... viewId) {
        for (int id : viewId) {
            // Every id must exist in contentView. Clicks go to onClick, which subclasses override.
            findViewById(id).setOnClickListener(this);
        }
    }

    protected void loginExpired() {
        LoginInfo.loginExpired(getActivity());
    }

    /**
     * Empty by default, so views registered through addClickListener do nothing until a subclass
     * overrides this.
     */
    @Override
    public void onClick(View v) {

    }
}
