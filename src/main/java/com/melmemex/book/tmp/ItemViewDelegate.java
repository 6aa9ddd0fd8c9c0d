/*
 * Contract for one row type: its layout, which items it matches, and how to bind them.
 */
package com.melmemex.book.tmp;

public interface ItemViewDelegate<T> {

    int getItemViewLayoutId();

    boolean isForViewType(T item, int position);

    void convert(ViewHolder holder, T t, int position);
}
