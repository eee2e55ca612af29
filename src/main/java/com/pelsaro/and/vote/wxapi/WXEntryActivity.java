/*
 * Receives results sent back through the WeChat SDK: onCreate hands the launching intent to the
 * shared API from BaseActivity.getWxApi, which calls back onReq or onResp on this activity, and
 * onResume then closes it. Only a successful SendAuth response leads anywhere: it opens
 * LoginActivity with the auth code under the "code" extra.
 */
package com.pelsaro.and.vote.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.pelsaro.and.vote.BaseActivity;
import com.pelsaro.and.vote.LoginActivity;

public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must happen in onCreate, before onResume runs finish, so that the response reaches
        // onResp.
        BaseActivity.getWxApi(this).handleIntent(getIntent(), this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        finish();//无论如何都要finish掉此处的activity，防止覆盖现在栈顶上的activity
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        // responses to a mini program launch are ignored
        if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            return;
        }
        // successful login: pass the auth code on to LoginActivity
        if (resp.errCode == BaseResp.ErrCode.ERR_OK && resp instanceof SendAuth.Resp) {
            SendAuth.Resp authResp = (SendAuth.Resp) resp;
            Intent intent = new Intent(this, LoginActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("code", authResp.code);
            intent.putExtras(bundle);
            // Failed, cancelled or non-auth responses skip this block and start nothing.
            startActivity(intent);
        }
    }


}
