/*
 * Shows image URLs as square thumbnails sized so that four fit across the screen after a 40dp
 * allowance, with one LayoutParams object shared by every row.
 */
package com.melmemex.book.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.luck.picture.lib.tools.ScreenUtils;
import com.melmemex.book.R;
import com.melmemex.book.utils.DispImageUtil;
import com.melmemex.book.utils.DisplayUtil;

import java.util.List;

/**
 * 图片列表
 */
public class ImagesAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

    private LinearLayout.LayoutParams layoutParams;

    public ImagesAdapter(Context context, int layoutResId, List<String> data) {
        super(layoutResId, data);
        // Subtracts DisplayUtil.dipTOpx(context, 40) from the screen width and then divides by 4
        // with integer division; if that offset is 120px on a 1080px screen, each side is (1080 -
        // 120) / 4 = 240px.
        int width = ScreenUtils.getScreenWidth(context) - DisplayUtil.dipTOpx(context, 40.0F);
        width = width / 4;
        layoutParams = new LinearLayout.LayoutParams(width, width);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, final String imgurl) {
        ImageView iv_photo = baseViewHolder.getView(R.id.iv_photo);
        // Applied on every bind so that recycled views also get the square size.
        iv_photo.setLayoutParams(layoutParams);
        DispImageUtil.display(imgurl, iv_photo);//显示图片
    }

    // 数据集中某一行的id
    @Override
    public long getItemId(int position) { return position; }
}
