/*
 * Shows the signed-in user's profile dashboard. onResume fetches the user record, but only when a
 * network is available and at most once per 5 seconds, and passes its "data" object to showData.
 * showData fills the views and caches the mobile, ids, names, balance and identity fields in
 * instance fields. The click listeners set up in onCreateView read those fields when tapped, so
 * the copy and cash actions only do something once a fetch has succeeded. The avatar download
 * starts at most once per instance, tracked by isLoadHead.
 */
package com.pelsaro.and.vote;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsaro.and.vote.activity.index.Capital;
import com.pelsaro.and.vote.activity.index.Master;
import com.pelsaro.and.vote.activity.index.Money;
import com.pelsaro.and.vote.activity.index.Phone;
import com.pelsaro.and.vote.activity.index.StudentList;
import com.pelsaro.and.vote.activity.vote.VHistoryList;
import com.pelsaro.and.vote.thread.HttpGet;
import com.pelsaro.and.vote.thread.ImgThread;
import com.pelsaro.and.vote.util.AppUtil;
import com.pelsaro.and.vote.util.JsonUtil;
import com.pelsaro.and.vote.util.LoginInfo;
import com.pelsaro.and.vote.util.ResultCodeUtil;
import com.pelsaro.and.vote.util.SPUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentIndex extends BaseFragment{

    /**
     * Holds the unmasked mobile that is handed to Capital, while the screen shows a masked copy.
     */
    private String phone = "phone";

    /**
     * Static, so every FragmentIndex instance shares one throttle window; a new instance resumed
     * within 5 s of another's fetch does not fetch.
     */
    private static long refreshTime = 0L;
    private String uid;
    private String openid;
    private String realname;
    private String alipay;
    /**
     * A boxed Double, so null means no balance has loaded yet; the cash handler depends on that.
     */
    private Double money;
    private String real_person_name;
    private String real_person_idnum;
    /**
     * Set only after a non-blank avatar URL starts downloading; nothing in this class clears it,
     * so later refreshes never reload the image.
     */
    private boolean isLoadHead;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_index, container, false);

        // The listeners read uid, phone, money and the other fields when tapped, not when
        // registered, so they see whatever the latest showData stored.
        findViewById(R.id.user_index_uid_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // uid stays null until showData has read "uid" from a successful response.
                if(uid!=null) {
                    AppUtil.copy(getActivity(), uid);
                }else{
                    AppUtil.alert(getActivity(),"数据加载异常，建议关机重启试试");
                }
            }
        });

        findViewById(R.id.user_index_cash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This opens only after a profile with an exactly 11-character mobile and a balance
                // has loaded. Before that, phone is the "phone" placeholder or "".
                if(!("phone".equals(phone)) && (phone!=null&&phone.length()==11) && money!=null){
                    Bundle bundle = new Bundle();
                    bundle.putDouble("money",money);
                    bundle.putString("phone",phone);
                    bundle.putString("openid",openid);
                    bundle.putString("realname",realname);
                    bundle.putString("alipay",alipay);
                    bundle.putString("real_person_name",real_person_name);
                    bundle.putString("real_person_idnum",real_person_idnum);
                    Intent intent = new Intent(getActivity(), Capital.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });

        findViewById(R.id.user_index_task_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //阅读收入介绍完成新手任务6
                if(SPUtil.getIsReadIncomeInfo(getActivity()) != 1){
                    String url = LoginInfo.getUrl(getActivity(), "https://vote.example/v4/user/novice_task_finish", "id=6");
                    new HttpGet(url){
                        @Override
                        protected void after(String result) {
                            try {
                                JSONObject json = new JSONObject(result);
                                if(ResultCodeUtil.is100000(json)) {
                                    SPUtil.setIsReadIncomeInfo(getActivity(),1);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.go(100);
                }

                // Starts right away without waiting for the task-finish response above.
                Intent intent = new Intent(getActivity(), VHistoryList.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.user_index_money_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), Money.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.user_index_listStudent_wrap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), StudentList.class);
                startActivity(intent);
            }
        });
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        //无网状态
        if (!existAvailableNetwork()) {
            return;
        }

        //防抖，刷新间隔5秒
        if(System.currentTimeMillis() - refreshTime > 5000){
            refreshTime = System.currentTimeMillis();
        }else{
            return;
        }

        String url = LoginInfo.getUrl(getActivity(),"https://vote.example/v4/user/get_user", null);
        new HttpGet(url){
            @Override
            protected void after(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    if(ResultCodeUtil.is100000(json)){
                        JSONObject data = json.getJSONObject("data");
                        showData(data);
                    } else if (ResultCodeUtil.is200002(json)) {
                        loginExpired();
                    }
                } catch (JSONException e) {
                    // Only JSONException reaches this handler, for example a reply that is not
                    // JSON or has no "data" object.
                    Toast.makeText(getActivity(),"数据加载异常",Toast.LENGTH_SHORT).show();
                }
            }
        }.go(100);
    }

    private void showData(JSONObject data) {
        // One try covers every step, so the first missing key aborts the rest. For example, a
        // missing "account" leaves money and the balance text from the previous load.
        try {
            JSONObject user_info = data.getJSONObject("user_info");

            String mobile = JsonUtil.getString(user_info, "mobile");
            // An absent mobile, or one shorter than 11 characters, becomes "". A longer one is
            // kept unmasked, and the cash handler rejects it because its length is not 11.
            if(mobile==null || mobile.length()<11){
                mobile = "";
            }
            phone = mobile;
            if (mobile.length() == 11) {
                // Keeps the first 3 and last 4 characters, for example "12345678901" becomes "123"
                // + "****" + "8901".
                mobile = mobile.substring(0, 3) + "****" + mobile.substring(7);
            }
            setText(R.id.user_index_mobile, mobile);

            setText(R.id.user_index_uid, "ID: " + user_info.getString("uid"));

            uid = user_info.getString("uid");
            // org.json getString throws for a missing key, which skips every later step.
            openid = user_info.getString("openid");
            realname = user_info.getString("realname");
            alipay = user_info.getString("alipay");

            //头像
            if(!isLoadHead) {
                String headimgurl = JsonUtil.getString(user_info, "headimgurl");
                // A blank URL leaves isLoadHead false, so the next refresh tries again.
                if(AppUtil.isNotBlank(headimgurl)) {
                    ImageView iv = (ImageView) findViewById(R.id.imageView3);
                    new ImgThread(headimgurl, iv,null).go(100L);
                    isLoadHead = true;
                }
            }

            JSONObject account = user_info.getJSONObject("account");
            // The label formats the raw string through AppUtil.dot_3, while the numeric money is
            // parsed separately for Capital.
            setText(R.id.user_index_money, AppUtil.dot_3(account.getString("money")));

            money = account.getDouble("money");

            JSONObject ext = user_info.getJSONObject("ext");
            String master = JsonUtil.getString(ext,"master");
            TextView tv_master = (TextView) findViewById(R.id.user_index_master);
            // With no master, the label opens Master. Otherwise it shows the master's name and
            // clears the listener, which removes one attached by an earlier refresh.
            if(AppUtil.isBlank(master)) {
                tv_master.setText("绑定师傅");
                tv_master.setTextColor(getResources().getColor(R.color.color_36f));
                tv_master.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), Master.class);
                        startActivity(intent);
                    }
                });
            }else{
                tv_master.setText(master);
                tv_master.setTextColor(getResources().getColor(R.color.color_999));
                tv_master.setOnClickListener(null);
            }

            // These are read last, so they only update when every earlier lookup succeeded.
            real_person_name = ext.getString("real_person_name");
            real_person_idnum = ext.getString("real_person_idnum");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 去绑定手机号
     */
    private void toBindPhone() {
        Bundle bundle = new Bundle();
        // Passes phone as it stands: the initial "phone", "" or the full 11-digit mobile.
        bundle.putString("phone",phone);
        Intent intent = new Intent(getActivity(), Phone.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
