/*
 * Shows the collected books as a grid of cover, name, reading progress and a finished or
 * serialising label, plus an "add" placeholder item that calls HomeActivity.setSelect1. The public
 * isModify flag switches the grid into delete-selection mode, where a tap toggles the CBook's
 * isdel flag, keeps delCount in step and relabels btdel. Outside that mode, a tap moves the book
 * to the front of both the adapter data and MyApp.instance.collectBooks and saves that order under
 * "collect_books". It then marks an unread book as started and opens BookReadActivity.
 */
package com.melmemex.book.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.melmemex.book.MyApp;
import com.melmemex.book.R;
import com.melmemex.book.activity.HomeActivity;
import com.melmemex.book.activity.bookread.BookReadActivity;
import com.melmemex.book.entity.CBook;
import com.melmemex.book.net.ReqUrl;
import com.melmemex.book.utils.DispImageUtil;

import java.util.List;

public class MyBookAdapter extends BaseQuickAdapter<CBook, BaseViewHolder> {

    /**
     * Read at bind and at click time; whoever flips it must refresh the adapter so the delete
     * icons appear or vanish.
     */
    public boolean isModify=false;
    /**
     * Count of items currently marked isdel; only the click handler here changes it, so a caller
     * that clears the selection must reset it too.
     */
    public int delCount = 0;

    private LinearLayout.LayoutParams layoutParams;
    private Context mContext;
    /**
     * Set only by the four-argument constructor, and written to by the edit-mode click path.
     */
    private Button btdel;

    public MyBookAdapter(Context context, int layoutResId, List<CBook> data) {
        super(layoutResId, data);
        mContext = context;
    }

    public MyBookAdapter(Context context,Button btdel, int layoutResId, List<CBook> data) {
        super(layoutResId, data);

        this.btdel=btdel;
        mContext = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, final CBook item) {
        // Captured at bind time and used later for the reorder and for notifyItemChanged.
        final int position = helper.getAdapterPosition();

        LinearLayout ll = helper.getView(R.id.ll);
        ImageView ivPhoto = helper.getView(R.id.iv_photo);
        TextView txType = helper.getView(R.id.tx_type);
        TextView txAdd = helper.getView(R.id.tx_add);

        // curIndex is zero-based and negative means unread: -1 gives "未读/" and 4 gives "5章/", each
        // followed by getNewestChapterUrl() and "章".
        String sPage = (item.getCurIndex()<0?"未读/":(item.getCurIndex()+1)+"章/") + item.getNewestChapterUrl() + "章";

        helper.<TextView>getView(R.id.tx_name).setText(item.getName());
        helper.<TextView>getView(R.id.tx_page).setText(sPage);

        View alpha = helper.getView(R.id.alpha);
        ImageView ivDel = helper.getView(R.id.ivdel);

        // In edit mode a selected item shows the overlay and one icon, and an unselected one shows
        // the other icon; outside edit mode both are hidden.
        if(isModify){
            ivDel.setVisibility(View.VISIBLE);
            if(item.isdel){
                alpha.setVisibility(View.VISIBLE);
                ivDel.setImageResource(R.mipmap.am13);
            }else {
                alpha.setVisibility(View.GONE);
                ivDel.setImageResource(R.mipmap.an18);
            }
        }else {
            alpha.setVisibility(View.GONE);
            ivDel.setVisibility(View.GONE);
        }

        // The "add" placeholder hides the info block and shows tx_add, while real books do the
        // reverse; each branch sets both views because rows are recycled.
        if (item.getType().equals("add")) {
            helper.getView(R.id.tx_add).setVisibility(View.VISIBLE);
            ll.setVisibility(View.INVISIBLE);
            ivPhoto.setImageResource(R.mipmap.apic);

        } else {
            // The cover URL is BASE_FILE + snid + "/" + snid + ".jpg".
            DispImageUtil.display(ReqUrl.BASE_FILE + item.getSnid() + "/" + item.getSnid() + ".jpg", ivPhoto);
            if (item.getFinish().equals("1")) {
                txType.setText("完结");
            }else {
                txType.setText("连载");
            }
            txAdd.setVisibility(View.GONE);
            ll.setVisibility(View.VISIBLE);
        }

        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isModify){
                    item.isdel=!item.isdel;
                    notifyItemChanged(position);
                    if(item.isdel){
                        delCount++;
                    }else {
                        delCount--;
                    }
                    // For example, selecting two books and then deselecting one leaves delCount at
                    // 1 and the label "删除(1)"; at 0 the count is dropped and graybg is used.
                    if(delCount>0){
                        btdel.setText("删除("+delCount+")");
                        btdel.setTextColor(HomeActivity.instance.getResources().getColor(R.color.list_text_green));
                    }else {
                        btdel.setText("删除");
                        btdel.setTextColor(HomeActivity.instance.getResources().getColor(R.color.graybg));
                    }
                    // Returning here keeps selection mode from ever opening the reader.
                    return;
                }

                // A book tapped at position 3 is moved to index 0 in the data, and the
                // collectBooks entry at index 3 is replaced by its snid at index 0; both lists
                // must share one order for the saved order to match the grid.
                if (position != 0) {
                    getData().remove(item);
                    getData().add(0, item);

                    MyApp.instance.collectBooks.remove(position);
                    MyApp.instance.collectBooks.add(0, Integer.valueOf(item.getSnid()));
                    MyApp.mSetEdit.putString("collect_books", JSON.toJSON(MyApp.instance.collectBooks).toString());
                    // commit() writes synchronously, so the new order is stored before the reader
                    // opens.
                    MyApp.mSetEdit.commit();

                    notifyDataSetChanged();
                }

                // A never-opened book is set to chapter index 0 and saved to the book database
                // before reading starts.
                if(item.getCurIndex()<0) {
                    item.setCurIndex(0);
                    MyApp.instance.mBookInfoDB.updataCurIndex(item);
                    notifyItemChanged(position);
                }

                Intent intent = new Intent(mContext, BookReadActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("book", item);
                intent.putExtras(bundle);
                mContext.startActivity(intent);

                // The transition goes through HomeActivity.instance, so this path relies on that
                // activity existing.
                HomeActivity.instance.overridePendingTransition(R.anim.activity_left_in, R.anim.activity_left_out);

            }
        });

        txAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeActivity.instance.setSelect1();
            }
        });
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
