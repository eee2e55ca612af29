/*
 * Profile home screen that loads the signed-in user's account data and routes taps to other
 * screens. Each resume, if a network is available and no load is running, two HttpGet requests
 * start. One fills the mobile number, ID, avatar, balance and master label through showData, and
 * caches the fields that onClick later sends to Capital. The other sets the message badge. The
 * size of the update cache directory is shown at creation and after a clear. Logout asks for
 * confirmation first.
 */
package com.pelsaro.and.vote.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsaro.and.vote.BaseFragment;
import com.pelsaro.and.vote.R;
import com.pelsaro.and.vote.activity.index.Capital;
import com.pelsaro.and.vote.activity.index.Master;
import com.pelsaro.and.vote.activity.index.MessageList;
import com.pelsaro.and.vote.activity.index.Money;
import com.pelsaro.and.vote.activity.index.StudentList;
import com.pelsaro.and.vote.activity.vote.VHistoryList;
import com.pelsaro.and.vote.thread.HttpGet;
import com.pelsaro.and.vote.thread.ImgThread;
import com.pelsaro.and.vote.util.Alert;
import com.pelsaro.and.vote.util.AppUtil;
import com.pelsaro.and.vote.util.JsonUtil;
import com.pelsaro.and.vote.util.LoginInfo;
import com.pelsaro.and.vote.util.ResultCodeUtil;
import com.pelsaro.and.vote.util.SPUtil;
import com.pelsaro.and.vote.util.V;
import com.pelsaro.and.vote.util.VersionReceiver;
import com.pelsaro.and.vote.util.badge.BadgeTool;
import com.pelsaro.and.vote.util.badge.QBadgeView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IndexFragment extends BaseFragment {
    private String phone = "phone";
    private LinearLayout message_layout;
    /**
     * Set once an avatar download has started, so later resumes do not fetch the image again.
     */
    private boolean isLoadHead;
    /**
     * Stays null until showData succeeds; the cash tap is ignored until then.
     */
    private Double money;
    private String openid;
    private String realname;
    private String real_person_name;
    private String real_person_idnum;
    private String alipay;
    private String uid;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_index, container, false);
        message_layout = (LinearLayout) contentView.findViewById(R.id.user_index_message);
        // These views send their taps to onClick below, which picks the branch by view id.
        addClickListener(
                R.id.user_index_uid_copy,
                R.id.user_index_cash,
                R.id.user_index_task_history,
                R.id.user_index_money_item,
                R.id.user_index_listStudent_wrap,
                R.id.user_index_message,
                R.id.user_index_update,
                R.id.user_index_cache,
                R.id.user_index_logout
        );
        // Computed only here and after a clear that deletes at least one file, so files written
        // later are not counted until then.
        showCacheSize();
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Offline: shows the error page and starts neither request.
        if (!existAvailableNetwork()) {
            toNetErrorPage();
            return;
        }
        // Both requests run under this one flag, and each callback resets it, so it clears when
        // the first of the two responses arrives.
        if (isLoading)
            return;
        isLoading = true;
        String url = LoginInfo.getUrl(getActivity(), "https://server.example/v4/user/get_user", null);
        new HttpGet(url) {
            @Override
            protected void after(String result) {
                isLoading = false;
                try {
                    JSONObject json = new JSONObject(result);
                    // Code 100000 fills the page and 200002 hands off to loginExpired. Any other
                    // code, or a parse error, leaves the page as it was.
                    if (ResultCodeUtil.is100000(json)) {
                        JSONObject data = json.getJSONObject("data");
                        showData(data);
                    } else if (ResultCodeUtil.is200002(json)) {
                        LoginInfo.loginExpired(getActivity());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.go(100);
        String readUrl = LoginInfo.getUrl(getActivity(), "https://server.example/v4/message/get_read_message_list", null);
        new HttpGet(readUrl) {
            @Override
            protected void after(String result) {
                isLoading = false;
                try {
                    JSONObject json = new JSONObject(result);
                    if (ResultCodeUtil.is100000(json)) {
                        JSONObject data = json.getJSONObject("data");
                        // A non-empty data object binds the badge at the top end with -1; an empty
                        // one binds it vertically centred with 0, the same call a tap on the
                        // message row makes.
                        if (data.length() > 0) {
                            BadgeTool.showMsgSign(getActivity(), new QBadgeView(getActivity()).bindTarget(message_layout).setShowShadow(true).setBadgeGravity(Gravity.END | Gravity.TOP), -1);
                        } else {
                            BadgeTool.showMsgSign(getActivity(), new QBadgeView(getActivity()).bindTarget(message_layout).setShowShadow(true).setBadgeGravity(Gravity.END | Gravity.CENTER_VERTICAL), 0);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.go(100);
    }

    private void showData(JSONObject data) {
        try {
            JSONObject userInfo = data.getJSONObject("user_info");
            String mobile = JsonUtil.getString(userInfo, "mobile");
            // A missing number, or one shorter than 11 characters, becomes "" and shows blank.
            if (mobile == null || mobile.length() < 11)
                mobile = "";
            this.phone = mobile;
            // Only exactly 11 characters are masked: "13812345678" keeps "138" and substring(7)
            // "5678", giving "138****5678". Longer numbers show unmasked.
            if (mobile.length() == 11)
                mobile = mobile.substring(0, 3) + "****" + mobile.substring(7);

            setText(R.id.user_index_mobile, mobile);
            setText(R.id.user_index_uid, "ID: " + userInfo.getString("uid"));
            // getString throws if a key is missing, and the catch at the end then skips every
            // later step, so balance, master and real-name fields keep their earlier values.
            this.uid = userInfo.getString("uid");
            this.openid = userInfo.getString("openid");
            this.realname = userInfo.getString("realname");
            this.alipay = userInfo.getString("alipay");
            // A blank URL leaves isLoadHead false, so the next resume tries again.
            if (!isLoadHead) {
                String headimgurl = JsonUtil.getString(userInfo, "headimgurl");
                if (AppUtil.isNotBlank(headimgurl)) {
                    ImageView iv = (ImageView) findViewById(R.id.imageView3);
                    new ImgThread(headimgurl, iv, null).go(100);
                    isLoadHead = true;
                }
            }

            // The raw balance is kept for Capital; only the display is scaled by V.multiply before
            // simplifyNumber.
            this.money = userInfo.getJSONObject("account").getDouble("money");
            setText(R.id.user_index_money, AppUtil.simplifyNumber(this.money * V.multiply));

            JSONObject ext = userInfo.getJSONObject("ext");
            String master = JsonUtil.getString(ext, "master");
            TextView tv_master = (TextView) findViewById(R.id.user_index_master);
            // With no master, the label is a tappable prompt that opens Master. Otherwise it shows
            // the master's name, and its listener is cleared so old taps stop working.
            if (AppUtil.isBlank(master)) {
                tv_master.setText("绑定师傅");
                tv_master.setTextColor(getResources().getColor(R.color.color_36f));
                tv_master.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), Master.class);
                        startActivity(intent);
                    }
                });
            } else {
                tv_master.setText(master);
                tv_master.setTextColor(getResources().getColor(R.color.color_999));
                tv_master.setOnClickListener(null);
            }

            // Read last, so any earlier missing key leaves these from the previous load.
            this.real_person_name = ext.getString("real_person_name");
            this.real_person_idnum = ext.getString("real_person_idnum");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void finishNewsTask6() {
        // A one-element array lets the anonymous callback update the count. The request is sent
        // only while the stored count is below 5, and each success stores one more: at 4, a
        // success stores 5 and later taps send nothing.
        final int[] readCount = {SPUtil.getIsReadIncomeInfo(getActivity())};
        if(readCount[0] < 5){
            // Fire-and-forget: the caller opens Money at once without waiting for this response.
            String url = LoginInfo.getUrl(getActivity(), "https://server.example/v4/user/novice_task_finish", "id=6");
            new HttpGet(url) {
                @Override
                protected void after(String result) {
                    try {
                        JSONObject json = new JSONObject(result);
                        if(ResultCodeUtil.is100000(json)){
                            SPUtil.setIsReadIncomeInfo(getActivity(), ++readCount[0]);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.go(100);
        }
    }

    private void showCacheSize() {
        String dir = AppUtil.getDiskCacheDir(getActivity()) + "/update";
        File file = new File(dir);
        // Adds only the regular files directly inside the update directory; subdirectories are
        // neither entered nor counted.
        int size = 0;
        if (file.exists()) {
            for (File f : file.listFiles()) {
                if (f.isFile()) {
                    size += f.length();
                }
            }
        }
        setText(R.id.user_index_cache_size, VersionReceiver.formatSize(size));
    }

    private void clearCache() {
        String dir = AppUtil.getDiskCacheDir(getActivity()) + "/update";
        File file = new File(dir);
        // One entry per regular file found, holding whether its delete succeeded.
        List<Boolean> deleteResults = new ArrayList<>();
        if (file.exists()) {
            for (File f : file.listFiles()) {
                if (f.isFile()) {
                    deleteResults.add(f.delete());
                }
            }
        }

        // No regular files, or no directory, gives the "no cache" alert.
        if (deleteResults.size() == 0)
            Alert.alert(getActivity(), "没有缓存");
        else {
            // One successful delete is enough to refresh the size and report success, even if
            // others failed.
            for (boolean deleted : deleteResults) {
                if (deleted) {
                    showCacheSize();
                    Alert.alert(getActivity(), "清除成功！");
                    return;
                }
            }
            // Reached only when every delete failed, so the first entry triggers the failure
            // alert.
            for (boolean deleted : deleteResults) {
                if (!deleted) {
                    Alert.alert(getActivity(), "清除失败！");
                    return;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Separate ifs rather than else-if; each view id matches at most one branch, so only one
        // runs.
        if (v.getId() == R.id.user_index_uid_copy) {
            if (uid != null)
                AppUtil.copy(getActivity(), uid);
        }
        if (v.getId() == R.id.user_index_cash) {
            // Passes the raw, unscaled balance along with the account fields that showData cached.
            if (money != null) {
                Bundle bundle = new Bundle();
                bundle.putDouble("money", money);
                bundle.putString("openid", openid);
                bundle.putString("realname", realname);
                bundle.putString("alipay", alipay);
                bundle.putString("real_person_name", real_person_name);
                bundle.putString("real_person_idnum", real_person_idnum);
                Intent intent = new Intent(getActivity(), Capital.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
        if (v.getId() == R.id.user_index_task_history) {
            Intent intent = new Intent(getActivity(), VHistoryList.class);
            startActivity(intent);
        }
        if(v.getId() == R.id.user_index_money_item){
            finishNewsTask6();
            Intent intent = new Intent(getActivity(), Money.class);
            startActivity(intent);
        }
        if (v.getId() == R.id.user_index_listStudent_wrap) {
            Intent intent = new Intent(getActivity(), StudentList.class);
            startActivity(intent);
        }
        if (v.getId() == R.id.user_index_message) {
            Intent intent = new Intent(getActivity(), MessageList.class);
            // Resets the badge to 0 before opening the list, matching the empty-list case in
            // onResume.
            BadgeTool.showMsgSign(getActivity(), new QBadgeView(getActivity()).bindTarget(message_layout).setShowShadow(true).setBadgeGravity(Gravity.END | Gravity.CENTER_VERTICAL), 0);
            startActivity(intent);
        }
        if (v.getId() == R.id.user_index_update) {
            VersionReceiver.check(getActivity(), true);
        }
        if (v.getId() == R.id.user_index_cache) {
            clearCache();
        }
        if (v.getId() == R.id.user_index_logout) {
            // Logout and closing the host activity happen only if the user confirms.
            Alert.confirm(getActivity(), "确定退出登录？", new Runnable() {
                @Override
                public void run() {
                    LoginInfo.logout(getActivity());
                    getActivity().finish();
                }
            });
        }
    }
}
