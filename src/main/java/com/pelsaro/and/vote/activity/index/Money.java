/*
 * Lists the user's balance history page by page. loadDatas asks the server for the rows after a
 * cursor and appends one four-column row per entry to the items container. A load-more label shows
 * only while full pages keep coming, and its click requests the next page from the cursor the
 * server returned. The inherited isLoading flag drops any request made while another is in flight.
 */
package com.pelsaro.and.vote.activity.index;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsaro.and.vote.BaseActivity;
import com.pelsaro.and.vote.R;
import com.pelsaro.and.vote.thread.HttpGet;
import com.pelsaro.and.vote.util.AppUtil;
import com.pelsaro.and.vote.util.LoginInfo;
import com.pelsaro.and.vote.util.ResultCodeUtil;
import com.pelsaro.and.vote.util.V;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Money extends BaseActivity {

    /**
     * lp1 spans the row, and lp2 gives each of the four columns weight 1 so they share the row's
     * width. Both objects are reused for every view created.
     */
    private LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    private LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    /**
     * Locale.US keeps the timestamp column's digits the same whatever the device language is.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.US);

    private LinearLayout items;
    private TextView load_more;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.i_money);

        showUid();

        items = findViewById(R.id.items);
        load_more = findViewById(R.id.load_more);

        loadDatas(0);
    }

    private void loadDatas(final int last) {

        if (isLoading) {
            return;
        }

        isLoading = true;

        String url = LoginInfo.getUrl(getActivity(), "https://api.example/v4/user/get_user_money_list", "last=" + last);
        new HttpGet(url) {
            @Override
            protected void after(String result) {

                // Cleared before parsing, so a bad reply does not block later loads.
                isLoading = false;

                try {
                    JSONObject json = new JSONObject(result);
                    if (ResultCodeUtil.is100000(json)) {

                        JSONObject data = json.getJSONObject("data");
                        JSONArray datas = data.getJSONArray("data");
                        int limit = data.getInt("limit");
                        // This last shadows the parameter. It holds the server's cursor, which the
                        // load-more click below captures for the next request.
                        int last = data.getInt("last");

                        if (datas.length() > 0) {
                            for (int i = 0; i < datas.length(); i++) {
                                addLine(items);
                                addItem(datas.getJSONObject(i));
                            }
                        }

                        // With limit 20, a reply of 20 rows shows the label and returns early. A
                        // reply of 7 rows, an empty list or a non-success code falls through and
                        // hides it. A parse exception skips both paths and leaves the label as it
                        // was.
                        if (datas.length() >= limit) {
                            load_more.setVisibility(View.VISIBLE);
                            load_more.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    loadDatas(last);
                                }
                            });
                            return;
                        }
                    }

                    load_more.setVisibility(View.GONE);
                    load_more.setOnClickListener(null);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.go(100L);
    }

    private void addItem(JSONObject obj) {
        try {

            LinearLayout item = new LinearLayout(getActivity());
            item.setLayoutParams(lp1);
            item.setOrientation(LinearLayout.HORIZONTAL);
            item.setPadding(0, 24, 0, 24);

            TextView tv = new TextView(getActivity());
            tv.setLayoutParams(lp2);
            tv.setGravity(Gravity.CENTER);
            // inputtime is read as seconds and multiplied by 1000 because Date takes milliseconds.
            tv.setText(sdf.format(new Date(obj.getLong("inputtime") * 1000)));
            item.addView(tv);

            tv = new TextView(getActivity());
            tv.setLayoutParams(lp2);
            tv.setGravity(Gravity.CENTER);
            tv.setText(obj.getString("type_name"));
            item.addView(tv);

            String f;
            // An in_or_de of 1 gets a plus sign, and any other value gets a minus.
            if (obj.getInt("in_or_de") == 1) {
                f = "+";
            } else {
                f = "-";
            }

            tv = new TextView(getActivity());
            tv.setLayoutParams(lp2);
            tv.setGravity(Gravity.CENTER);
            tv.setText(f + AppUtil.simplifyNumber(obj.getDouble("change_money") * V.multiply));
            item.addView(tv);

            tv = new TextView(getActivity());
            tv.setLayoutParams(lp2);
            tv.setGravity(Gravity.CENTER);
            tv.setText(AppUtil.simplifyNumber(obj.getDouble("money") * V.multiply));
            item.addView(tv);

            // The row is added only after all four fields have parsed, so an exception on any
            // field drops the whole row.
            items.addView(item);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
