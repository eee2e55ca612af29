/*
 * Loads share content on every resume, with no network check, and shows two titles plus the share
 * text in an editable field. share_text is the server's text with the user's uid appended. The
 * share button is registered only inside the successful callback, so it is never active before
 * share_text exists.
 */
package com.pelsaro.and.vote;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelsaro.and.vote.thread.HttpGet;
import com.pelsaro.and.vote.util.LoginInfo;
import com.pelsaro.and.vote.util.ResultCodeUtil;
import com.pelsaro.and.vote.util.WeixinUtil;

import org.json.JSONObject;

public class FragmentStudent extends BaseFragment{

    /**
     * Assigned only by a successful fetch; a later fetch replaces it.
     */
    private String share_text;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_student, container, false);
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        new HttpGet("https://vote.example/v4/version/share_text"){
            @Override
            protected void after(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    if(ResultCodeUtil.is100000(json)){
                        JSONObject data = json.getJSONObject("data");

                        share_text = data.getString("share_text");
                        // The uid is appended directly to the server text, with no separator.
                        share_text += LoginInfo.getUid(getActivity());

                        String share_title1 = data.getString("share_title1");
                        String share_title2 = data.getString("share_title2");

                        setText(R.id.share_title1,share_title1);
                        setText(R.id.share_title2,share_title2);

                        EditText et = (EditText) findViewById(R.id.editText2);
                        et.setText(share_text);

                        // Registered again on every successful resume; each time it replaces the
                        // previous listener.
                        findViewById(R.id.i_student_btn_bind).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Sends the share_text field rather than the EditText's contents,
                                // so edits typed into editText2 are not what gets shared.
                                WeixinUtil.shareText(BaseActivity.getWxApi(getActivity()),share_text);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.go(100);
    }
}
