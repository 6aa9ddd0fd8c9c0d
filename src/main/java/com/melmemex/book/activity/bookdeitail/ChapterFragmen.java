/*
 * Shows the chapter-title list page of the book detail screen, and a tap on a row passes its
 * position to the host activity's readBook. Titles can arrive before or after the view exists:
 * setAdapterData always keeps the list, and pushes it into the adapter only once initView has run;
 * otherwise onCreateView builds the adapter from the kept list.
 */
package com.melmemex.book.activity.bookdeitail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmemex.book.R;
import com.melmemex.book.adapter.ChapterAdapter;
import com.melmemex.book.base.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * 目录
 */

public class ChapterFragmen extends Fragment{
    private RecyclerView rv_hot;
    private List<String> list = new ArrayList<>();
    private ChapterAdapter mChapterAdapter;
    /**
     * Set at the end of initView; before that mChapterAdapter is null.
     */
    private boolean isInit = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Config.debug("FragmentBookRec   onCreateView");
        View view = inflater.inflate(R.layout.bookdetail_chapter, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        rv_hot = view.findViewById(R.id.rv_hot);
        rv_hot.setLayoutManager(new LinearLayoutManager(getContext()));
        mChapterAdapter = new ChapterAdapter(getContext(), R.layout.list_item_chapter, list);
        // The cast requires the host activity to be BookDeitailActivity.
        mChapterAdapter.setOnItemClickListener(new ChapterAdapter.OnItemClickListener() {
            @Override
            public void onItemClicked(View view, int position) {
                ((BookDeitailActivity)getActivity()).readBook(position);
            }
        });
        rv_hot.setAdapter(mChapterAdapter);
        isInit = true;
    }

    public void setAdapterData(List<String> list){
        this.list = list;
        // Before the view exists, the list is only kept here and is picked up when initView
        // creates the adapter.
        if(isInit){
            mChapterAdapter.setNewData(list);
            mChapterAdapter.notifyDataSetChanged();
        }
    }

}
