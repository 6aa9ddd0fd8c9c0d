/*
 * Chapter-title list that highlights one row, the index set through setIndex, in the app_title
 * color and draws every other row in text_value_color. Clicks go to a listener of ChapterAdapter's
 * OnItemClickListener type, so the nested interface declared here is not the type
 * setOnItemClickListener accepts.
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

public class ChapterRAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

    private ChapterAdapter.OnItemClickListener mOnItemClickListener = null;
    /**
     * The position to highlight; it starts at 0, so the first row is highlighted until setIndex is
     * called.
     */
    private int index = 0;

    public ChapterRAdapter(Context context, int layoutResId, List<String> data) {
        super(layoutResId, data);
    }

    public void setIndex(int index) {
        this.index = index;
        // Rebinds all rows so that both the previously highlighted row and the new one get
        // recolored.
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(ChapterAdapter.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, final String item) {

        final int position = baseViewHolder.getAdapterPosition();

        TextView textView = baseViewHolder.getView(R.id.tx_name);
        textView.setText(item);
        // 高亮当前选中的章节
        if(position==index){
            textView.setTextColor(mContext.getResources().getColor(R.color.app_title));
        }else {
            textView.setTextColor(mContext.getResources().getColor(R.color.text_value_color));
        }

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
        // Row ids are positions and change when items move.
        return position;
    }

    /**
     * 点击事件的监听接口。之后将通过该接口将点击事件通知给应用层
     */
    public interface OnItemClickListener {
        abstract void onItemClicked(View view, int position);
    }

}
