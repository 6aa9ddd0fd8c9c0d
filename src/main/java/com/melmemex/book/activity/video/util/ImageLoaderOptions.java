package com.melmemex.book.activity.video.util;

/**
 * Options passed to AbstractImageLoader.loadImage. No option is read yet.
 */
public class ImageLoaderOptions {
}
