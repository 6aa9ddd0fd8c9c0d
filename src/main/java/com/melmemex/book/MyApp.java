/*
 * Application object that sets up process-wide state in static fields: preferences, the logged-in
 * user and token, the database and its table helpers, the saved collection and the script setting.
 * It initialises analytics and, unless a preference disables it, requests device ids and stores
 * the result in oaid when the callback fires.
 */
package com.melmemex.book;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bun.miitmdid.core.JLibrary;
import com.melmemex.book.base.Config;
import com.melmemex.book.database.BookInfoDB;
import com.melmemex.book.database.ChapterContDB;
import com.melmemex.book.database.DB;
import com.melmemex.book.entity.SystemCfg;
import com.melmemex.book.entity.UserBO;
import com.melmemex.book.utils.JsonMananger;
import com.melmemex.book.utils.MiitHelper;
import com.umeng.commonsdk.UMConfigure;

import java.util.List;

public class MyApp
        extends Application
{

	public static MyApp instance;
	public static DB				mDB;
	public static SharedPreferences mSettings;
	public static SharedPreferences.Editor			mSetEdit;
	public static UserBO			user;
	public static SystemCfg		    sysCfg = new SystemCfg();
    /**
     * Ids parsed from the collect_books preference, which defaults to an empty JSON array.
     */
    public List<Integer>			collectBooks;
	public static	String			token;
	public static	String			comeFrom = "PPread";
    public static  String oaid = "";

	public boolean isNeedRefsh =false;

	public BookInfoDB mBookInfoDB;
	public ChapterContDB mChapterContDB;
	public boolean isTraditional = false; //false 简体 true 繁体

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		mSettings = PreferenceManager.getDefaultSharedPreferences(this);
		// Preferences and editor must exist before getAccount, which reads from them.
		mSetEdit  = mSettings.edit();
		getAccount();

		mDB = new DB(this);
		mDB.kmRawQuery("select readCnt  from bus_bookinfo limit 1");

		// Both helpers share the single database handle opened by DB.
		mBookInfoDB = new BookInfoDB(mDB.db);
		mChapterContDB = new ChapterContDB(mDB.db);
        collectBooks = JsonMananger.jsonToList(mSettings.getString("collect_books", "[]"), Integer.class);
        isTraditional = mSettings.getBoolean("istraditional", false);

		UMConfigure.init(this,1,"");
		// Device id lookup runs unless account_send_adv_api is exactly "Y".
		if (!mSettings.getString("account_send_adv_api", "").equals("Y")) {
			JLibrary.InitEntry(getApplicationContext());
			MiitHelper miitHelper = new MiitHelper(appIdsUpdater);
			miitHelper.getDeviceIds(getApplicationContext());
		}
	}

    public void getAccount() {
        token =  mSettings.getString("account_user_token", "");
        String jsonstr = mSettings.getString("account_user_inf", "{}");
        // The default "{}" has length 2, so only a non-empty object is parsed; anything shorter
        // leaves user null.
        if (jsonstr.length() > 2) {
            user = JsonMananger.jsonToBean(jsonstr, UserBO.class);
        } else {
            user = null;
        }
    }

    private MiitHelper.AppIdsUpdater appIdsUpdater = new MiitHelper.AppIdsUpdater() {

        @Override
        public void OnIdsAvalid(String ids) {

            // Delivered through the callback, so oaid stays empty until the lookup reports.
            oaid = ids;
			Config.debug("getOAID oaid = " + oaid);
            // 建议做个非空判断下。
        }
    };
}
