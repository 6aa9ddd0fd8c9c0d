/*
 * Lists the books of one category with cover, name, score, description and a summary line of
 * category, status and length in tens of thousands of characters. Tapping a row opens
 * BookDeitailActivity with the Book as a serializable "book" extra.
 */
package com.melmemex.book.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.melmemex.book.R;
import com.melmemex.book.activity.HomeActivity;
import com.melmemex.book.activity.bookdeitail.BookDeitailActivity;
import com.melmemex.book.entity.Book;
import com.melmemex.book.net.ReqUrl;
import com.melmemex.book.utils.DispImageUtil;

import java.util.List;

public class TypeBookAdapter extends BaseQuickAdapter<Book, BaseViewHolder> {

    public TypeBookAdapter(Context context, int layoutResId, List<Book> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, final Book item) {
        final int position = helper.getAdapterPosition();

        ImageView ivPhoto=helper.getView(R.id.iv_photo);
        // The cover URL is BASE_HTTP followed by the book's relative image path.
        DispImageUtil.display(ReqUrl.BASE_HTTP+item.getImgUrl(),ivPhoto);

        ((TextView) helper.getView(R.id.tx_name)).setText(item.getName());
        ((TextView) helper.getView(R.id.tx_score)).setText(item.getScore() + "分");
        ((TextView) helper.getView(R.id.tx_desc)).setText(item.getBookdesc());
        // Integer division truncates: a totsize of 125000 gives "12万字", and under 10000 gives
        // "0万字"; in the summary, finish "0" shows "连载" and any other value shows "完结".
        int wan = item.getTotsize() / 10000;
        ((TextView) helper.getView(R.id.tx_type)).setText(item.getType() + "." + (item.getFinish().equals("0") ? "连载" : "完结") + "." + wan + "万字");

        helper.getView(R.id.ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent=new Intent(mContext, BookDeitailActivity.class);
                Bundle mBundle = new Bundle();
                // If putSerializable throws, the exception is swallowed and the intent is sent
                // without the book.
                try {
                    mBundle.putSerializable("book", item);
                } catch (Exception e) {

                }
                intent.putExtras(mBundle);
                mContext.startActivity(intent);
                // The slide transition is applied through HomeActivity.instance, not through
                // mContext.
                HomeActivity.instance.overridePendingTransition(R.anim.activity_left_in, R.anim.activity_left_out);
            }
        });

    }

    @Override
    public long getItemId(int position) {
        return position;
    }


}
