package com.pelsaro.and.vote.activity.vote;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsaro.and.vote.R;
import com.pelsaro.and.vote.activity.common.ChooseShareType;
import com.pelsaro.and.vote.activity.common.ShowNetImg;
import com.pelsaro.and.vote.thread.ImgThread;
import com.pelsaro.and.vote.thread.UploadThread;
import com.pelsaro.and.vote.util.Alert;
import com.pelsaro.and.vote.util.AppUtil;
import com.pelsaro.and.vote.util.ClickTextView;
import com.pelsaro.and.vote.util.JsonUtil;
import com.pelsaro.and.vote.util.SPUtil;
import com.pelsaro.and.vote.util.UploadUtil;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class VStart extends Vote {

	private static long ts_auto_upload;

	private Button btn;
	private LinearLayout ll_pre;
	private int ui = 1;
	private int display_report;

	//预览区的宽高
	private LayoutParams wrapParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	//上传图片工具类
	private UploadUtil uu = new UploadUtil() {
		@Override
		public void postFile(File file) {
			ld = Alert.loading(getActivity(), "图片上传中");
			uploadFile(file);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v_start);
		SPUtil.setAutoGetTask(getActivity(), 2);
//		获取任务参数
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			initTask(extras.getString("task"));
			display_report = extras.getInt("display_report");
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
			LinearLayout ll_task_info = (LinearLayout) findViewById(R.id.v_start_task_info);
			LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			if (arr == null || arr.length() <= 0) {
				TextView tv = new TextView(getActivity());
				tv.setLayoutParams(params);
				tv.setTextColor(getResources().getColor(R.color.red));
				tv.setText("直接投票");
				ll_task_info.addView(tv);
			} else {
//				循环显示：刷单要求：投票内容
				for (int i = 0; i < arr.length(); i++) {
					JSONObject json = arr.getJSONObject(i);
					TextView tv = new TextView(getActivity());
					tv.setLayoutParams(params);
					tv.setTextColor(getResources().getColor(R.color.red));
					tv.setText((i + 1) + "、" + json.getString("name"));
					ll_task_info.addView(tv);
				}
			}

			try {
				int mininum = task.getInt("mininum");
				if (mininum > 1) {
//					显示刷单要求：连投数(有就显示)
					TextView tv = new TextView(getActivity());
					tv.setLayoutParams(params);
					tv.setTextColor(getResources().getColor(R.color.red));
					tv.setText("连投 " + mininum + " 票");
					ll_task_info.addView(tv);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
//			显示刷单样图
			final String url = getExampleImg();
			if (AppUtil.isNotBlank(url)) {
				ImageView iv = (ImageView) findViewById(R.id.v_start_example_iv);
				new ImgThread(url, iv, getWatermarkBitmap()).go(100);
//				点击后可以进入放大查看
				iv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ShowNetImg.go(getActivity(), url, true);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


		new ClickTextView(findViewById(R.id.v_start_tv4)) {
			@Override
			public void doClick(View view) {
//				一键加好友
				share2friend(shareType);
			}
		};
		new ClickTextView(findViewById(R.id.v_start_tv5)) {
			@Override
			public void doClick(View view) {
//				刷单引导页: 放弃接单
				confirmGiveupTask(prob);
			}
		};
		new ClickTextView(findViewById(R.id.choose_share_type)) {
			@Override
			public void doClick(View view) {
//				选择分享方式
				Intent intent = new Intent(getActivity(), ChooseShareType.class);
				startActivity(intent);
			}
		};
		if (display_report == 1) {
//			显示反馈入口
			View fb = findViewById(R.id.feedback);
			fb.setVisibility(View.VISIBLE);
			new ClickTextView(fb) {
				@Override
				public void doClick(View view) {
					VFeedback.go(getActivity(), tid);
				}
			};
		}

		ll_pre = (LinearLayout) findViewById(R.id.img_pre_choose);
		btn = (Button) findViewById(R.id.v_start_btn1);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ui == 1) {
//					首次点击：分享给好友，之后切换到上传截图
					ui = 2;
					prob = 1;
					share2friend(shareType);
				} else {
//					选择截图上传
					uu.openPhoto(getActivity());
				}
			}
		});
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
			btn.setText("上传截图");
			findViewById(R.id.v_start_tv4).setVisibility(View.VISIBLE);
		}
		showPreChooseImg();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uu.onActivityResult(this, requestCode, resultCode, data);
	}

	private void uploadFile(File file) {
		new UploadThread(file, "https://img.vote-service.example/upload/vote", "userfile", getApplicationContext()) {

			@Override
			protected void after(String result) {
				ld.dismiss();
				if (AppUtil.isBlank(result)) {
					Toast.makeText(getApplicationContext(), "图片上传失败，请重新上传", Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(getActivity(), VSubmit.class);
					Bundle bundle = new Bundle();
					bundle.putString("task", task.toString());
					bundle.putString("upload_img", result);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}

		}.go(100);
	}

	private void showPreChooseImg() {
		if (ui != 2) {
			return;
		}
		ll_pre.removeAllViews();
		Pair<Long, String> latest = UploadUtil.getLatestPhoto(getActivity());
		if (latest == null) {
			return;
		}
		long pts = latest.first * 1000;
		if (ts_auto_upload == pts) {
			return;
		}
		ts_auto_upload = pts;
		final File file = new File(latest.second);
		try {
			TextView tv = new TextView(getActivity());
			tv.setLayoutParams(wrapParams);
			tv.setGravity(Gravity.CENTER);
			tv.setText("快速上传截图");
			ll_pre.addView(tv);

			FileInputStream fis = new FileInputStream(file);
			Bitmap bm = BitmapFactory.decodeStream(fis);
			fis.close();
			ImageView iv = new ImageView(getActivity());
			iv.setLayoutParams(wrapParams);
			iv.setAdjustViewBounds(true);
			iv.setImageBitmap(bm);
			ll_pre.addView(iv);
			ll_pre.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ll_pre.setVisibility(View.INVISIBLE);
					uu.postFile(file);
				}
			});
			ll_pre.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
