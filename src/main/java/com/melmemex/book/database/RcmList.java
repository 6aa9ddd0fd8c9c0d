/*
 * Wraps a list of books as one row of the recommend list and takes the row's type label from its
 * first book.
 */
package com.melmemex.book.database;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.melmemex.book.entity.Book;

import java.util.List;

/**
 * One row of the store's recommend list: a run of books of the same type. Every row is of item
 * type 1, the only type RecommendAdapter registers.
 */
public class RcmList implements MultiItemEntity {

	private List<Book> books;

	public RcmList(List<Book> books) {
		this.books = books;
	}

	public String getType() {
		// List.get(0) throws on an empty list, so every row must hold at least one book.
		return books.get(0).getType();
	}

	public List<Book> getBooks() {
		return books;
	}

	@Override
	public int getItemType() {
		return 1;
	}
}
