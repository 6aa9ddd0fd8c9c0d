/*
 * Shows picked images as a grid of square thumbnails sized from the screen width, decoding each
 * file path at reduced resolution. Entries whose trimmed text is shorter than three characters
 * show a placeholder picture instead.
 */
package com.melmemex.book.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.luck.picture.lib.tools.ScreenUtils;
import com.melmemex.book.R;
import com.melmemex.book.utils.DisplayUtil;

import java.util.List;

public class PicSelectAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

    private LinearLayout.LayoutParams layoutParams;
    /**
     * One decode options object shared by every row.
     */
    private BitmapFactory.Options options = new BitmapFactory.Options();

    public PicSelectAdapter(Context context, int layoutResId, List<String> data) {
        super(layoutResId, data);

        // Decodes at a quarter of the width and height, so a 4000x3000 photo becomes a 1000x750
        // bitmap.
        options.inSampleSize = 4;

        // four thumbnails per row, 40dp of total horizontal margin
        int w = (ScreenUtils.getScreenWidth(context) - DisplayUtil.dipTOpx(context, 40)) / 4;
        // A single params object is reused for every ImageView, so all thumbnails are the same w
        // by w square.
        layoutParams = new LinearLayout.LayoutParams(w, w);
    }



    @Override
    protected void convert(BaseViewHolder helper, String item) {
        final int position = helper.getAdapterPosition();

        ImageView ivPhoto = helper.getView(R.id.iv_photo);
        ivPhoto.setLayoutParams(layoutParams);

        // An entry such as "" or "ab" shows the placeholder; longer strings are passed to
        // decodeFile as paths.
        if(item.trim().length()<3){
            ivPhoto.setImageResource(R.mipmap.apic);
        }else {
            ivPhoto.setImageBitmap(BitmapFactory.decodeFile(item, options));
        }


    }

    @Override
    public long getItemId(int position) {
        return position;
    }


}
