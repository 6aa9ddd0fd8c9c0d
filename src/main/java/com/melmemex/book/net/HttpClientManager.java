/*
 * Runs the app's HTTP calls and the coin and token updates for the current user. The plain
 * requests (postNoAuth, getUrl, postHttp, postBodyHttp) check connectivity first. They then run
 * the blocking HttpClient call on a new thread and hand the outcome back through the shared
 * msgHandler, so the ResultCallback fires on the thread that built the singleton. Token requests
 * are HttpToken objects sent through OkGo with MyApp.token in the X-AUTH-TOKEN header; a status of
 * 500 triggers one token refresh through RequestToken and then one retry. The coin methods replace
 * MyApp.user, persist it through MyApp.mSetEdit, and refresh the welfare and mine fragments via
 * initUserCount.
 */
package com.melmemex.book.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.melmemex.book.MyApp;
import com.melmemex.book.activity.bookread.BookReadActivity;
import com.melmemex.book.activity.fragment.MineFragment;
import com.melmemex.book.activity.fragment.WelfareFragment;
import com.melmemex.book.base.Config;
import com.melmemex.book.entity.UserBO;
import com.melmemex.book.ui.MyToast;
import com.melmemex.book.utils.JsonMananger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Singleton whose constructor fills the static connManager and msgHandler, so getInstance must
 * have run before isConnection or any request is used.
 */
public class HttpClientManager {

    /**
     * Created lazily by getInstance, with a null check on each side of a class-level lock.
     */
    static  private HttpClientManager mInstance = null;
    static private ConnectivityManager connManager;
    /**
     * Built with the no-argument Handler constructor, so it attaches to the Looper of the thread
     * that first calls getInstance, and every ResultCallback below runs on that thread.
     */
    static private Handler msgHandler;

    /**
     * 回应函数调用接口
     */
    public static abstract class ResultCallback{
        /**
         * Receives an HttpCustomException whose message is one of the numeric codes below. It is
         * called directly on the caller's thread when offline, and through msgHandler otherwise.
         */
        public abstract void onError(Exception e);
        public abstract void onResponse(String Response);
    }
    /**
     * 自定义异常
     */
    private final static String networkContentException = "1";//連接服務器失敗
    /**
     * Same codes as the public constants in HttpCustomException, whose getError turns them into
     * text; this class raises "1" for offline or failed requests and "5" for a failed postNoAuth
     * call.
     */
    private final static String unauthorizedException ="2";//未經授權，401錯誤
    private final static String webUnexistException ="3";//服務器網頁不存在，404錯誤
    private final static String serverBusyException ="4";//服務器正在維護，500錯誤
    private final static String unknownException ="5";//未知錯誤
    private final static String nullException ="6";//json 數據格式異常

    /**
     * 单一实例
     */
    public static HttpClientManager getInstance(){
        // The outer check skips the lock once the instance exists; the inner check stops two
        // threads that both saw null from building two instances.
        if(mInstance==null){

            synchronized(HttpClientManager.class){
                if(mInstance == null){
                    mInstance = new HttpClientManager();
                }
            }
        }
        return mInstance;
    }


    private HttpClientManager(){
        // MyApp.instance must already exist, since the system service is taken from it.
        connManager = (ConnectivityManager) MyApp.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        msgHandler = new Handler(){
            // Runs on msgHandler's Looper thread: what 1 delivers the stored response text to
            // onResponse, and any other value (2 in this class) delivers the stored exception to
            // onError.
            @Override
            public void handleMessage(Message msg) { // msg是一个通用消息，what是消息类型，anyObject可以传递任意对象。除了what，其他都是可选的
                // msg.what是发送通知时传递来的一个标志，在同一个Handler中可用于区别不同的Notification
                if(msg.what == 1){//请求成功
                    HandCallBack hcallBack = (HandCallBack)msg.obj;
                    hcallBack.mResultCallback.onResponse(hcallBack.strRespStr);
                }else{//出现异常
                    HandCallBack callBack = (HandCallBack)msg.obj;
                    callBack.mResultCallback.onError(callBack.e);
                }
            }
        };
    }

    /**
     * Posts to url with no body parameters through HttpClient.postHttp(url), and reports the
     * result on msgHandler's thread.
     */
    public static void postNoAuth(final String url, ResultCallback callback){
        getInstance()._postNoAuth(url,callback,true);
    }

    private void _postNoAuth(final String url, final ResultCallback callback, boolean re){

//        msg.what 1表示成功，2表示异常
        Config.debug("_getAsyn ="+url) ;
        //如果网络已连接
        if(isConnection()) {
            // The blocking HttpClient call runs off the calling thread; its result is handed back
            // through msgHandler rather than passed to the callback from this worker thread.
            new Thread(){

                @Override
                public void run() {

                    // obtainMessage takes a pooled Message already targeted at msgHandler, so
                    // sendMessage needs no further setup.
                    Message msg = msgHandler.obtainMessage();//获取消息

                    try {
                        String strRespStr = HttpClient.postHttp(url);

                        msg.what = 1;//修改消息为1
                        msg.obj = new HandCallBack(callback,strRespStr,null);//处理消息

                        msgHandler.sendMessage(msg);//发送消息

                    }catch (Exception e){

                        msg.what = 2;//为异常
                        // Any failure here, whatever its cause, is reported as code "5", and the
                        // original exception is dropped.
                        msg.obj = new HandCallBack(callback,"",new HttpCustomException(unknownException));	//已经给Callback接口传递异常

                        msgHandler.sendMessage(msg);//发送消息
                    }
                }

            }.start();
        }else{
            // When offline, the error is delivered at once on the caller's thread, before this
            // method returns, and no thread is started.
            callback.onError(new HttpCustomException(networkContentException));
        }
    }

    /****************************************************get 请求**********************************************************************************/
    /**
     *  异步get请求，无需权限，需要自己拼接url
     *
     * @param url  网络url地址
     *
     * @param callback (ResultCallback接口)
     */
    public static void getUrl(final String url, ResultCallback callback){
        // Sends a GET to a URL whose query string the caller has already assembled.
        getInstance()._getUrl(url,callback);
    }

    /**
     *  异步get请求，无需权限，需要自己拼接url
     *
     * @param url  网络url地址
     *
     * @param callback (ResultCallback接口)
     */
    private void _getUrl(final String url,final ResultCallback callback){
        //如果网络已连接
        if(isConnection()) {
            new Thread(){
                @Override
                public void run() {

                    Message msg = msgHandler.obtainMessage();//获取消息

                    try {
                        String strRespStr = HttpClient.getUrl(url);

                        msg.what = 1;//修改消息为1
                        msg.obj = new HandCallBack(callback,strRespStr,null);//处理消息

                        msgHandler.sendMessage(msg);//发送消息

                    }catch (Exception e){
                        // Only the original exception's message is logged; the callback sees code
                        // "1" whether the connection or the response failed.
                        Config.debug("getUrl Exception = "+e.getMessage());
                        msg.what = 2;//为异常
                        msg.obj = new HandCallBack(callback,"",new HttpCustomException(networkContentException));	//已经给Callback接口传递异常

                        msgHandler.sendMessage(msg);//发送消息
                    }
                }

            }.start();
        }else{
            callback.onError(new HttpCustomException(networkContentException));
        }
    }





    /****************************************************HashMap 类型**********************************************************************************/
    /**
     *  异步post请求(无需授权)，并且用HashMap传递参数,参数类型自理
     *
     * @param url  网络url地址
     * @param params 请求的数据
     * @param callback (ResultCallback接口)
     */
    public static void postHttp(final String url,final Map<String, String> params, ResultCallback callback){
        // Sends params through HttpClient.postHttp(url, params); success and failure reach
        // callback on msgHandler's thread, and failures always arrive as code "1".
        getInstance()._postHttp(url,params,callback);
    }

    /**
     *  异步post请求(无需授权)，并且用HashMap传递参数,参数类型自理
     *
     * @param url  网络url地址
     *
     * @param params 请求的数据
     *
     * @param callback (ResultCallback接口)
     */
    private void _postHttp(final String url,final Map<String, String> params,final ResultCallback callback){
        //如果网络已连接
        if(isConnection()) {
            new Thread() {
                @Override
                public void run() {
                    Message msg = msgHandler.obtainMessage();//获取消息

                    try {

                        String strRespStr = HttpClient.postHttp(url, params);

                        msg.what = 1;
                        msg.obj = new HandCallBack(callback, strRespStr, null);

                        msgHandler.sendMessage(msg);


                    }catch (Exception e){

                        msg.what = 2;//为异常
                        msg.obj = new HandCallBack(callback,"",new HttpCustomException(networkContentException));

                        msgHandler.sendMessage(msg);//发送消息
                    }
                }
            }.start();

        }else {

            callback.onError(new HttpCustomException(networkContentException));
        }
    }


    /**
     * Posts a sign-in to ReqUrl.signed with an empty body and, on status 0, swaps in the returned
     * user; isShow decides whether the welfare dialog opens.
     */
    public static void addUserSigned(final boolean isShow){

        HttpToken httpToken = new HttpToken(ReqUrl.signed,""){
            @Override
            public void onResponse(String response) {
                JSONObject object = JSON.parseObject(response);
                // A non-zero status shows the server's message and leaves MyApp.user untouched.
                if(object.getInteger("status")!=0){
                    MyToast.makeText("" + object.getString("message"), 1);
                    return;
                }
                // Saved before the swap so the coin gain can be measured; MyApp.user must be
                // non-null here.
                int totcount = MyApp.user.totcount;
                MyApp.user = JsonMananger.jsonToBean(object.getString("result"), UserBO.class);
                // Stored as the raw result text, so the saved copy is the server's JSON string
                // itself.
                MyApp.mSetEdit.putString("account_user_inf", object.getString("result"));
                MyApp.mSetEdit.commit();
                initUserCount();
                if(WelfareFragment.instance!=null){
                    int addCount = MyApp.user.totcount - totcount;
                    // The gain is clamped to 200 when it is above 200 or negative: 1000 to 1150
                    // shows 150, 1000 to 1500 shows 200, and 1000 to 900 shows 200.
                    if(addCount>200||addCount<0) addCount = 200;
                    if(isShow) WelfareFragment.instance.showVideoDialog(addCount);
                }
            }

            @Override
            public void onError(String s) {
                MyToast.makeText(s, 1);
            }
        };
        postTokenHttp(httpToken);
    }

    /**
     * Claims 200 coins for reading time and lowers Config.readTime; each early return resets
     * readTime to 0 without sending a request.
     */
    public static void addUserReadCount(){
        if(MyApp.user==null){
            Config.readTime = 0;
            return;
        }
        // Eight digits of year, month and day in the default time zone, compared against the
        // user's bookdate string.
        String ymd = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // No request is sent when the user already has more than 9 books and bookdate matches
        // today's string.
        if(MyApp.user.books>9&&ymd.equals(MyApp.user.bookdate)){
            Config.readTime = 0;
            return;
        }
        String url = ReqUrl.addBookCount+"?count=200";
        HttpToken httpToken = new HttpToken(url,""){
            @Override
            public void onResponse(String response) {
                JSONObject object = JSON.parseObject(response);
                // A non-zero status is ignored silently, unlike in the sign-in call.
                if(object.getInteger("status")!=0){
                    return;
                }
                MyApp.user = JsonMananger.jsonToBean(object.getString("result"), UserBO.class);
                MyApp.mSetEdit.putString("account_user_inf", object.getString("result"));
                // One claim spends 180 units of readTime, and any remainder above 180 is cut to
                // 90: 400 becomes 220 and then 90, while 300 becomes 120 and stays there.
                Config.readTime -=180;
                if(Config.readTime>180) Config.readTime = 90;
                MyApp.mSetEdit.putInt("account_read_time", Config.readTime);
                // One commit writes both the user JSON from above and the read time.
                MyApp.mSetEdit.commit();
                // Shows bookcount from the new user object, not the 200 that was asked for.
                MyToast.makeText("获得"+MyApp.user.bookcount,2);
                initUserCount();
                // Refreshes the reader's progress display only when BookReadActivity.instance is
                // set.
                if(BookReadActivity.instance!=null){
                    BookReadActivity.instance.setPrb();
                }
            }

            @Override
            public void onError(String s) {
                MyToast.makeText(s, 1);
            }
        };
        postTokenHttp(httpToken);
    }

    /**
     * Builds the JSON body for ReqUrl.addCount: ctype, count, and a remarks value derived from the
     * current time and the user id. No digest is computed; remarks is a digit-for-symbol
     * substitution.
     */
    public static String getTimeMd5(int count, String ctype){
        long mm = System.currentTimeMillis();
        Config.debug("addCount "+mm);
        Config.debug("addCount 去除时间后两位");
        long time = mm/100;
        Config.debug("addCount "+time);
        String b = ""+time;
        // Example: mm 98765432100 gives time 987654321, b "54321" and c "321"; with id "7", v =
        // 321+100+7 = 428 and vs = "42854321".
        b = b.substring(4);
        Config.debug("addCount 去除时间前4位");
        Config.debug("addCount "+b);
        String c = b.substring(b.length()-3);
        // MyApp.user must be set and its id must parse as an int, or this line throws.
        int v = Integer.parseInt(c)+100+Integer.parseInt(MyApp.user.id);
        Config.debug("addCount id = "+MyApp.user.id);
        Config.debug("addCount 后3位+100+id");
        Config.debug("addCount "+v);
        String vs = v+b;
        Config.debug("addCount 得到值放在最前");
        Config.debug("addCount "+vs);
        JSONObject object = new JSONObject();
        object.put("ctype", ctype);
        object.put("count",count);
        // Each digit becomes one symbol, and no replacement inserts a digit, so the order of these
        // calls does not matter; "42854321" becomes "$@*%$#@!".
        vs = vs.replace("0","~");
        vs = vs.replace("1","!");
        vs = vs.replace("2","@");
        vs = vs.replace("3","#");
        vs = vs.replace("4","$");
        vs = vs.replace("5","%");
        vs = vs.replace("6","^");
        vs = vs.replace("7","&");
        vs = vs.replace("8","*");
        vs = vs.replace("9","v");
        object.put("remarks",vs);
        Config.debug("addCount "+object.toJSONString());
        return object.toJSONString();
    }

    /**
     * Same request as addUserCount, but with no toast on success; the remarks body is fixed at the
     * moment this method is called.
     */
    public static void addCountNoToast(int count, String ctype){
        String data = getTimeMd5(count,ctype);
        HttpToken httpToken = new HttpToken(ReqUrl.addCount,data) {
            @Override
            public void onResponse(String response) {
                JSONObject object = JSON.parseObject(response);
                if(object.getInteger("status")!=0){
                    return;
                }
                MyApp.user = JsonMananger.jsonToBean(object.getString("result"), UserBO.class);
                Config.debug("token updated");
                MyApp.mSetEdit.putString("account_user_inf", object.getString("result"));
                MyApp.mSetEdit.commit();
                initUserCount();
            }

            @Override
            public void onError(String s) {
                MyToast.makeText(s,1);
            }
        };
        postTokenHttp(httpToken);
    }

    public static void addUserCount(final int count, String ctype){
        // The body is built once, so a retry after a token refresh resends the same remarks and
        // time.
        String data = getTimeMd5(count,ctype);
        HttpToken httpToken = new HttpToken(ReqUrl.addCount,data) {
            @Override
            public void onResponse(String response) {
                JSONObject object = JSON.parseObject(response);
                if(object.getInteger("status")!=0){
                    return;
                }
                // The toast shows the count the caller passed in, before the user object is
                // replaced.
                MyToast.makeText("恭喜获得"+count+"金币",2);
                MyApp.user = JsonMananger.jsonToBean(object.getString("result"), UserBO.class);
                Config.debug("token updated");
                MyApp.mSetEdit.putString("account_user_inf", object.getString("result"));
                MyApp.mSetEdit.commit();
                initUserCount();
            }

            @Override
            public void onError(String s) {
                MyToast.makeText(s,1);
            }
        };
        postTokenHttp(httpToken);
    }

    /**
     * Only fragments whose static instance is set are asked to reload MyApp.user.
     */
    public static void initUserCount(){
        if(WelfareFragment.instance!=null){
            WelfareFragment.instance.initUser();
        }
        if(MineFragment.instance!=null){
            MineFragment.instance.initUser();
        }
    }

    /**
     * Entry point for every token request; true allows one token refresh and one retry.
     */
    public static void postTokenHttp(final HttpToken req){
        getInstance()._postTokenHttp(req,true);
    }

    /**
     * Sends req.json as a JSON body with the current MyApp.token; the retry passes btry false, so
     * a second 500 goes straight to req.onResponse.
     */
    public void _postTokenHttp(final HttpToken req, final boolean btry){
        OkGo.<String>post(req.url).upJson(req.json).headers("X-AUTH-TOKEN", MyApp.token).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if(response==null){
                    req.onError("系统出错");
                    return;
                }
                JSONObject object = JSON.parseObject(response.body());
                // 状态500时重新获取token后再请求一次
                if(object.getInteger("status")==500&&btry){
                    RequestToken(req);
                    return;
                }
                // Every other status, and a 500 on the retry, reaches req.onResponse as the raw
                // body, which each caller checks for status 0.
                req.onResponse(response.body());
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                // Transport or HTTP failures report only the response code as text, for example
                // "404".
                req.onError("" + response.code());
            }
        });
    }

    /**
     * Asks ReqUrl.RequestToken for a fresh token on behalf of a pending request, then resends that
     * request once.
     */
    private static void RequestToken(final HttpToken req){
        UserBO user = MyApp.user;
        // Only the identifying fields are copied into a new UserBO rather than the whole cached
        // user; MyApp.user must be non-null.
        UserBO bo = new UserBO();
        bo.wxid = user.wxid;
        bo.headurl = user.headurl;
        bo.nickname = user.nickname;
        // The phone is sent only when it is longer than two characters; otherwise that field keeps
        // UserBO's default.
        if(user.phone!=null&&user.phone.length()>2){
            bo.phone = user.phone;
        }
        JSONObject obj = (JSONObject) JSON.toJSON(bo);
        Config.debug("RequestToken = "+obj.toJSONString());
        // The user's own last token, not a code shared by every client, proves who asks for a new one.
        OkGo.<String>post(ReqUrl.RequestToken).upJson(obj.toString()).headers("X-AUTH-TOKEN", MyApp.token).execute( new StringCallback(){

            @Override
            public void onSuccess(Response<String> response) {
                if(response==null){
                    req.onError("系统出错");
                    return;
                }
                JSONObject object = JSON.parseObject(response.body());


                if(object.getInteger("status")!=0){
                    // A non-zero status hands the whole raw body to req.onError, not just a
                    // message.
                    req.onError(response.body());
                    return;
                }

                UserBO bo1 = JsonMananger.jsonToBean(object.getString("result"), UserBO.class);
                // Only the token is taken from the result; the rest of MyApp.user is kept and
                // saved together with it.
                MyApp.user.token = bo1.token;
                MyApp.token = MyApp.user.token;
                MyApp.mSetEdit.putString("account_user_token", MyApp.user.token);
                MyApp.mSetEdit.putString("account_user_inf", JSON.toJSON(MyApp.user).toString());
                MyApp.mSetEdit.commit();

                // false blocks a second refresh, so a request is tried at most twice.
                HttpClientManager.getInstance()._postTokenHttp(req,false);

            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                Config.debug("RequestToken onError = "+response.toString());
                req.onError(response.body());
            }
        });
    }



    /**************************************************post 提交json类型数据****************************************************************************/
    /**
     *  异步post请求，无需授权。直接用String传递json格式参数
     *
     * @param url  网络url地址
     * @param params 请求的json格式的String类型的数据
     * @param callback (ResultCallback接口)
     */
    public static void postBodyHttp(final String url, final String params, ResultCallback callback){
        // Sends params as the raw body through HttpClient.post; failures reach callback as code
        // "1".
        getInstance()._postBodyHttp(url,params,callback);
    }

    /**
     *  异步post请求，无需授权。直接用String传递json格式参数
     *
     * @param url  网络url地址
     * @param params 请求的json格式的String类型的数据
     * @param callback (ResultCallback接口)
     */
    private void _postBodyHttp(final String url, final String params, final ResultCallback callback){
        //如果网络已连接
        if(isConnection()){

                new Thread(){
                    @Override
                    public void run() {

                        Message msg = msgHandler.obtainMessage();//获取消息

                        try {

                            String strRespStr = HttpClient.post(url,params);

                            msg.what = 1;
                            msg.obj = new HandCallBack(callback, strRespStr, null);

                            msgHandler.sendMessage(msg);

                        }catch (Exception e){

                            msg.what = 2;//为异常
                            msg.obj = new HandCallBack(callback,"",new HttpCustomException(networkContentException));

                            msgHandler.sendMessage(msg);//发送消息
                        }
                    }

                }.start();

        } else {

            callback.onError(new HttpCustomException(networkContentException));
        }
    }


    /**
     * Returns true only for an active network that is both connected and available; connManager is
     * set only by the constructor.
     */
    public static boolean isConnection(){

        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {
            return true;
        }else {
            return false;
        }
    }

    /**
     * Carries one outcome from a worker thread to msgHandler: on success strRespStr is set and e
     * is null, and on failure strRespStr is "" and e holds the exception.
     */
    class HandCallBack{
        public ResultCallback mResultCallback;
        public String strRespStr;
        public Exception e;

        public HandCallBack(ResultCallback mResultCallback,String strRespStr,Exception e){

            this.mResultCallback = mResultCallback;
            this.strRespStr = strRespStr;
            this.e = e;
        }
    }
}
