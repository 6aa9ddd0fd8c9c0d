/*
 * Binds Water ledger entries to rows showing the entry type, its date and a signed count. A
 * listener of BankAdapter's OnItemClickListener type can be stored through setOnItemClickListener.
 */
package com.melmemex.book.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.melmemex.book.R;
import com.melmemex.book.entity.Water;

import java.util.List;

/**
 * 积分流水账的adapter
 */
public class CountLogAdapter extends BaseQuickAdapter<Water, BaseViewHolder> {

    private BankAdapter.OnItemClickListener mOnItemClickListener = null;

    public CountLogAdapter(Context context, int layoutResId, List<Water> data) {
        super(layoutResId, data);

    }

    public void setOnItemClickListener(BankAdapter.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, final Water sw) {
        ((TextView)baseViewHolder.getView(R.id.ctype)).setText(sw.ctype);
        ((TextView)baseViewHolder.getView(R.id.create_date)).setText(sw.create_date);

        // Only positive counts get an explicit plus sign, because negative values already print
        // their minus and zero prints as 0: a count of 5 shows +5, and -3 shows -3.
        if(sw.count > 0){
            ((TextView)baseViewHolder.getView(R.id.amount)).setText("+"+sw.count);
        }else{
            ((TextView)baseViewHolder.getView(R.id.amount)).setText(""+sw.count);
        }

    }

    // 数据集中某一行的id
    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they change when items are inserted or removed.
        return position;
    }

    /**
     * 点击事件的监听接口。之后将通过该接口将点击事件通知给应用层
     */
    public interface OnItemClickListener {
        abstract void onItemClicked(View view, int position);
    }
}
