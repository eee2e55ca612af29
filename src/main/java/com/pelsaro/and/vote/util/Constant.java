/*
 * Holds the app's fixed settings as interface constants. Most endpoint URLs are BASE_URL plus a
 * /v4 path, joined at compile time, while the image, media and upload addresses point at separate
 * hosts.
 */
package com.pelsaro.and.vote.util;

public interface Constant {
    /**
     * Changing this value moves every endpoint built from it, because each concatenation below
     * reads it.
     */
    String BASE_URL="https://vote.example";
    String BASE_URL_IMG="http://cdnimg2.images.example/";
    String appid="YOUR_WECHAT_APP_ID";
    String appversion="v.2.1";
    /**
     * This URL already carries a query string, so any further parameters must be added with &
     * rather than ?.
     */
    String appversion_check=BASE_URL+"/v4/version/index?type=2";  //检查更新地址
    String URL_MEDIA="https://cdnimg2.media.example/apk66/app2/";
    String URL_bind_student=BASE_URL+"/v4/user/bind_student";
    String URL_SEND_MESS=BASE_URL+"/v4/user/send_mess";
    String URL_get_user=BASE_URL+"/v4/user/get_user"; //用户信息
    String URL_novice_get_list=BASE_URL+"/v4/user/get_novice_list"; //新手任务列表
    String URL_novice_award_get=BASE_URL+"/v4/user/novice_award_get"; //新手领取奖励
    String URL_listStudent=BASE_URL+"/v4/user/get_students"; //学生列表
    /**
     * This URL ends with an open code parameter, so callers must append the code value. For
     * example, a code of abc gives BASE_URL + /v4/user/getOpenid?code=abc.
     */
    String URL_getAPPToken=BASE_URL+"/v4/user/getOpenid?code=";
    String bind_mobile=BASE_URL+"/v4/user/bind_mobile";  //绑定手机号
    String URL_novice_task_finish=BASE_URL+"/v4/user/novice_task_finish";  //完成新手任务

    String URL_get_user_money_list=BASE_URL+"/v4/user/get_user_money_list";

    String URL_share_text=BASE_URL+"/v4/version/share_text";  //分享文案
    String URL_wdmoney_isfirst=BASE_URL+"/v4/user/has_firstwd";  //判断是否首次提现
    String URL_novice_daily_sign=BASE_URL+"/v4/user/novice_daily_sign";  //每日签到打卡

    String URL_wdmoney_ali=BASE_URL+"/v4/user/wd_money";  //支付宝提现
    String URL_wdmoney_wx=BASE_URL+"/v4/user/wd_wechat";  //微信提现
    String URL_wdmoney_get_list=BASE_URL+"/v4/user/get_wdmoney_list";  //提现列表
    String URL_wd_wx_first=BASE_URL+"/v4/user/getWdCode";
    String URL_review_get_total=BASE_URL+"/v4/review/get_review_total";  //抽查任务数量
    String URL_review_get_task=BASE_URL+"/v4/review/get_review_task";  //任务列表
    String URL_review_task_detail=BASE_URL+"/v4/review/task_detail";  //任务项目详情
    String URL_review_start_task=BASE_URL+"/v4/review/start_review_task";  //开始任务审查
    String URL_review_finish_task=BASE_URL+"/v4/review/finish_review_task";  //完成任务审查
    String URL_review_drop_task=BASE_URL+"/v4/review/drop_review_task";  //放弃任务
    String URL_review_user_list=BASE_URL+"/v4/review/check_task_list";
    String URL_review_user_detail=BASE_URL+"/v4/review/get_detail_check";
    String URL_review_appeal=BASE_URL+"/v4/review/appeal";  //申诉
    /**
     * This is a full address on its own host and is not built from BASE_URL, so changing BASE_URL
     * leaves uploads untouched.
     */
    String URL_UPLOAD_VOTE =  "https://img2.images.example/upload/vote";

}
