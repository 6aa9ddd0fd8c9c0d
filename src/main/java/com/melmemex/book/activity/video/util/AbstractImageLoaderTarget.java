/*
 * Callback target for a load; only onResourceReady must be overridden, and the start, failure and
 * clear hooks do nothing by default.
 */
package com.melmemex.book.activity.video.util;

import android.graphics.drawable.Drawable;

public abstract class AbstractImageLoaderTarget<R> {

    public void onLoadStarted(){};

    public void onLoadFailed( Drawable errorDrawable){ };

    public abstract void onResourceReady( R resource);

    public void onLoadCleared( Drawable placeholder) { }

}
