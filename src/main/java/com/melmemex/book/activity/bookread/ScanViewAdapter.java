/*
 * Drives a paged book reader that keeps three page views (previous, current, next) and fills them
 * from a chapter list, tracking the chapter index and the page within it. Before a swipe, the
 * activity asks canPre or canNext whether the neighbouring page exists and may render it; after
 * the swipe, addPreContent or addNextContent moves the position and refills the view that came
 * free. An advert page is placed at a chapter boundary once enough forward turns have been
 * counted, and its video plays only on Wi-Fi. setCurIndex must run first, because it sets the
 * current chapter that every navigation method reads.
 */
package com.melmemex.book.activity.bookread;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aliyun.player.AliPlayer;
import com.aliyun.player.AliPlayerFactory;
import com.aliyun.player.IPlayer;
import com.aliyun.player.source.UrlSource;
import com.melmemex.book.MyApp;
import com.melmemex.book.R;
import com.melmemex.book.activity.HomeActivity;
import com.melmemex.book.activity.MyWebActivity;
import com.melmemex.book.base.Config;
import com.melmemex.book.entity.Book;
import com.melmemex.book.entity.BusVideo;
import com.melmemex.book.entity.Chapter;
import com.melmemex.book.utils.DispImageUtil;
import com.melmemex.book.utils.PackUtil;
import com.melmemex.book.utils.netUtil;

import java.util.ArrayList;

/**适配器类
 */
public class ScanViewAdapter {
	private BookReadActivity mBookReadActivity;// activity对象
	private Book mBook;// 书籍实体
	private Chapter mChapter;// 章节实体
	private ArrayList<Chapter> chapters;// 章节列表
	private int index;// 当前章节
	private int page;// 当前页码
	private BusVideo mBusVideo;
	/**
	 * Computed once in the constructor, so the chapter list must not change size afterwards; an
	 * empty list gives -1.
	 */
	private int lastChapterIndex;// 最后一章的下标
	private ImageView iv;
	private TextView tv_down;

	/**
	 * Set only while an advert video is shown; releaseVideo stops it and sets it back to null.
	 */
	private AliPlayer aliyunVodPlayer;
	
	/**
	 * Index into HomeActivity.instance.advs of the advert currently shown.
	 */
	private int vc;
	/**
	 * True while the current page is an advert; canPre, canNext and the add methods then treat the
	 * neighbouring pages as the text around the advert.
	 */
	public boolean isAdv = false;
	
	/**
	 * Counts forward page turns since the last advert. addNextContent increments it before
	 * testing, so canNext's "< 8" and addNextContent's "< 9" and "> 8" describe the same turn.
	 */
	private int readCount = 0;
	
	/**
	 * 构造方法
	 */
	public ScanViewAdapter(BookReadActivity mBookReadActivity, Book mBook,
			ArrayList<Chapter> chapters) {
		
		this.mBookReadActivity = mBookReadActivity;
		this.mBook = mBook;
		this.chapters = chapters;
		this.lastChapterIndex = chapters.size() - 1;
	}

	/**
	 * Switches a page view to its advert layout and binds one advert, its click action and, on
	 * Wi-Fi, an autoplaying video.
	 */
	private void setAdver(View view) {
		
		view.findViewById(R.id.llAdv).setVisibility(View.VISIBLE);
		view.findViewById(R.id.ll).setVisibility(View.GONE);
		
		
		// With no adverts loaded, the view stays on the empty advert layout and a fetch is
		// requested; the next advert page can use the result.
		if (HomeActivity.instance.advs.size() == 0) {
			
			HomeActivity.instance.getAdvs();
			
			return;
		}
		
		// The view's tag keeps the chosen advert index as a String, so a view shown again keeps
		// the same advert. Views whose tag has been cleared take the next advert in rotation.
		if (view.getTag() == null) {
			
			vc = MyApp.mSettings.getInt("advert_count", 0);
			
			// Stored counter 7 with 3 adverts gives vc = 1, and 2 is saved below, so advert 2
			// comes next.
			vc = vc % HomeActivity.instance.advs.size();
			
			Config.debug("vcvcvc = " + vc);
			
		}else {
			
			vc = Integer.parseInt((String) view.getTag());
		}
		
		view.setTag(vc + "");
		
		mBusVideo = HomeActivity.instance.advs.get(vc);
		
		// commit writes synchronously, so the rotation counter survives even if the reader closes
		// right away.
		MyApp.mSetEdit.putInt("advert_count", vc + 1);
		MyApp.mSetEdit.commit();
		
		iv = view.findViewById(R.id.iv);
		iv.setVisibility(View.VISIBLE);
		DispImageUtil.display(mBusVideo.getCoverUrl(), iv);
		
		
		DispImageUtil.displayUser(mBusVideo.advIcon, (ImageView) view.findViewById(R.id.icon), 2);
		((TextView) view.findViewById(R.id.appname)).setText(mBusVideo.advName);
		((TextView) view.findViewById(R.id.desc)).setText(mBusVideo.advDesc);
		
		tv_down = view.findViewById(R.id.tv_down);
		tv_down.setText(mBusVideo.btnTxt);
		
		// The button background may not be a GradientDrawable, and btnColor may not parse; in
		// either case the default colour is left.
		try {
			
			GradientDrawable   myGrad =   (GradientDrawable)  tv_down.getBackground();
			
			myGrad.setColor(Color.parseColor(mBusVideo.btnColor));
		} catch (Exception e) {
		}
		

		tv_down.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				// Removes the listener on the first click, so one advert view can start its action
				// only once.
				tv_down.setOnClickListener(null);
				
				
				// For urltype "1" this call comes first, and control still reaches the app branch
				// below because only "0" opens the web page.
				if (mBusVideo.urltype.equals("1")) {
					
					PackUtil.getAppStat(mBusVideo, mBookReadActivity);
				}
				
				if (mBusVideo.urltype.equals("0")) {
					
					Intent intent = new Intent(mBookReadActivity, MyWebActivity.class);
					intent.putExtra("url", mBusVideo.gourl);
					mBookReadActivity.startActivity(intent);
					
				}else {
					
					// ctype 2 opens an installed app by package name, ctype 1 only downloads, and
					// any other value goes through installApk.
					if (mBusVideo.ctype == 2) {
						
						String packageName = mBusVideo.appid;
						
						PackageManager pe = mBookReadActivity.getPackageManager();
						
						Intent i = pe.getLaunchIntentForPackage(packageName);

						if (i == null) {

							System.out.println("APP not found!");

						} else {

							mBookReadActivity.startActivity(i);
						}
						
					}else {
						
						if (mBusVideo.ctype == 1) {
							// 只下载
							HomeActivity.instance.installApkOnly(mBusVideo.gourl);
							
						}else {
							
							HomeActivity.instance.installApk(mBusVideo.gourl);	
						}
						
					}
					
				

				}
				
				
			
			}
		});
		
		
		// Off Wi-Fi the advert stays a static cover image and no player is created.
		if(!netUtil.isWifiConnected(mBookReadActivity)) {
			return;
		}
	
		RelativeLayout rlsv = view.findViewById(R.id.rlsv);
		
		
		
		Config.debug("llAdv getChildCount88 = " + rlsv.getChildCount());
		
		SurfaceView sv = new SurfaceView(mBookReadActivity);
		
		
		
		// The surface fills rlsv; releaseVideo later reads it back as child 0.
		rlsv.addView(sv, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
		
		
		
		aliyunVodPlayer = AliPlayerFactory.createAliPlayer(mBookReadActivity);

		// The player can only draw once the surface exists, so the display is attached in
		// surfaceCreated rather than immediately.
		sv.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {

				aliyunVodPlayer.setDisplay(holder);
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

				aliyunVodPlayer.redraw();
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				// The null check is needed because releaseVideo may already have released the
				// player and nulled the field when the surface goes away.
				if(aliyunVodPlayer != null) {
					aliyunVodPlayer.setDisplay(null);
				}
			}
		});
		aliyunVodPlayer.setAutoPlay(true);
		
		UrlSource urlSource = new UrlSource();

		urlSource.setUri(mBusVideo.getUrl());
		

		//添加视频地址
		aliyunVodPlayer.setDataSource(urlSource);
		//准备播放
		aliyunVodPlayer.prepare();

		aliyunVodPlayer.start();

		aliyunVodPlayer.setLoop(false);
		
		// The cover image stays visible until the stream is prepared, so the page is not blank
		// while it buffers.
		aliyunVodPlayer.setOnPreparedListener(new IPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared() {
				
				iv.setVisibility(View.GONE);
			}
		});

	}
	
	/**
	 * Stops and frees the advert player and removes the video surface from the view. Callers run
	 * it whenever they leave an advert page.
	 */
	public void releaseVideo(View view) {
		
		// Detaches the advert click action, so a reused view cannot start the old advert's action.
		view.findViewById(R.id.tv_down).setOnClickListener(null);
		
		if(aliyunVodPlayer != null) {
			aliyunVodPlayer.stop();
			aliyunVodPlayer.release();
			aliyunVodPlayer = null;
		}
		

		RelativeLayout rlsv = view.findViewById(R.id.rlsv);
		
		
		Config.debug("llAdv getChildCount = " + rlsv.getChildCount());
		
		
		Config.debug("llAdv getChildCount = " + rlsv.getChildCount());
		
		if (rlsv.getChildCount() > 0) {
			
			SurfaceView siew = (SurfaceView) rlsv.getChildAt(0);
			
			SurfaceHolder holder = siew.getHolder();
			
			holder.addCallback(new SurfaceHolder.Callback() {
				
				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					
				}
				
				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					
				}
				
				@Override
				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
					
					
				}
			});
			
			
		}
		
		
		// Any exception from removing the surface is only logged, so leaving an advert page still
		// completes.
		try {
			
			rlsv.removeAllViews() ;
			
		} catch (Exception e) {
			
			Config.debug("llAdv getChildCount44 = " + e.getLocalizedMessage());
			
		}
		
		
		Config.debug("llAdv getChildCount33 = " + rlsv.getChildCount());
		
		Config.debug("llAdv getChildCount33 = " + rlsv.getChildCount());
		
		
	}
	
	

	/**
	 * 获取view
	 */
	public View getView() {

		// Inflated without a parent, so the caller must attach the view itself.
		LayoutInflater mInflater = LayoutInflater.from(mBookReadActivity);
		View view = mInflater.inflate(R.layout.book_page_layout, null);
		return view;
	}

	/**
	 * 加载当前章节及前后章节的内容
	 */
	private void loadData() {

		// If the current chapter has no page offsets yet (negative contLength), pagination is
		// requested and neighbours wait until a later call.
		if (mChapter.contLength < 0) {
			mBookReadActivity.getPages(mChapter);
			return;
		}

		// 获取下一章数据
		if (index < lastChapterIndex) {
			// isLoading "1" marks a chapter whose content is present: a missing chapter is
			// fetched, and one that is present but has no pages is paginated.
			if (!chapters.get(index + 1).isLoading.equals("1")) {
				mBookReadActivity.loadChapterContent(chapters.get(index + 1));
			} else {
				if (chapters.get(index + 1).contLength < 0) {
					mBookReadActivity.getPages(chapters.get(index + 1));
				}
			}
		}

		// 获取前一章数据
		if (index > 0) {
			if (!chapters.get(index - 1).isLoading.equals("1")) {
				mBookReadActivity.loadChapterContent(chapters.get(index - 1));
			} else {
				if (chapters.get(index - 1).contLength < 0) {
					mBookReadActivity.getPages(chapters.get(index - 1));
				}
			}
		}
	}

	/**
	 * Same as loadData but looks only backward, for canPre.
	 */
	private void loadPreData() {
		if (mChapter.contLength < 0) {
			mBookReadActivity.getPages(mChapter);
			return;
		}
		// 获取前一章数据
		if (index > 0) {
			if (!chapters.get(index - 1).isLoading.equals("1")) {
				mBookReadActivity.loadChapterContent(chapters.get(index - 1));
			} else {
				if (chapters.get(index - 1).contLength < 0) {
					mBookReadActivity.getPages(chapters.get(index - 1));
				}
			}
		}
	}

	/**
	 * 加载当前章节和前一章节的内容
	 */
	public int canPre(View view) {
		
		
		
	
		// Returns 0 on the first page of the first chapter, except when an advert is showing
		// there, since the text before it can still be shown.
		if (index == 0 && page == 0 && !isAdv) {
			return 0;
		}

		loadPreData();

		TextView content = view.findViewById(R.id.content);
		TextView title = view.findViewById(R.id.title);
		TextView chapter = view.findViewById(R.id.chapter);

		// From an advert, the previous page is page "page" of mChapter, because addPreContent had
		// already moved to that chapter's last page. A single-page chapter (page 0) shows its
		// whole content.
		if (isAdv) {

			if (view.findViewById(R.id.llAdv).getVisibility() == View.VISIBLE) {
				
				view.setTag(null);
				
				((TextView) view.findViewById(R.id.content)).setText("");
				
				view.findViewById(R.id.llAdv).setVisibility(View.GONE);
				view.findViewById(R.id.ll).setVisibility(View.VISIBLE);
				
			}
			
			// Only an empty content view is filled, so text already placed by addPreContent or
			// setCurIndex is kept.
			if (content.getText().toString().length() < 1) {

				if (page > 0) {
					chapter.setVisibility(View.GONE);
					title.setText(mChapter.getTitle());
					// Page p spans pages.get(p - 1) up to pages.get(p), and page 0 starts at
					// offset 0; with pages [120, 250], page 1 is characters 120 to 250.
					content.setText(mChapter.getContent().substring(mChapter.pages.get(page - 1), mChapter.pages.get(page)));
				} else {
					chapter.setVisibility(View.VISIBLE);
					chapter.setText(mChapter.getTitle());
					title.setText(mBook.getName());
					content.setText(mChapter.getContent());
				}
			}
			
			return 1;
		}

		// 根据滑动页码是否大于0来判断是显示本章内容还是上一章内容
		if (page > 0) {
			
			if (view.findViewById(R.id.llAdv).getVisibility() == View.VISIBLE) {
				
				view.setTag(null);
				
				((TextView) view.findViewById(R.id.content)).setText("");
				
				view.findViewById(R.id.llAdv).setVisibility(View.GONE);
				view.findViewById(R.id.ll).setVisibility(View.VISIBLE);
			}
			if (content.getText().toString().length() < 1) {

				if (page == 1) {
					title.setText(mBook.getName());
					chapter.setVisibility(View.VISIBLE);
					chapter.setText(mChapter.getTitle());
					content.setText(mChapter.getContent().substring(0, mChapter.pages.get(0)));
				} else {
					chapter.setVisibility(View.GONE);
					title.setText(mChapter.getTitle());
					content.setText(mChapter.getContent().substring(mChapter.pages.get(page - 2),
							mChapter.pages.get(page - 1)));
				}
			}

			return 1;
		} else {
			// At page 0 the previous page belongs to the previous chapter, so the view first shows
			// the advert layout as a placeholder.
			if (index == 0 && page == 0) {
				return 0;
			}

			// This local shadows the field, so the value returned is the previous chapter's load
			// flag: 1 means loaded, and other values say it is not ready.
			Chapter mChapter = chapters.get(index - 1);

			
			if (view.getTag() == null) {
				
				((TextView) view.findViewById(R.id.content)).setText("");
				view.findViewById(R.id.llAdv).setVisibility(View.VISIBLE);
				view.findViewById(R.id.ll).setVisibility(View.GONE);
				
			}
			// Integer.parseInt throws if isLoading is not a number.
			return Integer.parseInt(mChapter.isLoading);
		}

	}

	/**
	 * 添加当前章节的上一页内容
	 */
	public void addPreContent(View pageView, View advView, View videoView) {

		loadContent();

		TextView title = pageView.findViewById(R.id.title);
		TextView chapter = pageView.findViewById(R.id.chapter);
		TextView content = pageView.findViewById(R.id.content);

		title.setText("");
		chapter.setText("");
		content.setText("");

		// Leaving an advert backward keeps index and page, since the current page is already
		// mChapter's page "page". pageView receives page - 1, or the advert layout when page is 0.
		if (isAdv) {
			
			// 根据滑动页码是否大于0来判断是显示本章内容还是上一章内容
			if (page > 0) {

				if(pageView.getTag() != null) {
					
					pageView.setTag(null);
					
					((TextView) pageView.findViewById(R.id.content)).setText("");
					pageView.findViewById(R.id.llAdv).setVisibility(View.GONE);
					pageView.findViewById(R.id.ll).setVisibility(View.VISIBLE);
					
				}

				if (page > 1) {
					chapter.setVisibility(View.GONE);
					title.setText(mChapter.getTitle());
					content.setText(mChapter.getContent().substring(mChapter.pages.get(page - 2),
							mChapter.pages.get(page - 1)));
				} else if (page == 1) {
					chapter.setVisibility(View.VISIBLE);
					title.setText(mBook.getName());
					chapter.setText(mChapter.getTitle());
					content.setText(mChapter.getContent().substring(0, mChapter.pages.get(0)));
				}
				
			} else {
				
				pageView.findViewById(R.id.llAdv).setVisibility(View.VISIBLE);
				pageView.findViewById(R.id.ll).setVisibility(View.GONE);
			}
			
			// Cleared before the video is released, so later calls treat the current page as text.
			this.isAdv = false;
			
			releaseVideo(videoView);
			
		} else

			// 判断翻页时的页码是否大于0，以判断是从当前章节翻页还是从上一章节翻页
			if (page > 0) {

				// Decremented first, so pageView below is filled with the page before the new
				// current page.
				page--;

				// 根据滑动页码是否大于0来判断是显示本章内容还是上一章内容
				if (page > 1) {
					
					if(pageView.getTag() != null) {
						
						pageView.setTag(null);
						
						pageView.findViewById(R.id.llAdv).setVisibility(View.GONE);
						pageView.findViewById(R.id.ll).setVisibility(View.VISIBLE);
						
					}
					
					chapter.setVisibility(View.GONE);
					title.setText(mChapter.getTitle());
					content.setText(mChapter.getContent().substring(mChapter.pages.get(page - 2),
							mChapter.pages.get(page - 1)));
				} else if (page == 1) {
					
					if(pageView.getTag() != null) {
						
						pageView.setTag(null);
						
						pageView.findViewById(R.id.llAdv).setVisibility(View.GONE);
						pageView.findViewById(R.id.ll).setVisibility(View.VISIBLE);
						
					}
					
					chapter.setVisibility(View.VISIBLE);
					title.setText(mBook.getName());
					chapter.setText(mChapter.getTitle());
					content.setText(mChapter.getContent().substring(0, mChapter.pages.get(0)));
				}
			} else {
				// Going back from page 0 enters the previous chapter's last page, but an advert is
				// shown first as the new current page, with isAdv true.
				mChapter = chapters.get(--index);

				page = mChapter.pages.size() - 1;

				
				setAdver(advView);
				isAdv = true;

				// The saved position is updated in memory, in the book database and on the seek
				// bar.
				mBook.setCurIndex(index);
				mBook.setCurTitle(chapters.get(index).getTitle());
				MyApp.instance.mBookInfoDB.updataCurIndex(mBook);
				mBookReadActivity.updataSeekBar();

			}

		mBookReadActivity.getReadCount(false);
	}

	/**
	 * 加载当前章节和下一章节的内容
	 */
	public int canNext(View view) {

		loadData();

		// Loading starts in loadData, but the swipe is refused with 2 until the current chapter
		// has page offsets.
		if (mChapter.contLength < 0) {
			return 2;
		}

		// 如果当前章节没到最后一页，从当前章节获取最新数据
		if (mChapter.pages.size() > page + 1) {
			
			if (view.findViewById(R.id.llAdv).getVisibility() == View.VISIBLE) {
				
				view.setTag(null);
				((TextView) view.findViewById(R.id.content)).setText("");
				view.findViewById(R.id.llAdv).setVisibility(View.GONE);
				view.findViewById(R.id.ll).setVisibility(View.VISIBLE);
				
			}
			
			
			TextView content = view.findViewById(R.id.content);

			if (content.getText().toString().length() < 1) {
				TextView title = view.findViewById(R.id.title);
				TextView chapter = view.findViewById(R.id.chapter);
				chapter.setVisibility(View.GONE);
				title.setText(mChapter.getTitle());
				content.setText(mChapter.getContent().substring(mChapter.pages.get(page), mChapter.pages.get(page + 1)));
			}

			return 1;
		} else {
			if (index == lastChapterIndex) {
				return 0;
			}

			// 如果当前章节到最后一页，从下一章节获取内容
			Chapter c = chapters.get(index + 1);
			int isLoading = Integer.parseInt(c.isLoading);

			// When leaving an advert, the next page is the first page of the following chapter.
			if (isAdv) {

				
					if (view.findViewById(R.id.llAdv).getVisibility() == View.VISIBLE) {
						
						view.setTag(null);
						((TextView) view.findViewById(R.id.content)).setText("");
						view.findViewById(R.id.llAdv).setVisibility(View.GONE);
						view.findViewById(R.id.ll).setVisibility(View.VISIBLE);
						
					}
					
					// setText receives the whole chapter; the text view shows as much as fits.
					if (isLoading == 1) {

						TextView content = view.findViewById(R.id.content);

						if (content.getText().toString().length() < 1) {

							TextView title = view.findViewById(R.id.title);
							TextView chapter = view.findViewById(R.id.chapter);
							chapter.setVisibility(View.VISIBLE);
							chapter.setText(c.getTitle());
							title.setText(mBook.getName());
							content.setText(c.getContent());
						}
					}
					
				
				

			} else
			
				if (readCount < 8) {
					
					if (view.findViewById(R.id.llAdv).getVisibility() == View.VISIBLE) {
						
						view.setTag(null);
						((TextView) view.findViewById(R.id.content)).setText("");
						view.findViewById(R.id.llAdv).setVisibility(View.GONE);
						view.findViewById(R.id.ll).setVisibility(View.VISIBLE);
						
					}
					
					if (isLoading == 1) {

						TextView content = view.findViewById(R.id.content);

						if (content.getText().toString().length() < 1) {

							TextView title = view.findViewById(R.id.title);
							TextView chapter = view.findViewById(R.id.chapter);
							chapter.setVisibility(View.VISIBLE);
							chapter.setText(c.getTitle());
							title.setText(mBook.getName());
							content.setText(c.getContent());
						}
					}
					
				}else {
					
					// Otherwise the view is prepared as an advert placeholder; addNextContent
					// binds the real advert.
					if (view.findViewById(R.id.llAdv).getVisibility() == View.GONE) {
						
						((TextView) view.findViewById(R.id.content)).setText("");
						view.findViewById(R.id.llAdv).setVisibility(View.VISIBLE);
						view.findViewById(R.id.ll).setVisibility(View.GONE);
						
					}
					
					
				}

			return isLoading;
		}
	}

	/**
	 * 添加当前章节的下一页内容
	 */
	public void addNextContent(View videoView, View advView, View pageView) {

		readCount ++;
		
		TextView title = pageView.findViewById(R.id.title);
		TextView chapter = pageView.findViewById(R.id.chapter);
		TextView content = pageView.findViewById(R.id.content);

		title.setText("");
		chapter.setText("");
		content.setText("");

		loadContent();

		boolean isNextChapter = false;

		if (mChapter.pages.size() > page + 1) {
			page++;
		} else {

			// The chapter advances only when leaving an advert or when no advert is due. Otherwise
			// index and page stay put, and an advert sits between this chapter and the next.
			if (isAdv || readCount < 9) {

				// 如果当前章节到了最后一页，进入下一章节
				page = 0;

				mChapter = chapters.get(++index);

				mBook.setCurIndex(index);
				mBook.setCurTitle(chapters.get(index).getTitle());
				MyApp.instance.mBookInfoDB.updataCurIndex(mBook);
				mBookReadActivity.updataSeekBar();
			}

			// Set even when the chapter did not advance; with readCount above 8 that marks the
			// advert case below.
			isNextChapter = true;
		}

		// Leaving an advert frees the video. pageView gets page + 1 if the chapter has one;
		// otherwise it stays blank.
		if (isAdv) {

			releaseVideo(videoView);
			
			// 判断本章是否还有下一页
			if (mChapter.pages.size() > page + 1) {
				
				if (pageView.getTag() != null) {
					
					pageView.setTag(null);
					
					pageView.findViewById(R.id.llAdv).setVisibility(View.GONE);
					pageView.findViewById(R.id.ll).setVisibility(View.VISIBLE);
					
				}
				
				chapter.setVisibility(View.GONE);
				title.setText(mChapter.getTitle());
				content.setText(mChapter.getContent().substring(mChapter.pages.get(page), mChapter.pages.get(page + 1)));
			}

			isAdv = false;

		}else {

			// 判断本章是否还有下一页
			if (mChapter.pages.size() > page + 1) {
				
				if (pageView.getTag() != null) {
					
					pageView.setTag(null);
					
					pageView.findViewById(R.id.llAdv).setVisibility(View.GONE);
					pageView.findViewById(R.id.ll).setVisibility(View.VISIBLE);
					
				}
				chapter.setVisibility(View.GONE);
				title.setText(mChapter.getTitle());
				content.setText(mChapter.getContent().substring(mChapter.pages.get(page), mChapter.pages.get(page + 1)));
			} else if (isNextChapter && readCount > 8) {

				isAdv = true;
				readCount = 0;

				setAdver(advView);
				

				// After the last chapter there is no page beyond the advert, so pageView stays
				// empty.
				if (chapters.size() == index + 1) {
					return;
				}

				// Only a chapter already loaded is placed after the advert; otherwise pageView
				// stays blank until canNext fills it.
				if (chapters.get(index + 1).isLoading.equals("1")) {

					if (pageView.getTag() != null) {
						
						pageView.setTag(null);
						
						pageView.findViewById(R.id.llAdv).setVisibility(View.GONE);
						pageView.findViewById(R.id.ll).setVisibility(View.VISIBLE);
					}

					title.setText(mBook.getName());
					chapter.setVisibility(View.VISIBLE);
					chapter.setText(chapters.get(index + 1).getTitle());
					content.setText(chapters.get(index + 1).getContent());
				}
			}else {


				if (mChapter.pages.size() > page + 1) {
					
					if (pageView.getTag() != null) {
						
						pageView.setTag(null);
						
						pageView.findViewById(R.id.llAdv).setVisibility(View.GONE);
						pageView.findViewById(R.id.ll).setVisibility(View.VISIBLE);
					}
					chapter.setVisibility(View.GONE);
					title.setText(mChapter.getTitle());
					content.setText(mChapter.getContent().substring(mChapter.pages.get(page), mChapter.pages.get(page + 1)));
				}
			}
		}

		mBookReadActivity.getReadCount(false);

	}

	/**
	 * Jumps to a chapter's first page, for example from the seek bar or when reading starts, and
	 * rebuilds all three views around it. It must run before any navigation method, because it
	 * sets mChapter.
	 */
	public void setCurIndex(int curIndex, View prePageView, View currentPageView, View nextPageView) {

		// Any advert video is freed first, since its page is being replaced.
		if (isAdv) {

			releaseVideo(currentPageView);

			isAdv = false;
		}

		index = curIndex;

		page = 0;

		mBook.setCurIndex(curIndex);
		mBook.setCurTitle(chapters.get(curIndex).getTitle());
		MyApp.instance.mBookInfoDB.updataCurIndex(mBook);
		mBookReadActivity.updataSeekBar();

		mChapter = chapters.get(index);

		String con = mChapter.getContent();

		TextView nextpage1_content = nextPageView.findViewById(R.id.content);
		TextView nextpage1_chapter = nextPageView.findViewById(R.id.chapter);
		TextView nextpage1_title = nextPageView.findViewById(R.id.title);
		nextpage1_title.setText("");
		nextpage1_chapter.setText("");
		nextpage1_content.setText("");

		TextView previewpage1_content = prePageView.findViewById(R.id.content);
		TextView previewpage1_chapter = prePageView.findViewById(R.id.chapter);
		TextView previewpage1_title = prePageView.findViewById(R.id.title);
		previewpage1_title.setText("");
		previewpage1_chapter.setText("");
		previewpage1_content.setText("");

		// Clearing the tag and the cover bitmap means a later advert on this view picks a new
		// advert and holds no stale image.
		if (currentPageView.findViewById(R.id.llAdv).getVisibility() == View.VISIBLE) {
			
			currentPageView.setTag(null);
			
			currentPageView.findViewById(R.id.llAdv).setVisibility(View.GONE);
			currentPageView.findViewById(R.id.ll).setVisibility(View.VISIBLE);
			
			((ImageView) currentPageView.findViewById(R.id.iv)).setImageBitmap(null);
		}

		TextView currentpage1_content = currentPageView.findViewById(R.id.content);
		TextView currentpage1_chapter = currentPageView.findViewById(R.id.chapter);
		TextView currentpage1_title = currentPageView.findViewById(R.id.title);

		currentpage1_title.setText(mBook.getName());
		currentpage1_chapter.setVisibility(View.VISIBLE);
		currentpage1_chapter.setText(mChapter.getTitle());

		// Without page offsets (contLength not positive) the whole content is shown, since no page
		// end is known yet.
		if (mChapter.contLength > 0) {
			currentpage1_content.setText(con.substring(0, mChapter.pages.get(0)));
		} else {
			currentpage1_content.setText(con);
		}

		Config.debug("setCurIndex:" + currentpage1_content.getText().toString());

		// With at least two pages the next view shows page 1; otherwise it shows the start of the
		// following chapter, if that chapter has content.
		if (mChapter.contLength > 1 && mChapter.pages.size() > 1) {

			nextpage1_chapter.setVisibility(View.GONE);
			nextpage1_title.setText(mChapter.getTitle());
			nextpage1_content.setText(con.substring(mChapter.pages.get(0), mChapter.pages.get(1)));

		} else if (index < lastChapterIndex) {
			String conn = chapters.get(index + 1).getContent();
			if (conn != null) {
				nextpage1_title.setText(mBook.getName());
				nextpage1_chapter.setVisibility(View.VISIBLE);
				nextpage1_chapter.setText(chapters.get(index + 1).getTitle());
				nextpage1_content.setText(conn);
			}
		}

		if (index > 0) {
			Chapter cprev = chapters.get(index - 1);

			// The previous view shows the last page of the previous chapter, from pages.get(size -
			// 2) to pages.get(size - 1). A chapter with one page is shown whole with its heading.
			if (cprev.contLength > 0) {
				String conp = cprev.getContent();
				int pagSize = cprev.pages.size();

				if (pagSize > 1) {
					previewpage1_title.setText(cprev.getTitle());
					previewpage1_chapter.setVisibility(View.GONE);
					Config.debug("con");
					previewpage1_content.setText(conp.substring(cprev.pages.get(pagSize - 2), cprev.pages.get(pagSize - 1)));
				} else {
					previewpage1_title.setText(mBook.getName());
					previewpage1_chapter.setVisibility(View.VISIBLE);
					previewpage1_chapter.setText(cprev.getTitle());
					previewpage1_content.setText(conp);
				}
			}
		}

		// Asks for the chapters around the new position to be loaded.
		loadContent();
	}

	/**
	 * Requests loading of up to two chapters on each side of the current one, staying within 0 and
	 * lastChapterIndex; the current chapter itself is not requested here.
	 */
	private void loadContent() {
		if (index > 0) {
			mBookReadActivity.loadChapterContent(chapters.get(index - 1));
		}

		if (index > 1) {
			mBookReadActivity.loadChapterContent(chapters.get(index - 2));
		}

		if (index < lastChapterIndex) {
			mBookReadActivity.loadChapterContent(chapters.get(index + 1));
		}

		if (index + 1 < lastChapterIndex) {
			mBookReadActivity.loadChapterContent(chapters.get(index + 2));
		}
	}

}
