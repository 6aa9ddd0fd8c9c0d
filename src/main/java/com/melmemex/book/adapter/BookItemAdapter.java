/*
 * Binds Book items to compact rows with name, score and cover, and opens BookDeitailActivity for
 * the tapped book. Unlike BooksAdapter and BookHisAdapter, it loads the cover directly with Glide,
 * using the Context passed to the constructor.
 */
package com.melmemex.book.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.melmemex.book.R;
import com.melmemex.book.activity.bookdeitail.BookDeitailActivity;
import com.melmemex.book.entity.Book;
import com.melmemex.book.net.ReqUrl;

import java.util.List;

/**
 * 书籍列表
 */
public class BookItemAdapter extends BaseQuickAdapter<Book, BaseViewHolder> {

    private Context mContext;
    private LinearLayout.LayoutParams layoutParams;

    public BookItemAdapter(Context context, int layoutResId, List<Book> data) {
        super(layoutResId, data);
        this.mContext = context;
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, final Book item) {

        LinearLayout llbook = baseViewHolder.getView(R.id.ll);
        ImageView iv_photo = baseViewHolder.getView(R.id.iv_photo);

        ((TextView) baseViewHolder.getView(R.id.tx_name)).setText(item.getName());
        ((TextView) baseViewHolder.getView(R.id.tx_score)).setText(""+item.getScore());

        // Glide.with(mContext) ties the request to that context; the URL is BASE_FILE + snid + "/"
        // + snid + ".jpg".
        Glide.with(mContext)
              .load(ReqUrl.BASE_FILE+item.getSnid()+"/"+item.getSnid()+".jpg")
              .into(iv_photo);

        baseViewHolder.getView(R.id.ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(mContext, BookDeitailActivity.class); //Activity转换参数
                Bundle bundle = new Bundle();
                // A failure while putting the extra is swallowed, so the detail screen may start
                // without the book.
                try {
                    bundle.putSerializable("book", item);
                } catch (Exception e) {
                }
                intent.putExtras(bundle);
                mContext.startActivity(intent);
                ((Activity) mContext).overridePendingTransition(R.anim.activity_left_in, R.anim.activity_left_out);

            }

        });

    }

    // 数据集中某一行的id
    @Override
    public long getItemId(int position) {
        // Row ids equal positions, so they shift when items are inserted or removed.
        return position;
    }

}
