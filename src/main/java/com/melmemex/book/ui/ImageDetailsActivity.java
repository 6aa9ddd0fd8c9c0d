/*
 * Full-screen image viewer that pages through image file paths passed in the launching intent's
 * extras and shows "current/total" in a title bar. Each page decodes its file downsampled and
 * shows it in a zoomable view, and tapping the image toggles the title bar. When vtype is "Y", a
 * delete control removes the current path from the shared list, rebuilds the pager and closes the
 * screen once no images are left. The page-change listener keeps position current, so deletion and
 * rotation act on the visible page.
 */
package com.melmemex.book.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melmemex.book.BaseActivity;
import com.melmemex.book.R;
import com.melmemex.book.view.ZoomImageView;

import java.util.List;

public class ImageDetailsActivity extends BaseActivity {

    /**
     * The same list object is handed to every adapter, so a removal here also changes the pager's
     * count.
     */
    private List<String> urlList;

    private ViewPager mGallery;
    private ImagePagerAdapter mImageAdapter_l;
    private Bundle mBundle;
    /**
     * total comes from the intent and is tracked separately from urlList's size; position is the
     * page that the delete and rotation logic act on.
     */
    private int total, position;
    private TextView tTitle;
    private String vtype = "Y";
    private DisplayMetrics mDisplayResolution = new DisplayMetrics();

    private RelativeLayout title_linear;
    private LinearLayout ll_delimage;

    /**
     * Shared across all pages: one tap hides the bar, and the next tap on any page shows it again.
     */
    private boolean isHide = false;
    private String returnfrom = "";
    private int scrWidth=0,scrHight=0;
    private DisplayMetrics metric;
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.modimageview);
        metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics( metric );
        scrWidth=metric.widthPixels;
        scrHight=metric.heightPixels;

        returnfrom = getIntent().getStringExtra("returnfrom");
        if(returnfrom == null){
            returnfrom = "";
        }

        // Reads total, the path list, the start page and vtype from the extras; the extras bundle
        // must be present.
        mBundle = getIntent().getExtras();
        total = mBundle.getInt("total");
        urlList = mBundle.getStringArrayList("list");
        position = mBundle.getInt("position");
        vtype = mBundle.getString("vtype");

        title_linear = findViewById(R.id.barRela);

        Button mBTBack = findViewById(R.id.back);
        mBTBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayResolution);
        tTitle = findViewById(R.id.top_title);

        // Sets the height from a dimension resource; the adapter constructor then refills this
        // same object from the display.
        mDisplayResolution.heightPixels = (int) (getResources().getDimension(R.dimen.imgviewpager_height));

        mImageAdapter_l = new ImagePagerAdapter(this, urlList, mDisplayResolution);
        mGallery = findViewById(R.id.imgviewpager);
        mGallery.setAdapter(mImageAdapter_l);
        mGallery.setOnPageChangeListener(pageChangeListener);
        // Jumps to the requested start page first, so the title is computed from the pager's
        // current item.
        mGallery.setCurrentItem(position);
        int curnum = mGallery.getCurrentItem()+1;
        tTitle.setText((curnum)+"/"+total);

        ll_delimage = findViewById(R.id.ll_delimage);
        if(vtype.equals("Y")){
            ll_delimage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // With total 3 at position 2, a delete removes index 2, rebuilds the adapter,
                    // moves position to 1 and shows 2/2. With total 1 at position 0 the list
                    // empties, position becomes -1, total becomes 0 and the screen finishes.
                    if(total>0){
                        urlList.remove(position);
                        Message msg = new Message();
                        msg.what=1;
                        msg.arg1=position;
                        // A new adapter is only built when images remain, since otherwise the
                        // screen finishes; setting it makes the pager rebuild its pages from the
                        // shortened list.
                        if (total>1) {
                            mImageAdapter_l = new ImagePagerAdapter(ImageDetailsActivity.this, urlList, mDisplayResolution);
                            mGallery.setAdapter(mImageAdapter_l);
                        }

                        // Deleting the last page steps back one; otherwise the next image moves
                        // into the same index.
                        if(position==total-1){
                            position--;
                        }
                        total--;
                        if(total > 0){
                            String curnum = (position+1)+"";
                            mGallery.setCurrentItem(position);
                            tTitle.setText(curnum+"/"+total);
                            mImageAdapter_l.notifyDataSetChanged();
                        }else{
                            finish();
                        }
                    }
                }
            });
        }else{
            ll_delimage.setVisibility(View.GONE);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Builds one page per path, and the page view itself is the object ViewPager gets back as the
     * page key.
     */
    class ImagePagerAdapter extends PagerAdapter {
        private List<String> urlList;
        private Context mContext;
        private LayoutInflater mLayoutInflater;
        private DisplayMetrics displayMetrics;

        public ImagePagerAdapter(Context mContext, List<String> urlList, DisplayMetrics displayMetrics) {

            this.mContext = mContext;
            this.urlList = urlList;
            this.mLayoutInflater = LayoutInflater.from(mContext);
            Activity ac = (Activity)mContext;
            ac.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            ac.getWindowManager().getDefaultDisplay();
            this.displayMetrics = displayMetrics;

        }

        @Override
        public int getCount() {
            return urlList.size();
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            return v == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Decodes twice: first only the bounds, then the pixels with a sample size taken from the
         * shorter side. For example, 3000x2000 gives 2000/600 = 3, while 400x300 gives 0, which is
         * clamped to 1 so the image loads at full size.
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            String url = urlList.get(position);
            Bitmap bt = null;

            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_4444;

                options.inJustDecodeBounds = true;

                // With inJustDecodeBounds set, this call returns no bitmap and only fills outWidth
                // and outHeight.
                bt = BitmapFactory.decodeFile(url, options);
                System.out.println("options.outWidth="+options.outWidth+"  "+options.outHeight);
                // downsample so the shorter side ends up around 600px
                if(options.outWidth>options.outHeight){
                    options.inSampleSize = options.outHeight/600;
                }else{
                    options.inSampleSize = options.outWidth/600;
                }
                options.inJustDecodeBounds = false;
                if(options.inSampleSize<1){
                    options.inSampleSize = 1;
                }
                System.out.println("url="+url+"  be="+options.inSampleSize+"  position="+position);

                bt = BitmapFactory.decodeFile(url, options);



            } catch (Exception e) {
                // on failure the page shows without a bitmap
            }

            // Inflates with a null parent, then adds the page to the container itself, which
            // instantiateItem is expected to do.
            View imageLayout = LayoutInflater.from(ImageDetailsActivity.this).inflate(R.layout.zoom_image_layout, null);
            final ZoomImageView zoom = imageLayout.findViewById(R.id.zoom_image_view);
            zoom.setImageBitmap(bt,title_linear,position);
            zoom.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(isHide){
                        title_linear.setVisibility(View.VISIBLE);
                        isHide = false;
                    }else{
                        title_linear.setVisibility(View.GONE);
                        isHide = true;
                    }
                }
            });
            container.addView(imageLayout);
            return imageLayout;
        }

    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {


        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        // After every page switch, updates the title and position from the pager's current item.
        @Override
        public void onPageSelected(int i) {
            System.out.println("onPageSelected="+i);
            int curnum = mGallery.getCurrentItem() + 1;
            System.out.println("onPageSelected="+curnum);
            tTitle.setText((curnum)+"/"+total);
            position = mGallery.getCurrentItem();

        }

        @Override
        public void onPageScrollStateChanged(int i) {
            System.out.println("onPageScrollStateChanged="+i);

        }
    };
    
    /**
     * Reattaching the same adapter makes the pager recreate its pages for the new orientation, and
     * the saved position is re-applied afterwards.
     */
    @Override
    public void onConfigurationChanged ( Configuration newConfig ){ 
	    super.onConfigurationChanged ( newConfig ); 
	    if( newConfig . orientation == Configuration . ORIENTATION_LANDSCAPE ){  
	    	mGallery.setAdapter(mImageAdapter_l);   	
	    } else if ( newConfig . orientation == Configuration . ORIENTATION_PORTRAIT ){ 
	    	mGallery.setAdapter(mImageAdapter_l);   
	    } 
	    mGallery.setCurrentItem(position);
	    
  }

    
}
