package com.pelsaro.and.vote.activity.index;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelsaro.and.vote.BaseActivity;
import com.pelsaro.and.vote.R;
import com.pelsaro.and.vote.util.LoginInfo;

public class StudentContest extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.i_student_contest);
		setActionBarTitle("收徒大赛");
		// With no network the error page is shown and the WebView is never set up.
		if (!existAvailableNetwork()) {
			toNetErrorPage();return;
		}
		findViewById(R.id.to_student).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), Student.class);
				startActivity(intent);
			}
		});
		WebView wv = (WebView)findViewById(R.id.wv);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true after loadUrl keeps link taps inside this WebView instead of an
				// external browser.
				view.loadUrl(url);
				return true;
			}
		});
		// LoginInfo.getUrl builds the page address with the current login.
		wv.loadUrl(LoginInfo.getUrl(getActivity(), "https://service.example/user/student_contest", null));
	}
}
