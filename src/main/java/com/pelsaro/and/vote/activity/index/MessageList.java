/*
 * Shows the user's messages in a RecyclerView, with pull-to-refresh and load-more on scroll. Every
 * fetch goes through loadDatas, and the inherited isLoading flag keeps it to one request at a
 * time. The server's reply sets page to its returned last cursor, and upLoad records whether a
 * full page came back. The update flag, set by a refresh, sends new rows to the top through the
 * adapter's header insert; otherwise rows fill the shared list or go to the footer.
 */
package com.pelsaro.and.vote.activity.index;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.pelsaro.and.vote.BaseActivity;
import com.pelsaro.and.vote.R;
import com.pelsaro.and.vote.adapter.MessageAdapter;
import com.pelsaro.and.vote.bean.MessageInfo;
import com.pelsaro.and.vote.listener.RecycleOnscrollListener;
import com.pelsaro.and.vote.thread.HttpGet;
import com.pelsaro.and.vote.util.AppUtil;
import com.pelsaro.and.vote.util.LoginInfo;
import com.pelsaro.and.vote.util.ResultCodeUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageList extends BaseActivity {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private MessageAdapter adapter;
    private ArrayList<MessageInfo> list;
    /**
     * page holds the cursor sent as last. It starts at 0 and is then replaced by the server's
     * returned last, not counted up here.
     */
    private int page = 0;
    /**
     * upLoad says whether another page may exist; update says whether loaded rows are inserted at
     * the top.
     */
    private boolean upLoad = true;
    private boolean update = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);
        refreshLayout = findViewById(R.id.swf_layout);
        recyclerView = findViewById(R.id.recy_list);
        refreshLayout.setColorSchemeColors(Color.RED, Color.BLUE, Color.GREEN);

        initDatas();
    }

    private void initDatas() {
        // This same list object is handed to MessageAdapter below, so rows added to it are the
        // rows the adapter shows.
        list = new ArrayList<>();
        page = 0;
        loadDatas(page);
        adapter = new MessageAdapter(this, list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        initListener();
    }

    private void initListener() {

        recyclerView.addOnScrollListener(new RecycleOnscrollListener() {
            @Override
            public void onLoadMore() {
                adapter.setLoadState(MessageAdapter.LOADING);
                // upLoad turns false once a short page has arrived; the footer then shows LOAD_END
                // and no request is made.
                if (upLoad) {
                    // Cleared so that next-page rows go to the footer even after a refresh, but not
                    // while that refresh is still loading.
                    if (!isLoading) update = false;
                    loadDatas(page);
                    // LOAD_FINISH is set as soon as the request is issued, not when it completes.
                    adapter.setLoadState(MessageAdapter.LOAD_FINISH);
                } else {
                    adapter.setLoadState(MessageAdapter.LOAD_END);
                }
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A reload would be dropped while another load is in flight, so the rows stay then.
                if (isLoading) {
                    refreshLayout.setRefreshing(false);
                    return;
                }
                // A refresh restarts from cursor 0, empties the shared list and notifies the
                // adapter at once, so the old rows vanish before the reply arrives.
                page = 0;
                update = true;
                list.clear();
                adapter.notifyDataSetChanged();
                loadDatas(page);
                refreshLayout.setRefreshing(false);
            }
        });
    }

    private void loadDatas(final int last) {

        // Dropping the call while a request is in flight keeps scroll and refresh from sending
        // overlapping requests.
        if (isLoading) {
            return;
        }

        isLoading = true;

        String url = LoginInfo.getUrl(getActivity(), "https://api.example/v4/message/get_message_list", "last=" + last);
        new HttpGet(url) {
            @Override
            protected void after(String result) {

                // isLoading is cleared before parsing, so a malformed or failed reply still lets
                // the next scroll or refresh load.
                isLoading = false;

                try {
                    JSONObject json = new JSONObject(result);
                    if (ResultCodeUtil.is100000(json)) {

                        JSONObject data = json.getJSONObject("data");
                        int limit = data.getInt("limit");
                        // The server's last overwrites page and becomes the cursor for the next
                        // load-more call.
                        page = data.getInt("last");
                        JSONArray array = data.getJSONArray("list");
                        int len = array.length();

                        if (len > 0) {
                            ArrayList<MessageInfo> messageList = new ArrayList<>();
                            for (int i = 0; i < len; i++) {
                                JSONObject datas = array.getJSONObject(i);
                                MessageInfo info = new MessageInfo();
                                info.setmId(datas.getString("id"));
                                info.setmTitle(datas.getString("title"));
                                info.setmContent(datas.getString("text"));
                                info.setmTime(AppUtil.format(datas.getString("send_time")));
                                info.setIsRead(datas.getString("is_read"));
                                messageList.add(info);
                            }

                            Toast.makeText(getActivity(), "加载了 " + messageList.size() + " 条目数据", Toast.LENGTH_SHORT).show();

                            // During a refresh, rows go to the top. Otherwise, a just-returned
                            // cursor of 0 puts rows straight into the list, and any other cursor
                            // appends them at the footer.
                            if (update) {
                                adapter.AddHeaderItem(messageList);
                            } else {
                                if (page == 0) {
                                    list.addAll(messageList);
                                } else {
                                    adapter.AddFooterItem(messageList);
                                }
                            }
                        }

                        // A full page means more may follow. With limit 20, a reply of 20 rows
                        // keeps upLoad true, while 7 rows set it false, so the next scroll shows
                        // LOAD_END. A non-success code leaves upLoad as it was.
                        if (len >= limit) {
                            upLoad = true;
                        } else {
                            upLoad = false;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.go(100L);
    }

    /**
     * 模拟数据加载
     */
    private void getData(int page) {
        // Builds 20 identical sample rows without any request and places them by the same update
        // and cursor rules as loadDatas.
        ArrayList<MessageInfo> datas = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            MessageInfo message = new MessageInfo();
            message.setmId("123");
            message.setmTitle("test" + i);
            message.setmContent("qwertasd");
            message.setmTime("2020-01-08");
            message.setIsRead("1");
            datas.add(message);
        }

        Toast.makeText(getActivity(), "更新了 " + datas.size() + " 条目数据", Toast.LENGTH_SHORT).show();

        if (update) {
            adapter.AddHeaderItem(datas);
        } else {
            if (page == 0) {
                list.addAll(datas);
            } else {
                adapter.AddFooterItem(datas);
            }
        }
        page++;
    }
}
