package com.pelsaro.and.vote.activity.vote;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.pelsaro.and.vote.R;
import com.pelsaro.and.vote.activity.common.ChooseShareType;
import com.pelsaro.and.vote.util.ClickTextView;
import com.pelsaro.and.vote.util.JsonUtil;
import com.pelsaro.and.vote.util.SPUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VStart2 extends Vote {

	private int ui = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v_start2);

		SPUtil.setAutoGetTask(getActivity(), 2);
		//获取任务参数
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			initTask(extras.getString("task"));
		}
//		显示tid
		setActionBarAppend("." + tid);

		try {
//			显示刷单要求：金额
			setText(R.id.v_start_price, getShowPrice(task.getDouble("price")));
//			显示刷单要求：投票项
			setText(R.id.v_start_vote_item, task.getString("vote_item"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			JSONArray arr = JsonUtil.getJSONArray(task, "tags");
			StringBuilder sb = new StringBuilder();
			if (arr == null || arr.length() <= 0) {
				sb.append("直接投票");
			} else {
//				循环显示:刷单要求：投票内容
				for (int i = 0; i < arr.length(); i++) {
					JSONObject json = arr.getJSONObject(i);
					sb.append((i + 1) + "、" + json.getString("name"));
					if (i < arr.length() - 1) {
						sb.append("；");
					}
				}
			}

			try {
				int mininum = task.getInt("mininum");
				if (mininum > 1) {
//					显示刷单要求：连投数(有就显示)
					sb.append("连投 ").append(mininum).append(" 票");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

//			显示刷单要求所有数据
			setText(R.id.v_start_vote_require, sb.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
//			显示刷单样图
			loadImg(R.id.iv1, task.getString("audit_demo"), true);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			loadImg(R.id.iv2, task.getString("audit_demo2"), true);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		findViewById(R.id.btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
//				点击一键加好友
				ui = 2;
				prob = 1;
				share2friend(shareType);
			}
		});

		new ClickTextView(findViewById(R.id.v_start_tv5)) {
			@Override
			public void doClick(View view) {
				confirmGiveupTask(prob);
			}
		};
		new ClickTextView(findViewById(R.id.choose_share_type)) {
			@Override
			public void doClick(View view) {
				Intent intent = new Intent(getActivity(), ChooseShareType.class);
				startActivity(intent);
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!existAvailableNetwork()) {
			toNetErrorPage();
			return;
		}
		shareType = SPUtil.getShareType(getActivity());

		if (ui == 2) {
			ui = 1;
			Intent intent = new Intent(getActivity(), VSubmit2.class);
			Bundle bundle = new Bundle();
			bundle.putString("task", task.toString());
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

}
