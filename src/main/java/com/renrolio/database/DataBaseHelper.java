/*
 * Stores the shopping catalogue in the SQLite file product.db, which has three tables: products
 * keyed by codbar, per-market prices keyed by codbar and codmarket, and a saved shopping list.
 * When the file is first created, onCreate builds the tables and then fills them from a bundled
 * asset database. It copies that asset to disk, reads it through ImportDatabaseFileTask, decrypts
 * each codbar and name with decodeCodBar, and inserts the rows. Catalogue reads join products to
 * markets on codbar, and a market code of "0" stands for every market. The constructor must set
 * callingCtx and DB_PATH_BASIC before it opens the database, because the first open runs onCreate
 * and the asset copy reads both. A separate static method writes history text to a CSV file on
 * external storage.
 */
package com.renrolio.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.renrolio.shoppingcartlite.CatalogActivity;
import com.renrolio.shoppingcartlite.MyProduct;
import com.renrolio.shoppingcartlite.Product;
import com.renrolio.shoppingcartlite.ShoppingCartHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class DataBaseHelper extends SQLiteOpenHelper {

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on installs that already have the
	 * file, and onUpgrade here only creates the mylist table.
	 */
	private static final int DB_VERSION = 4;
	private static final String DB_NAME = "product.db";
	/**
	 * This is static, so every new helper overwrites it; copyDataBase opens the bundled asset
	 * through whichever context was stored last.
	 */
	private static Context callingCtx;
	private SQLiteDatabase db;

	/**
	 * The constructor replaces this default with the context's real databases directory, so the
	 * asset copy lands beside product.db.
	 */
	private static String DB_PATH_BASIC = "/data/data/com.renrolio.shoppingcartlite/databases/";
	private static String DB_NAME_BASIC = "basicprod.db";

	public static class ProductTable {
		public static final String TABLE_PRODUCTS = "products";

		static final String CODBAR = "codbar";
		static final String NAME = "name";
		static final String DESCRIPTION = "description";
	}

	/**
	 * Each price row belongs to one product in one market, and the (codbar, codmarket) pair is
	 * unique, so a second insert of the same pair is rejected and insert returns -1.
	 */
	public static class PriceTable {
		public static final String TABLE_MARKET = "markets";

		static final String COD_BAR = "codbar";
		static final String COD_MARKET = "codmarket";
		static final String PRICE = "price";
	}

	/**
	 * The list keeps its own copy of name, description and price alongside a quantity, so it does
	 * not depend on rows still existing in products or markets.
	 */
	public static class ListTable {
		public static final String TABLE_LIST = "mylist";

		public static final String POSITION = "pos";
		public static final String CODMARKET = "codmarket";
		public static final String PRICE = "price";
		public static final String QUANTITY = "quant";

		public static final String CODBAR = "codbar";
		public static final String NAME = "name";
		public static final String DESCRIPTION = "description";
	}

	public DataBaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		callingCtx = context;
		// getParent on ".../databases/basicprod.db" gives ".../databases", and the added "/" lets
		// later code append the file name directly.
		DB_PATH_BASIC = context.getDatabasePath(DB_NAME_BASIC).getParent() + "/";
		// Opening the database here runs onCreate or onUpgrade on first use. It also fills the db
		// field.
		db = getWritableDatabase();
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {

		// Because codbar is the primary key, inserting a product whose codbar already exists
		// fails, and every insert call here ignores that failure.
		String CREATE_PRODUCT_TABLE = String.format(
				"CREATE TABLE %s (%s TEXT PRIMARY KEY, %s TEXT, %s TEXT)",
				ProductTable.TABLE_PRODUCTS, ProductTable.CODBAR,
				ProductTable.NAME, ProductTable.DESCRIPTION);

		String CREATE_MARKET_TABLE = String.format(
				"CREATE TABLE %s (%s TEXT, %s TEXT, %s REAL, "
						+ "PRIMARY KEY(%s,%s))", PriceTable.TABLE_MARKET,
				PriceTable.COD_BAR, PriceTable.COD_MARKET, PriceTable.PRICE,
				PriceTable.COD_BAR, PriceTable.COD_MARKET);

		String CREATE_LIST_TABLE = String
				.format("CREATE TABLE %s (%s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s REAL, %s INTEGER,"
						+ " PRIMARY KEY(%s,%s,%s))",

				ListTable.TABLE_LIST, ListTable.POSITION,
						ListTable.CODMARKET, ListTable.CODBAR,
						ListTable.NAME, ListTable.DESCRIPTION,
						ListTable.PRICE, ListTable.QUANTITY, ListTable.POSITION,
						ListTable.CODMARKET, ListTable.CODBAR);

		db.execSQL(CREATE_PRODUCT_TABLE);
		db.execSQL(CREATE_MARKET_TABLE);
		db.execSQL(CREATE_LIST_TABLE);
		// creates the basic db provided by the app
		try {
			// An IOException from the copy or the import is printed and swallowed, so the tables
			// still exist but may hold only part of the bundled catalogue, or none of it.
			insertFromAssets(db);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the list table is created, so the rows in products and markets survive an upgrade.
		String CREATE_LIST_TABLE = String
				.format("CREATE TABLE %s (%s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s REAL, %s INTEGER,"
						+ " PRIMARY KEY(%s,%s,%s))",

				ListTable.TABLE_LIST, ListTable.POSITION,
						ListTable.CODMARKET, ListTable.CODBAR,
						ListTable.NAME, ListTable.DESCRIPTION,
						ListTable.PRICE, ListTable.QUANTITY, ListTable.POSITION,
						ListTable.CODMARKET, ListTable.CODBAR);
		db.execSQL(CREATE_LIST_TABLE);
	}

	/**
	 * Copies the asset to basicprod.db, opens it with flags 0 (read-write), then moves all
	 * products first and all prices second into the target db passed in.
	 */
	private void insertFromAssets(SQLiteDatabase db) throws IOException {

		copyDataBase();
		//Copy basic db provided by the app
		SQLiteDatabase basicDB = SQLiteDatabase.openDatabase(DB_PATH_BASIC
				+ DB_NAME_BASIC, null, 0);

		// products
		List<Product> listProd = ImportDatabaseFileTask.getAllProducts(basicDB);

		for (Product prod : listProd) {
			// In the bundled file, codbar and name are stored in encrypted form; if decryption
			// throws, decodeCodBar returns null and that null is what gets inserted.
			prod.setCodBar(decodeCodBar(prod.getCodBar()));
			prod.setName(decodeCodBar(prod.getName()));
			// The description is not decrypted, and this line keeps it exactly as it was read.
			prod.setDescription(prod.getDescription());
			addTableProduct(prod, db);
		}
		// free memory and clear the list
		listProd.clear();

		// price
		listProd = ImportDatabaseFileTask.getAllPrices(basicDB);
		for (Product prod : listProd) {
			prod.setCodBar(decodeCodBar(prod.getCodBar()));
			// Only codbar needs decoding here, so that price rows carry the same keys as the
			// decoded product rows; price and market stay as read.
			prod.setPrice(prod.getPrice());
			prod.setMarket(prod.getMarket());
			addTablePrice(prod, db);
		}
		// free memory and clear the list
		listProd.clear();
		// Only the connection is closed, and the copied basicprod.db file stays in the databases
		// directory.
		basicDB.close();
	}

	// Table markets
	private void addTablePrice(Product prod, SQLiteDatabase db2) {
		// prices
		ContentValues values2 = new ContentValues();
		values2.put(PriceTable.COD_BAR, prod.getCodBar());
		values2.put(PriceTable.COD_MARKET, prod.getMarket());
		values2.put(PriceTable.PRICE, prod.getPrice());
		db2.insert(PriceTable.TABLE_MARKET, null, values2);
	}

	// Table products
	private void addTableProduct(Product prod, SQLiteDatabase db2) {
		// products
		ContentValues values1 = new ContentValues();
		values1.put(ProductTable.CODBAR, prod.getCodBar());
		values1.put(ProductTable.NAME, prod.getName());
		values1.put(ProductTable.DESCRIPTION, prod.getDescription());
		db2.insert(ProductTable.TABLE_PRODUCTS, null, values1);
	}

	/**
	 * Adding new product with its price in the default initial market
	 */
	private long addProduct(Product product, SQLiteDatabase db) {
		// products
		ContentValues values1 = new ContentValues();
		values1.put(ProductTable.CODBAR, product.getCodBar());
		values1.put(ProductTable.NAME, product.getName());
		values1.put(ProductTable.DESCRIPTION, product.getDescription());

		// Inserting Row
		db.insert(ProductTable.TABLE_PRODUCTS, null, values1);
		// prices
		ContentValues values2 = new ContentValues();
		values2.put(PriceTable.COD_BAR, product.getCodBar());
		// The market comes from ShoppingCartHelper's default rather than from the product itself.
		values2.put(PriceTable.COD_MARKET, ShoppingCartHelper.getDefaultInitMarket());
		values2.put(PriceTable.PRICE, product.getPrice());
		// This returns the row id of the price insert, or -1; the products insert result is not
		// checked, so an existing codbar still gets its price row added.
		return db.insert(PriceTable.TABLE_MARKET, null, values2);

	}

	/**
	 * Decrypts a value; returns null if decryption fails
	 */
	public static String decodeCodBar(String arg) {

		String newCodBar = null;
		try {
			// Any exception thrown by AESencrp.decrypt is printed and turns into a null return, so
			// callers must handle null.
			newCodBar = AESencrp.decrypt(arg);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newCodBar;

	}

	/**
	 * Each call overwrites basicprod.db with a fresh copy of the asset of the same name.
	 */
	public void copyDataBase() throws IOException {
		// Open your local db as the input stream
		InputStream myInput = callingCtx.getAssets().open(
				DB_NAME_BASIC);
		// Path to the just created empty db
		String outFileName = DB_PATH_BASIC + DB_NAME_BASIC;
		// Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);
		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// The loop stops when read returns -1 at end of stream, and it also stops on a return of
		// 0.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}
		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	/************** my own little tables ********************/
	public void deleteAllProduct() {
		SQLiteDatabase db = this.getWritableDatabase();
		String mkt = CatalogActivity.getCurrentMarket();
		// For a specific market, only that market's price rows are removed and the products rows
		// are kept. For "0" or null, both tables are emptied; for example, market "A" deletes the
		// markets rows whose codmarket is "A" and nothing else.
		if (mkt != null && !mkt.equals("0")) {
			db.delete(PriceTable.TABLE_MARKET,
					PriceTable.COD_MARKET + " = ? ", new String[] { mkt });
		} else if (mkt != null && mkt.equals("0")) {
			// Deleting all tables
			db.delete(PriceTable.TABLE_MARKET, null, null);
			db.delete(ProductTable.TABLE_PRODUCTS, null, null);
		} else if (mkt == null) {
			// Deleting all tables
			db.delete(PriceTable.TABLE_MARKET, null, null);
			db.delete(ProductTable.TABLE_PRODUCTS, null, null);
		}
		// The handle is closed here, so later methods must call getReadableDatabase or
		// getWritableDatabase again instead of relying on the db field.
		db.close();
	}

	/**
	 * This differs from the private overload only in taking the market from the product, and it
	 * returns the price row id or -1.
	 */
	public long addProduct(Product product) {
		SQLiteDatabase db = this.getWritableDatabase();

		// adding into the products table
		ContentValues values1 = new ContentValues();
		values1.put(ProductTable.CODBAR, product.getCodBar());
		values1.put(ProductTable.NAME, product.getName());
		values1.put(ProductTable.DESCRIPTION, product.getDescription());
		// Inserting Row
		db.insert(ProductTable.TABLE_PRODUCTS, null, values1);
		// adding into the markets table
		ContentValues values2 = new ContentValues();
		values2.put(PriceTable.COD_BAR, product.getCodBar());
		values2.put(PriceTable.COD_MARKET, product.getMarket());
		values2.put(PriceTable.PRICE, product.getPrice());
		return db.insert(PriceTable.TABLE_MARKET, null, values2);
	}

	/**
	 * First looks for the product's price in the requested market, then falls back to any market,
	 * and returns null when the product has no price row anywhere. For example, a codbar priced
	 * only in "B" but requested for "A" comes back with market "B" and B's price.
	 */
	public Product getProduct(String codProd, String market) {

		SQLiteDatabase db = this.getReadableDatabase();

		String selectQuery = "Select products.codbar, products.name, products.description, markets.price, markets.codmarket  "
				+ " from products,markets where " + "products.codbar = markets.codbar " + "and "
				+ "markets.codmarket = ? and products.codbar = ?";
		Cursor cursor = db.rawQuery(selectQuery, new String[] { market, codProd });

		Product prod = null;

		if (cursor != null && cursor.moveToFirst()) {
			prod = new Product(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getDouble(3),
					cursor.getString(4));
		} else {

			// the product has not been found with the current market then I
			// look for its price in a different market.
			selectQuery = "Select products.codbar, products.name, products.description, markets.price, markets.codmarket "
					+ "from products,markets where " + "products.codbar = markets.codbar " + "and "
					+ "products.codbar = ?";

			// The first cursor is closed before the variable is reassigned, because otherwise that
			// cursor would be left open.
			cursor.close();
			cursor = db.rawQuery(selectQuery, new String[] { codProd });

			// The fallback query has no ORDER BY, so when several markets price the product, the
			// row used is whichever one SQLite returns first.
			if (cursor != null && cursor.moveToFirst()) {
				prod = new Product(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getDouble(3),
						cursor.getString(4));
			}
		}
		cursor.close();

		return prod;
	}

	/**************************************************************************/
	/*
	 * Desde el market actual se listan todos los productos con sus precios
	 */

	public ArrayList<Product> getAllProducts(String codMarket) {
		ArrayList<Product> prodList = new ArrayList<Product>();

		// Select All Query

		String selectQuery;
		String[] selectionArgs;
		// A null codMarket throws NullPointerException here. Code "0" lists every price row sorted
		// by ascending price, so a product priced in two markets appears twice; any other code
		// lists that market's rows in no set order.
		if (codMarket.equals("0")) {
			selectQuery = "Select products.codbar, products.name, products.description, markets.price, markets.codmarket"
					+ " from products,markets where "
					+ "products.codbar = markets.codbar order by markets.price asc";
			selectionArgs = null;
		} else {
			selectQuery = "Select products.codbar, products.name, products.description, markets.price, markets.codmarket"
					+ " from products,markets where " + "products.codbar = markets.codbar " + "and "
					+ "markets.codmarket = ?";
			selectionArgs = new String[] { codMarket };
		}

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, selectionArgs);

		// looping through all rows and adding to list
		if (cursor.moveToPosition(0)) {
			do {
				Product prod = new Product();

				prod.setCodBar(cursor.getString(0));
				prod.setName(cursor.getString(1));
				prod.setDescription(cursor.getString(2));
				prod.setPrice(cursor.getDouble(3));
				prod.setMarket(cursor.getString(4));

				prodList.add(prod);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return prodList;
	}

	/*
	 * Updating table products and markets
	 */
	public int updateProduct(Product oldProd, Product newProd) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values1 = new ContentValues();
		values1.put(ProductTable.CODBAR, newProd.getCodBar());
		values1.put(ProductTable.NAME, newProd.getName());
		values1.put(ProductTable.DESCRIPTION, newProd.getDescription());
		// The rows are matched on the old codbar, so a changed codbar replaces it.
		int response = db.update(ProductTable.TABLE_PRODUCTS, values1, ProductTable.CODBAR + " = ?",
				new String[] { oldProd.getCodBar() });

		// A null market on oldProd throws NullPointerException here. If the market changed, a new
		// price row is inserted for the new market, the old market's row stays as it was, and
		// response keeps the products update count.
		if (!oldProd.getMarket().equals(newProd.getMarket())) {
			ContentValues values2 = new ContentValues();

			values2.put(PriceTable.COD_BAR, newProd.getCodBar());
			values2.put(PriceTable.COD_MARKET, newProd.getMarket());
			values2.put(PriceTable.PRICE, newProd.getPrice());
			db.insert(PriceTable.TABLE_MARKET, null, values2);

		} else {
			ContentValues values2 = new ContentValues();

			values2.put(PriceTable.COD_BAR, newProd.getCodBar());
			values2.put(PriceTable.COD_MARKET, newProd.getMarket());
			values2.put(PriceTable.PRICE, newProd.getPrice());

			// If the market is unchanged, the price row is matched on the old codbar and market
			// and rewritten with the new values, and response becomes the markets update count.
			response = db.update(PriceTable.TABLE_MARKET, values2, PriceTable.COD_BAR + " = ? AND "
					+ PriceTable.COD_MARKET + " = ? ", new String[] { oldProd.getCodBar(),
					oldProd.getMarket() });

		}
		return response;
	}

	// Deleting single product
	public void deleteProduct(Product product) {
		// The products row is not deleted, so getProduct's fallback can still find this product
		// through its prices in other markets.
		SQLiteDatabase db = this.getWritableDatabase();
		// delete just from the table that refer to the selected market,
		// to keep in market standby table
		db.delete(PriceTable.TABLE_MARKET, PriceTable.COD_BAR + " = ? AND " + PriceTable.COD_MARKET + " = ? ",
				new String[] { product.getCodBar(), product.getMarket() });
		db.close();
	}

	/******************************************************************************************/
	/*
	 * Getting products Count
	 */
	public int getProductsCount() {
		// The count is taken by fetching every products row and calling getCount, not by running
		// SQL count.
		String countQuery = "SELECT  * FROM " + ProductTable.TABLE_PRODUCTS;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();

		// return count
		return count;
	}

	/************************************************************************************************/
	/* HISTORY */
	/************************************************************************************************/

	void clearHistory() {
		// Only the products table is emptied, and price rows in markets keep their codbars.
		db = this.getWritableDatabase();
		db.delete(ProductTable.TABLE_PRODUCTS, null, null);
	}

	static Uri saveHistory(String history) {
		File bsRoot = new File(Environment.getExternalStorageDirectory(), "BarcodeScanner");
		File historyRoot = new File(bsRoot, "History");
		// If the directory is missing and cannot be created, the method logs a warning and returns
		// null without writing anything.
		if (!historyRoot.exists() && !historyRoot.mkdirs()) {
			Log.w("TAG", "Couldn't make dir " + historyRoot);
			return null;
		}
		// The millisecond timestamp gives each saved history its own file name.
		File historyFile = new File(historyRoot, "history-" + System.currentTimeMillis() + ".csv");
		OutputStreamWriter out = null;
		try {
			out = new OutputStreamWriter(new FileOutputStream(historyFile), Charset.forName("UTF-8"));
			out.write(history);
			// The Uri is built before the finally block closes the writer, and the close is what
			// flushes the text to the file.
			return Uri.parse("file://" + historyFile.getAbsolutePath());
		} catch (IOException ioe) {
			Log.w("TAG", "Couldn't access file " + historyFile + " due to " + ioe);
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ioe) {
					// do nothing
				}
			}
		}
	}

	/************************************************************************************/
	/* MY LIST */
	/************************************************************************************/

	// Saving shopping list
	public void saveMyList(ArrayList<MyProduct> myProdList) {
		// Saving replaces the list: every existing row is deleted before the new entries are
		// inserted.
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(ListTable.TABLE_LIST, null, null);

		ContentValues valuesList = new ContentValues();

		// A single ContentValues is reused, which is safe because all six columns are put again on
		// each pass; pos is never put, so it stays unset in the inserted rows.
		for (MyProduct mProd : myProdList) {
			valuesList.put(ListTable.CODMARKET, mProd.getMarket());
			valuesList.put(ListTable.CODBAR, mProd.getCodBar());
			valuesList.put(ListTable.NAME, mProd.getName());
			valuesList.put(ListTable.DESCRIPTION, mProd.getDescription());
			valuesList.put(ListTable.PRICE, mProd.getPrice());
			valuesList.put(ListTable.QUANTITY, mProd.getQuantity());
			// Inserting into the table
			db.insert(ListTable.TABLE_LIST, null, valuesList);
		}
	}

	// Getting current products in the My list table
	public ArrayList<MyProduct> getMyList() {
		// Columns are read by position, so this select list has to keep the order pos, codmarket,
		// codbar, name, description, price, quant.
		SQLiteDatabase db = this.getWritableDatabase();

		ArrayList<MyProduct> prodList = new ArrayList<MyProduct>();
		// Select All Query
		String selectQuery = "Select pos, codmarket, codbar, name, description, price, quant FROM " + ListTable.TABLE_LIST;

		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToPosition(0)) {
			do {
				MyProduct prod = new MyProduct();
				prod.setPos(cursor.getInt(0));
				prod.setMarket(cursor.getString(1));
				prod.setCodBar(cursor.getString(2));
				prod.setName(cursor.getString(3));
				prod.setDescription(cursor.getString(4));
				prod.setPrice(cursor.getDouble(5));
				prod.setQuantity(cursor.getInt(6));
				// Adding product to list
				prodList.add(prod);
			} while (cursor.moveToNext());
		}
		cursor.close();
		// return products
		return prodList;
	}

	public int getCountMyList() {
		int count = 0;
		String query = "SELECT count(*) FROM " + ListTable.TABLE_LIST;
		// Asks for the handle again, because deleteProduct and deleteAllProduct close it.
		db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		// count(*) always yields exactly one row, so moveToFirst succeeds even when the list table
		// is empty, giving 0.
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		} else
			count = cursor.getInt(0);
		cursor.close();
		
		return count;
	}

	// Deleting the whole list
	public void deleteMyList() {
		// Unlike deleteProduct and deleteAllProduct, this method leaves the database handle open.
		SQLiteDatabase db = this.getWritableDatabase();
		
		// Deleting all rows
		db.delete(ListTable.TABLE_LIST, null, null);
	

	}

}
