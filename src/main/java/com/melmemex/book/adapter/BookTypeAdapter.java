/*
 * Shows each category name string as the text of the row's tx_name view; no click handling is
 * attached here.
 */
package com.melmemex.book.adapter;

import android.content.Context;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.melmemex.book.R;

import java.util.List;

/**
 * 分类
 */
public class BookTypeAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

    public BookTypeAdapter(Context context, int layoutResId, List<String> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, final String item) {

        ((TextView) baseViewHolder.getView(R.id.tx_name)).setText(item);

    }

    // 数据集中某一行的id
    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they change when items are inserted or removed.
        return position;
    }

}
