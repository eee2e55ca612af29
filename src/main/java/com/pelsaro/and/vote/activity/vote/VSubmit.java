package com.pelsaro.and.vote.activity.vote;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelsaro.and.vote.R;
import com.pelsaro.and.vote.activity.common.ShowNetImg;
import com.pelsaro.and.vote.thread.ImgThread;
import com.pelsaro.and.vote.thread.UploadThread;
import com.pelsaro.and.vote.util.Alert;
import com.pelsaro.and.vote.util.AppUtil;
import com.pelsaro.and.vote.util.ClickTextView;
import com.pelsaro.and.vote.util.LoginInfo;
import com.pelsaro.and.vote.util.UploadUtil;

import java.io.File;

public class VSubmit extends Vote {

	private String upload_img;//上传后返回的刷单截图

	//上传图片工具类
	private UploadUtil uu = new UploadUtil() {
		@Override
		public void postFile(File file) {
//			上传刷单截图
			new UploadThread(file, "https://img.vote-service.example/upload/vote", "userfile", getApplicationContext()) {

				@Override
				protected void after(String result) {
//					上传图片后取回返回的号
					if (AppUtil.isBlank(result)) {
						Toast.makeText(getApplicationContext(), "图片上传失败，请重新上传", Toast.LENGTH_SHORT).show();
					} else {
						upload_img = result;
						showUploadImg();
					}
				}

			}.go(100);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v_submit);
		if (!existAvailableNetwork()) {
			toNetErrorPage();
			return;
		}
		//获取任务参数
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			initTask(bundle.getString("task"));
			upload_img = bundle.getString("upload_img");
		}

		if (tid == null || AppUtil.isBlank(upload_img)) {
//			非法
			finish();
			return;
		}
//		显示tid
		setActionBarAppend("." + tid);
		findViewById(R.id.v_submit_btn1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
//				提交任务
				ld = Alert.loading(getActivity(), "提交中");
				try_count = 0;
				String url = LoginInfo.getUrl(getActivity(), "https://api.vote-service.example/v4/review/finish_review_task", "tid=" + tid + "&imgs=" + upload_img);
				doSubmitTask(url);
			}
		});



		new ClickTextView(findViewById(R.id.v_submit_upload)) {
			@Override
			public void doClick(View view) {
//				投票截图入口
				uu.openPhoto(getActivity());
			}
		};

		showExampleImg();
		showUploadImg();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uu.onActivityResult(this, requestCode, resultCode, data);
	}


	private void showExampleImg() {
		try {
			final String url = getExampleImg();
			if (AppUtil.isNotBlank(url)) {
//				显示刷单样图
				ImageView iv = (ImageView) findViewById(R.id.v_submit_example_iv);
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
	}

	private void showUploadImg() {
		try {
//			上传返回的号
			final String url = AppUtil.getImgUrl(upload_img);
//			在这里显示的是上传后返回的图片
			ImageView iv = (ImageView) findViewById(R.id.v_submit_upload_iv);
			new ImgThread(url, iv, null).go(100);
//			点击后可以进入放大查看
			iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ShowNetImg.go(getActivity(), url, false);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
