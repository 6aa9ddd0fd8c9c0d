/*
 * A plain holder with a getter and setter per field. suggest holds the user's own text and
 * tosuggest holds the reply, both as received along with the creation date string.
 */
package com.melmemex.book.entity;

/**
 * One feedback entry from getSuggests: the user's text and the platform's reply.
 */
public class SuggestBO {

	private String create_date;
	private String suggest;
	private String tosuggest;

	public String getCreate_date() {
		return create_date;
	}

	public void setCreate_date(String create_date) {
		this.create_date = create_date;
	}

	public String getSuggest() {
		return suggest;
	}

	public void setSuggest(String suggest) {
		this.suggest = suggest;
	}

	public String getTosuggest() {
		return tosuggest;
	}

	public void setTosuggest(String tosuggest) {
		this.tosuggest = tosuggest;
	}
}
