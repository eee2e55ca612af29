/*
 * Lets the user bind to a master by ID. A tap on the bind button checks the text field, sends the
 * ID to the server through HttpGet, and reports the outcome with an alert.
 */
package com.pelsaro.and.vote.activity.index;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.pelsaro.and.vote.BaseActivity;
import com.pelsaro.and.vote.R;
import com.pelsaro.and.vote.thread.HttpGet;
import com.pelsaro.and.vote.util.Alert;
import com.pelsaro.and.vote.util.AppUtil;
import com.pelsaro.and.vote.util.LoginInfo;
import com.pelsaro.and.vote.util.ResultCodeUtil;
import com.pelsaro.and.vote.util.TimeoutUtil;

import org.json.JSONObject;

public class Master extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.i_master);

        findViewById(R.id.i_master_btn_bind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText et = findViewById(R.id.editText);
                String fid = et.getText().toString();
                // A blank ID stops here with a prompt, so no request is sent.
                if (AppUtil.isBlank(fid)) {
                    Alert.alert(getActivity(), "请填写师傅ID");
                } else {
                    // The typed ID is appended as the fid query parameter, and LoginInfo.getUrl
                    // builds the request URL from the endpoint and that parameter.
                    String url = LoginInfo.getUrl(getActivity(), "https://api.example/v4/user/bind_student", "fid=" + fid);
                    new HttpGet(url) {
                        @Override
                        protected void after(String result) {
                            try {
                                JSONObject json = new JSONObject(result);
                                // On success the alert is shown first. The screen closes 2 seconds
                                // later.
                                if (ResultCodeUtil.is100000(json)) {
                                    Alert.alert(getActivity(), "绑定师傅成功");
                                    TimeoutUtil.setTimeout(2000, new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();
                                        }
                                    });
                                } else {
                                    // Any other response shows the server's msg text. If the body
                                    // is not JSON or msg is missing, the exception is only printed
                                    // and the user sees no alert.
                                    Alert.alert(getActivity(), json.getString("msg"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.go(100L);
                }
            }
        });
    }

}
