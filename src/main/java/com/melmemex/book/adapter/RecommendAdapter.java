/*
 * Renders recommendation sections as a multi-item list in which type 1 is a titled section holding
 * a three-column grid of books. Each bind sets the title from RcmList.getType() and wires tx_press
 * to open TypeBookActivity with that type as "bookType". It also gives the nested RecyclerView a
 * new GridLayoutManager and a BookItemAdapter over the section's books.
 */
package com.melmemex.book.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.melmemex.book.R;
import com.melmemex.book.activity.TypeBookActivity;
import com.melmemex.book.database.RcmList;

import java.util.List;

public class RecommendAdapter extends BaseMultiItemQuickAdapter<RcmList, BaseViewHolder> {

    private LinearLayout.LayoutParams layoutParams;
    private Context mContext;

    /**
     * Only item type 1 is registered, so RcmList items must report that type to get a layout.
     */
    public RecommendAdapter(Context context, List<RcmList> data) {
        super(data);
        mContext = context;
        addItemType(1, R.layout.list_item_recommend);//图书列表类型
    }

    @Override
    protected void convert(BaseViewHolder helper, RcmList rcmList) {

        // Rows of any other view type are left unbound.
        switch (helper.getItemViewType()) {

            case 1:
                final int position = helper.getAdapterPosition();

                TextView txType = helper.getView(R.id.tx_type);

                txType.setText(rcmList.getType());

                helper.getView(R.id.tx_press).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // mContext is cast to Activity for the transition, so the adapter has to
                        // be built with an Activity context.
                        Intent intent = new Intent(mContext, TypeBookActivity.class);
                        intent.putExtra("bookType", rcmList.getType());
                        mContext.startActivity(intent);
                        ((Activity) mContext).overridePendingTransition(R.anim.activity_left_in, R.anim.activity_left_out);
                    }
                });

                RecyclerView recyclerView = helper.getView(R.id.recyclerView);
                // The nested layout manager and adapter are created anew on every bind, including
                // when a recycled row is rebound.
                recyclerView.setLayoutManager(new GridLayoutManager(mContext, 3));

                BookItemAdapter bookItemAdapter = new BookItemAdapter(mContext, R.layout.list_item_bookitem, rcmList.getBooks());

                recyclerView.setAdapter(bookItemAdapter);

                break;

        }

    }

}
