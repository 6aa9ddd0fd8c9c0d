/*
 * Shows one book for reading. It builds a Chapter for each title cached in settings and shares
 * that list with the ScanView adapter. Every way of moving (the previous and next buttons, the
 * drawer list, the seek bar, reloads) changes the book's current index and then calls setChapter.
 * setChapter takes the text from the local chapter store, or fetches it over HTTP. The text is
 * paginated by feeding it to a MyTextView whose draw callback reports how much fits, giving page
 * end offsets per chapter. It also toggles menus, day/night and the script setting, and tracks
 * reading time for a logged-in user.
 */
package com.melmemex.book.activity.bookread;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.melmemex.book.BaseRedActivity;
import com.melmemex.book.MyApp;
import com.melmemex.book.R;
import com.melmemex.book.adapter.ChapterAdapter;
import com.melmemex.book.adapter.ChapterRAdapter;
import com.melmemex.book.base.Config;
import com.melmemex.book.entity.Book;
import com.melmemex.book.entity.Chapter;
import com.melmemex.book.net.HttpClientManager;
import com.melmemex.book.net.ReqUrl;
import com.melmemex.book.ui.MyToast;
import com.melmemex.book.utils.BookUtil;
import com.melmemex.book.utils.DispImageUtil;
import com.melmemex.book.utils.JsonMananger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BookReadActivity extends BaseRedActivity {

	private Book mBook;
	private ScanViewAdapter adapter;
	private SeekBar sb;
	private LinearLayout llBottom,llBottomMain,llBottomSet;
	private TextView tv_dayornight,tv_fj;
	/**
	 * menuHid is true while the top and bottom menus are hidden. isDaybg selects the day palette
	 * and is persisted under "day_ngiht".
	 */
	private Boolean menuHid=true,isDaybg=true;
	private ChapterRAdapter mChapterRAdapter;
	private DrawerLayout dl;
	private RecyclerView rv_hot;
	private TextView tx_sort;
	private TextView tx_chapTitle;
	/**
	 * Chapter titles from settings. A title's position here is also its chapter number, its drawer
	 * row and its index in chapters.
	 */
	private List<String> asChapter;
	private ScanView scanview ;
	/**
	 * One Chapter per title, built once in initView. The book's current index points into this
	 * list.
	 */
	private ArrayList<Chapter> chapters = new ArrayList<Chapter>();
	private ProgressBar prb;
	private RelativeLayout rltop;
	/**
	 * Set in initView and cleared in onDestroy, so it is null whenever no reader is open.
	 */
	public static BookReadActivity instance;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_bookread);
		super.onCreate(savedInstanceState);
		initView();
		
	}
	

	private TextView chapter;
	private MyTextView content;
	private void initView(){
		 instance=this;
		// The starting Intent must carry a Serializable Book under "book".
		mBook= (Book) getIntent().getExtras().getSerializable("book");
		BookUtil.addHistory(mBook.getSnid());
		Config.debug("BookReadActivity Book="+JSON.toJSON(mBook));
		//asChapter
		asChapter=JsonMananger.jsonToList(MyApp.mSettings.getString("rread_chapter"+mBook.getSnid(), "[]"), String.class);
		
		// Each chapter's number is its index, and that number is later the file name in the
		// chapter URL. An absent settings key yields "[]" and no chapters.
		for (int i = 0; i < asChapter.size(); i++) {
			Chapter chap=new Chapter();
			chap.setBookId(""+mBook.getSnid());
			chap.setNumber(i);
			chap.setTitle(asChapter.get(i));
			chapters.add(chap);
		}
		
		MyApp.instance.isNeedRefsh = true;
		BookUtil.initAceptBook((TextView) findViewById(R.id.tx_acptBook),asChapter,mBook);
		showBarColor(R.color.transparent,false);
		showBar(false);
		sb=findViewById(R.id.sb);
		scanview = findViewById(R.id.scanview);
		// The adapter gets this same list, so content and pages set on a Chapter here are seen by
		// the adapter.
		adapter=new ScanViewAdapter(this,mBook,chapters);
		scanview.setAdapter(adapter);
        // The tap toggles the menus and returns menuHid after the toggle, so true means the menus
        // were just hidden.
        scanview.setOnclickCallback(new ScanView.OnclickCallback() {
			
			@Override
			public boolean onClick() {
				Config.debug("scanview onClick "+adapter.isAdv+"  "+(new Date().toLocaleString()));
				menuShowOrHide();
				return menuHid;
			}
		});
        
        
        initReadCount();
        
        // Must run before setChapter, because setChapter can reach getPages, which uses the
        // chapter and content views assigned there.
        initMytextView();
        //启动阅读页面
        setChapter();
		
		
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// finish leads to onDestroy, which saves the reading time.
				finish();
			}
		});
		rltop=findViewById(R.id.rltop);
		 
		llBottom=findViewById(R.id.llBottom);		
		llBottom.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});// 以防点击背景时跳掉阅读
		llBottomMain=findViewById(R.id.llBottomMain);
		llBottomMain.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		llBottomSet=findViewById(R.id.llBottomSet);
		llBottomSet.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		// Like the bottom panels above, the top bar consumes taps so they do not reach the page
		// view.
		rltop.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});

		findViewById(R.id.tv_pre).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The first chapter only shows a toast. The index is left unchanged.
				if(mBook.getCurIndex()==0){
					MyToast.makeText("已是第一章", Toast.LENGTH_LONG);
					return;
				}
				mBook.setCurIndex(mBook.getCurIndex()-1);
				setChapter();
			}
		});
		findViewById(R.id.tv_next).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stops at the last valid index, size minus one.
				if(mBook.getCurIndex()==chapters.size()-1){
					MyToast.makeText("已是最后章", Toast.LENGTH_LONG);
					return;
				}
				mBook.setCurIndex(mBook.getCurIndex()+1);
				setChapter();
			}
		});
		// Switches the bottom panel from the main row to the settings row and replays its enter
		// animation.
		findViewById(R.id.tv_set).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				llBottom.setVisibility(View.GONE);
				Animation animation = AnimationUtils.loadAnimation(BookReadActivity.this, R.anim.dialog_enter);
	        	llBottomMain.setVisibility(View.GONE);
	        	llBottomSet.setVisibility(View.VISIBLE);
	        	llBottom.startAnimation(animation);
	        	llBottom.setVisibility(View.VISIBLE);
				
			}
		});
		findViewById(R.id.ll_chaptersPage).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});// 以防点击背景时跳掉阅读
		// Cover and chapter files share one folder per book. The cover is named after the book id,
		// and the chapters after their numbers (see getChapterContent).
		DispImageUtil.display(ReqUrl.BASE_FILE + mBook.getSnid() + "/" + mBook.getSnid() + ".jpg", (ImageView)findViewById(R.id.iv_photo));
		((TextView)findViewById(R.id.tx_name)).setText(mBook.getName());
		((TextView)findViewById(R.id.tx_author)).setText(mBook.getAuthor());
		((TextView)findViewById(R.id.tx_chapters)).setText((mBook.getFinish().equals("0")?"连载中 ":"完结 ")+"共"+chapters.size()+"章");
		tx_sort=findViewById(R.id.tx_sort);
		dl=findViewById(R.id.dl);
		// The drawer opens only through the directory button. The listener unlocks it while open
		// so it can be swiped shut, and locks it again once closed.
		dl.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);//禁止滑动打开
		//抽屉监听
		dl.addDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerSlide(View view, float v) {

			}

			@Override
			public void onDrawerOpened(View view) {
				dl.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			}

			@Override
			public void onDrawerClosed(View view) {
				dl.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			}

			@Override
			public void onDrawerStateChanged(int i) {

			}
		});
		// Closes the menus, resets the list to ascending order with its label, highlights and
		// scrolls to the current chapter, then opens the drawer.
		findViewById(R.id.tv_directory).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				menuShowOrHide();
				scanview.setMenuHid(true);
				((TextView)findViewById(R.id.tx_author)).setText(mBook.getAuthor());
				tx_sort.setText("倒序");
				LinearLayoutManager layoutManager =new LinearLayoutManager(BookReadActivity.this);
				// A fresh non-reversed manager undoes any reversal left by the sort toggle.
				rv_hot.setLayoutManager(layoutManager);  //给RecyclerView指定一个布局管理器（必要的，
				mChapterRAdapter.setIndex(mBook.getCurIndex());
				rv_hot.scrollToPosition(mBook.getCurIndex());
				
				dl.openDrawer(Gravity.START); //打开抽屉
			}
		});
        rv_hot = findViewById(R.id.rv_hot);
        //为RecyclerView设置一个布局管理器（必须有）
        rv_hot.setLayoutManager(new LinearLayoutManager(this));
        // Rows come from asChapter, so a clicked position is directly a chapter index.
        mChapterRAdapter=new ChapterRAdapter(BookReadActivity.this,R.layout.list_item_chapr, asChapter);
		mChapterRAdapter.setOnItemClickListener(new ChapterAdapter.OnItemClickListener() {

			@Override
			public void onItemClicked(View view, int pos) {
				dl.closeDrawer(Gravity.START);
				// Picking the chapter already shown only closes the drawer.
				if(pos!=mBook.getCurIndex()){
					mBook.setCurIndex(pos);
					setChapter();
				}
			}
		});
        rv_hot.setAdapter(mChapterRAdapter);
		// The label's own text is the toggle state. When it shows the first label, the list is
		// reversed and scrolled to the last chapter, and the label flips.
		tx_sort.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(tx_sort.getText().toString().equals("倒序")){
					LinearLayoutManager layoutManager =new LinearLayoutManager(BookReadActivity.this);
					layoutManager.setReverseLayout(true);
					rv_hot.setLayoutManager(layoutManager);  //给RecyclerView指定一个布局管理器（必要的，
					rv_hot.scrollToPosition(chapters.size() - 1);
					tx_sort.setText("正序");
				}else{
					LinearLayoutManager layoutManager =new LinearLayoutManager(BookReadActivity.this);
					rv_hot.setLayoutManager(layoutManager);  //给RecyclerView指定一个布局管理器（必要的，
					rv_hot.scrollToPosition(mBook.getCurIndex());
					tx_sort.setText("倒序");
				}
			}
		});
		tx_chapTitle=findViewById(R.id.tx_chapTitle);
		// Progress is read against a range of 1000. The index is size*progress/1000; with 10
		// chapters, 450 gives 4, and 1000 gives 10, which is clamped to 9.
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			//开始拖动事件
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

				int sbCurProgress=seekBar.getProgress();
				int curIndex = chapters.size()*sbCurProgress/1000;
				if(curIndex==chapters.size())curIndex-=1;
				tx_chapTitle.setVisibility(View.VISIBLE);
				tx_chapTitle.setText(asChapter.get(curIndex));
			}

			//改变事件
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// fromUser is not checked, so programmatic progress changes also update the
				// preview title.
				int curIndex = chapters.size()*progress/1000;
				if(curIndex==chapters.size())curIndex-=1;
				tx_chapTitle.setText(asChapter.get(curIndex));
			}


			//停止拖动事件
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int sbCurProgress=seekBar.getProgress();
				Config.debug("sb getProgress = " +seekBar.getProgress());
				int curIndex = chapters.size()*sbCurProgress/1000;
				Config.debug("sb curIndex = " +curIndex);
				tx_chapTitle.setVisibility(View.GONE);
				// Releasing on the chapter already shown does nothing. Otherwise the index is
				// stored and the chapter is loaded.
				if(curIndex!=mBook.getCurIndex()){
					if(curIndex==chapters.size())curIndex-=1;
					mBook.setCurIndex(curIndex);
					setChapter();
				}
			}
		});
		isDaybg=MyApp.mSettings.getBoolean("day_ngiht",true);
		tv_dayornight=findViewById(R.id.tv_dayornight);
		tv_dayornight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Flips the mode, repaints, then persists it with a synchronous commit.
				isDaybg=!isDaybg;
				setDayOrNight();
				MyApp.mSetEdit.putBoolean("day_ngiht",isDaybg);
				MyApp.mSetEdit.commit();
			}
		});
		setDayOrNight();
		
		tv_fj=findViewById(R.id.tv_fj);
		// The button shows the script a tap switches to.
		if(MyApp.instance.isTraditional){
			tv_fj.setText("简");
		}else{
			tv_fj.setText("繁");
		}
		tv_fj.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(MyApp.instance.isTraditional){
					MyApp.instance.isTraditional=false;
					tv_fj.setText("繁");
				}else{
					MyApp.instance.isTraditional=true;
					tv_fj.setText("简");
				}
				// The flag lives on the app object and is persisted under "istraditional". Nothing
				// here redraws the current page after the switch.
				MyApp.mSetEdit.putBoolean("istraditional",MyApp.instance.isTraditional);
				MyApp.mSetEdit.commit();
			}
		});
	}

	
	/**
	 * 更新阅读进度
	 */
	public void updataSeekBar(){
		// Inverse mapping: ((index+1)*1000-1)/size, the highest progress that the seek handlers
		// turn back into this index, so with 10 chapters index 4 gives 499 and the last gives 999.
		// Divides by size, so chapters must not be empty.
		int progress=((mBook.getCurIndex()+1)*1000-1)/chapters.size();
		sb.setProgress(progress);
	}
	
	
	/**
	 * An index outside chapters throws from get.
	 */
	private void setChapter(){
		
		int index=mBook.getCurIndex();
		final Chapter seChap = chapters.get(index);
		// Content is checked right after this store lookup. A non-null value counts as a local
		// hit, and the chapter is paginated and shown without a request.
		MyApp.instance.mChapterContDB.getChapterContent(seChap);
		if(seChap.getContent()!=null){
			seChap.isLoading="1";
			getPages(seChap);
			scanview.setAdpIndex(index);
		}else{
			getChapterContent(index);
		}
		
	}

	


	/**
	 * The label names the mode a tap switches to. The page colour is set on the ScanView with each
	 * change.
	 */
	private void setDayOrNight(){
		Drawable drawable;
		if(!isDaybg){
			drawable = getResources().getDrawable(R.mipmap.t3);
			tv_dayornight.setText("白天");
			scanview.setPageColor("#161616");
		}
		else{
			drawable = getResources().getDrawable(R.mipmap.t2);
			tv_dayornight.setText("夜晚");
			scanview.setPageColor("#D8E3CC");
		}
		/// 这一步必须要做,否则不会显示.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
		tv_dayornight.setCompoundDrawables(null, drawable, null, null);
	}
	
	/**
	 * isMease is true while one chapter is being measured. pages holds cumulative end offsets,
	 * contLength is the running count, and mChapter is the chapter being measured.
	 */
	private boolean isMease=false;
	private int  contLength;
	private List<Integer> pages;
	private Chapter mChapter;
	/**
	 * Setting the text makes the view redraw, and MyTextView's draw callback then drives the
	 * measuring. The chapter view is shown only for the first page.
	 */
	public void getPages(Chapter mChapter) {
		// A call made while another chapter is measuring is dropped, not queued. The end of the
		// resize callback rechecks the current and previous chapters.
		if(isMease)return;;
		isMease=true;
		this.mChapter=mChapter;
		pages=new ArrayList<Integer>();
		contLength=0;
		chapter.setVisibility(View.VISIBLE);
		content.setText(mChapter.getContent());
		
		
	}
	
	
	
	
	
	
	/**
	 * Each draw reports how many characters fit. If not all fit, the cumulative offset is recorded
	 * and the remainder is set as the new text, causing another draw. For 2500 characters at 1000
	 * per page: 1000, 2000, then the 500 that fit give 2500, so pages become [1000, 2000, 2500].
	 */
	private void initMytextView() {
		chapter = findViewById(R.id.chapter);
		chapter.setVisibility(View.GONE);
		content = findViewById(R.id.content);
		content.setResizeCallback(new MyTextView.ResizeCallback() {
			public void resize(int charNum, CharSequence oldvalue) {
				// Redraws outside a measurement are ignored.
				if(!isMease)return;;
				Config.debug("MyTextView ResizeCallback=" +charNum+"  oldvalue="+oldvalue.length());
				if (charNum < oldvalue.length()) {
					contLength=contLength+charNum;
					pages.add(contLength);
					// The chapter view is hidden after the first page, so later pages are measured
					// without it.
					if(pages.size()==1)chapter.setVisibility(View.GONE);
					content.setText(oldvalue.subSequence(charNum, oldvalue.length()).toString());
				} else {
					// The tail becomes a page only if it holds something other than spaces and
					// newlines.
					if(oldvalue.toString().replace(" ", "").replace("\n", "").length()>0){
						contLength=contLength+charNum;
						pages.add(contLength);
					}
					// Results go onto the chapter. isMease is cleared before the follow-up checks
					// so getPages can start again.
					mChapter.pages=pages;
					mChapter.contLength=contLength;
					isMease=false;

					Config.debug("MyTextView ResizeCallback Over "+ JSON.toJSON(pages).toString());
					// Once done, paginate the current chapter, then the previous one, if it has
					// content but contLength is still below zero, which is taken as not yet
					// paginated (its request was dropped while another chapter was measured).
					if(chapters.get(mBook.getCurIndex()).isLoading.equals("1")&&chapters.get(mBook.getCurIndex()).contLength<0)
						getPages(chapters.get(mBook.getCurIndex()));
					if(mBook.getCurIndex()>0&&chapters.get(mBook.getCurIndex()-1).isLoading.equals("1")&&chapters.get(mBook.getCurIndex()-1).contLength<0)
						getPages(chapters.get(mBook.getCurIndex()-1));

				}
			}
		});
	}

	/**
	 * Showing always resets the bottom panel to the main row. Both directions animate the top bar
	 * and the bottom panel.
	 */
	private void menuShowOrHide(){
    	if(menuHid){
    		Animation bottomenter = AnimationUtils.loadAnimation(this,R.anim.dialog_enter);
        	Animation topenter = AnimationUtils.loadAnimation(this,R.anim.dialog_top_enter);
        		llBottomMain.setVisibility(View.VISIBLE);
        		llBottomSet.setVisibility(View.GONE);
        		llBottom.startAnimation(bottomenter);
        		rltop.startAnimation(topenter);
        		llBottom.setVisibility(View.VISIBLE);
        		rltop.setVisibility(View.VISIBLE);
        		// showBar receives menuHid before the flip: true when the menus appear, false when
        		// they hide.
        		showBar(menuHid);
        		menuHid=false;
    	}else {
    		showBar(menuHid);
    		Animation bottomexit = AnimationUtils.loadAnimation(this, R.anim.dialog_exit);
    		Animation topexit = AnimationUtils.loadAnimation(this, R.anim.dialog_top_exit);
    		llBottom.startAnimation(bottomexit);
            rltop.startAnimation(topexit);
        	llBottom.setVisibility(View.GONE);
        	rltop.setVisibility(View.GONE);
        	menuHid=true;
    	}
    }
 // 
 // 重写此方法,重新加载数据
 // 
 @Override
 public void reLoadDate() {
  super.reLoadDate();
  // Reloads whatever chapter the current index points to.
  setChapter();
 }


 /**
  * isLoading codes as used here: "2" means a request is in flight, "1" means content is present,
  * "3" means the fetch failed. Only the error path shows the network error. A null response just
  * marks the chapter failed.
  */
 private void getChapterContent(final int index) {

	 final Chapter mChapter = chapters.get(index);
	 mChapter.isLoading="2";
	 HttpClientManager.getUrl(ReqUrl.BASE_FILE + mBook.getSnid() + "/" + index, new HttpClientManager.ResultCallback() {

		 @Override
		 public void onError (Exception e){
			 mChapter.isLoading="3";
			 showNetworkError();
		 }


		 @Override
		 public void onResponse (String response){
			 dismissLoad();
			 if (response != null) {
				 mChapter.setContent(response);
				 mChapter.isLoading="1";
				 MyApp.instance.mChapterContDB.insert(mChapter);
				 // The ScanView is pointed at the chapter before pagination starts.
				 scanview.setAdpIndex(index);
				 getPages(mChapter);
				 Config.debug(""+response);

			 }else{
				 mChapter.isLoading="3";
			 }
		 }
	 });
 }

	/**
	 * Loads a chapter without moving to it. It returns at once if the chapter is loading or
	 * loaded, uses the store if possible, and otherwise fetches with no UI feedback. The URL uses
	 * getNumber, which equals the index.
	 */
	public void loadChapterContent(final Chapter mChapter) {
		if(mChapter.isLoading.equals("2")||mChapter.isLoading.equals("1"))return;
		if(mChapter.getContent()!=null)return;
		MyApp.instance.mChapterContDB.getChapterContent(mChapter);
		if(mChapter.getContent()!=null) {
			mChapter.isLoading="1";
			return;
		}
		mChapter.isLoading="2";
		HttpClientManager.getUrl(ReqUrl.BASE_FILE + mBook.getSnid() + "/" + mChapter.getNumber(), new HttpClientManager.ResultCallback() {

			@Override
			public void onError(Exception e) {
				mChapter.isLoading="3";
			}

			@Override
			public void onResponse(String response) {
				if (response != null) {
					mChapter.setContent(response);
					mChapter.isLoading="1";
					MyApp.instance.mChapterContDB.insert(mChapter);
					// This pagination may be dropped if another chapter is being measured; see the
					// rechecks in the resize callback.
					getPages(mChapter );
				}else{
					mChapter.isLoading="3";
				}
			}
		});
	}



 @Override
 protected void onDestroy() {

	 // Runs before super.onDestroy. It saves reading time with isSave set, so time under three
	 // minutes is kept.
	 scanview.releaseVideo();
	 instance=null;
	 getReadCount(true);
	 super.onDestroy();

 }

	/**
	 * Epoch seconds of the last time checkpoint, stored as an int.
	 */
	public int beginReadTime;

	/**
	 * 获取阅读时间
	 * @param isSave 未满三分钟时是否保存阅读时间
	 */
	public void  getReadCount(boolean isSave){
		if(MyApp.user==null)return;
		int curTime= (int) (System.currentTimeMillis()/1000);
		int cha=curTime-beginReadTime;
		cha=cha>60?60:cha;
		Config.readTime+=cha;
		setPrb();
		beginReadTime=(int) (System.currentTimeMillis()/1000);
		if(Config.readTime>=3*60){
			HttpClientManager.addUserReadCount();
		}else if(isSave){
			MyApp.mSetEdit.putInt("account_read_time", Config.readTime);
			MyApp.mSetEdit.commit();
		}
	}

	/**
	 * Without a user the progress bar is hidden and no timing starts. Otherwise the saved total is
	 * restored and the checkpoint starts now.
	 */
	private void initReadCount() {
		if(MyApp.user==null){
			findViewById(R.id.rlprb).setVisibility(View.GONE);
			return;
		}
		Config.readTime=MyApp.mSettings.getInt("account_read_time",0);
		prb = findViewById(R.id.prb);
		beginReadTime=(int) (System.currentTimeMillis()/1000);
		setPrb();
	}

	public void setPrb() {
		// Maps 0 to 180 s onto 30 to 100: 90 s gives 90*70/180 = 35, plus 30 = 65. Anything from
		// 180 s up shows 100.
		int curValue=Config.readTime*70/(3*60);
		if(curValue>70)curValue=70;
		Config.debug("setPrb = " +curValue);
		curValue+=30;
		prb.setProgress(curValue);
	}


	@Override
	public void onResume() {
		// Forcing menuHid to false makes menuShowOrHide take the hide path, so the menus are
		// always hidden on resume.
		menuHid=false;
		menuShowOrHide();
		scanview.setMenuHid(true);
		super.onResume();
	}


 }
