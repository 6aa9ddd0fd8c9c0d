/*
 * Declares a chained image-loading contract: a loadImage overload picks the source (a resource id
 * or a URL string, optionally with ImageLoaderOptions) and returns the loader, listener can be
 * chained on, and an into call ends the chain.
 */
package com.melmemex.book.activity.video.util;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public abstract class AbstractImageLoader {

    public AbstractImageLoader(){

    }
    public abstract  AbstractImageLoader loadImage(Context context, int resId);

    public abstract  AbstractImageLoader loadImage(Context context, int resId, ImageLoaderOptions options);

    public abstract  AbstractImageLoader loadImage(Context context, String url);

    public abstract  AbstractImageLoader loadImage(Context context, String url, ImageLoaderOptions options);

    public abstract <R> AbstractImageLoader listener(ImageLoaderRequestListener<R> listener);

    /**
     * Delivers the result to a custom target rather than straight into an ImageView.
     */
    public abstract <T> void into(View into, AbstractImageLoaderTarget<T> target);

    public abstract void into(ImageView into);

    public abstract void clear(Context context,ImageView mView);
}
