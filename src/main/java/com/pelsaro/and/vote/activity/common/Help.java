/*
 * Shows the help page in a WebView when a network is available.
 */
package com.pelsaro.and.vote.activity.common;

import android.os.Bundle;

import com.pelsaro.and.vote.BaseActivity;
import com.pelsaro.and.vote.R;
import com.pelsaro.and.vote.util.LoginInfo;
import com.pelsaro.and.vote.util.V;

/**
 * The help page, shown in a WebView.
 */
public class Help extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_help);
		setActionBarTitle("帮助");
		// With no network the error page is shown and the WebView is never set up.
		if (!existAvailableNetwork()) {
			toNetErrorPage();return;
		}
		// The address is built by LoginInfo.getUrl from V.URL_help and passed to loadPage together
		// with the WebView's id.
		loadPage(R.id.common_help_wv, LoginInfo.getUrl(getActivity(), V.URL_help, null));
	}
}
