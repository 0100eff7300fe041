/*
 * Pairs a product with its cart quantity; neither the constructor nor the setters check their
 * values, so zero or negative quantities are kept as given.
 */
package com.renrolio.shoppingcartlite;

/**
 * A product in the cart with its quantity.
 */
public class ShoppingCartEntry {

	private Product product;
	private int quantity;

	public ShoppingCartEntry(Product product, int quantity) {
		this.product = product;
		this.quantity = quantity;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
}
