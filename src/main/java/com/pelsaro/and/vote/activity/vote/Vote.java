/*
 * Base screen for a single vote task, holding the parsed task and the submit and give-up requests.
 * initTask has to run first: it fills task and tid, which every other method reads. doSubmitTask
 * and giveupTask send HttpGet requests guarded by the isLoading flag and retry on empty responses
 * through the shared try_count. Their response handlers dismiss ld, so a caller must have shown it
 * before making the request. On success both end in toList, which records the auto flag and
 * redirects to MainActivity.
 */
package com.pelsaro.and.vote.activity.vote;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.support.annotation.IdRes;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelsaro.and.vote.BaseActivity;
import com.pelsaro.and.vote.MainActivity;
import com.pelsaro.and.vote.activity.common.ShowNetImg;
import com.pelsaro.and.vote.thread.HttpGet;
import com.pelsaro.and.vote.thread.ImgThread;
import com.pelsaro.and.vote.util.Alert;
import com.pelsaro.and.vote.util.AppUtil;
import com.pelsaro.and.vote.util.LoginInfo;
import com.pelsaro.and.vote.util.ResultCodeUtil;
import com.pelsaro.and.vote.util.SPUtil;
import com.pelsaro.and.vote.util.TimeoutUtil;
import com.pelsaro.and.vote.util.V;
import com.pelsaro.and.vote.util.WeixinUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 投票
 */
@SuppressLint("Registered")
public class Vote extends BaseActivity {

	/**
	 * Read from the task JSON by initTask; it stays null if that parse fails, and string
	 * concatenation then prints "null".
	 */
	protected Integer tid;
	/** 任务详细信息 */
	protected JSONObject task;
	
	/** 失败次数 */
	protected int try_count;
	/** 放弃投票 */
	protected int prob = 2;
	/** 加载 */
	protected Dialog ld;
	
	/**
	 * Parse errors are only printed, so task and tid keep their previous values; callers get no
	 * signal of failure.
	 */
	protected void initTask(String json) {
    	try {
			task = new JSONObject(json);
			tid = task.getInt("tid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
	
	/** 获取任务示例图片 */
	protected String getExampleImg() {
		// Stays null if task is missing or has no "audit_demo". For "a.jpg,b.jpg" the last piece
		// "b.jpg" is used; String.split drops trailing empty pieces, so "a.jpg," yields "a.jpg"; a
		// blank last piece falls back to the first.
		String resp = null;
		try {
			resp = task.getString("audit_demo");
			if (resp.contains(",")) {
				String[] strs = resp.split(",");
				resp = strs[strs.length - 1];
				if (AppUtil.isBlank(resp)) {resp = strs[0];}
				resp = resp.trim();
			} else {
				resp = resp.trim();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resp;
	}
	
	/** 分享给好友系列 */
	protected void share2friend(String share) {
		try {
			String url = task.getString("url");
			String voteItem = task.getString("vote_item");
			if (url != null) {url = url.trim();}
			// Format is "tid：请投票“item” url", e.g. tid 12 gives "12：请投票“item” url".
			String text = tid + "：请投票“"+ voteItem +"” "+ url;
			// Mode "2" copies the text and opens WeChat after the alert; any other value shares a
			// longer message through WeixinUtil.
			if ("2".equals(share)) {
				AppUtil.copy(getActivity(), text);
				Alert.alert(getActivity(), text, new Runnable() {
					@Override
					public void run() {
						WeixinUtil.openWeixin(getActivity());
					}
				}, new Alert.Style().setTitle("复制任务链接成功").setYesTips("去微信粘贴"));
			} else {
				WeixinUtil.share(getActivity(), tid + "："+ "请投票“"+
					AppUtil.clearNotW(voteItem) +"” " + url +" 点开，完成投票，并截图，然后返回 App 上传截图");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/** 返回列表 */
	protected void toList(String auto) {
		// The auto flag is saved through SPUtil before the redirect.
		SPUtil.setAutoGetTask(getActivity(), auto);
		AppUtil.redirectToActivity(getActivity(), MainActivity.class);
	}
	
	/** 提交任务 */
	protected void doSubmitTask(final String url) {
		// Drops overlapping calls; after() clears the flag first so the delayed retry can pass
		// this guard.
		if (isLoading) { return; }
		isLoading = true;
		new HttpGet(url) {
			@Override protected void after(String json) {
				isLoading = false;
				if (AppUtil.isBlank(json)) {
					if (++try_count < 3) {
		            	TimeoutUtil.setTimeout(1000 , new Runnable() {
							@Override public void run() {
								doSubmitTask(url);
							}
						});
		            } else {
		            	try_count = 0;
		            	ld.dismiss();
		            	Toast.makeText(getApplicationContext(), "系统繁忙，请重新提交:"+ tid, Toast.LENGTH_SHORT).show();
		            }
					return;
				}
				// Any non-empty response ends the loading dialog; success and error codes both
				// return to the list 2000 ms later with auto "1".
				ld.dismiss();
				try {
					JSONObject resJson = new JSONObject(json);
					if (ResultCodeUtil.is100000(resJson)) {
						Alert.alert2(getActivity(), "提交成功！正在为您准备下一个任务...");
					} else {
						Toast.makeText(getApplicationContext(), resJson.getString("msg"), Toast.LENGTH_SHORT).show();
					}
					TimeoutUtil.setTimeout(2000, new Runnable() {
						@Override public void run() {
							toList("1");
						}
					});
				} catch (Exception e) {
					// Unparsable JSON only shows a toast and stays on this screen, without
					// returning to the list.
					Toast.makeText(getApplicationContext(), "提交异常 tid:"+ tid +" "+ e, Toast.LENGTH_SHORT).show();
				}
			}
		}.go(100);
	}
	
	
	/** 放弃任务 */
	protected void confirmGiveupTask(final int prob) {
		Alert.confirm(getActivity(), "确定换一个任务任务？", new Runnable() {
			@Override
			public void run() {
				// The dialog is created here because giveupTask dismisses ld; try_count is reset
				// so this attempt gets its full three tries.
				ld = Alert.loading(getActivity(), "处理中");
				try_count = 0; // 重置
				giveupTask(prob, "1");
			}
		});
	}
	
	/** 放弃投票任务 */
	protected void giveupTask(final int prob, final String auto) {
		if (isLoading) { return; }
		isLoading = true;
		// The request carries the task id and the give-up reason code as query parameters.
		final String url = LoginInfo.getUrl(getActivity(), 
			"https://vote-api.example/v4/review/drop_review_task", "tid="+ tid +"&prob="+ prob);
		new HttpGet(url) {
            @Override
            protected void after(String resp) {
				isLoading = false;
				if (AppUtil.isBlank(resp)) {
					if (++try_count < 3) {
		            	TimeoutUtil.setTimeout(1000 , new Runnable() {
							@Override
							public void run() {
								giveupTask(prob, auto );
							}
						});
		            } else {
		            	try_count = 0;
		            	ld.dismiss();
		            	Toast.makeText(getApplicationContext(), "放弃投票任务异常1 tid:"+ tid, Toast.LENGTH_SHORT).show();
		            }
		            return;
				}
				ld.dismiss();
				try {
					JSONObject json = new JSONObject(resp);
					// Only a success code returns to the list, after 1 s, with the caller's auto
					// flag; otherwise the raw response is shown and the screen stays.
					if (ResultCodeUtil.is100000(json)) {
						TimeoutUtil.setTimeout(1000, new Runnable() {
							@Override public void run() {
								toList(auto);
							}
						});
					} else {
						Alert.alert(getActivity(), resp);
					}
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "放弃投票任务异常2 tid:"+ tid, Toast.LENGTH_SHORT).show();
				}
            }
        }.go(100);
	}
	
	/**
	 * 加载图片
	 * @param imgViewId   要加载的 imageview 的 id
	 * @param url         对应的 url 地址
	 * @param watermark   是否加水印
	 */
	protected void loadImg(@IdRes final int imgViewId, final String url, final boolean watermark) {
		// Each call sets a new click listener, replacing any earlier one on the same view.
		final ImageView imageView = (ImageView) findViewById(imgViewId);
		// The watermark is applied only when the flag is true, and the same flag goes to the
		// full-size viewer.
		new ImgThread(url, imageView, watermark ? getWatermarkBitmap() :null).go(100);
		// 点击展示原图
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				ShowNetImg.go(getActivity(), url, watermark);
			}
		});
	}
	
	/** 计算显示价格：价格乘以 10000，大于 300 时拆成 300 与剩余部分 */
	protected String getShowPrice(double price) {
		// Amounts above 300 are split, e.g. a product of 450 shows "300 + " followed by
		// simplifyNumber(150); exactly 300 is not split.
		double totalDouble = price * V.multiply;
		int sep = 300;
		if (totalDouble > sep) {
			return sep + " + " + AppUtil.simplifyNumber(totalDouble - sep);
		}
		return AppUtil.simplifyNumber(totalDouble);
	}
}
