/*
 * Copies a database file over the app's product.db, either as an AsyncTask or directly through
 * importDatabase, and offers static readers that turn rows of the products and markets tables into
 * Product lists. The task takes its context and dialog from CatalogActivity when the task object
 * is built. onPreExecute shows the dialog, doInBackground does the copy and returns its outcome,
 * and onPostExecute closes the dialog and picks the toast from that Boolean. Each query helper
 * takes an open SQLiteDatabase from the caller and closes only its own cursor.
 */
package com.renrolio.database;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.renrolio.shoppingcartlite.CatalogActivity;
import com.renrolio.shoppingcartlite.Product;
import com.renrolio.shoppingcartlite.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * Background task that copies product.db from an "exportedDatabase" folder on external storage
 * onto the app's product.db, showing a progress dialog meanwhile and a toast for the outcome. The
 * String arguments are not read.
 */
public class ImportDatabaseFileTask extends AsyncTask<String, Void, Boolean> {

	/**
	 * Read once, at construction: getCatalogContext returns null until CatalogActivity.onCreate
	 * has stored an activity, and the dialog on the next line is built from this value.
	 */
	private Context myCtx = CatalogActivity.getCatalogContext();
	private final ProgressDialog dialog = new ProgressDialog(myCtx);
	/**
	 * Database name passed to getDatabasePath by both doInBackground and importDatabase; it also
	 * names the import file.
	 */
	public static String DB_FILEPATH = "product.db";
	
    @Override
    protected void onPreExecute() {
    	String messImportingDatabase = myCtx.getString(R.string.messImportingDatabase);
        this.dialog.setMessage(messImportingDatabase);
        this.dialog.show();
    }

    

	@Override
	protected Boolean doInBackground(final String... args) {

		File dbFile = myCtx.getDatabasePath(DB_FILEPATH);
		File exportDir = new File(Environment.getExternalStorageDirectory(), "exportedDatabase");
		// Creating the folder on first use leaves an empty exportedDatabase, so the copy below
		// fails and the task reports an error.
		if (!exportDir.exists()) {
			exportDir.mkdirs();
		}
		// The file to import keeps the database's name: exportedDatabase/product.db.
		File file = new File(exportDir, dbFile.getName());
		try {
			this.copyFile(file, dbFile);
			return true;
		} catch (IOException e) {
			// Any IOException, including one from a missing exportedDatabase/product.db, ends as
			// the error toast.
			return false;
		}
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		// onPostExecute runs on the UI thread; the isShowing check skips dismissing a dialog that
		// is no longer shown.
		if (this.dialog.isShowing()) {
			this.dialog.dismiss();
		}
		if (success) {
			String message = myCtx.getString(R.string.toastImportCatalogSuccessful);
			Toast.makeText(myCtx, message, Toast.LENGTH_SHORT).show();
		} else {
			String message = myCtx.getString(R.string.toastImportCatalogError);
			Toast.makeText(myCtx, message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Overwrites dst with src through one transferTo call from offset 0 to the source size. The
	 * input is opened before the try, so if src can't be opened nothing needs closing; if dst
	 * can't be opened, the finally still closes the input.
	 */
	void copyFile(File src, File dst) throws IOException {
		FileChannel inChannel = new FileInputStream(src).getChannel();
		FileChannel outChannel = null;
		try {
			outChannel = new FileOutputStream(dst).getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} finally {
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();
		}
	}
	
	@SuppressWarnings("resource")
	public boolean importDatabase(String dbPath) throws IOException {
		File newDb = new File(dbPath);
		File oldDb = myCtx.getDatabasePath(DB_FILEPATH);
		if (newDb.exists()) {
		    copyFile(new FileInputStream(newDb), new FileOutputStream(oldDb));
		    return true;
		}
		return false;
	    }

   public static void copyFile(FileInputStream fromFile, FileOutputStream toFile) throws IOException {
		   FileChannel fromChannel = null;
		   FileChannel toChannel = null;
		   try {
		       fromChannel = fromFile.getChannel();
		       toChannel = toFile.getChannel();
		       fromChannel.transferTo(0, fromChannel.size(), toChannel);
		   } finally {
		       // Nested finally blocks close the destination channel even if closing the source
		       // channel throws.
		       try {
		           if (fromChannel != null) {
		               fromChannel.close();
		           }
		       } finally {
		           if (toChannel != null) {
		               toChannel.close();
		           }
		       }
		   }
   }
   
	/**
	 * Maps each products row by column position, 0 to 3, into bar code, name, description and
	 * price, so the table's column order must match. An empty table gives an empty list, because
	 * moveToPosition(0) returns false and the loop never runs.
	 */
	public static ArrayList<Product> getAllOldProducts(SQLiteDatabase db) {
		ArrayList<Product> productList = new ArrayList<Product>();
		String selectQuery = "SELECT  * FROM products";

		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToPosition(0)) {
			do {
				Product product = new Product();
				product.setCodBar(cursor.getString(0));
				product.setName(cursor.getString(1));
				product.setDescription(cursor.getString(2));
				product.setPrice(cursor.getDouble(3));
				productList.add(product);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return productList;
	}
	
	/**
	 * Same mapping as getAllOldProducts but reads only the first three columns, leaving price
	 * unset.
	 */
	public static ArrayList<Product> getAllProducts(SQLiteDatabase db) {
		ArrayList<Product> productList = new ArrayList<Product>();
		String selectQuery = "SELECT  * FROM products";

		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToPosition(0)) {
			do {
				Product product = new Product();
				product.setCodBar(cursor.getString(0));
				product.setName(cursor.getString(1));
				product.setDescription(cursor.getString(2));
				productList.add(product);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return productList;
	}
	
	/**
	 * Reads the markets table by position: column 0 as bar code, 1 as market, 2 as price.
	 */
	public static ArrayList<Product> getAllPrices(SQLiteDatabase db) {
		ArrayList<Product> productList = new ArrayList<Product>();
		String selectQuery = "SELECT  * FROM markets";

		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToPosition(0)) {
			do {
				Product product = new Product();
				product.setCodBar(cursor.getString(0));
				product.setMarket(cursor.getString(1));
				product.setPrice(cursor.getDouble(2));
				productList.add(product);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return productList;
	}
	
	public static ArrayList<Product> getAllProductsFormat(SQLiteDatabase dbBasic) {
		ArrayList<Product> productList = new ArrayList<Product>();

		// The WHERE clause acts as an inner join: a product with no markets row is left out, and a
		// product listed in three markets yields three Product objects, each with its own market
		// and price.
		String selectQuery =  "Select products.codbar, products.name, products.description, markets.price, markets.codmarket from products,markets where products.codbar = markets.codbar ";

		Cursor cursor = dbBasic.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToPosition(0)) {
			do {
				Product product = new Product();
				product.setCodBar(cursor.getString(0)); 
				product.setName(cursor.getString(1));
				product.setDescription(cursor.getString(2));
				product.setPrice(cursor.getDouble(3));
				product.setMarket(cursor.getString(4));
				productList.add(product);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return productList;
	}
	
}
