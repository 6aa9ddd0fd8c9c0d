/*
 * Shows the user's earnings in a ViewPager with a tab indicator. initView starts getUserMain,
 * which, when a user is logged in, fetches fresh balances, copies onmoney and availablemoney into
 * MyApp.user, and builds one tab (MoneyFragment), or two (adding MoneyOnFragment) when onmoney is
 * positive. pageTitles and mFragments are shared with VpAdapter, which reads both by position, so
 * they must have equal length before the adapter is set. When the request fails, the tabs are
 * built from the cached values instead. With no user, nothing is fetched and the pager never gets
 * an adapter.
 */
package com.melmemex.book.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.melmemex.book.BaseSlidActivity;
import com.melmemex.book.MyApp;
import com.melmemex.book.R;
import com.melmemex.book.base.Config;
import com.melmemex.book.entity.UserBO;
import com.melmemex.book.fragment.MoneyFragment;
import com.melmemex.book.fragment.MoneyOnFragment;
import com.melmemex.book.net.ReqUrl;
import com.melmemex.book.utils.JsonMananger;
import com.melmemex.book.view.SimpleViewpagerIndicator;

import java.util.ArrayList;

public class TaskMoneyActivity extends BaseSlidActivity {
    private SimpleViewpagerIndicator indicator;
    private ViewPager viewPager;
    /**
     * The single default title matches the one-fragment case. It is replaced by two titles that
     * include the amounts when there are locked funds.
     */
    private String[] pageTitles = new String[]{"现金收益"};
    /**
     * Filled only inside the request callbacks, in the same order as pageTitles.
     */
    private ArrayList<Fragment> mFragments = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taskmoney);
        initView();
    }

    private void initView() {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleName = this.findViewById(R.id.top_title);
        titleName.setText("我的收益");
        mFragments = new ArrayList<>();
        getUserMain();
    }

    private void getUserMain() {
        // With no logged-in user, there is no id to query, so the pager is left without an
        // adapter.
        if (MyApp.user == null) {
            return;
        }
        OkGo.<String>get(ReqUrl.getUserMain)
                .params("id", MyApp.user.id)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        Config.debug("getHomeMenu=" + response.body());
                        JSONObject jsonObject = JSON.parseObject(response.body());
                        // A non-zero status builds the tabs from the cached values, as a failed
                        // request does.
                        if (jsonObject.getInteger("status") != 0) {
                            onError(response);
                            return;
                        }
                        UserBO user = JsonMananger.jsonToBean(jsonObject.getString("result"), UserBO.class);
                        // Only the two balance fields are copied onto the cached user; its other
                        // fields keep their cached values.
                        MyApp.user.onmoney = user.onmoney;
                        MyApp.user.availablemoney = user.availablemoney;
                        // A positive onmoney means there are funds waiting to unlock, so a second
                        // tab for them is added and both titles show their amounts in yuan.
                        if (MyApp.user != null && MyApp.user.onmoney > 0) {
                            pageTitles = new String[]{"现金收益" + MyApp.user.availablemoney + "元", "待解锁资金" + MyApp.user.onmoney + "元"};
                            mFragments.add(new MoneyFragment());
                            mFragments.add(new MoneyOnFragment());
                        } else {
                            mFragments.add(new MoneyFragment());
                        }
                        // The adapter is set only after mFragments and pageTitles are final, since
                        // getCount and getItem read them directly.
                        viewPager = findViewById(R.id.viewpager);
                        viewPager.setAdapter(new VpAdapter(getSupportFragmentManager()));
                        indicator = findViewById(R.id.indicator);
                        // The indicator is bound after the adapter is set so it can read the page
                        // count and titles. Its page listener does nothing.
                        indicator.setViewPager(viewPager);
                        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                            }

                            @Override
                            public void onPageSelected(int position) {
                            }

                            @Override
                            public void onPageScrollStateChanged(int state) {
                            }
                        });
                    }

                    @Override
                    public void onError(Response<String> response) {
                        // Builds the same tabs as onSuccess, but from whatever balances MyApp.user
                        // already holds. This path is also reached from onSuccess when the status
                        // is non-zero.
                        if (MyApp.user != null && MyApp.user.onmoney > 0) {
                            pageTitles = new String[]{"现金收益" + MyApp.user.availablemoney + "元", "待解锁资金" + MyApp.user.onmoney + "元"};
                            mFragments.add(new MoneyFragment());
                            mFragments.add(new MoneyOnFragment());
                        } else {
                            mFragments.add(new MoneyFragment());
                        }
                        viewPager = findViewById(R.id.viewpager);
                        viewPager.setAdapter(new VpAdapter(getSupportFragmentManager()));
                        indicator = findViewById(R.id.indicator);
                        indicator.setViewPager(viewPager);
                        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                            }

                            @Override
                            public void onPageSelected(int position) {
                            }

                            @Override
                            public void onPageScrollStateChanged(int state) {
                            }
                        });
                    }
                });

    }

    /**
     * The page count comes from pageTitles, and pages come from mFragments at the same position.
     * FragmentPagerAdapter calls getItem only when a page's fragment is first created.
     */
    class VpAdapter extends FragmentPagerAdapter {

        VpAdapter(final FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public int getCount() {
            return pageTitles.length;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            // Supplies the tab text that the indicator shows for each page.
            return pageTitles[position];
        }

        @Override
        public Fragment getItem(final int position) {
            return mFragments.get(position);
        }
    }
}
