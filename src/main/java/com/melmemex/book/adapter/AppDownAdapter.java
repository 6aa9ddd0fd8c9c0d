/*
 * Binds each BusVideo entry to a list row showing its icon, name, description and size in
 * megabytes, plus one action button whose label and background follow the entry's ctype state. The
 * DownActivity given through setApps must be set before rows are bound, because convert calls its
 * getAppStat for every item. The button's click hands downloads and installs back to that
 * activity, while opening an installed app goes through the package manager with the item's appid.
 */
package com.melmemex.book.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.melmemex.book.R;
import com.melmemex.book.activity.DownActivity;
import com.melmemex.book.entity.BusVideo;
import com.melmemex.book.utils.DispImageUtil;

import java.text.DecimalFormat;
import java.util.List;

/**
 * 应用列表的adapter
 */
public class AppDownAdapter extends BaseQuickAdapter<BusVideo, BaseViewHolder> {

    /**
     * Receives the getAppStat, downApp and installApk calls; it stays null until setApps is
     * called, so setApps must come before any row is bound.
     */
    private DownActivity mDownActivity;
    private Context mContext;

    public AppDownAdapter(Context context, int layoutResId, List<BusVideo> data) {
        super(layoutResId, data);
        this.mContext = context;
    }

    public void setApps(DownActivity mDownActivity) {
        this.mDownActivity = mDownActivity;

    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, BusVideo item) {

        final int position = baseViewHolder.getAdapterPosition();
        ImageView iv_photo = baseViewHolder.getView(R.id.iv_photo);
        final TextView tx_down = baseViewHolder.getView(R.id.tx_down);

        DispImageUtil.display(item.advIcon, iv_photo);//显示图片

        ((TextView) baseViewHolder.getView(R.id.tx_name)).setText(item.advName);
        ((TextView) baseViewHolder.getView(R.id.tx_desc)).setText(item.advDesc);
        DecimalFormat df_price = new DecimalFormat("#0.00");

        // Converts bytes to megabytes with two decimals: a filesize of 5242880 gives 5242880 /
        // 1024 / 1024 = 5.0, which is formatted as 5.00 and shown as 大小：5.00M.
        String filesize = "大小：" + df_price.format(item.filesize / 1024.0 / 1024.0) + "M";
        ((TextView) baseViewHolder.getView(R.id.tv_filesize)).setText(filesize);
        // Runs on every bind, before the switch below reads item.ctype.
        mDownActivity.getAppStat(item);

        // A ctype outside 0 to 3 matches no case, so a recycled button keeps whatever text and
        // background it was last given.
        switch (item.ctype) {
            case 0:// = 0：没安装；
                tx_down.setText("立即下载");
                tx_down.setBackgroundResource(R.drawable.shape_btn_orange);
                break;
            case 1://  = 1：本地已下载，需要安装
                tx_down.setText("安装");
                tx_down.setBackgroundResource(R.drawable.shape_btn_orange_press);
                break;
            case 2:// = 2：已安装，需要打开
                tx_down.setText("打开");
                tx_down.setBackgroundResource(R.drawable.btn_orange);
                break;
            case 3:// = 3：下载中
                tx_down.setText("下载中...");
                tx_down.setBackgroundResource(R.drawable.shape_btn_orange);
                break;
        }
        // The listener reads item.ctype when the button is clicked, not the value seen at bind
        // time; ctype 3 (downloading) has no branch, so a click in that state does nothing.
        tx_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.ctype == 2) {  // 打开
                    PackageManager packageManager = mContext.getPackageManager();
                    Intent intent = packageManager.getLaunchIntentForPackage(item.appid);
                    // getLaunchIntentForPackage returns null when no launchable app with that
                    // package name is installed; that case is only printed.
                    if (intent == null) {
                        System.out.println("APP not found!");
                    } else {
                        mContext.startActivity(intent);
                    }

                } else if (item.ctype == 0) {// 下载

                    mDownActivity.downApp(tx_down, item);

                } else if (item.ctype == 1) {  // 安装
                    mDownActivity.installApk(item);
                }

            }

        });
    }

    // 数据集中某一行的id
    @Override
    public long getItemId(int position) {
        // Row ids equal adapter positions, so an id changes when items are inserted or removed.
        return position;
    }
}
