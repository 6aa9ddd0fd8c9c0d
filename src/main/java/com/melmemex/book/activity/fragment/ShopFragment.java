/*
 * Builds the bookshop tab: an advert banner carousel, a three-page pager of book recommendation
 * fragments with a tab indicator, and a search bar. initView runs from onCreateView; it wires the
 * banner image loader and click routing, starts getAdverts, then sets up the pager and indicator.
 * getAdverts first shows adverts cached in MyApp.mSettings under "banner_advs", then requests
 * fresh ones and rebuilds the banner and cache unless the reply matches a non-empty cache. The adv
 * list is shared by the loader, the click handler and both load paths, and decides whether banner
 * entries are URL strings or drawable resource ids.
 */
package com.melmemex.book.activity.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.melmemex.book.MyApp;
import com.melmemex.book.R;
import com.melmemex.book.activity.HomeActivity;
import com.melmemex.book.activity.MyWebActivity;
import com.melmemex.book.activity.SearchBookActivity;
import com.melmemex.book.activity.bookshop.FragmentBookRec;
import com.melmemex.book.activity.bookshop.ManBookRec;
import com.melmemex.book.activity.bookshop.WoManBookRec;
import com.melmemex.book.base.Config;
import com.melmemex.book.entity.AppDown;
import com.melmemex.book.net.ReqUrl;
import com.melmemex.book.utils.JsonMananger;
import com.melmemex.book.view.SimpleViewpagerIndicator;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ShopFragment extends Fragment {

    /**
     * Set in initView and cleared in onDestroy, so it is null before the first view is built and
     * after the fragment is destroyed.
     */
    public static ShopFragment instance;
    private SimpleViewpagerIndicator indicator;
    private LayoutInflater inflater;
    private ViewPager viewPager;
    /**
     * Its length of 3 is VpAdapter's page count, and getItem indexes mFragments by the same
     * position, so the two must stay the same size and order.
     */
    String pageTitles[] = new String[]{"推荐", "男生", "女生"};
    /**
     * Filled in initView after the adapter is attached; the adapter reads it only when the pager
     * asks for a page.
     */
    private ArrayList<Fragment> mFragments = null;
    private Banner banner;
    /**
     * Adverts currently behind the banner. Non-empty means the banner holds icon URL strings;
     * empty means it holds the fallback drawable id or nothing. Clicks and the rebuild check also
     * depend on it.
     */
    List<AppDown> adv = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Config.debug("ShopFragment onCreateView");
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_manage, container, false);
        initView(view);
        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Config.debug("ShopFragment onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }



    private void initView(View view){
        // Published here so the static reference is usable once the view exists.
        instance = this;
        //绑定组件
        banner = view.findViewById(R.id.banner);
        //给banner设置图片加载器
        banner.setImageLoader(new ImageLoader() {
            @Override
            public void displayImage(Context context, Object path, ImageView imageView) {
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                // The cast follows adv: entries come from ad.getIcon() when adverts exist,
                // otherwise the single Integer fallback resource.
                if(adv.size() > 0){
                    String url = (String) path;
                    Glide.with(imageView.getContext()).load(url).into(imageView);
                }else{
                    int res = (int) path;
                    Glide.with(imageView.getContext()).load(res).into(imageView);
                }
            }
        });
        // 添加点击事件
        banner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {
                if(adv.size() > position){
                    if(adv.get(position).getAppname().indexOf("官方群") >= 0){
                        HomeActivity.instance.gotoTalk();
                    } else if(adv.get(position).getAppname().indexOf("看视频") >= 0){
                        HomeActivity.instance.setSelect2();
                    } else if(adv.get(position).getAppname().indexOf("阅读") >= 0){
                        Intent searchbook = new Intent(HomeActivity.instance, SearchBookActivity.class);
                        getContext().startActivity(searchbook);
                        HomeActivity.instance.overridePendingTransition(R.anim.activity_left_in, R.anim.activity_left_out);
                    }else if(adv.get(position).getUrl() != null && adv.get(position).getUrl().length() > 7){
                        Intent i  = new Intent(getContext(), MyWebActivity.class);
                        i.putExtra("url", adv.get(position).getUrl());
                        startActivity(i);
                    }
                }
            }
        });
        // The cached banner is built here synchronously; the network reply arrives later through
        // the callbacks.
        getAdverts();

        viewPager = view.findViewById(R.id.viewpager);
        viewPager.setAdapter(new VpAdapter(getChildFragmentManager()));
        viewPager.setCurrentItem(0);//设置 ViewPager 开始的 Item


        mFragments = new ArrayList<>();
        mFragments.add(new FragmentBookRec());
        mFragments.add(new ManBookRec());
        mFragments.add(new WoManBookRec());

        //初始化 SimpleViewpagerIndicator
        indicator = view.findViewById(R.id.indicator);
        // Bound after setAdapter so the indicator can read the adapter's titles and count; the
        // page listener does nothing.
        indicator.setViewPager(viewPager);
        //设置滑动分页的监听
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

        // Opens the same search screen, with the same slide animation, as a "阅读" advert.
        view.findViewById(R.id.llsearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent searchbook = new Intent(HomeActivity.instance, SearchBookActivity.class);
                getContext().startActivity(searchbook);
                HomeActivity.instance.overridePendingTransition(R.anim.activity_left_in, R.anim.activity_left_out);
            }
        });
    }

    /**
     * Switches to the second page ("男生"). Requires initView to have run, since viewPager is null
     * until then.
     */
    public void gotoShop(){
        viewPager.setCurrentItem(1);
    }

    /**
     * Pages come from the prebuilt mFragments list under the child fragment manager, so nested
     * fragments follow this fragment's lifecycle.
     */
    class VpAdapter extends FragmentPagerAdapter {

        VpAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pageTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }
    }


    /**
     * A cache shorter than 6 characters, such as the "[]" default, is not parsed and leaves adv
     * empty. A non-empty parse starts the banner rotating every 3000 ms.
     */
    private void getAdverts(){
        String adcache = MyApp.mSettings.getString("banner_advs", "[]");
        if(adcache.length() > 5){
            adv = JsonMananger.jsonToList(adcache, AppDown.class);
            List<String> list = new ArrayList<>();
            banner.setDelayTime(3000);
            if(adv.size() > 0){
                for(AppDown ad:adv){
                    list.add(ad.getIcon());
                }
                banner.setImages(list);
                banner.start();
            }
        }
        OkGo.<String>get(ReqUrl.getAdverts)
                .params("ctype", "轮播")
                .execute(new StringCallback() {

                    @Override
                    public void onSuccess(Response<String> response) {
                        Config.debug("getAdverts = " + response.body());
                        JSONObject jsonResponse = JSON.parseObject(response.body());
                        int code = jsonResponse.getInteger("status");
                        // A non-zero status leaves whatever banner is already shown.
                        if (code != 0) {
                            return;
                        } else {
                            String adlistcache = jsonResponse.getString("result");
                            String adlistcacheres = MyApp.mSettings.getString("banner_advs", "[]");
                            // If the reply equals a cache with entries, the banner was already
                            // built from it above, so it is not rebuilt.
                            if(adlistcacheres.equals(adlistcache) && adv.size() > 0){
                                return;
                            }else {
                                // The raw result string is stored before parsing, so the next
                                // string comparison uses exactly what the server sent; commit
                                // writes synchronously.
                                MyApp.mSetEdit.putString("banner_advs", jsonResponse.getString("result"));
                                MyApp.mSetEdit.commit();
                            }
                            adv = JsonMananger.jsonToList(jsonResponse.getString("result"), AppDown.class);
                            List<String> list = new ArrayList<>();

                            banner.setDelayTime(3000);
                            if(adv.size() > 0){
                                for(AppDown ad:adv){
                                    list.add(ad.getIcon());
                                }
                                banner.setImages(list);
                                banner.start();
                            }else{
                                banner.setDelayTime(3000);
                                List<Integer> list2 = new ArrayList<>();
                                list2.add(R.mipmap.aas001);
                                banner.setImages(list2);
                                banner.start();
                            }
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        // A banner built from the cache stays as it is.
                        if(adv.size() > 0){
                            return;
                        }
                        // With no cached adverts, the bundled image is shown in place of an empty
                        // banner.
                        banner.setDelayTime(3000);
                        List<Integer> list = new ArrayList<>();
                        list.add(R.mipmap.aas001);
                        banner.setImages(list);
                        banner.start();
                    }
                });
    }

    @Override
    public void onDestroy() {
        // Cleared so the static field no longer refers to a destroyed fragment; callers must check
        // it for null.
        instance = null;
        super.onDestroy();
    }
}
