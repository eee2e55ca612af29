/*
 * Paged list of the user's students. loadDatas asks the server for the entries after a cursor and
 * appends a divider plus a three-column row (time, uid, nickname) for each one. When a page comes
 * back full, the load_more label is shown and wired to fetch the next page, using the cursor the
 * server returned. The inherited isLoading flag drops repeat taps while a request is pending.
 */
package com.pelsaro.and.vote.activity.index;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsaro.and.vote.BaseActivity;
import com.pelsaro.and.vote.R;
import com.pelsaro.and.vote.thread.HttpGet;
import com.pelsaro.and.vote.util.LoginInfo;
import com.pelsaro.and.vote.util.ResultCodeUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentList extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.i_student_list);
		showUid();
		items = (LinearLayout)findViewById(R.id.items);
		load_more = (TextView)findViewById(R.id.load_more);
		// Cursor 0 requests the first page. Later pages use the last value returned by the server.
		loadDatas(0);
	}

	private LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	/**
	 * Weight 1 on each of the three text views splits the row into equal thirds.
	 */
	private LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
	private LinearLayout items;
	private TextView load_more;
	/**
	 * Locale.US fixes the digit and symbol formatting. The time zone is still the device default.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.US);
	private void loadDatas(int last) {
		// A tap on load_more while a page is loading is ignored rather than queued.
		if (isLoading) return;
		isLoading = true;
		String data = "last="+last;
		String url = LoginInfo.getUrl(getActivity(), "https://service.example/v4/user/get_students", data);
		new HttpGet(url){
			@Override
			protected void after(String result) {
				isLoading = false;
				try {
					JSONObject json = new JSONObject(result);
					if (ResultCodeUtil.is100000(json)) {
						JSONObject data = json.getJSONObject("data");
						JSONArray datas = data.getJSONArray("data");
						int limit = data.getInt("limit");
						// Declared final so the load_more listener can pass this server cursor to
						// the next call.
						final int last = data.getInt("last");
						if (datas.length() > 0) {
							for (int i=0;i<datas.length();i++) {
								// addLine places a separator before every row, including the first
								// one of each page.
								addLine(items);
								addItem(datas.getJSONObject(i));
							}
						}
						// A page as long as limit may have more after it. For example, with limit
						// 20, 20 entries show load_more and 7 hide it.
						if (datas.length() >= limit) {
							load_more.setVisibility(View.VISIBLE);
							load_more.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									loadDatas(last);
								}
							});
						} else {
							load_more.setVisibility(View.GONE);
							load_more.setOnClickListener(null);
						}
					} else {
						// A non-success result hides load_more and detaches its listener, which
						// ends paging.
						load_more.setVisibility(View.GONE);
						load_more.setOnClickListener(null);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.go(100);
	}
	private void addItem(JSONObject obj) {
		try {
			LinearLayout layout = new LinearLayout(getActivity());
			layout.setLayoutParams(lp1);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setPadding(0, 24, 0, 24);

			TextView tv = new TextView(getActivity());
			tv.setLayoutParams(lp2);
			tv.setGravity(Gravity.CENTER);
			// master_time is in seconds and Date takes milliseconds, so 60 becomes 60000 ms before
			// formatting.
			tv.setText(sdf.format(new Date(obj.getLong("master_time")*1000)));
			layout.addView(tv);
			
			TextView tv1 = new TextView(getActivity());
			tv1.setLayoutParams(lp2);
			tv1.setGravity(Gravity.CENTER);
			tv1.setText(obj.getString("uid"));
			layout.addView(tv1);
			
			TextView tv2 = new TextView(getActivity());
			tv2.setLayoutParams(lp2);
			tv2.setGravity(Gravity.CENTER);
			tv2.setText(obj.getString("nickname"));
			layout.addView(tv2);
			
			items.addView(layout);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
