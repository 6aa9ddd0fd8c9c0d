/*
 * Displays feedback entries, each showing the submission date, the suggestion text and the
 * platform reply after fixed labels. Rows are read-only and have no click handling.
 */
package com.melmemex.book.adapter;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.melmemex.book.R;
import com.melmemex.book.entity.SuggestBO;

import java.util.List;

public class SuggestAdapter extends BaseQuickAdapter<SuggestBO, BaseViewHolder> {

    private LinearLayout.LayoutParams layoutParams;
    private Context mContext;

    public SuggestAdapter(Context context, int layoutResId, List<SuggestBO> data) {
        super(layoutResId, data);
        mContext = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, SuggestBO suggestBO) {
        // Read but not needed, since rows here react to no taps.
        final int position = helper.getAdapterPosition();

        TextView textView = helper.getView(R.id.create_date);
        TextView textView1 = helper.getView(R.id.suggest);
        TextView textView2 = helper.getView(R.id.tosuggest);

        // String concatenation turns a null field into the text "null" after the label.
        textView.setText("建议时间："+suggestBO.getCreate_date());
        // The content and the reply each start on a new line after their label, indented by three
        // spaces.
        textView1.setText("建议内容：\n   "+suggestBO.getSuggest());
        textView2.setText("平台回复：\n   "+suggestBO.getTosuggest());

    }

    @Override
    public long getItemId(int position) {
        return position;
    }


}
