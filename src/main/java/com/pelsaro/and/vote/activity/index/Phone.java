/*
 * Phone-number login screen. The code button validates the number, asks the server to send an SMS
 * code, and on success starts a 60-second countdown that blocks further code requests. The bind
 * button sends the number and code. If the server accepts them and LoginInfo judges the returned
 * ids a login, the screen stores the session, registers any saved push token, sets the push alias
 * and opens MainActivity. The inherited isLoading flag keeps the two buttons from running requests
 * at the same time. onResume skips straight to MainActivity when a login already exists, and
 * onDestroy stops the countdown timer.
 */
package com.pelsaro.and.vote.activity.index;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelsaro.and.vote.BaseActivity;
import com.pelsaro.and.vote.MainActivity;
import com.pelsaro.and.vote.R;
import com.pelsaro.and.vote.thread.HttpGet;
import com.pelsaro.and.vote.util.Alert;
import com.pelsaro.and.vote.util.AppUtil;
import com.pelsaro.and.vote.util.LoginInfo;
import com.pelsaro.and.vote.util.ResultCodeUtil;
import com.pelsaro.and.vote.util.SPUtil;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class Phone extends BaseActivity {
	/**
	 * The body is empty and there is no super call, so the base implementation of showBackButton
	 * never runs for this screen.
	 */
	@Override
	protected void showBackButton() {
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone);
		
		findViewById(R.id.i_phone_btn_code).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isWaiting stays true for the whole countdown started by smsTimeout, so taps
				// during it are ignored before any validation or request.
				if (isWaiting) return;
				String phone = getPhone();
				// checkPhone returns an empty map for a valid number, so get("msg") yields null
				// and the flow continues.
				String message = checkPhone(phone).get("msg");
				if (message != null) {
					Alert.alert(getActivity(), message);
					return;
				}
				// isLoading is shared with the bind button. Each after callback clears it first,
				// so a second request can start only once the first has answered.
				if (isLoading) return;
				isLoading = true;
				String url = "https://service.example/v4/user/send_mess?phone="+phone;
				new HttpGet(url) {
					@Override
					protected void after(String result) {
						isLoading = false;
						try {
							JSONObject json = new JSONObject(result);
							if (ResultCodeUtil.is100000(json)) {
								Alert.alert(getActivity(), "验证码已发送");
								// The countdown starts only after the server confirms the send, so
								// a rejected or unparsable response leaves the button usable at
								// once.
								smsTimeout();
							} else {
								Alert.alert(getActivity(), json.getString("msg"));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.go(100);
			}
		});
		findViewById(R.id.i_phone_btn_bind).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = getPhone(), code = getCode();
				String message = checkPhone(phone).get("msg");
				if (message != null) {
					Alert.alert(getActivity(), message);
					return;
				}
				// The phone check runs first, so a missing number is reported before a missing
				// code.
				if (AppUtil.isBlank(code)) {
					Alert.alert(getActivity(), "请输入您收到的短信验证码");
					return;
				}
				if (isLoading) return;
				isLoading = true;
				String url = "https://service.example/v4/user/bind_mobile_login?phone="+phone+"&code="+code+"&install_time="+AppUtil.getInstallTime(getApplicationContext());
				new HttpGet(url) {
					@Override
					protected void after(String result) {
						isLoading = false;
						try {
							JSONObject json = new JSONObject(result);
							if (ResultCodeUtil.is100000(json)) {
								Toast.makeText(getActivity(), "登录成功", Toast.LENGTH_SHORT).show();
								JSONObject data = json.getJSONObject("data");
								String uid = data.getString("uid");
								String uid_code = data.getString("uid_code");
								String login_token = data.getString("login_token");
								LoginInfo loginInfo = new LoginInfo(uid, uid_code, login_token);
								// Even with a success code, the session is kept only if LoginInfo
								// accepts uid, uid_code and login_token as a login. Otherwise a
								// toast reports the failure and the user stays here.
								if (loginInfo.isLogin()) {
									LoginInfo.li = loginInfo;
									LoginInfo.login(Phone.this, loginInfo);
									// The push token is sent only when a non-empty one has been
									// saved earlier.
									String push_token = SPUtil.getPush_token(getActivity());
									if (!push_token.equals("")) {
									    sendToken(push_token);
									}
									PushAgent mPushAgent = PushAgent.getInstance(Phone.this);
									// The uid is used as the push alias under the "toutou" type.
									// The callback is empty, so the outcome of setting the alias
									// is not acted on.
									mPushAgent.setAlias(uid, "toutou", new UTrack.ICallBack() {
									    @Override
									    public void onMessage(boolean isSuccess, String message) {
									    	
									    }
									});
									Intent intent = new Intent(getActivity(), MainActivity.class);
									startActivity(intent);
					                // finish removes this screen, so Back from MainActivity does
					                // not return to the login form.
					                finish();
								} else {
					            	Toast.makeText(getApplicationContext(), "提交绑定手机号发生异常", Toast.LENGTH_SHORT).show();
								}
							} else {
								Alert.alert(getActivity(), json.getString("msg"));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.go(100);
			}
		});
	}

    /**
     * The device_tokens parameter is passed through LoginInfo.getUrl. The empty after callback
     * means the server's reply is not checked.
     */
    private void sendToken(String push_token) {
		String data = "device_tokens=" + push_token;
		String url = LoginInfo.getUrl(getActivity(), "https://service.example/v4/message/bind_message_token", data);
		new HttpGet(url){
			@Override
			protected void after(String result) {
			}
		}.go(100);
	}

	/**
	 * The result has a "msg" entry only when the number is blank or fails AppUtil.isMobile. A
	 * valid number gives an empty map.
	 */
	private Map<String, String> checkPhone(String phone) {
		Map<String, String> map = new HashMap<String, String>();
		if (AppUtil.isBlank(phone)) {
			map.put("msg", "请输入您的手机号");
		} else if (!AppUtil.isMobile(phone)) {
			map.put("msg", "请输入有效的手机号");
		}
		return map;
	}
	private String getPhone() {
		EditText et = (EditText)findViewById(R.id.i_phone_phone);
		// Every non-digit is stripped, so "138-0000 1111" becomes "13800001111" before validation.
		// getCode below does the same for the SMS code.
		return et.getText().toString().replaceAll("[^\\d]", "");
	}
	private String getCode() {
		EditText et = (EditText)findViewById(R.id.i_phone_code);
		return et.getText().toString().replaceAll("[^\\d]", "");
	}
	
	private boolean isWaiting;
	/**
	 * The timer is kept in a field so onDestroy can cancel it if the activity closes
	 * mid-countdown.
	 */
	private Timer timer;
	private void smsTimeout() {
		isWaiting = true;
		// A one-element array lets the anonymous TimerTask decrement a count held in a final
		// local.
		final int[] n = new int[]{60};
		final Button btn = (Button)findViewById(R.id.i_phone_btn_code);
		btn.setBackgroundResource(R.drawable.button_shape_enabled);
		timer = new Timer();
		// The first tick comes after 1 s and takes n to 59, so the label runs from 59 down to 1.
		// On the 60th tick n reaches 0: the timer is cancelled, isWaiting is cleared, and the
		// default label and background come back.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				String str = "获取验证码";
				if (--n[0] > 0) {
					str = n[0]+"秒后重新获取";
				} else {
					timer.cancel();
					isWaiting = false;
					handler.post(new Runnable() { public void run() { btn.setBackgroundResource(R.drawable.button_shape); } });
				}
				final String finalStr = str;
				// TimerTask runs on the Timer's own thread, so the view changes are posted through
				// handler.
				handler.post(new Runnable() { public void run() { btn.setText(finalStr); } });
			}
		}, 1000, 1000);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// This also covers returning from the background after a login has completed elsewhere.
		if (LoginInfo.isLogin(getActivity())) {
			Intent intent = new Intent(getActivity(), MainActivity.class);
			startActivity(intent);
            finish();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timer != null) timer.cancel();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When this is the task's only activity, Back sends the task to the background instead of
		// destroying it.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && isTaskRoot()) {
			moveTaskToBack(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
