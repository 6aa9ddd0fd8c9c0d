/*
 * Declares an empty class with no fields or methods.
 */
package com.melmemex.book.ui;

public class X5WebView {
}
