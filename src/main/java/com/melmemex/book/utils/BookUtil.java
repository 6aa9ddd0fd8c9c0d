/*
 * Keeps reading history and the bookshelf in shared settings as JSON lists of book ids, newest
 * first. Saving a book stores its chapter list in settings and inserts the book into the book info
 * database. initAceptBook greys out the shelf button for books already collected and, on a tap,
 * adds the book to the collection and saves it locally.
 */
package com.melmemex.book.utils;

import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.melmemex.book.MyApp;
import com.melmemex.book.R;
import com.melmemex.book.entity.Book;
import com.melmemex.book.ui.MyToast;

import java.util.List;

public class BookUtil {

    /**
     * 放在浏览历史看
     */
    public static void addHistory(int snid) {
        String s = MyApp.mSettings.getString("history_books", "[]");
        List<Integer> list = JsonMananger.jsonToList(s, Integer.class);
        int ind = -1;
        for (int i = 0; i < list.size(); i++) {
            // Finds an earlier entry so the id moves to the front instead of appearing twice; for
            // example [5,3,9] with snid 3 becomes [3,5,9]. The list has no size cap.
            if (list.get(i) == snid) {
                ind = i;
                break;
            }
        }
        if (ind >= 0) {
            list.remove(ind);
        }
        list.add(0, snid);
        MyApp.mSetEdit.putString("history_books", JSON.toJSON(list).toString());
        MyApp.mSetEdit.commit();


    }

    /**
     * 缓存小说
     */
    public static boolean saveBookLocal(List<String> chapter, Book mBook) {

        // A null chapter list means chapters are not loaded yet, so nothing is stored and false is
        // returned.
        if (chapter == null) {
            MyToast.makeText("请稍候...");
            return false;
        }
        MyApp.mSetEdit.putString("rread_chapter" + mBook.getSnid(), JSON.toJSON(chapter).toString());
        MyApp.mSetEdit.commit();

        MyApp.instance.mBookInfoDB.insert(mBook);

        return true;


    }

    /**
     * 初始化"加入书架"按钮
     */
    public static void initAceptBook(final TextView tx_acptBook, final List<String> asChapter, final Book mBook) {
        for (int i = 0; i < MyApp.instance.collectBooks.size(); i++) {
            if (MyApp.instance.collectBooks.get(i) == mBook.getSnid()) {
                tx_acptBook.setText("已加入书架");
                tx_acptBook.setTextColor(MyApp.instance.getResources().getColor(R.color.text_gray_color));
                break;
            }
        }
        tx_acptBook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps act only while the label reads exactly the not-yet-added text, so a book
                // already on the shelf ignores clicks.
                if (tx_acptBook.getText().equals("加入书架")) {

                    if (asChapter == null) {
                        MyToast.makeText("请稍候...");
                        return;
                    }
                    tx_acptBook.setText("已加入书架");
                    tx_acptBook.setTextColor(MyApp.instance.getResources().getColor(R.color.text_gray_color));

                    MyApp.instance.collectBooks.add(0, mBook.getSnid());
                    // Not committed here; the commit inside saveBookLocal on the same editor
                    // writes this value too.
                    MyApp.mSetEdit.putString("collect_books", JSON.toJSON(MyApp.instance.collectBooks).toString());
                    saveBookLocal(asChapter, mBook);

                    MyToast.makeText("已加入书架");
                }
            }
        });


    }


}
