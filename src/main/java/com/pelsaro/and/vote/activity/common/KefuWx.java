/*
 * Contact screen with two buttons, each of which copies a fixed account number to the clipboard. A
 * confirm dialog then follows, and its positive action opens the matching app: WeChat through
 * WeixinUtil, or QQ through a chat URI. The negative action is null, so declining just leaves the
 * number copied.
 */
package com.pelsaro.and.vote.activity.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.pelsaro.and.vote.BaseActivity;
import com.pelsaro.and.vote.R;
import com.pelsaro.and.vote.util.Alert;
import com.pelsaro.and.vote.util.AppUtil;
import com.pelsaro.and.vote.util.WeixinUtil;

public class KefuWx extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.common_kefu_wx);

        addClickListener(R.id.copyWx, R.id.copyQQ);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.copyWx){
            AppUtil.copy(getActivity(), "EXAMPLE_KEFU");
            Alert.confirm(getActivity(), "粘贴到微信加好友，添加时备注自己的投投ID", new Runnable() {
                @Override
                public void run() {
                    WeixinUtil.openWeixin(getActivity());
                }
            }, null, new Alert.Style().setTitle("复制微信号成功！").setYesTips("打开微信"));
        }
        if(v.getId() == R.id.copyQQ){
            AppUtil.copy(getActivity(), "123456789");
            Alert.confirm(getActivity(), "粘贴到QQ加好友，添加时备注自己的投投ID", new Runnable() {
                @Override
                public void run() {
                    openQQ();
                }
            }, null, new Alert.Style().setTitle("复制QQ号成功！").setYesTips("打开QQ"));
        }
    }

    /**
     * Launches QQ through its mqqwpa chat scheme for the same number that the QQ button copies. If
     * no app handles the URI, startActivity throws ActivityNotFoundException, which is caught and
     * shown as a toast asking the user to check that QQ is installed.
     */
    private void openQQ(){
        try {
            String url="mqqwpa://im/chat?chat_type=wpa&uin=123456789";
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "请检查是否安装QQ", Toast.LENGTH_SHORT).show();
        }
    }
}
