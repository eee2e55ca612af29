/*
 * Contest screen. It sets the title and, without a network, goes to the error page before doing
 * anything else. Otherwise it wires a button to the Student share screen and loads the contest
 * page, with login data added by LoginInfo.getUrl, into the wv view.
 */
package com.pelsaro.and.vote.activity.index;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelsaro.and.vote.BaseActivity;
import com.pelsaro.and.vote.R;
import com.pelsaro.and.vote.util.LoginInfo;

public class StudentContest extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.i_student_contest);
		setActionBarTitle("收徒大赛");
		// Returning early skips both the button wiring and the page load.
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
		loadPage(R.id.wv, LoginInfo.getUrl(getActivity(), "https://service.example/user/student_contest", null));
	}
}
