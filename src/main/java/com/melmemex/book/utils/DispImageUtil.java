/*
 * Loads images by URL into ImageViews through two cache layers: an in-memory LruCache of decoded
 * bitmaps and a directory of downloaded files, both keyed by a name derived from the URL. Each
 * display method builds the key and checks memory first. On a miss it hands work to a shared
 * five-thread pool, which reads the stored file or downloads and stores it, decodes it with a
 * sample size chosen from its dimensions and byte length, and caches the result. The bitmap is
 * then posted through a Handler that sets it on the view. The user and square variants crop to a
 * centred square, and the user variant caches per shape and reshapes on every hit; the synchronous
 * getters read only memory or disk and never download.
 */
package com.melmemex.book.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melmemex.book.MyApp;
import com.melmemex.book.base.Config;
import com.melmemex.book.net.ReqUrl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DispImageUtil {
    /**
     * Every disk read, download and decode started by the display methods runs on these five
     * threads, so at most five loads proceed at once and the rest wait in the pool's queue.
     */
    private static ExecutorService threadPool = Executors.newFixedThreadPool(5);
    private static HashMap<String, BitmapDrawable> BitmapCaches = new HashMap<String, BitmapDrawable>();

    private static List<String> curUseBitmap = new ArrayList<String>();

    public static final String DEFAULT_AVATAR_PATH = Config.DEFAULT_AVATAR_PATH;

    private static File mStoreDir;
    private static LruCache<String, Bitmap> lruCache;

    static {
        // Runs once, when the class is first loaded, so the store directory exists before any get
        // or put resolves a file inside it.
        File storeDir = new File(DEFAULT_AVATAR_PATH);
        if (!storeDir.exists()) {
            storeDir.mkdirs();
        }
        mStoreDir = storeDir;

        // The budget is an eighth of the heap limit, in bytes; sizeOf reports getByteCount, so the
        // cache evicts least recently used bitmaps once their pixel bytes exceed that total, for
        // example about 32 MB for a 256 MB heap limit.
        long maxMemory = Runtime.getRuntime().maxMemory() / 8; // 获取最大的运行内存
        Config.debug("hfl maxMemory begin = " + maxMemory);
        lruCache = new LruCache<String, Bitmap>((int) maxMemory) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // 在每次存入缓存的时候调用
                return value.getByteCount();
            }
        };
    }

    /**
     * Callers use this only as an existence test that picks between reading the disk copy and
     * downloading; a non-null result means a file for the key is present in the store directory.
     */
    private static String getPath(String key) {
        File store = new File(mStoreDir, key);
        if (store.exists()) {
            return store.getAbsolutePath();
        }
        return null;
    }

    /**
     * Reads the whole cached file for the key into memory and returns null when the file is
     * missing or any read fails, which callers treat the same as no cached copy.
     */
    private static byte[] get(String key) {
        byte[] data = null;
        File store = new File(mStoreDir, key);
        InputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(store));
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int read = 0;
            while ((read = is.read(buf)) != -1) {
                os.write(buf, 0, read);
            }
            data = os.toByteArray();
        } catch (Exception e) {
            data = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return data;
    }

    /**
     * Synchronous and disk-only: it neither consults the memory cache nor downloads, so it returns
     * null unless some display call has already stored the file for this URL.
     */
    public static Bitmap getTopFormUrl(String url) {
        Config.debug("hfl reaurl=" + url);
        return getTopImage(getFileName(url), url);
    }

    private static Bitmap getTopImage(String key, String url) {
        BitmapFactory.Options options = null;
        Bitmap bitmap = null;

        String path = getPath(key);

        if (path != null) {
            byte[] data = get(key);
            if (data != null) {
                options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inSampleSize = 1;
                // Files above 1,280,000 bytes are subsampled by their size ratio, which is integer
                // division: 1,500,000 bytes gives 1 and so 2, 3,000,000 gives 2 and so 4, and
                // 7,000,000 gives 5 and so 8. A file of exactly 1,280,000 bytes stays at 1.
                if (data.length > 1280000) {
                    options.inSampleSize = data.length / 1280000;
                    if (options.inSampleSize < 2) {
                        options.inSampleSize = 2;
                    } else if (options.inSampleSize < 5) {
                        options.inSampleSize = 4;
                    } else {
                        options.inSampleSize = 8;
                    }
                } else {
                    options.inSampleSize = 1;
                }
                Config.debug("url=" + key + "   " + data.length + "   " + options.inSampleSize);
                try {
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                } catch (Exception e) {
                    bitmap = null;
                }
            }
        }
        return bitmap;
    }

    /**
     * The returned key names both the file in the store directory and the memory cache entry, so
     * any change to this mapping leaves files stored under earlier keys unreachable.
     */
    private static String getFileName(String url) {
        String cachePath = "";
        url = url.replace(ReqUrl.BASE_FILE, "");
        url = url.replace("https://", "");
        url = url.replace("http://", "");
        url = url.replace("/quickstartcontainer/", "");
        // Dots are removed everywhere, including the extension. A path "abc/defg/img" gives "abc",
        // "defg", then "img" and, because "img" is shorter than 5 characters, "defg" again, so the
        // key is "abcdefgimgdefg".
        url = url.replace(".", "");
        String[] arrs = url.split("/");
        for (int i = 0; i < arrs.length; i++) {
            if (i < arrs.length - 1) {
                cachePath += arrs[i];
            } else {
                String z = arrs[i];
                cachePath += z;
                // The i > 0 check keeps a single-segment path from indexing arrs[-1], so a short
                // lone name is used by itself.
                if (arrs[i].length() < 5 && i > 0) {
                    cachePath += arrs[i - 1];
                }
            }
        }
        return cachePath;
    }

    /**
     * Synchronous, runs on the caller's thread and never downloads: it tries memory, then the
     * stored file, and returns null if neither exists or decoding fails. isRound 1 gives a rounded
     * bitmap, 2 a circle, and any other value the plain square.
     */
    public static Bitmap getUserImage(String url, int isRound) {
        Config.debug("getUserImage url = " + url + "  roundOrCircleOrNormal = " + isRound);
        Bitmap bitmap = null;
        String key = getFileName(url);
        // User images are cached under the key plus the shape code, so the same URL shown in
        // different shapes takes separate entries.
        bitmap = lruCache.get(key + isRound);
        if (bitmap != null) {
            // The cache holds the unshaped square, so the rounding or circle step is applied again
            // on every hit.
            if (isRound == 1) {
                bitmap = ImageUtils.getRoundBitmap(bitmap);
            } else if (isRound == 2) {
                Config.debug("hfl getCircleBitmap=" + isRound);
                bitmap = ImageUtils.getCircleBitmap(bitmap);
            }
            return bitmap;
        } else {
            byte[] data = get(key);
            if (data != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inSampleSize = 1;
                try {
                    options.inSampleSize = 1;
                    // A bounds-only pass fills outWidth and outHeight without allocating pixels,
                    // so the sample size can be picked before the real decode.
                    options.inJustDecodeBounds = true;
                    Bitmap bb = BitmapFactory.decodeByteArray(data, 0, data.length, options);

                    // r is the shorter side divided by 512 in integer arithmetic before it becomes
                    // a float: 800 gives 1 and a sample size of 2, 1024 gives 2 and a sample size
                    // of 4.
                    float r = 1;
                    if (options.outWidth > options.outHeight) {
                        r = options.outHeight / 512;
                    } else {
                        r = options.outWidth / 512;
                    }

                    if (r < 1) {
                        options.inSampleSize = 1;
                    } else if (r < 2) {
                        options.inSampleSize = 2;
                    } else if (r < 5) {
                        options.inSampleSize = 4;
                    } else {
                        options.inSampleSize = 8;
                    }

                    // The file size can then raise the sample size: above 32,000 bytes it is at
                    // least 2, above 128,000 at least 4. Both conditions use the non-short-circuit
                    // &, but neither side has side effects.
                    if (data.length > 32000 & options.inSampleSize < 2) {
                        options.inSampleSize = 2;
                    }
                    if (data.length > 128000 & options.inSampleSize < 4) {
                        options.inSampleSize = 4;
                    }
                    options.inJustDecodeBounds = false;
                    bb = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    Bitmap newBt = null;

                    // 裁剪为居中的正方形
                    if (bb.getWidth() > bb.getHeight()) {
                        // Crops the centred square along the longer side: a 300 by 200 bitmap
                        // starts at x = 50 and keeps 200 by 200.
                        newBt = Bitmap.createBitmap(bb, (bb.getWidth() - bb.getHeight()) / 2, 0, bb.getHeight(), bb.getHeight());
                    } else {
                        newBt = Bitmap.createBitmap(bb, 0, (bb.getHeight() - bb.getWidth()) / 2, bb.getWidth(), bb.getWidth());
                    }
                    // The source is recycled only when the crop produced a different object, so a
                    // bitmap returned unchanged by createBitmap is not freed while still in use.
                    if (!newBt.equals(bb)) {
                        bb.recycle();
                    }
                    bitmap = newBt;
                } catch (Exception e) {
                    return null;
                }

                // What is cached is the square before shaping; only the returned copy is rounded
                // or circled.
                lruCache.put(key + isRound, bitmap);
                if (isRound == 1) {
                    bitmap = ImageUtils.getRoundBitmap(bitmap);
                } else if (isRound == 2) {
                    bitmap = ImageUtils.getCircleBitmap(bitmap);
                }
                return bitmap;
            } else {
                return null;
            }
        }
    }

    /**
     * Looks up the plain key without any shape suffix, so it finds only entries left by the
     * square, normal or display paths, never user images. On a miss the view is left as it is.
     */
    public static void setCache(String url, ImageView img) {

        Bitmap bitmap = null;
        String key = getFileName(url);
        bitmap = lruCache.get(key);
        if (bitmap != null) {
            img.setImageBitmap(bitmap);
        }


    }

    /**
     * Turns HTML-escaped ampersands back into plain ones before deriving the key, so an escaped
     * and an unescaped form of a URL share one cache entry and one file.
     */
    public static void displayUser(String url, ImageView image, int isRound) {
        url = url.replace("&amp;", "&");
        String key = getFileName(url);
        _displayUserImage(key, image, url, true, isRound);
    }

    /**
     * isFirst allows one retry: when reading, downloading or decoding fails on the first pass, the
     * whole lookup runs again with isFirst false, and a failure on that second pass is dropped
     * without changing the view.
     */
    private static void _displayUserImage(final String key, final ImageView imageView, final String url, final boolean isFirst, final int isRound) {
        try {
            Bitmap bitmap = lruCache.get(key + isRound);
            if (bitmap != null) {
                Config.debug("hfl url=" + key + "   = find OK");
                if (isRound == 1) {
                    bitmap = ImageUtils.getRoundBitmap(bitmap);
                } else if (isRound == 2) {
                    bitmap = ImageUtils.getCircleBitmap(bitmap);
                }
                // A memory hit is posted through the Handler rather than set directly, so even a
                // hit reaches the view through the Handler's looper.
                MsgObj t = new MsgObj();
                t.bm = bitmap;
                t.iv = imageView;
                Message msg = connectHanlder.obtainMessage();
                msg.obj = t;
                connectHanlder.sendMessage(msg);
            } else {
                // A stored file is read on a pool thread; when no file exists, the image is
                // downloaded on a pool thread instead.
                String path = getPath(key);
                if (path != null) {
                    threadPool.execute(new Runnable() {
                        public void run() {
                            byte[] data = get(key);
                            if (data == null) {
                                if (isFirst) {
                                    _displayUserImage(key, imageView, url, false, isRound);
                                }
                            } else {
                                bindUserImageView(key, imageView, data, url, isFirst, isRound);
                            }
                        }
                    });
                } else {
                    Config.debug("hfl 不存在文件 url=" + url);
                    threadPool.execute(new Runnable() {
                        public void run() {
                            byte[] data = null;
                            try {
                                data = getImage(url);
                                Config.debug("hfl 获取文件成功 url=" + url + "   OK OK OK");
                            } catch (Exception e) {
                                Config.debug("hfl 获取文件出错 url=" + url + "   error=" + e.getMessage());
                                data = null;
                            }
                            if (data != null) {
                                // The bytes are stored before decoding, so if the decode fails the
                                // retry finds the file on disk and does not download again.
                                put(key, data);
                                bindUserImageView(key, imageView, data, url, isFirst, isRound);
                            } else {
                                if (isFirst) {
                                    _displayUserImage(key, imageView, url, false, isRound);
                                }
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Catches failures while checking the caches or scheduling work; errors inside the
            // pool tasks are handled in the tasks themselves.
            Config.debug("url= Error " + key + "  \n" + e.getMessage().toString());
        }
    }


    /**
     * Runs on a pool thread. If the bytes cannot be decoded, decodeByteArray returns null and
     * bb.getWidth() throws, which lands in the catch and triggers the single retry.
     */
    private static void bindUserImageView(final String key, final ImageView imageView, byte[] data, String url, boolean isFirst, final int isRound) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = 1;
        Bitmap bitmap = null;
        try {
            options.inSampleSize = 1;
            options.inJustDecodeBounds = true;
            Bitmap bb = BitmapFactory.decodeByteArray(data, 0, data.length, options);

            // Same shorter-side rule as getUserImage: a 1200 by 800 image gives r = 800 / 512 = 1,
            // so the sample size is 2.
            float r = 1;
            if (options.outWidth > options.outHeight) {
                r = options.outHeight / 512;
            } else {
                r = options.outWidth / 512;
            }

            if (r < 1) {
                options.inSampleSize = 1;
            } else if (r < 2) {
                options.inSampleSize = 2;
            } else if (r < 5) {
                options.inSampleSize = 4;
            } else {
                options.inSampleSize = 8;
            }
            // These size limits are half of those in getUserImage: a 100,000-byte file moves the
            // 1200 by 800 example from 2 up to 4, so it decodes to 300 by 200 and crops to 200 by
            // 200.
            if (data.length > 16000 & options.inSampleSize < 2) {
                options.inSampleSize = 2;
            }
            if (data.length > 64000 & options.inSampleSize < 4) {
                options.inSampleSize = 4;
            }
            options.inJustDecodeBounds = false;
            bb = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            // 裁剪为居中的正方形
            Bitmap newBt = null;
            if (bb.getWidth() > bb.getHeight()) {
                newBt = Bitmap.createBitmap(bb, (bb.getWidth() - bb.getHeight()) / 2, 0, bb.getHeight(), bb.getHeight());
            } else {
                newBt = Bitmap.createBitmap(bb, 0, (bb.getHeight() - bb.getWidth()) / 2, bb.getWidth(), bb.getWidth());
            }
            if (!newBt.equals(bb)) {
                bb.recycle();
            }
            bitmap = newBt;
        } catch (Exception e) {
            if (isFirst) {
                _displayUserImage(key, imageView, url, false, isRound);
            }
            Config.debug("hfl = " + key + "  Exception Error:" + e.getMessage());
            return;
        }

        // Cached under key plus shape code, the same entry that _displayUserImage and getUserImage
        // look up.
        lruCache.put(key + isRound, bitmap);
        if (isRound == 1) {
            bitmap = ImageUtils.getRoundBitmap(bitmap);
        } else if (isRound == 2) {
            bitmap = ImageUtils.getCircleBitmap(bitmap);
        }
        MsgObj t = new MsgObj();
        t.bm = bitmap;
        t.iv = imageView;
        Message msg = connectHanlder.obtainMessage();
        msg.obj = t;
        connectHanlder.sendMessage(msg);
    }

    /**
     * Unlike displayUser and display, this does not unescape ampersands, so an escaped URL gets
     * its own key.
     */
    public static void displaySquare(String url, ImageView image) {
        String key = getFileName(url);
        _displaySquareImage(key, image, url, true);
    }

    /**
     * Same memory, disk, download and single-retry flow as the user path, but cached under the
     * plain key with no shaping.
     */
    private static void _displaySquareImage(final String key, final ImageView imageView, final String url, final boolean isFirst) {
        try {
            Bitmap bitmap = lruCache.get(key);
            if (bitmap != null) {
                Config.debug("hfl url=" + key + "   = find OK");
                // false because the bitmap came from the cache and need not be stored again.
                attachView(imageView, bitmap, key, false);
            } else {
                String path = getPath(key);
                if (path != null) {
                    threadPool.execute(new Runnable() {
                        public void run() {
                            byte[] data = get(key);
                            if (data == null) {
                                if (isFirst) {
                                    _displaySquareImage(key, imageView, url, false);
                                }
                            } else {
                                bindSqImageView(key, imageView, data, url, isFirst);
                            }
                        }
                    });
                } else {
                    Config.debug("hfl 不存在文件 url=" + url);
                    threadPool.execute(new Runnable() {
                        public void run() {
                            byte[] data = null;
                            try {
                                data = getImage(url);
                                Config.debug("hfl 获取文件成功 url=" + url + "   OK OK OK");
                            } catch (Exception e) {
                                Config.debug("hfl 获取文件出错 url=" + url + "   error=" + e.getMessage());
                                data = null;
                            }
                            if (data != null) {
                                put(key, data);
                                bindSqImageView(key, imageView, data, url, isFirst);
                            } else {
                                if (isFirst) {
                                    _displaySquareImage(key, imageView, url, false);

                                }
                            }
                        }
                    });

                }
            }
        } catch (Exception e) {
            Config.debug("url= Error " + key + "  \n" + e.getMessage().toString());
        }
    }

    /**
     * Runs on a pool thread and decodes like the user path, with a larger target: the shorter side
     * is divided by 1048.
     */
    private static void bindSqImageView(String key, final ImageView imageView, byte[] data, String url, boolean isFirst) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = 1;
        Bitmap bitmap = null;
        try {
            options.inSampleSize = 1;
            options.inJustDecodeBounds = true;
            Bitmap bb = BitmapFactory.decodeByteArray(data, 0, data.length, options);

            // A 2400 by 1600 image gives r = 1600 / 1048 = 1, so the sample size is 2 and the
            // decode yields 1200 by 800 before the square crop to 800 by 800.
            float r = 1;
            if (options.outWidth > options.outHeight) {
                r = options.outHeight / 1048;
            } else {
                r = options.outWidth / 1048;
            }

            if (r < 1) {
                options.inSampleSize = 1;
            } else if (r < 2) {
                options.inSampleSize = 2;
            } else if (r < 5) {
                options.inSampleSize = 4;
            } else {
                options.inSampleSize = 8;
            }
            // A file over 128,000 bytes is sampled by at least 2 and one over 512,000 by at least
            // 4.
            if (data.length > 128000 & options.inSampleSize < 2) {
                options.inSampleSize = 2;
            }
            if (data.length > 512000 & options.inSampleSize < 4) {
                options.inSampleSize = 4;
            }
            options.inJustDecodeBounds = false;
            bb = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            Bitmap newBt = null;
            if (bb.getWidth() > bb.getHeight()) {
                newBt = Bitmap.createBitmap(bb, (bb.getWidth() - bb.getHeight()) / 2, 0, bb.getHeight(), bb.getHeight());
            } else {
                newBt = Bitmap.createBitmap(bb, 0, (bb.getHeight() - bb.getWidth()) / 2, bb.getWidth(), bb.getWidth());
            }
            if (!newBt.equals(bb)) {
                bb.recycle();
            }
            bitmap = newBt;
        } catch (Exception e) {
            if (isFirst) {
                _displaySquareImage(key, imageView, url, false);

            }
            Config.debug("hfl = " + key + "  Exception Error:" + e.getMessage());
            return;
        }
        // Passing true stores the cropped square in memory under the plain key before it is
        // posted.
        attachView(imageView, bitmap, key, true);
    }

    /**
     * Shared final step for the square, normal and display paths. It may run on a pool thread or
     * on the caller's thread, since cache hits call it directly.
     */
    private static void attachView(ImageView imageView, Bitmap bitmap, String key, boolean isCache) {
        Config.debug("lruCache.maxSize() = " + lruCache.maxSize());

        // A null bitmap, from a failed decode, returns before anything is cached or posted, so the
        // view keeps whatever it showed.
        if (bitmap == null)
            return;
        Config.debug("hfl = " + key + " size()=" + curUseBitmap.size() + " getByteCount=" + bitmap.getByteCount());
        // The cache insert and the message send share one lock on the application instance, so
        // concurrent pool threads do them as one step.
        synchronized (MyApp.instance) {
            if (isCache) {
                lruCache.put(key, bitmap);
            }
            MsgObj t = new MsgObj();
            t.bm = bitmap;
            t.iv = imageView;
            Message msg = connectHanlder.obtainMessage();
            msg.obj = t;
            connectHanlder.sendMessage(msg);
        }
    }

    /**
     * Created with the no-argument constructor during class initialisation, so messages are
     * handled on the looper of the thread that first loaded this class, not on the pool threads.
     */
    private static Handler connectHanlder = new Handler() {
        public void handleMessage(Message msg) {
            MsgObj t = (MsgObj) msg.obj;
            // Skips messages missing either half, and any exception from setImageBitmap is
            // swallowed.
            if(t.iv!=null && t.bm!=null) {
                try {
                    t.iv.setImageBitmap(t.bm);
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * maxWidth 0 leaves the view's layout size untouched; any other value resizes the view to that
     * width at the image's aspect ratio.
     */
    public static void displayNor(String url, ImageView image, int maxWidth) {
        String key = getFileName(url);
        displayNorImage(key, image, url, maxWidth);
    }

    /**
     * Keeps the bitmap's aspect ratio: an 800 by 600 bitmap with maxWidth 400 gets height 600 *
     * 400 / 800 = 300, with the multiplication done before the integer division.
     */
    private static void setParm(Bitmap bb, ImageView imageView, int maxWidth) {
        if (maxWidth == 0)
            return;
        // 按图片比例设置ImageView的宽高
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        if (bb != null && !bb.isRecycled()) {
            layoutParams.width = maxWidth;
            layoutParams.height = bb.getHeight() * maxWidth / bb.getWidth();
        }
    }

    /**
     * Unlike the user and square paths there is no retry: a failed read, download or decode leaves
     * the view unchanged.
     */
    private static void displayNorImage(final String key, final ImageView imageView, final String url, final int maxWidth) {
        Config.debug("hfl displayImage=" + url);
        try {
            Bitmap bitmap = lruCache.get(key);
            if (bitmap != null) {
                Config.debug("hfl url=" + key + "   = find OK");
                setParm(bitmap, imageView, maxWidth);
                attachView(imageView, bitmap, key, false);
            } else {
                String path = getPath(key);
                if (path != null) {
                    Config.debug("hfl 存在文件 url=" + key + "   = find OK");
                    threadPool.execute(new Runnable() {
                        public void run() {
                            byte[] data = get(key);
                            if (data != null) {
                                bindNorImageView(key, imageView, data, maxWidth);
                            }
                        }
                    });
                } else {
                    Config.debug("hfl 不存在文件 url=" + key + "   = find No");
                    threadPool.execute(new Runnable() {
                        public void run() {
                            byte[] data = null;
                            try {
                                data = getImage(url);
                                Config.debug("hfl 请求文件成功");
                            } catch (Exception e) {
                                Config.debug("hfl 请求文件失败失败失败失败失败" + e.getMessage());
                                data = null;
                            }
                            if (data != null) {
                                put(key, data);
                                bindNorImageView(key, imageView, data, maxWidth);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            Config.debug("url= Error " + key + "  \n" + e.getMessage().toString());
        }
    }

    /**
     * Runs on a pool thread. When either decode throws, bb keeps its last value, null from the
     * bounds pass, and attachView then does nothing.
     */
    private static void bindNorImageView(final String key, final ImageView imageView, byte[] data, int maxWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = 1;
        Bitmap bb = null;
        try {
            options.inSampleSize = 1;
            options.inJustDecodeBounds = true;
            bb = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            Config.debug("hfl 存在文件 url=" + key + (bb == null) + "  outWidth=" + options.outWidth + "  outHeight=" + options.outHeight);

            // This path measures the longer side against 1600: 4000 by 3000 gives r = 4000 / 1600
            // = 2 and a sample size of 4, so the decode yields 1000 by 750.
            float r = 1;
            if (options.outWidth > options.outHeight) {
                r = options.outWidth / 1600;
            } else {
                r = options.outHeight / 1600;
            }

            if (r < 1) {
                options.inSampleSize = 1;
            } else if (r < 2) {
                options.inSampleSize = 2;
            } else if (r < 5) {
                options.inSampleSize = 4;
            } else {
                options.inSampleSize = 8;
            }
            // A file over 256,000 bytes is sampled by at least 2 and one over 999,000 by at least
            // 4.
            if (data.length > 256000 & options.inSampleSize < 2) {
                options.inSampleSize = 2;
            }
            if (data.length > 999000 & options.inSampleSize < 4) {
                options.inSampleSize = 4;
            }

            Config.debug("hfl 存在文件 url=" + key + "  inSampleSize=" + options.inSampleSize + "  inputStream=" + data.length);

            options.inJustDecodeBounds = false;
            bb = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            // The view's width and height are set from the sampled bitmap before it is cached and
            // posted.
            setParm(bb, imageView, maxWidth);
        } catch (Exception e) {
            Config.debug("hfl = " + key + "  大图null  " + e.getMessage());
        }
        attachView(imageView, bb, key, true);
    }

    /**
     * Unescapes ampersands like displayUser, then follows the same flow as displayNor but without
     * resizing the view.
     */
    public static void display(String url, ImageView image) {
        url = url.replace("&amp;", "&");
        String key = getFileName(url);
        displayImage(key, image, url);
    }

    /**
     * Memory hit, then disk, then download; as with displayNorImage there is no retry, and any
     * failure simply leaves the view unchanged.
     */
    private static void displayImage(final String key, final ImageView imageView, final String url) {
        Config.debug("hfl displayImage=" + url);
        try {
            Bitmap bitmap = lruCache.get(key);
            if (bitmap != null) {
                Config.debug("hfl url=" + key + "   = find OK");
                attachView(imageView, bitmap, key, false);
            } else {
                String path = getPath(key);
                if (path != null) {
                    Config.debug("hfl 存在文件 url=" + key + "   = find OK");
                    threadPool.execute(new Runnable() {
                        public void run() {
                            byte[] data = get(key);
                            if (data != null) {
                                bindImageView(key, imageView, data);
                            }
                        }
                    });
                } else {
                    Config.debug("hfl 不存在文件 url=" + key + "   = find No");
                    threadPool.execute(new Runnable() {
                        public void run() {
                            byte[] data = null;
                            try {
                                data = getImage(url);
                                Config.debug("hfl 请求文件成功");
                            } catch (Exception e) {
                                Config.debug("hfl 请求文件失败失败失败失败失败" + e.getMessage());
                                data = null;
                            }
                            if (data != null) {
                                put(key, data);
                                bindImageView(key, imageView, data);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            Config.debug("url= Error " + key + "  \n" + e.getMessage().toString());
        }
    }

    /**
     * The largest decode target here: the longer side is divided by 2048, so only images of at
     * least 2048 pixels on a side are subsampled by their dimensions.
     */
    private static void bindImageView(final String key, final ImageView imageView, byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = 1;
        Bitmap bb = null;
        try {
            options.inSampleSize = 1;
            options.inJustDecodeBounds = true;
            bb = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            Config.debug("hfl 存在文件 url=" + key + (bb == null) + "  outWidth=" + options.outWidth + "  outHeight=" + options.outHeight);

            // A 5000 by 3000 image gives r = 5000 / 2048 = 2 and a sample size of 4; a 1500 by
            // 1000 image gives 0 and decodes at full size unless its byte size raises the sample
            // size.
            float r = 1;
            if (options.outWidth > options.outHeight) {
                r = options.outWidth / 2048;
            } else {
                r = options.outHeight / 2048;
            }

            if (r < 1) {
                options.inSampleSize = 1;
            } else if (r < 2) {
                options.inSampleSize = 2;
            } else if (r < 5) {
                options.inSampleSize = 4;
            } else {
                options.inSampleSize = 8;
            }
            // A file over 999,000 bytes is sampled by at least 2 and one over 2,024,000 by at
            // least 4.
            if (data.length > 999000 & options.inSampleSize < 2) {
                options.inSampleSize = 2;
            }
            if (data.length > 2024000 & options.inSampleSize < 4) {
                options.inSampleSize = 4;
            }

            Config.debug("hfl 存在文件 url=" + key + "  inSampleSize=" + options.inSampleSize + "  inputStream=" + data.length);

            options.inJustDecodeBounds = false;
            bb = BitmapFactory.decodeByteArray(data, 0, data.length, options);

        } catch (Exception e) {
            Config.debug("hfl = " + key + "  大图null  " + e.getMessage());
            bb = null;
        }
        attachView(imageView, bb, key, true);
    }

    /**
     * Plain GET with no headers set. It returns the whole body as bytes on 200 and null for any
     * other status that does not throw, and callers treat null and an exception alike.
     */
    private static byte[] getImage(String path) throws Exception {
        Config.debug("hfl getImage url=" + path);
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Connecting and each read of the body are limited to 5 seconds.
        conn.setConnectTimeout(5 * 1000);
        conn.setReadTimeout(5 * 1000);
        conn.setRequestMethod("GET");
        Config.debug("hfl setRequestMethod url=" + path);
        // For error statuses HttpURLConnection throws here, before the response code is checked,
        // so those reach the caller as exceptions.
        InputStream inputStream = conn.getInputStream();
        Config.debug("hfl getInputStream getResponseCode=" + conn.getResponseCode());
        // Other non-200 responses close the stream and return null, which the display paths treat
        // as a failed download.
        if (conn.getResponseCode() == 200) {
            return readStream(inputStream);
        }
        inputStream.close();
        return null;
    }

    /**
     * Buffers the whole stream in memory, 1024 bytes per read, and closes the input even when a
     * read throws.
     */
    private static byte[] readStream(InputStream inputStream) throws Exception {
        ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        try {
            while ((len = inputStream.read(buffer)) != -1) {
                outSteam.write(buffer, 0, len);
            }
        } finally {
            inputStream.close();
        }
        outSteam.close();
        return outSteam.toByteArray();
    }

    /**
     * A null or empty key or null data returns without writing, so nothing is created in the store
     * directory.
     */
    private static void put(String key, byte[] data) {
        if (key == null || data == null || key.length() == 0) {
            return;
        }
        File store = new File(mStoreDir, key);
        File part = new File(mStoreDir, key + ".part");
        OutputStream os = null;
        try {
            // Written beside the cached file, which it replaces only once complete, so a reader
            // never sees a partly written file. An existing file for the same key is overwritten.
            os = new BufferedOutputStream(new FileOutputStream(part));
            os.write(data);
            os.close();
            part.renameTo(store);
        } catch (Exception e) {
            Log.e("AvatarFileStore", e.toString());
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static class MsgObj {
        public Bitmap bm;
        public ImageView iv;
    }
}
