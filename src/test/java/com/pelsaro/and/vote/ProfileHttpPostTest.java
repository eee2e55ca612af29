/*
 * Checks HttpPost on its own. An anonymous subclass captures the reply in after(String), go sends
 * the form-encoded body, and settle() lets the reply arrive before the test checks the JSON code
 * and the six-character code the server recorded for that phone.
 */
package com.pelsaro.and.vote;

import com.pelsaro.and.vote.thread.HttpPost;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ProfileHttpPostTest extends AppCase {

    @Test
    public void postsContentAndHandsTheAnswerToAfter() throws Exception {
        final String[] answer = new String[1];
        new HttpPost("phone=13800000051", "https://vote-api.example/v4/user/send_mess",
                "application/x-www-form-urlencoded") {
            @Override
            protected void after(String result) {
                answer[0] = result;
            }
        }.go(100);
        settle();
        assertEquals("100000", new JSONObject(answer[0]).getString("code"));
        assertEquals(6, sms.get("13800000051").length());
    }
}
