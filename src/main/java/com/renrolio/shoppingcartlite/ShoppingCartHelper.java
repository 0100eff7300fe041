/*
 * Holds the cart as static state for the whole process, shared by every screen. It keeps an
 * ordered product list, a map from full barcode to product, and a map from product to the cart
 * entry that holds its quantity. Screens add to the list and the barcode map themselves and set
 * quantities here; totals read quantities back, with 0 for a product that has no entry. It also
 * caches one product list loaded from the database for a market, tracks the market in use (falling
 * back to the initial one), and recognises weight barcodes.
 */
package com.renrolio.shoppingcartlite;

import android.content.Context;
import android.content.res.Resources;

import com.renrolio.database.DataBaseHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ShoppingCartHelper {
	public static final String PRODUCT_SERVER = "PRODUCT_SERVER";
	public static final String PRODUCT_CHANGES = "PRODUCT_CHANGES";
	public static final String CODE_BAR = "CODE_BAR";
	public static final String PRODUCT_MODIF = "PRODUCT_MODIF";
	public static final String PRODUCT_INDEX = "PRODUCT_INDEX";
	public static final String PRICE = "PRICE";
	public static final String NAME = "NAME";
	public static final String DESCRIPTION = "DESCRIPTION";
	
	private static List<Product> catalog;
	private static Map<String, Product> catalogo;
	private static List<Product> myCatalog;
	/**
	 * Keyed by Product, so lookups depend on how Product defines equals and hashCode.
	 */
	private static Map<Product, ShoppingCartEntry> cartMap = new HashMap<Product, ShoppingCartEntry>();
	private static Map<Product, ShoppingCartEntry> cartMapCopy;
	private static String defaultInitMarket = "1";
	private static String defaultRunningMarket;
	/**
	 * A weight barcode is exactly this long and starts with CONSTANT_START_WEIGHT.
	 */
	public final static int CONSTANT_CODBAR_LENGHT = 13;
	public final static String CONSTANT_START_WEIGHT = "2";

	public static List<Product> getCatalog(Resources res) {
		if (catalog == null) {
			catalog = new Vector<Product>();
		}
		return catalog;
	}

	public static Map<String, Product> getCatalogo(Resources res) {
		if (catalogo == null) {
			catalogo = new HashMap<String, Product>();
		}
		return catalogo;
	}

	/**
	 * The first call for a product creates its entry; later calls update that entry in place.
	 */
	public static void setQuantity(Product product, int quantity) {
		ShoppingCartEntry curEntry = cartMap.get(product);
		if (curEntry == null) {
			curEntry = new ShoppingCartEntry(product, quantity);
			cartMap.put(product, curEntry);
		} else {
			curEntry.setQuantity(quantity);
		}
	}

	public static int getProductQuantity(Product product) {
		ShoppingCartEntry curEntry = cartMap.get(product);
		//sino existe entonces retorno 0
		return curEntry != null ? curEntry.getQuantity() : 0;
	}

	public static void removeProduct(Product product) {
		cartMap.remove(product);
	}

	/**
	 * The keys are copied into a new Vector, so the order follows HashMap iteration, not the
	 * catalog list.
	 */
	public static List<Product> getCartList() {
		List<Product> cartList = new Vector<Product>(cartMap.keySet().size());

		for (Product p : cartMap.keySet()) {
			cartList.add(p);
		}

		return cartList;
	}

	public static void updateEntry(Product oldProduct,Product product) {
		 // The loop iterates over a copy, so cartMap can be changed inside it without a
		 // ConcurrentModificationException.
		 cartMapCopy = new LinkedHashMap(cartMap);
		for (Product prod : cartMapCopy.keySet()) {
			// When barcode and market both match, the entry moves to the new product key and keeps
			// its quantity. If the stored value was null, a fresh entry with quantity 1 is put in
			// and the method returns.
			if (prod.getCodBar().equals(product.getCodBar()) && prod.getMarket().equals(product.getMarket())) {
	            ShoppingCartEntry curEntry = cartMap.get(prod);
	            cartMap.remove(prod);
	            cartMap.put(product, curEntry);
	            if (curEntry != null){
	            	curEntry.setProduct(product);
	            	curEntry.setQuantity(curEntry.getQuantity());
	            } else {
	            	ShoppingCartEntry curEntry1 = new ShoppingCartEntry(product, 1);
	    			cartMap.put(product, curEntry1);	    			
	    			return;
	            }
			} else if (prod.getCodBar().equals(product.getCodBar())) {
				if (oldProduct != null) {
					ShoppingCartEntry newEntry = new ShoppingCartEntry(product, 1);
					cartMap.remove(oldProduct);
		            cartMap.put(product, newEntry);
				} else {
					ShoppingCartEntry curEntry = cartMap.get(prod);
		            cartMap.remove(prod);
		            cartMap.put(product, curEntry);
		            if (curEntry != null){
		            	curEntry.setProduct(product);
		            	curEntry.setQuantity(curEntry.getQuantity());
		            } else {
		            	curEntry = new ShoppingCartEntry(product, 1);
		    			cartMap.put(product, curEntry);	    			
		    			return;
		            }
				}
			}			
		}
		cartMapCopy.clear();
	}

	/**
	 * Clears the quantities and the barcode map but not the ordered list; removeAllCatalog clears
	 * the list.
	 */
	public static void removeAll() {
		if (cartMap != null)
			cartMap.clear();
		if (catalogo != null)
			catalogo.clear();
	}
	public static void removeAllCatalog() {
		
		if (catalog != null)
			catalog.clear();
		
	}


	public static Map<Product, ShoppingCartEntry> getCartMap() {
		return cartMap;
	}
	/**
	 * The list is loaded once; later calls return the cached list whatever market is passed, until
	 * setMyCatalog replaces it.
	 */
	public static List<Product> getMyCatalog(Resources res, Context ctx, String market) {
		if (myCatalog == null) {
			DataBaseHelper db = new DataBaseHelper(ctx);
			myCatalog = db.getAllProducts(market);
		}
		return myCatalog;
	}
	public static void setMyCatalog(List<Product> myCatalog) {
		ShoppingCartHelper.myCatalog = myCatalog;
	}

	/**
	 * Replaces one element of the cached list, so myCatalog must already be loaded and position
	 * must be within its size.
	 */
	public static void setSelected(Product prod, int position) {
		myCatalog.set(position, prod);
	}

	public static String getDefaultInitMarket() {
		return defaultInitMarket;
	}

	public static void setDefaultInitMarket(String defaultInitMarket) {
		ShoppingCartHelper.defaultInitMarket = defaultInitMarket;
	}

	public static String getDefaultRunningMarket() {
		
		String response;
		// Until a running market is set, the initial market is used.
		if (defaultRunningMarket == null) {
			response = defaultInitMarket;
		} else
			response = defaultRunningMarket;
		return response;
	}

	public static void setDefaultRunningMarket(String defaultRunningMarket) {
		ShoppingCartHelper.defaultRunningMarket = defaultRunningMarket;
	}

	public static boolean isProductWeight(String fullCodBar) {
		// For example, "2001234012345" gives true, while a 12-character code, a code starting with
		// another digit, or null gives false.
		return fullCodBar != null && fullCodBar.length() == CONSTANT_CODBAR_LENGHT && fullCodBar.startsWith(CONSTANT_START_WEIGHT);
	}
	
	

}
