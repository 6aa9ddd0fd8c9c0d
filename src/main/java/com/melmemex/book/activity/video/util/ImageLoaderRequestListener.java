/*
 * Listener told when a load fails or when its resource of type R is ready; each callback returns a
 * boolean.
 */
package com.melmemex.book.activity.video.util;

public interface ImageLoaderRequestListener<R> {

    boolean onLoadFailed(String msg, boolean isFirstResource);

    boolean onResourceReady(R resource, boolean isFromMemoryCache);
}
