/*
 * Shows one message's title, content and time, which arrive as intent extras. When a message ID is
 * present, it also tells the server to mark that message read.
 */
package com.pelsaro.and.vote.activity.index;

import android.os.Bundle;
import android.widget.TextView;

import com.pelsaro.and.vote.BaseActivity;
import com.pelsaro.and.vote.R;
import com.pelsaro.and.vote.thread.HttpGet;
import com.pelsaro.and.vote.util.LoginInfo;

public class MessageActivity extends BaseActivity {

    private TextView tv_title;
    private TextView tv_content;
    private TextView tv_time;
    private String mId;
    private String umengId;
    private String title;
    private String content;
    private String time;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        tv_title = findViewById(R.id.messageinfo_title);
        tv_content = findViewById(R.id.messageinfo_content);
        tv_time = findViewById(R.id.messageinfo_time);

        Bundle bundle = getIntent().getExtras();
        // A missing mId becomes "-1", the value that skips the read request below.
        mId = bundle.getString("mId", "-1");
        umengId = bundle.getString("umengId");
        title = bundle.getString("title");
        content = bundle.getString("content");
        time = bundle.getString("time");
        tv_title.setText(title);
        tv_content.setText(content);
        tv_time.setText(time);

        // 有消息ID时标记为已读
        if (!mId.equals("-1")) {
            init();
        }
    }


    /**
     * Sends the mark-read request with the message ID as msg_id. The empty after() means the
     * response, success or failure, is ignored and the screen does not change.
     */
    private void init() {
        String url = LoginInfo.getUrl(getActivity(), "https://api.example/v4/message/change_message_read", "msg_id=" + mId);
        new HttpGet(url) {
            @Override
            protected void after(String result) {
            }
        }.go(100L);
    }
}
