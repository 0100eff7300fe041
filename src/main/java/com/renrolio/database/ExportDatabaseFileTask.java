package com.renrolio.database;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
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
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.List;

// AsyncTask encapsulating the export of the DB to external storage
public class ExportDatabaseFileTask extends AsyncTask<String, Void, Boolean> {

	/**
	 * Reads the context from CatalogActivity when the task is built, so the dialog and toasts use
	 * that screen.
	 */
	private Context myCtx = null;
	private final ProgressDialog dialog;

	public ExportDatabaseFileTask() {
		myCtx = CatalogActivity.getCatalogContext();
		dialog = new ProgressDialog(myCtx);
	}

	@Override
	protected void onPreExecute() {
		this.dialog.setMessage("Exporting database...");
		this.dialog.show();
	}

	@Override
	@SuppressLint("NewApi")
	protected Boolean doInBackground(final String... args) {
		// Copy of the internal database that gets encoded before exporting
		String encodedDBpath = myCtx.getDatabasePath("encoded.db").getPath();
		// Name of the exported database file
		String fileName = "file_exported.db";

		// Encode codbar and name of products to exported it
		// Copy default db in a external db for manipulates from there
		
		try {
			// The export works on encoded.db, a copy of product.db, so the live database is never
			// altered. A failed copy ends the export as failed.
			copyDataBase();
		} catch (IOException e1) {

			e1.printStackTrace();
			return false;
		}

		SQLiteDatabase basicDB = SQLiteDatabase.openDatabase(encodedDBpath, null, 0);
		// Table products
		List<Product> listProd = ImportDatabaseFileTask.getAllProducts(basicDB);
		// clear before exported it.
		basicDB.delete(DataBaseHelper.ProductTable.TABLE_PRODUCTS, null, null);
		ContentValues values1;
		for (Product prod : listProd) {
			values1 = new ContentValues();
			// Only codbar and name are encrypted, which mirrors the decryption done on import.
			// Description, market code and price stay plain. A value that fails to encrypt is
			// stored as null.
			values1.put(DataBaseHelper.ProductTable.CODBAR, encodeCodBar(prod.getCodBar()));
			values1.put(DataBaseHelper.ProductTable.NAME, encodeCodBar(prod.getName()));
			values1.put(DataBaseHelper.ProductTable.DESCRIPTION, prod.getDescription());
			basicDB.insert(DataBaseHelper.ProductTable.TABLE_PRODUCTS, null, values1);

		}
		// free memory and clear the list
		listProd.clear();

		// Table markets
		listProd = ImportDatabaseFileTask.getAllPrices(basicDB);
		basicDB.delete(DataBaseHelper.PriceTable.TABLE_MARKET, null, null);
		ContentValues values;
		for (Product prod : listProd) {
			values = new ContentValues();
			// codbar is encrypted here as well, so that price rows still join with the encrypted
			// products rows.
			values.put(DataBaseHelper.PriceTable.COD_BAR, encodeCodBar(prod.getCodBar()));
			values.put(DataBaseHelper.PriceTable.COD_MARKET, prod.getMarket());
			values.put(DataBaseHelper.PriceTable.PRICE, prod.getPrice());
			basicDB.insert(DataBaseHelper.PriceTable.TABLE_MARKET, null, values);

		}
		// The connection is closed before the file is copied so that every write is already in the
		// file.
		basicDB.close();
		// free memory and clear the list
		listProd.clear();

		File dbFile = new File(encodedDBpath);

		File exportDir = new File(Environment.getExternalStorageDirectory(), "exportedDatabase");
		if (!exportDir.exists()) {
			exportDir.mkdirs();
		}
		File file = new File(exportDir, fileName);

		try {
			// createNewFile does nothing if the file exists. FileOutputStream in copyFile then
			// truncates it, so each export replaces file_exported.db.
			file.createNewFile();
			copyFile(dbFile, file);
			// Success means only that the final copy to external storage completed.
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	// Close the progress dialog and tell the user the result of the export
	@Override
	protected void onPostExecute(final Boolean success) {
		if (this.dialog.isShowing()) {
			this.dialog.dismiss();
		}

		if (success) {
			String okString = myCtx.getString(R.string.toastExportCatalogSuccessful);
			Toast.makeText(myCtx, okString, Toast.LENGTH_SHORT).show();

		}

		// Export failed
		if (!success) {
			String notOkString = myCtx.getString(R.string.toastExportCatalogError);
			Toast.makeText(myCtx, notOkString, Toast.LENGTH_SHORT).show();
		}
	}

	// Methods to export a file from one source to another
	// ----------------------------------------------------------
	void copyFile(File src, File dst) throws IOException {
		FileChannel inChannel = new FileInputStream(src).getChannel();
		FileChannel outChannel = null;
		try {
			outChannel = new FileOutputStream(dst).getChannel();
			// Copies the source from offset 0 through its size as measured when the call starts.
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} finally {
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();
		}
	}

	// Encrypts a value; returns null if encryption fails
	// -------------------------------------------
	public static String encodeCodBar(String arg) {

		String newCodBar = null;
		try {
			newCodBar = AESencrp.encrypt(arg);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newCodBar;
	}

	// Copy the default database in other for write in it what is necessary
	// to enable cryptography
	public void copyDataBase() throws IOException {
		//Paths to the original database and the auxiliary one that gets encoded
		String dataBasePath = myCtx.getDatabasePath("product.db").getPath();
	    String encodedDBpath = myCtx.getDatabasePath("encoded.db").getPath();
		// Open your local db as the input stream
		InputStream myInput = new FileInputStream(dataBasePath);

		// Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(encodedDBpath);
		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}
		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

}
