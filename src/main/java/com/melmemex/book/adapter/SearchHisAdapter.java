/*
 * Lists earlier search terms as plain text rows; tapping a row passes its term back to the
 * SearchBookActivity given to setActivity. Until setActivity is called, taps do nothing.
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

public class SearchHisAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

    /**
     * Package-private and null until setActivity is called.
     */
    SearchBookActivity mSearchBookActivity=null;

    public SearchHisAdapter(Context context, int layoutResId, List<String> data) {
        super(layoutResId, data);
    }

    public void setActivity(SearchBookActivity sb){
        mSearchBookActivity=sb;
    }

    @Override
    protected void convert(BaseViewHolder helper, final String item) {
        ((TextView) helper.getView(R.id.tx_name)).setText(item);

        // The term is captured per bind, so a recycled row always reports the term it currently
        // shows.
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
        // Ids equal positions, so an id does not follow an item when the list changes order.
        return position;
    }


}
