/*
 * VIP level with a price, a count and a name. The constructor takes price first, then count and
 * name; the no-argument form leaves 0, 0 and null.
 */
package com.melmemex.book.entity;

public class VipLevel {

    public int count;

    public int price;
	
	public String name;
	
	public VipLevel(int price, int count, String name) {
        this.count = count;
        this.price = price;
        this.name = name;
    }

	public VipLevel() {

	}
}
