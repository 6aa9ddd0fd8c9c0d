/*
 * Binds LoveMenu entries into rows of icon, title and description, and replaces two titles with
 * live account data from MyApp. Rows whose urltype is "8" get a fixed local icon; all other rows
 * load item.icon through Glide. The "会员" row shows the name of the VIP level at
 * MyApp.user.viplevel, and the "余额" row shows the summed balance, but only while MyApp.user is
 * non-null. A tap on any row goes to the registered OnItemClickListener with the item and its
 * bound position.
 */
package com.melmemex.book.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.melmemex.book.MyApp;
import com.melmemex.book.R;
import com.melmemex.book.entity.LoveMenu;

import java.math.BigDecimal;
import java.util.List;

public class MenuAdapter extends BaseQuickAdapter<LoveMenu, BaseViewHolder> {

    /**
     * Null until setOnItemClickListener is called; taps before that are dropped by the null check
     * in the row handler.
     */
    private OnItemClickListener mOnItemClickListener = null;

    /**
     * The context argument is not kept; Glide below uses the base class's mContext.
     */
    public MenuAdapter(Context context, int layoutResId, List<LoveMenu> data) {
        super(layoutResId, data);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    protected void convert(BaseViewHolder helper, LoveMenu item) {
        // Captured once at bind time, so the click handler reports the position the row had when
        // it was last bound.
        final int position = helper.getAdapterPosition();

        ImageView icon = helper.getView(R.id.icon);
        TextView ctitle = helper.getView(R.id.ctitle);
        TextView cdesc = helper.getView(R.id.cdesc);
        // For urltype "8" rows cdesc is filled here, but the length check further down still
        // decides whether it is visible.
        if (item.urltype.equals("8")) {
            icon.setImageResource(R.mipmap.am18);
            cdesc.setText(item.cdesc);
        } else {
            Glide.with(mContext).load(item.icon).into(icon);
        }
        if (item.ctitle.equals("会员")) {
            if (MyApp.user != null) {
                // viplevel is used directly as an index into sysCfg.vipLv, so it must be a valid
                // index in that list.
                ctitle.setText(MyApp.sysCfg.vipLv.get(MyApp.user.viplevel).name);
            } else {
                ctitle.setText(item.ctitle);
            }
        } else if (item.ctitle.equals("余额")) {
            if (MyApp.user != null) {
                // The balance is availablemoney plus onmoney, added as decimals. For example, 10
                // and 2.5 show "12.5元", and 0.1 and 0.2 show "0.3元".
                ctitle.setText(BigDecimal.valueOf(MyApp.user.availablemoney).add(BigDecimal.valueOf(MyApp.user.onmoney)) + "元");
            } else {
                ctitle.setText(item.ctitle);
            }
        } else {
            ctitle.setText(item.ctitle);
        }
        // A description of zero or one character hides the view: "" or "a" is GONE, while "ab" is
        // shown.
        if (item.cdesc.length() > 1) {
            cdesc.setVisibility(View.VISIBLE);
            cdesc.setText(item.cdesc);
        } else {
            cdesc.setVisibility(View.GONE);
        }
        helper.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null)
                    mOnItemClickListener.onClicked(item, position);
            }
        });
    }

    /**
     * Ids equal positions, so an id does not follow an item when the list changes order.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * RecyclerView的每个条目的监听回调接口
     */
    public interface OnItemClickListener {
        void onClicked(LoveMenu book, int position);
    }

}
