package com.renrolio.shoppingcartlite;

/**
 * A product of the catalog or the cart: its bar code, name, description (the category position),
 * price and market. The cart map uses it as a key by identity.
 */
public class Product {

	public String codBar;
	public String name;
	public String description;
	public double price;
	public String market;
	public boolean selected;
	private boolean fromCatalog;

	public Product() {
	}

	public Product(String codBar, String name, String description, double price, String market) {
		this.codBar = codBar;
		this.name = name;
		this.description = description;
		this.price = price;
		this.market = market;
	}

	public String getCodBar() {
		return codBar;
	}

	public void setCodBar(String codBar) {
		this.codBar = codBar;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isFromCatalog() {
		return fromCatalog;
	}

	public void setFromCatalog(boolean fromCatalog) {
		this.fromCatalog = fromCatalog;
	}
}
