/*
 * Shows the user's collected books in a three-column grid and lets several be deleted at once.
 * initBooks reads the collection from the app's book database and, while the adapter's isModify
 * flag is off, appends a CBook("add") placeholder tile. The manage link turns manage mode on by
 * dropping the placeholder and showing the delete and cancel controls, and cancel reverses this. A
 * confirmed delete removes the marked books from the grid and from the app's saved id list.
 * onResume reloads when the app flags a refresh or holds more collected ids than the grid shows.
 */
package com.melmemex.book.activity.bookshop;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.melmemex.book.MyApp;
import com.melmemex.book.R;
import com.melmemex.book.activity.HomeActivity;
import com.melmemex.book.adapter.MyBookAdapter;
import com.melmemex.book.base.Config;
import com.melmemex.book.entity.CBook;
import com.melmemex.book.utils.MsgDialog;

import java.util.ArrayList;
import java.util.List;

public class BookCollect extends Fragment {

    private LayoutInflater inflater;

    private RecyclerView mRecyclerView;
    private MyBookAdapter mCBookAdapter;

    private Button btdel;
    private TextView txManage;
    private TextView txCancel;

    /**
     * Collected books in display order. Outside manage mode its last element is the "add"
     * placeholder, and both the size arithmetic in onResume and the removal in the manage handler
     * depend on that.
     */
    private List<CBook> list = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Config.debug("IndexFragment   onCreateView");
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_bookcollect, container, false);
        initView(view);
        return view;
    }

    private void initView(View mView) {

        btdel = mView.findViewById(R.id.btdel);
        txManage = mView.findViewById(R.id.txManage);
        txManage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btdel.setVisibility(View.VISIBLE);
                txCancel.setVisibility(View.VISIBLE);
                txManage.setVisibility(View.GONE);
                // Drops the trailing placeholder on entering manage mode. Removing at size() - 1
                // relies on the list ending with it, which initBooks, cancel and delBook all
                // ensure.
                list.remove(list.size() - 1);
                mCBookAdapter.isModify = true;
                // Starts the selection count at zero; the delete button reads this count to decide
                // whether to open the confirmation dialog.
                mCBookAdapter.delCount = 0;
                btdel.setText("删除");
                btdel.setTextColor(HomeActivity.instance.getResources().getColor(R.color.graybg));
                mCBookAdapter.notifyDataSetChanged();
            }
        });

        txCancel = mView.findViewById(R.id.txCancel);
        txCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btdel.setVisibility(View.GONE);
                txCancel.setVisibility(View.GONE);
                txManage.setVisibility(View.VISIBLE);
                // Clears every deletion mark, so books picked before cancelling are not removed by
                // a later delete.
                for (CBook mBook : list) {
                    mBook.isdel = false;
                }
                // Puts the placeholder back as the last tile, matching what initBooks adds outside
                // manage mode.
                list.add(new CBook("add"));
                mCBookAdapter.isModify = false;
                mCBookAdapter.notifyDataSetChanged();
            }
        });

        btdel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no book counted for deletion, the tap does nothing and no dialog opens.
                if (mCBookAdapter.delCount == 0) return;

                MsgDialog m = new MsgDialog(HomeActivity.instance, "确认删除书籍吗?");
                m.setCancel();
                m.setOkText("删除");
                m.setOK(new MsgDialog.OnOKListener() {
                    @Override
                    public void onOK() {
                        // delBook runs only through this OK listener, after the user confirms.
                        delBook();
                    }
                });
                m.show();
            }
        });

        mRecyclerView = mView.findViewById(R.id.recyclerView);
        mCBookAdapter = new MyBookAdapter(getContext(), btdel, R.layout.list_item_mybook, list);
        GridLayoutManager mLayoutManager = new GridLayoutManager(HomeActivity.instance, 3);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mCBookAdapter);

        // Loading comes after the adapter exists, because initBooks reads its isModify flag and
        // hands it the new data.
        initBooks();
    }

    public void initBooks() {
        list = MyApp.instance.mBookInfoDB.getCollectBookss();
        Config.debug("getCollectBookss=" + com.alibaba.fastjson.JSON.toJSON(list).toString());
        // In manage mode no placeholder is added, so the list holds books only.
        if (!mCBookAdapter.isModify) {
            list.add(new CBook("add"));
        }
        mCBookAdapter.setNewData(list);
        mCBookAdapter.notifyDataSetChanged();
    }

    private void delBook() {
        btdel.setVisibility(View.GONE);
        txCancel.setVisibility(View.GONE);
        txManage.setVisibility(View.VISIBLE);
        // Marked books are gathered first and removed in a second loop, because removing from list
        // inside its own for-each loop would throw ConcurrentModificationException.
        ArrayList<CBook> rmlist = new ArrayList<>();
        for (CBook mBook : list) {
            if (mBook.isdel) {
                rmlist.add(mBook);
            }
        }
        for (CBook mBook : rmlist) {
            list.remove(mBook);
            // remove by value, not by index
            MyApp.instance.collectBooks.remove(Integer.valueOf(mBook.getSnid()));
        }
        // Saves the remaining collected ids as a JSON array under collect_books. commit writes
        // synchronously, so the stored ids match the grid before the method returns.
        MyApp.mSetEdit.putString("collect_books", JSON.toJSON(MyApp.instance.collectBooks).toString());
        MyApp.mSetEdit.commit();

        // Deleting ends manage mode, so the placeholder goes back at the end and isModify is
        // cleared.
        list.add(new CBook("add"));
        mCBookAdapter.isModify = false;
        mCBookAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Config.debug("IndexFragment   onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        Config.debug("IndexFragment   onResume");
        super.onResume();
        if (MyApp.instance.isNeedRefsh) {
            initBooks();
            MyApp.instance.isNeedRefsh = false;
        } else {
            // Outside manage mode the list holds the books plus one "add" placeholder, so
            // size() - 1 is the book count. With 4 collected ids and 3 books shown (size 4), 4 > 3
            // and the grid reloads.
            if (MyApp.instance.collectBooks.size() > list.size() - (mCBookAdapter.isModify ? 0 : 1)) {
                initBooks();
            }
        }
    }

    @Override
    public void onDestroy() {
        Config.debug("IndexFragment   onDestroy");
        super.onDestroy();
    }

}
