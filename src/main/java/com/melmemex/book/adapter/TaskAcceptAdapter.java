/*
 * Lists tasks with title, deadline, reward and icon, and shows either an accept button or a status
 * badge chosen by TaskAccept.state. State "0" shows tvAccept, whose tap calls onItemClicked; any
 * other state hides it and shows one of three status images. A tap elsewhere on the row calls
 * onClicked, so the listener interface keeps accepting a task apart from opening it.
 */
package com.melmemex.book.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.melmemex.book.R;
import com.melmemex.book.entity.TaskAccept;

import java.util.List;

public class TaskAcceptAdapter extends BaseQuickAdapter<TaskAccept, BaseViewHolder> {

    /**
     * Null until setOnItemClickListener is called, and both handlers skip the call while it is
     * null.
     */
    private OnItemClickListener mOnItemClickListener = null;

    public TaskAcceptAdapter(Context context, int layoutResId, List<TaskAccept> data) {
        super(layoutResId, data);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    protected void convert(BaseViewHolder helper, TaskAccept item) {
        // Captured at bind time and reported by both handlers.
        final int position = helper.getAdapterPosition();

        TextView ctitle = helper.getView(R.id.ctitle);
        TextView endTime = helper.getView(R.id.endTime);
        TextView paymoney = helper.getView(R.id.paymoney);
        ImageView icon = helper.getView(R.id.iv_photo);
        TextView tvAccept = helper.getView(R.id.tvAccept);
        ImageView iv = helper.getView(R.id.iv);


        ctitle.setText(item.ctitle);
        endTime.setText(item.completeDate+"前完成");
        // A paymoney of 5 renders as "完成奖励:¥5元".
        paymoney.setText("完成奖励:¥"+item.paymoney+"元");

        Glide.with(mContext).load(item.icon).into(icon);

        if(item.state.equals("0")){
            tvAccept.setVisibility(View.VISIBLE);
            iv.setVisibility(View.GONE);
            // This handler is set only in the "0" branch; when a recycled row shows another state,
            // its button is GONE and cannot be tapped.
            tvAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null)
                        mOnItemClickListener.onItemClicked(item, position);
                }
            });
        }else {
            tvAccept.setVisibility(View.GONE);
            iv.setVisibility(View.VISIBLE);
            if(item.state.equals("1")){
                iv.setImageResource(R.mipmap.an26);
            }else if(item.state.equals("2")){
                iv.setImageResource(R.mipmap.an28);
            }else {
                iv.setImageResource(R.mipmap.an27);
            }
        }

        // tvAccept has its own listener, so a tap on it is handled there and does not also reach
        // this row handler.
        helper.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null)
                    mOnItemClickListener.onClicked(item, position);
            }
        });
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
         * Fired by the accept button, which is only visible for state "0".
         */
        void onItemClicked(TaskAccept taskAccept, int position);
        /**
         * Fired by a tap on the row itself, whatever the state.
         */
        void onClicked(TaskAccept taskAccept, int position);
    }



}
