package com.pelsaro.and.vote.activity.vote;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.pelsaro.and.vote.R;
import com.pelsaro.and.vote.thread.UploadThread;
import com.pelsaro.and.vote.util.Alert;
import com.pelsaro.and.vote.util.AppUtil;
import com.pelsaro.and.vote.util.LoginInfo;
import com.pelsaro.and.vote.util.SPUtil;
import com.pelsaro.and.vote.util.UploadUtil;

import java.io.File;

import org.json.JSONException;

public class VSubmit2 extends Vote {

	private String upload_img1;//第一张上传截图返回的标识
	private String upload_img2;//第二张上传截图返回的标识
	private int upload_cur;//当前上传的是第几张截图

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
		setContentView(R.layout.v_submit2);
		if (!existAvailableNetwork()) {
			toNetErrorPage();
			return;
		}
		SPUtil.setAutoGetTask(getActivity(), 2);
//		获取任务参数
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			initTask(bundle.getString("task"));
		}
//		显示tid
		setActionBarAppend("." + tid);

		findViewById(R.id.btn1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
//				投票截图一
//				上传点击
				upload_cur = 1;
				uu.openPhoto(getActivity());
			}
		});

		findViewById(R.id.btn2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
//				投票截图二
//				上传点击
				upload_cur = 2;
				uu.openPhoto(getActivity());
			}
		});

		findViewById(R.id.btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
//				提交任务
				submitTask();
			}
		});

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
	}

	private void showUploadImg() {
		String tmp;
		int id;
		if (upload_cur == 1) {
//			截图一
			tmp = upload_img1;
			id = R.id.iv3;
		} else {
//			截图二
			tmp = upload_img2;
			id = R.id.iv4;
		}
//		上传返回的号
		final String url = AppUtil.getImgUrl(tmp);
//		在这里显示的是上传后返回的图片
		loadImg(id, url, false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uu.onActivityResult(this, requestCode, resultCode, data);
	}

	private void uploadFile(final File file) {
//		上传任务截图
		new UploadThread(file, "https://img.vote-service.example/upload/vote", "userfile", getApplicationContext()) {
			@Override
			protected void after(String result) {
				ld.dismiss();
				if (AppUtil.isBlank(result)) {
					Toast.makeText(getApplicationContext(), "图片上传失败，请重新上传", Toast.LENGTH_SHORT).show();
				} else {
//					保存当前截图的上传结果
					if (upload_cur == 1) {
						upload_img1 = result;
						showUploadImg();
					}
					if (upload_cur == 2) {
						upload_img2 = result;
						showUploadImg();
					}
				}
			}

		}.go(100);
	}

	private void submitTask() {
//		有截图没有上传时提示
		if (AppUtil.isBlank(upload_img1)) {
			Alert.alert(getActivity(), "请上传截图一");
			return;
		}
		if (AppUtil.isBlank(upload_img2)) {
			Alert.alert(getActivity(), "请上传截图二");
			return;
		}
//		提交tid和两张截图
		String url = LoginInfo.getUrl(getActivity(), "https://api.vote-service.example/v4/review/finish_review_task", "tid=" + tid + "&imgs=" + upload_img1 + "," + upload_img2);
		doSubmitTask(url);
	}

}
