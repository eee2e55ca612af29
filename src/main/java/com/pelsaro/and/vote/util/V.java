/*
 * Holds the app's constant configuration. It has the server base address and the exact version
 * string that the update check compares against. It also has the media and upload hosts and the
 * full endpoint URLs that callers request, most built by appending a /v4 path to BASE_URL. Every
 * field in an interface is implicitly public, static and final, and these strings are compile-time
 * constants. Their values are therefore copied into the code that uses them, and any change needs
 * those callers recompiled.
 */
package com.pelsaro.and.vote.util;

public interface V {

    /**
     * Has no trailing slash, so every path appended to it below starts with one.
     */
    public String BASE_URL = "https://vote-api.example";

    //微信appid
    public String appid = "YOUR_WECHAT_APP_ID";

    /**
     * VersionReceiver.check compares this with the server's app_version by exact string equality,
     * so any difference offers an update, not only a higher server version.
     */
    public String appversion = "v.5.10";
    public String appversion_check = BASE_URL +"/v4/version/index?type=2";
    /**
     * Ends with a slash, so a relative path is appended directly.
     */
    public String BASE_URL_IMG = "http://cdn.vote-media.example/";

    /**
     * Uses its own host rather than BASE_URL.
     */
    public String URL_UPLOAD_VOTE = "https://img.vote-media.example/upload/vote";

    public String URL_SEND_MESS = BASE_URL + "/v4/user/send_mess";

    public String URL_wdmoney_isfirst = BASE_URL + "/v4/user/has_firstwd";

    public String URL_wd_wx_first = BASE_URL + "/v4/user/getWdCode";

    public String URL_activity_students = BASE_URL + "/v4/user/activity_students";

    public String URL_wdmoney_wx = BASE_URL + "/v4/user/wd_wechat";

    public String URL_wdmoney_ali = BASE_URL + "/v4/user/wd_money";

    public String URL_wdmoney_get_list = BASE_URL + "/v4/user/get_wdmoney_list";

    public String URL_message_read = BASE_URL + "/v4/message/change_message_read";

    public String URL_send_device_token= BASE_URL + "/v4/message/bind_message_token";

    public String URL_review_get_total= BASE_URL + "/v4/review/get_review_total";

    public String URL_review_get_task= BASE_URL + "/v4/review/get_review_task";

    public String URL_review_start_task= BASE_URL + "/v4/review/start_review_task";

    public String URL_review_finish_task= BASE_URL + "/v4/review/finish_review_task";

    public String URL_review_drop_task= BASE_URL + "/v4/review/drop_review_task";

    public String URL_get_message_list= BASE_URL + "/v4/message/get_message_list";

    public String URL_get_read_message_list= BASE_URL + "/v4/message/get_read_message_list";

    public String URL_review_user_list = BASE_URL + "/v4/review/check_task_list";

    public String URL_review_user_detail = BASE_URL + "/v4/review/get_detail_check";

    public String URL_review_task_detail = BASE_URL + "/v4/review/task_detail";

    public String URL_review_appeal= BASE_URL+"/v4/review/appeal";

    public String URL_get_user_money_list= BASE_URL+"/v4/user/get_user_money_list";

    public String URL_review_report= BASE_URL+"/v4/review/report";

    public String URL_get_day_list= BASE_URL+"/v4/user/get_day_list";

    public String URL_novice_daily_sign = BASE_URL+"/v4/user/novice_daily_sign";

    public String URL_bind_student = BASE_URL+"/v4/user/bind_student";

    public String URL_get_user= BASE_URL+"/v4/user/get_user";

    public String URL_novice_award_get = BASE_URL+"/v4/user/novice_award_get";

    public String URL_activity_daily_task_get = BASE_URL+"/v4/user/activity_daily_task_get";

    public String URL_activity_students_get = BASE_URL+"/v4/user/activity_students_get";

    /**
     * Like URL_help and URL_sign, this path lacks the /v4 segment that the other endpoints use.
     */
    public String URL_student_contest = BASE_URL+"/user/student_contest";

    public String URL_novice_task_finish= BASE_URL+"/v4/user/novice_task_finish";

    public String URL_novice_get_list= BASE_URL+"/v4/user/get_novice_list";

    public String URL_help= BASE_URL+"/user/help";

    public String URL_NOTICE = BASE_URL+ "/v4/version/notice";

    public String URL_share_text = BASE_URL+ "/v4/version/share_text";

    public String URL_sign = BASE_URL+"/user/sign";

    public String URL_listStudent = BASE_URL+ "/v4/user/get_students";

    /**
     * Ends with the query key, so the caller appends the code value directly to the string.
     */
    public String URL_getAPPToken= BASE_URL+"/v4/user/getOpenid?code=";

    public String URL_MEDIA = "http://cdn.vote-media.example/apk66/app2/";

    public String bind_mobile = BASE_URL+ "/v4/user/bind_mobile";

    public String bind_mobile_login = BASE_URL+ "/v4/user/bind_mobile_login";

    /**
     * The only int constant; like the strings, it is implicitly static and final.
     */
    public static final int multiply = 10000;
}
