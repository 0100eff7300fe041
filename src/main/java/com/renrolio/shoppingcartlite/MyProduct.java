package com.renrolio.shoppingcartlite;

/**
 * A row of the saved shopping list: the product, its position in the cart list and its quantity.
 */
public class MyProduct extends Product {

	private int pos;
	private int quantity;

	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
}
