/*
 * Binds Bank items to rows: an item with a null bankCode shows the add-card layout and hides the
 * detail layout, and any other item shows the bank name, card code and holder name. Every row's
 * click is forwarded with its position to the listener set through setOnItemClickListener, if one
 * is set.
 */
package com.melmemex.book.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.melmemex.book.R;
import com.melmemex.book.base.Config;
import com.melmemex.book.entity.Bank;

import java.util.List;

/**
 * 银行卡列表的adapter
 */
public class BankAdapter extends BaseQuickAdapter<Bank, BaseViewHolder> {

    private OnItemClickListener mOnItemClickListener = null;

    public BankAdapter(Context context, int layoutResId, List<Bank> data) {
        super(layoutResId, data);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, final Bank item) {

        // Captured at bind time, so the click reports this position even if rows shift later
        // without a rebind.
        final int position = baseViewHolder.getAdapterPosition();
        // Each branch sets the visibility of both layouts because a recycled row may still carry
        // the other state.
        if (item.bankCode == null) {
            baseViewHolder.getView(R.id.lladd).setVisibility(View.VISIBLE);
            baseViewHolder.getView(R.id.ll).setVisibility(View.GONE);
        } else {
            baseViewHolder.getView(R.id.lladd).setVisibility(View.GONE);
            baseViewHolder.getView(R.id.ll).setVisibility(View.VISIBLE);
            ((TextView) baseViewHolder.getView(R.id.bankName)).setText(item.bankName);
            ((TextView) baseViewHolder.getView(R.id.bankCode)).setText(item.bankCode);
            ((TextView) baseViewHolder.getView(R.id.userName)).setText(item.userName);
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
        // Row ids are just positions and change when items move.
        return position;
    }

    /**
     * 点击事件的监听接口。之后将通过该接口将点击事件通知给应用层
     */
    public interface OnItemClickListener {
        /**
         * Receives the clicked row view and its adapter position.
         */
        abstract void onItemClicked(View view, int position);
    }
}
