/*
 * Lists popular search terms with a one-based rank number, tinting ranks 1, 2 and 3 red, orange
 * and green. A tap passes the term to the SearchBookActivity given to setActivity.
 */
package com.melmemex.book.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.melmemex.book.R;
import com.melmemex.book.activity.SearchBookActivity;

import java.util.List;

public class SearchHotAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

    /**
     * Null until setActivity is called, and taps are ignored while it is null.
     */
    SearchBookActivity mSearchBookActivity=null;

    public SearchHotAdapter(Context context, int layoutResId, List<String> data) {
        super(layoutResId, data);
    }

    public void setActivity(SearchBookActivity sb){
        mSearchBookActivity=sb;
    }

    @Override
    protected void convert(BaseViewHolder helper, final String item) {
        // getPosition is the holder's layout position; adding 1 makes ranks start at 1, so the
        // first row shows "1".
        int position = helper.getPosition();
        TextView snTx=helper.getView(R.id.tx_sn);
        snTx.setText((position+1)+"");
        // Only the first three ranks get a colour set here; rank 4 and beyond keep the colour the
        // view already has.
        if(position+1==1){
            snTx.setTextColor(mContext.getResources().getColor(R.color.color_red));
        }else if(position+1==2){
            snTx.setTextColor(mContext.getResources().getColor(R.color.orange));;
        }else if(position+1==3){
            snTx.setTextColor(mContext.getResources().getColor(R.color.color_green));;
        }
        ((TextView) helper.getView(R.id.tx_name)).setText(item);

        // The term is captured per bind and handed to itemClick on tap.
        helper.getView(R.id.ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mSearchBookActivity!=null){
                    mSearchBookActivity.itemClick(item);
                }
            }
        });

    }

    @Override
    public long getItemId(int position) {
        return position;
    }


}
