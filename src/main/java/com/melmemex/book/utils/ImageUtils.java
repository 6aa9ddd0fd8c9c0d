/*
 * getRoundBitmap and getCircleBitmap both end in clip, which paints the source through a shader
 * onto a fresh ARGB_8888 bitmap of the same size. getShareBitmap draws a fixed 720 by 1080 poster
 * onto a blank bitmap: a white card, the app label, a QR code from QRUtil for ReqUrl.getDownUrl,
 * and the invite code of MyApp.user as it stands at call time.
 */
package com.melmemex.book.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.melmemex.book.MyApp;
import com.melmemex.book.R;
import com.melmemex.book.net.ReqUrl;

/**
 * Bitmap helpers. Every method returns a new bitmap and leaves its argument unchanged.
 */
public class ImageUtils {

    /**
     * Poster size in pixels. The vertical positions in getShareBitmap are fixed numbers laid out
     * for this height.
     */
    private static final int SHARE_WIDTH = 720;
    private static final int SHARE_HEIGHT = 1080;
    private static final int SHARE_QR_SIZE = 480;

    /**
     * A copy with rounded corners, the radius an eighth of the shorter side.
     */
    public static Bitmap getRoundBitmap(Bitmap bitmap) {
        // Example: a 200 by 120 bitmap gets a corner radius of 120 / 8 = 15.
        float radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 8f;
        return clip(bitmap, radius);
    }

    /**
     * A circular copy of the centred square of the bitmap.
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // Crops the centred square. For a 300 by 200 bitmap, size is 200 and the crop starts at x
        // 50, y 0. When the source is already square the crop covers it whole, and
        // Bitmap.createBitmap may return the same object.
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
                (bitmap.getHeight() - size) / 2, size, size);
        // A corner radius of half the side turns the rounded square into a full circle.
        Bitmap circle = clip(square, size / 2f);
        // Only a separate crop is recycled, so the caller's bitmap is never freed here.
        if (square != bitmap) {
            square.recycle();
        }
        return circle;
    }

    /**
     * The invite poster: the app's name, the QR code of the download link and, when logged in, the
     * invite code. The caller owns, and recycles, the result.
     */
    public static Bitmap getShareBitmap(Context context) {
        Bitmap poster = Bitmap.createBitmap(SHARE_WIDTH, SHARE_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(poster);
        canvas.drawColor(context.getResources().getColor(R.color.app_title));

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // The card is the QR size plus 40 px on each side: left (720 - 480) / 2 - 40 = 80 and
        // right 640. Vertically it runs from 220 to 780, leaving 40 px around the QR code drawn
        // from 260 to 740.
        int cardLeft = (SHARE_WIDTH - SHARE_QR_SIZE) / 2 - 40;
        canvas.drawRoundRect(new RectF(cardLeft, 220, SHARE_WIDTH - cardLeft, 220 + SHARE_QR_SIZE + 80), 24, 24, paint);

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(64);
        // The app's label is drawn centred at x 360 with its baseline at 150, in white on the
        // title colour.
        canvas.drawText(context.getApplicationInfo().loadLabel(context.getPackageManager()).toString(),
                SHARE_WIDTH / 2f, 150, paint);

        Bitmap qr = QRUtil.createQRImage(ReqUrl.getDownUrl(), SHARE_QR_SIZE, SHARE_QR_SIZE);
        // When no QR image comes back, the poster is still returned, with an empty card.
        if (qr != null) {
            canvas.drawBitmap(qr, (SHARE_WIDTH - SHARE_QR_SIZE) / 2f, 260, null);
            // The QR bitmap is needed only for this draw, so its memory is freed at once.
            qr.recycle();
        }

        // Both text lines are centred below the card, on baselines 880 and 950.
        paint.setTextSize(40);
        canvas.drawText("扫码下载", SHARE_WIDTH / 2f, 880, paint);
        // Guests get the poster without the invite code line.
        if (MyApp.user != null) {
            canvas.drawText("邀请码：" + MyApp.user.snid, SHARE_WIDTH / 2f, 950, paint);
        }
        return poster;
    }

    /**
     * Fills a rounded rectangle the size of the source with a clamped BitmapShader. Pixels outside
     * the corners stay transparent in the ARGB output, and the source is only read.
     */
    private static Bitmap clip(Bitmap bitmap, float radius) {
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(out).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        return out;
    }
}
