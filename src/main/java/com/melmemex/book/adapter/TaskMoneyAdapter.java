/*
 * Lists account transactions, showing each Water record's type, date and amount, with a plus sign
 * added before positive amounts.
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

public class TaskMoneyAdapter extends BaseQuickAdapter<Water, BaseViewHolder> {

    /**
     * Typed as BankAdapter's listener interface, not the interface declared in this class.
     */
    private BankAdapter.OnItemClickListener mOnItemClickListener = null;

    public TaskMoneyAdapter(Context context, int layoutResId, List<Water> data) {
        super(layoutResId, data);
    }

    public void setOnItemClickListener(BankAdapter.OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    protected void convert(BaseViewHolder helper, Water water) {

        TextView ctype=helper.getView(R.id.ctype);
        TextView create_date=helper.getView(R.id.create_date);
        TextView amount=helper.getView(R.id.amount);

        ctype.setText(water.ctype);
        create_date.setText(water.create_date);

        // A positive amount gets a leading "+"; zero prints without a sign, and a negative amount
        // prints with its own minus sign.
        if(water.amount>0){
            amount.setText("+"+water.amount);
        }else {
            amount.setText(water.amount+"");
        }

    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * RecyclerView的每个条目的监听回调接口
     */
    public interface OnItemClickListener {
        /**
         * Reports the tapped row view and its position.
         */
        void onItemClicked(View itemView, int position);
    }


}
