/*
 * Withdrawal screen that trades points for cash over two tabs, WeChat and Alipay. onCreate reads
 * the balance and account details from the intent extras, then asks the has_firstwd endpoint for a
 * flag that sets the smallest amount. The pager and amount chooser are only built after that reply
 * passes the result check. The fields cur and curPage hold the chosen amount slot and tab;
 * onPageChange and renderMoneyChooser update them, and the submit buttons read them to pick the
 * amount. Each tab loads its own withdrawal history into a list below the form.
 */
package com.pelsaro.and.vote.activity.index;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsaro.and.vote.BaseActivity;
import com.pelsaro.and.vote.R;
import com.pelsaro.and.vote.activity.common.ChooseShareType;
import com.pelsaro.and.vote.thread.HttpGet;
import com.pelsaro.and.vote.util.Alert;
import com.pelsaro.and.vote.util.AppUtil;
import com.pelsaro.and.vote.util.ClickTextView;
import com.pelsaro.and.vote.util.LoginInfo;
import com.pelsaro.and.vote.util.ResultCodeUtil;
import com.pelsaro.and.vote.util.SPUtil;
import com.pelsaro.and.vote.util.TimeoutUtil;
import com.pelsaro.and.vote.util.V;
import com.pelsaro.and.vote.util.WeixinUtil;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提现
 */
public class Capital extends BaseActivity {

    /**
     * Parallel view-id arrays indexed like the amount arrays: ps is the clickable panel, cs the
     * yuan label, fs the points label and ivs the selection icon for each of the four amount
     * slots.
     */
    private int[] ps = new int[]{R.id.i_capital_p1, R.id.i_capital_p2, R.id.i_capital_p3, R.id.i_capital_p4};
    private int[] cs = new int[]{R.id.i_capital_c1, R.id.i_capital_c2, R.id.i_capital_c3, R.id.i_capital_c4};
    private int[] fs = new int[]{R.id.i_capital_f1, R.id.i_capital_f2, R.id.i_capital_f3, R.id.i_capital_f4};
    private int[] ivs = new int[]{R.id.i_capital_iv1, R.id.i_capital_iv2, R.id.i_capital_iv3, R.id.i_capital_iv4};
    /**
     * Withdrawal amounts in yuan for the WeChat tab (ms1) and the Alipay tab (ms2), chosen through
     * getMs; slot 0 is overwritten from the has_firstwd reply.
     */
    private int[] ms1 = new int[]{5, 10, 20, 100};
    private int[] ms2 = new int[]{5, 10, 20, 100};

    private Double money;
    private String realname;
    private String alipay;
    private String real_person_name;
    private String real_person_idnum;
    private String openid;
    /**
     * cur is the selected slot index, or -1 for none. preChoose and preMoney remember the previous
     * slot and its amount, so that a tab switch can keep an equal amount selected.
     */
    private int cur = -1;
    private int curPage = 0;
    private int preChoose = -1;
    private int preMoney = -1;
    /**
     * Set when the share button on the unbound WeChat tab is tapped; onResume then closes this
     * screen when the user comes back.
     */
    private boolean isShare;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);

    /**
     * params1 gives weight 1, so the date/status text and the amount split each history row
     * evenly; params2 makes each row span the list width.
     */
    private LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1);

    private LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);

    /**
     * Type codes sent as the type parameter of the history request, and used by showList to choose
     * which tab's list receives the rows.
     */
    private int type_wx = 4;
    private int type_ali = 1;

    @Override
    protected void onResume() {
        super.onResume();

        if(isShare){
            finish();
        }

        // Re-read on every resume, so a mode picked in ChooseShareType applies when the user
        // returns here.
        shareType = SPUtil.getShareType(getActivity());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.i_capital);

        setActionBarTitle("积分兑换");

        if (!existAvailableNetwork()) {
            toNetErrorPage();
            return;
        }

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            money = bundle.getDouble("money");
            openid = AppUtil.nullToBlank(bundle.getString("openid"));
            realname = AppUtil.nullToBlank(bundle.getString("realname"));
            alipay = AppUtil.nullToBlank(bundle.getString("alipay"));
            real_person_name = AppUtil.nullToBlank(bundle.getString("real_person_name"));
            real_person_idnum = AppUtil.nullToBlank(bundle.getString("real_person_idnum"));
        }

        setText(R.id.i_capital_money, AppUtil.simplifyNumber(money * V.multiply));
        // The yuan amount in brackets is shown only for a positive balance.
        if(money > 0) {
            setText(R.id.i_capital_money2, "（" + AppUtil.simplifyNumber(money) + "元）");
        }

        String url = LoginInfo.getUrl(getActivity(), "https://api.example/v4/user/has_firstwd", null);
        new HttpGet(url) {
            @Override
            protected void after(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (ResultCodeUtil.is100000(json)) {
                        JSONObject data = json.getJSONObject("data");
                        int first = data.getInt("first");

                        // A first value of 0 lowers slot 0 of both amount arrays to 1 yuan, and 1
                        // sets it to 5; any other value leaves the arrays as they were. This must
                        // run before onPageChange(0) renders the chooser.
                        if (first == 0) {
                            ms1[0] = 1;
                            ms2[0] = 1;
                        }
                        if (first == 1) {
                            ms1[0] = 5;
                            ms2[0] = 5;
                        }

                        // With cur still -1, this marks the WeChat indicator and renders the
                        // chooser, auto-selecting slot 0 if the balance covers it.
                        onPageChange(0);

                        final ViewPager viewPager = findViewById(R.id.i_capital_viewpager);
                        viewPager.setAdapter(new MyPagerAdapter());
                        // A limit of 2 covers both pages, so each tab, and its history request, is
                        // created and then kept rather than rebuilt on swipes.
                        viewPager.setOffscreenPageLimit(2);
                        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                            }

                            @Override
                            public void onPageSelected(int position) {
                                onPageChange(position);
                            }

                            @Override
                            public void onPageScrollStateChanged(int state) {
                            }
                        });

                        TabLayout tabLayout = findViewById(R.id.i_capital_tablayout);
                        tabLayout.setupWithViewPager(viewPager);

                        // The payment-method rows above the pager only switch pages, which reaches
                        // onPageChange through the page listener.
                        findViewById(R.id.pay_wx).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                viewPager.setCurrentItem(0);
                            }
                        });

                        findViewById(R.id.pay_alipay).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                viewPager.setCurrentItem(1);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.go(100);
    }

    /**
     * Called with the new tab index. Example: with slot 2 chosen on WeChat (20 yuan), switching to
     * Alipay finds ms2[2] also 20, so the early return keeps cur = 2 without re-rendering. If the
     * amounts differed, cur resets to -1 and the chooser falls back to slot 0.
     */
    private void onPageChange(int position) {
        preChoose = cur;
        if (preChoose != -1) {
            // This must be read before curPage changes, since getMs(curPage) still points at the
            // old tab's array here.
            preMoney = getMs(curPage)[cur];
        }

        curPage = position;

        if (curPage == 0) {
            setIvSelect(R.id.pay_select_wx);
            setIvInselect(R.id.pay_select_alipay);
        } else {
            setIvInselect(R.id.pay_select_wx);
            setIvSelect(R.id.pay_select_alipay);
        }

        if (preChoose != -1 && preMoney == getMs(curPage)[preChoose]) {
            return;
        }

        cur = -1;
        renderMoneyChooser();
    }

    /**
     * Redraws all four slots for the current tab's amounts, and a slot is usable only if money
     * covers it. The selected slot (cur, or slot 0 when cur is -1) gets the selected icon and no
     * click handler. Other affordable slots get a handler that sets cur and redraws, and
     * unaffordable slots are greyed with no handler.
     */
    private void renderMoneyChooser() {
        int[] ms = getMs(curPage);

        for (int i = 0; i < ms.length; i++) {
            final int finalI = i;
            int m = ms[i];

            View p = findViewById(ps[i]);
            TextView c = findViewById(cs[i]);
            TextView f = findViewById(fs[i]);
            c.setText(m + "元");
            f.setText((V.multiply * m) + "积分");

            // Clears any handler from an earlier render, so a slot that became selected or
            // unaffordable is no longer clickable.
            p.setOnClickListener(null);
            if (money >= m) {
                // Only slot 0 is auto-selected when nothing is chosen. If the balance is below
                // slot 0, no slot is selected and cur stays -1, so both submit buttons ignore
                // taps.
                if ((cur == -1 && i == 0) || cur == i) {
                    cur = i;
                    setIvSelect(ivs[i]);
                    c.setTextColor(getResources().getColor(R.color.colorPrimary));
                    f.setTextColor(getResources().getColor(R.color.green));
                } else {
                    p.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cur = finalI;
                            renderMoneyChooser();
                        }
                    });
                    setIvInselect(ivs[i]);
                    c.setTextColor(getResources().getColor(R.color.color_333));
                    f.setTextColor(getResources().getColor(R.color.text));
                }
            } else {
                setIvInselect(ivs[i]);
                c.setTextColor(getResources().getColor(R.color.gray));
                f.setTextColor(getResources().getColor(R.color.gray));
            }
        }
    }

    /**
     * Tab 0 uses ms1 and any other index uses ms2.
     */
    private int[] getMs(int curPage) {
        return curPage == 0 ? ms1 : ms2;
    }

    /**
     * Two pages: position 0 is WeChat and every other position is Alipay, for both titles and
     * content. Pages are the inflated views themselves, which is why isViewFromObject compares by
     * identity.
     */
    private class MyPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String s;
            switch (position) {
                case 0:
                    s = "微信";
                    break;
                default:
                    s = "支付宝";
            }
            return s;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position,
                                @NonNull Object object) {
            container.removeView((View) object);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View tab;
            switch (position) {
                case 0: {
                    // An openid that is blank or shorter than 20 characters gets the share-link
                    // layout instead of the withdrawal form, and no WeChat history is loaded for
                    // it.
                    if (AppUtil.isBlank(openid) || openid.length() < 20) {
                        tab = getLayoutInflater().inflate(R.layout.i_capital_tab1_wx, null);
                        tab.findViewById(R.id.i_capital_tab1_wx_btn_share).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                isShare = true;
                                String msg = "点开链接提现 https://api.example/v4/user/getWdCode";
                                // Share mode "2" copies the link and opens WeChat from the alert's
                                // button for manual pasting; any other mode shares directly
                                // through WeixinUtil.share.
                                if("2".equals(shareType)) {
                                    AppUtil.copy(getActivity(), msg);
                                    Alert.alert(getActivity(), msg, new Runnable() {
                                        @Override
                                        public void run() {
                                            WeixinUtil.openWeixin(getActivity());
                                        }
                                    }, new Alert.Style().setTitle("复制成功").setYesTips("去微信粘贴"));
                                }else {
                                    WeixinUtil.share(getActivity(), msg);
                                }
                            }
                        });
                        // Opens ChooseShareType; the new mode is picked up in onResume.
                        new ClickTextView(tab.findViewById(R.id.choose_share_type)) {
                            @Override
                            public void doClick(View v) {
                                Intent intent = new Intent(getActivity(), ChooseShareType.class);
                                startActivity(intent);
                            }
                        };
                    } else {
                        tab = getLayoutInflater().inflate(R.layout.i_capital_tab1, null);
                        wd_wx(tab);
                        showHistory(type_wx);
                    }
                    break;
                }
                default: {
                    tab = getLayoutInflater().inflate(R.layout.i_capital_tab2, null);
                    wd_ali(tab);
                    showHistory(type_ali);
                }
            }

            // showList looks up the list containers through the activity, so history rows can only
            // be placed once this tab is attached here.
            container.addView(tab);

            return tab;
        }

    }

    private void setIvSelect(@IdRes int resId) {
        ImageView iv = findViewById(resId);
        iv.setImageDrawable(getResources().getDrawable(R.drawable.iv_select_1));
    }

    private void setIvUnselect(@IdRes int resId) {
        ImageView iv = findViewById(resId);
        iv.setImageDrawable(getResources().getDrawable(R.drawable.iv_select_2));
    }

    private void setIvInselect(@IdRes int resId) {
        ImageView iv = findViewById(resId);
        iv.setImageDrawable(getResources().getDrawable(R.drawable.iv_select_3));
    }

    /**
     * Binds the WeChat submit button, which sends the amount in ms1[cur] to wd_wechat; taps with
     * no slot chosen (cur -1) do nothing.
     */
    private void wd_wx(View tab) {
        final EditText text = tab.findViewById(R.id.i_capital_tab1_et1);
        final EditText text1 = tab.findViewById(R.id.i_capital_tab1_et2);
        View btn = tab.findViewById(R.id.i_capital_tab1_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cur != -1) {
                    int money = ms1[cur];
                    String url = LoginInfo.getUrl(getActivity(), "https://api.example/v4/user/wd_wechat", "money=" + money);
                    wd(url);
                }
            }
        });
    }

    /**
     * Pre-fills the name and account from the intent extras and validates them on submit in order:
     * blank name, blank account, then AppUtil.isContainCC on the account. Each failed check stops
     * with an alert before any request is sent.
     */
    private void wd_ali(View tab) {
        final EditText et1 = tab.findViewById(R.id.i_capital_tab2_et1);
        final EditText et2 = tab.findViewById(R.id.i_capital_tab2_et2);

        et1.setText(realname);
        et2.setText(alipay);

        View btn = tab.findViewById(R.id.i_capital_tab2_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cur != -1) {
                    String username = et1.getText().toString();
                    String account = et2.getText().toString();

                    if(AppUtil.isBlank(username)){
                        Alert.alert(getActivity(), "请填写真实姓名");
                        return;
                    }

                    if(AppUtil.isBlank(account)){
                        Alert.alert(getActivity(), "请填写支付宝账户");
                        return;
                    }

                    if(AppUtil.isContainCC(account)){
                        Alert.alert(getActivity(), "支付宝账户填写错误，请注意姓名和账户不要填反了");
                        return;
                    }

                    // Both values are URL-encoded as UTF-8, so spaces and non-ASCII names survive
                    // the query string; an encoding failure is only logged and nothing is sent.
                    int money = ms2[cur];

                    try {
                        String url = LoginInfo.getUrl(getActivity(), "https://api.example/v4/user/wd_money",
                                "alipayname=" + URLEncoder.encode(username, "utf-8") + "&alipay=" + URLEncoder.encode(account, "utf-8") + "&money=" + money);
                        wd(url);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Shared submit path for both tabs. isLoading blocks a second request while one is pending,
     * and it is cleared first in the callback, so a failed or unparsable reply still allows a
     * retry.
     */
    private void wd(String url) {
        if (isLoading) {
            return;
        }
        isLoading = true;

        new HttpGet(url) {
            @Override
            protected void after(String result) {
                isLoading = false;
                try {
                    JSONObject json = new JSONObject(result);
                    if (ResultCodeUtil.is100000(json)) {
                        // On success, the alert is shown and the screen closes 2000 ms later;
                        // otherwise the server's msg is shown.
                        Alert.alert(getActivity(), "申请已提交，将在1个工作日内审核打款！");

                        TimeoutUtil.setTimeout(2000, new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    } else {
                        Alert.alert(getActivity(), json.getString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.go(100);
    }

    /**
     * Requests up to 30 history records of the given type, starting from inputtime 0, and passes
     * the list to showList when the result-code check passes.
     */
    private void showHistory(final int type) {
        int limit = 30;
        String url = LoginInfo.getUrl(getActivity(), "https://api.example/v4/user/get_wdmoney_list", "limit=" + limit + "&type=" + type + "&inputtime=0");
        new HttpGet(url) {
            @Override
            protected void after(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (ResultCodeUtil.is100000(json)) {
                        json = json.getJSONObject("data");
                        JSONArray list = json.getJSONArray("list");
                        showList(type, list);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.go(100);
    }

    /**
     * An empty list adds nothing and leaves the container's visibility untouched. Otherwise the
     * layout is a heading, a divider, then rows separated by dividers, with none after the last.
     * For 3 records that is heading, line, row, line, row, line, row.
     */
    private void showList(int type, JSONArray list) {
        if (list.length() > 0) {
            final LinearLayout linear;
            // type_wx rows go to the WeChat tab's list; any other type goes to the Alipay list.
            if(type == type_wx){
                linear = findViewById(R.id.i_capital_tab1_list);
            }else{
                linear = findViewById(R.id.i_capital_tab2_list);
            }

            linear.setVisibility(View.VISIBLE);

            TextView tv = new TextView(getActivity());
            tv.setPadding(0, 24, 0, 24);
            tv.setTextColor(getResources().getColor(R.color.color_999));
            tv.setText("积分兑换记录");
            linear.addView(tv);
            linear.addView(createLine());

            for (int i = 0; i < list.length(); i++) {
                try {
                    JSONObject json = list.getJSONObject(i);
                    LinearLayout line = new LinearLayout(getActivity());
                    line.setLayoutParams(params2);
                    line.setPadding(0, 24, 0, 24);

                    TextView left = new TextView(getActivity());
                    // inputtime is in seconds, so it is multiplied by 1000 for Date, then
                    // formatted as yyyy/MM/dd HH:mm.
                    String inputtime = sdf.format(new Date(json.getLong("inputtime") * 1000));
                    String status_str = json.getString("status_str");
                    left.setText(inputtime + "\n状态：" + status_str);
                    left.setLayoutParams(params1);
                    line.addView(left);

                    TextView right = new TextView(getActivity());
                    // The result is the floor of change_money as a whole number: 12.7 becomes
                    // 12700 / 1000 = 12.7, floored to 12, shown as 12元.
                    int money = (int) Math.floor((json.getDouble("change_money") * 1000) / 1000);
                    right.setText(money + "元");
                    right.setGravity(Gravity.END);
                    right.setLayoutParams(params1);
                    line.addView(right);

                    linear.addView(line);

                    if (i < list.length() - 1) {
                        linear.addView(createLine());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A 1-pixel grey TextView used as a horizontal divider.
     */
    private TextView createLine() {
        TextView tv = new TextView(getActivity());
        tv.setHeight(1);
        tv.setBackgroundColor(getResources().getColor(R.color.gray));
        return tv;
    }
}
