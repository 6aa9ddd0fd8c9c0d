/*
 * Holds the server endpoint strings, all built once at class load from bases read from system
 * properties, with fixed defaults when a property is unset. Most entries are mutable static
 * strings. The few that need the current user or a parameter are methods that read MyApp.user or
 * the argument on each call.
 */
package com.melmemex.book.net;

import com.melmemex.book.MyApp;

/**
 * 服務器接口地址
 */
public class ReqUrl {

    /**
     * Every URL below is concatenated onto this base, including its trailing slash, when the class
     * loads; setting the property afterwards changes none of them.
     */
    public static final String BASE_HTTP = System.getProperty("book.server", "http://203.0.113.10/");
    /**
     * Entries built on BASE_URL carry book, task and message paths, while BASE_USR entries carry
     * user, money and token paths.
     */
    public static final String BASE_URL = BASE_HTTP + "bookApi/";
    public static final String BASE_USR = BASE_HTTP + "userApi/";
    public static final String BASE_FILE = BASE_HTTP + "file/";
    public static final String BASE_H5 = System.getProperty("book.server.h5", "http://203.0.113.1/");



    /**
     * These fields are not final, so code may repoint one at runtime; the other fields keep the
     * value they were given at load.
     */
    public static String APP_VERSION = BASE_HTTP+"androidver.txt";
    public static String SYS_CONFIG = BASE_HTTP+"api/androidCfg";
    public static String getUserMain = BASE_URL+"menu/getUserMain";
    public static String getHomeMenu = BASE_URL+"menu/getHomeData";

    public static String getAppMessage = BASE_URL+"/message/getAppMessage";
    public static String getVideoThumbs = BASE_URL+"message/getVideoThumbs";
    public static String addThumbs = BASE_URL+"message/addThumbs";
    public static String deleteThumbs = BASE_URL+"message/deleteThumbs";
    public static String getVideos = BASE_URL+"/video/getVideoList";
    public static String getAdvs = BASE_URL+"/video/getAdvs";
    public static String getAdverts = BASE_URL+"/advert/getAdverts";
    //普通任务
    public static String getTaskList = BASE_URL+"/task/getTaskList";
    public static String getBankList = BASE_URL+"task/getBankList";
    /**
     * Reads MyApp.user at call time and sends userid=-1 when no user is set.
     */
    public static String getTaskDetail(String id){
        return BASE_URL+"/task/getTaskDetail?id="+id+"&userid="+(MyApp.user==null?-1:MyApp.user.id);
    }
    public static String getUserAccept = BASE_URL+"task/getUserAccept";
    public static String uploadTaskImg = BASE_URL+"file/uploadTaskImg";
    public static String taskSubmit = BASE_USR+"task/Submit";
    public static String getAcceptDetail = BASE_URL+"task/getAcceptDetail";
    //押金任务
    public static String getDepositList = BASE_USR+"/task/getDepositList";
    public static String getOnMoneyList = BASE_USR+"/task/getOnMoneyList";
    public static String getTaskMoneyList = BASE_USR+"/task/getMoneyList";
    public static String taskDeposit = BASE_USR+"task/taskDeposit";
    public static String taskWithdraw = BASE_USR+"task/withdraw";
    public static String withdraw = BASE_USR+"money/withdraw";
    public static String getCountLogs = BASE_USR+"/money/getCountLogs";
    public static String addBankCard = BASE_USR+"/bank/addBankCard";
    public static String getBankCards = BASE_USR+"/bank/getBankCards";
    public static String acceptTask = BASE_USR+"task/acceptTask";
    public static String countToMoney = BASE_USR+"money/countToMoney";

    /**
     * Always asks for the first page.
     */
    public static String getMyAccept = BASE_USR+"task/getMyAccept?page=1";

    public static String getSearchBooks = BASE_URL+"/bookGest/searchBooks";
    public static String getHotSearch = BASE_URL+"/bookGest/getHotSearch";
    public static String getManBooks = BASE_URL+"/bookGest/getManBooks";
    public static String getWoManBooks = BASE_URL+"/bookGest/getWoManBooks";
    public static String getRecommend = BASE_URL+"/bookGest/getRecommend";
    public static String getChapter = BASE_URL+"/bookGest/getChapter";
    public static String getTypeBooks = BASE_URL+"/bookGest/getTypeBooks";

    /**
     * HttpClientManager uses this endpoint to renew the token; the token of the returned user
     * replaces the cached one.
     */
    public static String RequestToken = BASE_USR + "auth/users/register";
    public static String getCurrent = BASE_USR+"auth/users/current";
    public static String addSuggest = BASE_USR+"suggest/addSuggest";
    public static String getSuggests = BASE_USR+"suggest/getSuggests";
    public static String modifyUser = BASE_USR+"users/modifyUser";
    public static String modifyParent = BASE_USR+"users/modifyParent";
    public static String addOnTime = BASE_USR+"users/addOnTime";
    public static String modifyPhone = BASE_USR+"users/modifyPhone";
    /**
     * tel is appended to the query exactly as given.
     */
    public static String getSmsCode(String tel){
        return BASE_USR+"sms/code/send?tel="+tel;
    }
    /**
     * Sign-in endpoint that HttpClientManager.addUserSigned posts with an empty body.
     */
    public static String signed = BASE_USR+"money/signed";
    /**
     * HttpClientManager appends ?count=200 when claiming reading rewards.
     */
    public static String addBookCount = BASE_USR+"money/addBookCount";
    public static String addVideoCount = BASE_USR+"money/addVideoCount";
    public static String addAdvCount = BASE_USR+"money/addAdvCount";
    public static String addDownCount = BASE_USR+"money/addDownCount";
    public static String addTaskCount = BASE_USR+"money/addTaskCount";
    /**
     * Named addCount but pointing at addSecCount; it receives the body built by
     * HttpClientManager.getTimeMd5.
     */
    public static String addCount = BASE_USR+"money/addSecCount";
    /**
     * Adds the user's snid as uid when a user is set, and otherwise returns the bare link.
     */
    public static String getDownUrl(){
        return MyApp.user==null?"http://app-download.example":"http://app-download.example?uid="+MyApp.user.snid;
    }
    public static String getAppDowns = BASE_URL+"/appdown/getAppDowns";


    public static String uploadBase64 = BASE_URL+"file/uploadUserImg";

}
