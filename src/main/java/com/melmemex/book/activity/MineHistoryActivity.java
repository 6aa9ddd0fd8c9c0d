/*
 * Shows the reading history, read once at creation from MyApp.instance.mBookInfoDB; the list is
 * not reloaded while the screen stays open. Each CBook is copied into a List<Book> for
 * BookHisAdapter, which compiles only because CBook is a Book subtype.
 */
package com.melmemex.book.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmemex.book.BaseSlidActivity;
import com.melmemex.book.MyApp;
import com.melmemex.book.R;
import com.melmemex.book.adapter.BookHisAdapter;
import com.melmemex.book.entity.Book;
import com.melmemex.book.entity.CBook;

import java.util.ArrayList;
import java.util.List;

public class MineHistoryActivity extends BaseSlidActivity {
	private RecyclerView rv_books;
	private BookHisAdapter mBookHisAdapter;

	@Override
	public void onCreate(Bundle icicle) {
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		super.onCreate(icicle);
		setContentView(R.layout.activity_minehistory);
		initView();
	}

	private void initView() {
		findViewById(R.id.back).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
		TextView top_title = findViewById(R.id.top_title);
		top_title.setText("阅读历史");
		
		
		List<CBook> cbooks = MyApp.instance.mBookInfoDB.getHistoryBookss();
		List<Book> books = new ArrayList<Book>();
		// The entries are copied rather than cast because a List<CBook> is not a List<Book> under
		// Java generics.
		for (CBook cbook : cbooks) {
			books.add(cbook);
		}
		rv_books = findViewById(R.id.rv_books);
		rv_books.setLayoutManager(new LinearLayoutManager(this));
		mBookHisAdapter = new BookHisAdapter(this, R.layout.list_item_books, books);
		rv_books.setAdapter(mBookHisAdapter);
	}

}
