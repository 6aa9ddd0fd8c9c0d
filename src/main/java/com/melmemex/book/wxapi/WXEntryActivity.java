/*
 * onCreate passes the launching intent to the WeChat SDK, which calls back onReq or onResp, and
 * every path ends in finish, so the screen never stays open. onResp starts two chained OkGo
 * requests. The code goes to sns/oauth2/access_token, and the access_token and openid from that
 * reply go to sns/userinfo, whose reply is reshaped for MineFragment. The server base comes from a
 * system property, which the tests point at their own server.
 */
package com.melmemex.book.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.melmemex.book.activity.fragment.MineFragment;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat opens this screen with its answer to the SendAuth.Req sent from MineFragment. The code in
 * the answer is exchanged with the WeChat sign-in server (setting book.wx.server) for the user's
 * profile, which goes to MineFragment.mHandler as account_id, nickname, url and adr; that logs in.
 * A refused exchange leaves account_id empty, and mHandler ignores it.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String APP_ID = "WX_APP_ID_PLACEHOLDER";
    private static final String APP_SECRET = "WX_APP_SECRET_PLACEHOLDER";

    /**
     * Read once, when the activity instance is created, so a later change to the property affects
     * only screens opened afterwards. The paths below are appended directly, so the base must end
     * with a slash.
     */
    private final String wxHttp = System.getProperty("book.wx.server", "https://api.weixin.qq.com/");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = WXAPIFactory.createWXAPI(this, APP_ID, false);
        // handleIntent returns false when the intent is not a WeChat message, so no callback will
        // come and the screen closes itself.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests started by WeChat are not served here. The screen just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Refused or cancelled in WeChat, or not an answer to the login request.
        if (resp.errCode != BaseResp.ErrCode.ERR_OK || !(resp instanceof SendAuth.Resp)) {
            finish();
            return;
        }
        // A GET carrying the app id, the secret and the one-time code. Its reply feeds
        // getUserInfo.
        OkGo.<String>get(wxHttp + "sns/oauth2/access_token").params("appid", APP_ID)
                .params("secret", APP_SECRET).params("code", ((SendAuth.Resp) resp).code)
                .params("grant_type", "authorization_code").execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                JSONObject token = JSON.parseObject(response.body());
                getUserInfo(token.getString("access_token"), token.getString("openid"));
            }

            @Override
            public void onError(Response<String> response) {
                // A failed exchange closes the screen without telling MineFragment, so its login
                // view stays as it was.
                finish();
            }
        });
    }

    private void getUserInfo(String accessToken, String openid) {
        OkGo.<String>get(wxHttp + "sns/userinfo").params("access_token", accessToken)
                .params("openid", openid).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                JSONObject info = JSON.parseObject(response.body());
                JSONObject profile = new JSONObject();
                profile.put("account_id", info.getString("openid"));
                profile.put("nickname", info.getString("nickname"));
                profile.put("url", info.getString("headimgurl"));
                // adr is the province followed directly by the city, with no separator.
                profile.put("adr", info.getString("province") + info.getString("city"));
                // The fragment is reached through its static instance. When none exists, the
                // profile is dropped and no login happens.
                if (MineFragment.instance != null) {
                    // Sent as message 0 with the JSON text as obj. The handler processes it on its
                    // own looper after this screen has finished.
                    MineFragment.instance.mHandler.obtainMessage(0, profile.toJSONString()).sendToTarget();
                }
                finish();
            }

            @Override
            public void onError(Response<String> response) {
                finish();
            }
        });
    }
}
