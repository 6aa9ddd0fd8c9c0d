/*
 * Binds Book items to rows showing name, cover, description, author, type and length, and opens
 * BookDeitailActivity for the tapped book. The cover URL is built from ReqUrl.BASE_FILE and the
 * book's snid. The book itself travels to the detail screen as a Serializable extra under the key
 * "book".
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

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.melmemex.book.R;
import com.melmemex.book.activity.bookdeitail.BookDeitailActivity;
import com.melmemex.book.base.Config;
import com.melmemex.book.entity.Book;
import com.melmemex.book.net.ReqUrl;
import com.melmemex.book.utils.DispImageUtil;

import java.util.List;

/**
 * 书籍的adapter
 */
public class BookHisAdapter extends BaseQuickAdapter<Book, BaseViewHolder> {

    private Context mContext;
    private LinearLayout.LayoutParams layoutParams;

    public BookHisAdapter(Context context, int layoutResId, List<Book> data) {
        super(layoutResId, data);
        this.mContext = context;
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, final Book item) {

        final int position = baseViewHolder.getAdapterPosition();
        ImageView iv_photo = baseViewHolder.getView(R.id.iv_photo);

        ((TextView) baseViewHolder.getView(R.id.tx_name)).setText(item.getName());

        // The cover path is BASE_FILE + snid + "/" + snid + ".jpg", so an snid of 123 gives
        // BASE_FILE followed by 123/123.jpg.
        DispImageUtil.display(ReqUrl.BASE_FILE+item.getSnid()+"/"+item.getSnid()+".jpg",iv_photo);//显示图片

        ((TextView) baseViewHolder.getView(R.id.tx_desc)).setText(item.getBookdesc());
        ((TextView) baseViewHolder.getView(R.id.tx_author)).setText("作者:" + item.getAuthor());
        ((TextView) baseViewHolder.getView(R.id.tx_type)).setText(item.getType());
        ((TextView) baseViewHolder.getView(R.id.tx_size)).setText(item.getTotsize() / 10000 + "万字");

        Config.debug("mBook = "+item.getName()+"  "+item.getImgUrl());
        baseViewHolder.getView(R.id.ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(mContext, BookDeitailActivity.class); //Activity转换参数
                Bundle bundle = new Bundle();
                // Any failure while putting the extra is swallowed, and the detail screen then
                // starts without the book.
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
        // Row ids are positions, so they are not stable across inserts or removals.
        return position;
    }

}
