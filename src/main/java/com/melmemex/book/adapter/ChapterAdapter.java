/*
 * Lists chapter titles as plain strings and reports each row click, with the row's bind-time
 * position, to the listener set through setOnItemClickListener; when no listener is set, clicks
 * are only logged.
 */
package com.melmemex.book.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.melmemex.book.R;
import com.melmemex.book.base.Config;

import java.util.List;

public class ChapterAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

    private OnItemClickListener mOnItemClickListener = null;

    public ChapterAdapter(Context context, int layoutResId, List<String> data) {
        super(layoutResId, data);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, final String item) {

        // Captured when the row is bound, so if the list changes without a rebind the click
        // reports the old position.
        final int position = baseViewHolder.getAdapterPosition();

        ((TextView) baseViewHolder.getView(R.id.tx_name)).setText(item);

        baseViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Config.debug("mOnItemClickListener:" + position + "  " + item);
                if (mOnItemClickListener != null) {
                    //将position作为参数传给监听函数，这样主程序可以知道用户点击了哪一项
                    mOnItemClickListener.onItemClicked(v, position);
                }
            }

        });

    }

    // 数据集中某一行的id
    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they shift when items are inserted or removed.
        return position;
    }

    /**
     * 点击事件的监听接口。之后将通过该接口将点击事件通知给应用层
     */
    public interface OnItemClickListener {
        /**
         * ChapterRAdapter also takes this listener type.
         */
        abstract void onItemClicked(View view, int position);
    }

}
