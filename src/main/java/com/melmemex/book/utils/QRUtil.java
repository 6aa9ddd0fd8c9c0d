/*
 * Builds a QR code bitmap for a string and stamps a logo in its centre: the signed-in user's
 * avatar when one can be loaded, otherwise the rounded app icon. createQRImage encodes with ZXing,
 * converts the bit matrix to black and white pixels, and passes the result to addLogo for the
 * overlay.
 */
package com.melmemex.book.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.melmemex.book.MyApp;
import com.melmemex.book.R;
import com.melmemex.book.entity.UserBO;

import java.util.HashMap;
import java.util.Map;

public class QRUtil {
    public static Bitmap createQRImage(String content, int width, int height) {
        try {

            Bitmap logoBitmap;
            // A missing user and a failed avatar load both fall back to the rounded app icon.
            UserBO user = MyApp.user;
            if (MyApp.user == null) {
                logoBitmap = BitmapFactory.decodeResource(MyApp.instance.getResources(), R.mipmap.icon_app);
                logoBitmap = ImageUtils.getRoundBitmap(logoBitmap);
            } else {
                logoBitmap = DispImageUtil.getUserImage(user.headurl, 1);//获取头像
                if (logoBitmap == null) {
                    logoBitmap = BitmapFactory.decodeResource(MyApp.instance.getResources(), R.mipmap.icon_app);
                    logoBitmap = ImageUtils.getRoundBitmap(logoBitmap);
                }
            }

            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // Level H keeps the code readable with a large share of modules lost, which leaves
            // room for the logo covering the centre.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hints.put(EncodeHintType.MARGIN, 1);//设置二维码边框（或者说空白区域大小）

            BitMatrix bitMatrix = new QRCodeWriter().encode(content,
                    BarcodeFormat.QR_CODE, width, height, hints);
            int[] pixels = new int[width * height];

            for (int y = 0; y < height; y++) {  //生成图片的高
                for (int x = 0; x < width; x++) {  //生成图片的宽
                    if (bitMatrix.get(x, y)) {  //如果x,y位置有点
                        // Pixels are stored row by row: with width 300, point (5, 2) lands at
                        // index 605.
                        pixels[y * width + x] = 0xff000000;  //染黑x，y位置的点
                    } else {  //x,y位置没有点
                        pixels[y * width + x] = 0xffffffff; //对应的x，y位置置白
                    }
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            //像素点交给图片
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            if (logoBitmap != null) {
                return addLogo(bitmap, logoBitmap);
            } else {
                return bitmap;
            }
        } catch (WriterException e) {
            e.printStackTrace();
        }
        // Reached only when encoding throws WriterException, so callers must handle a null bitmap.
        return null;
    }

    //二维码中添加logo
    private static Bitmap addLogo(Bitmap bmp, Bitmap logo) {
        if (bmp == null) {
            return null;
        }

        if (logo == null) {
            return bmp;
        }

        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();
        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();

        if (bmpWidth == 0 || bmpHeight == 0) {
            return null;
        }
        if (logoWidth == 0 || logoHeight == 0) {
            return bmp;
        }

        // 缩放比例，使logo宽度为二维码宽度的1/5
        float scaleFactor = bmpWidth * 1.0f / 5 / logoWidth;

        //创建一个空白的bitmap大小和原二维码一样。
        Bitmap newBmp = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
        try {
            //创建画布
            Canvas canvas = new Canvas(newBmp);
            //启动画布，把二维码画上去
            canvas.drawBitmap(bmp, 0, 0, null);
            //缩放因子缩放画布环境
            canvas.scale(scaleFactor, scaleFactor, bmpWidth / 2, bmpHeight / 2);
            //绘制头像，计算到画布中间（二维码中间）
            canvas.drawBitmap(logo, (bmpWidth - logoWidth) / 2, (bmpHeight - logoHeight) / 2, null);
            canvas.save();
            canvas.restore();
        } catch (Exception e) {
            // Any drawing failure returns null instead of the plain QR code.
            newBmp = null;
            e.getStackTrace();
        }
        return newBmp;
    }

}
