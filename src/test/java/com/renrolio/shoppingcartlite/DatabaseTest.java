/*
 * Exercises DataBaseHelper together with the export and import tasks. Export writes a copy of the
 * catalogue under the external storage's exportedDatabase folder with bar codes and names
 * encrypted, and the tests read that copy back through decodeCodBar. Import copies a product.db
 * from that folder over the catalogue. Each task is run with execute().get() so that its result is
 * known, and idle then delivers the toast it posts.
 */
package com.renrolio.shoppingcartlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.renrolio.database.DataBaseHelper;
import com.renrolio.database.ExportDatabaseFileTask;
import com.renrolio.database.ImportDatabaseFileTask;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DatabaseTest extends AppTestSupport {

	/**
	 * The path of a file in the export folder.
	 */
	private static File exported(String name) {
		return new File(new File(Environment.getExternalStorageDirectory(), "exportedDatabase"), name);
	}

	@Test
	public void firstStartSeedsTheDecryptedCatalogue() {
		startCart();
		DataBaseHelper db = new DataBaseHelper(RuntimeEnvironment.getApplication());
		List<String> names = new ArrayList<String>();
		for (Product p : db.getAllProducts("1")) {
			names.add(p.getName());
		}
		assertEquals(6, names.size());
		assertEquals(true, names.contains("Rice 1 kg"));
		Product milk = db.getProduct("7501000000017", "2");
		assertEquals("Milk 1 l", milk.getName());
		assertEquals("5", milk.getDescription());
		assertEquals(0.89, milk.getPrice(), 0);
		assertEquals(2.5, db.getProduct("2000001", "1").getPrice(), 0);
	}

	@Test
	public void exportWritesTheCatalogueEncrypted() throws Exception {
		start(CatalogActivity.class, null);
		ExportDatabaseFileTask export = new ExportDatabaseFileTask();
		assertTrue(export.execute().get());
		idle();
		assertEquals("Catalogue exported", toast());

		// The exported copy is opened read-only and closed at the end.
		SQLiteDatabase exported = SQLiteDatabase.openDatabase(
				exported("file_exported.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		List<String> names = new ArrayList<String>();
		for (Product p : ImportDatabaseFileTask.getAllProducts(exported)) {
			// Names are stored encrypted as well, so they also pass through decodeCodBar.
			names.add(DataBaseHelper.decodeCodBar(p.getName()));
		}
		assertEquals(7, names.size());
		assertTrue(names.contains("Milk 1 l"));
		List<String> pricedCodes = new ArrayList<String>();
		for (Product p : ImportDatabaseFileTask.getAllProductsFormat(exported)) {
			pricedCodes.add(DataBaseHelper.decodeCodBar(p.getCodBar()));
		}
		// 7 products, but 10 priced rows, because a product can have a price in more than one
		// market.
		assertEquals(10, pricedCodes.size());
		assertTrue(pricedCodes.contains("2000001"));
		exported.close();
	}

	@Test
	public void exportFailsWithItsToastWhenProductDbCannotBeCopied() throws Exception {
		Context ctx = start(CatalogActivity.class, null).get();
		// Without product.db there is nothing to copy, so export returns false and shows its
		// failure toast.
		assertTrue(ctx.deleteDatabase("product.db"));
		assertFalse(new ExportDatabaseFileTask().execute().get());
		idle();
		assertEquals("The catalogue could not be exported", toast());
	}

	@Test
	public void importTaskCopiesTheExportedProductDbOntoTheCatalogue() throws Exception {
		Context ctx = start(CatalogActivity.class, null).get();
		File copy = exported("product.db");
		// The copy of product.db in the export folder is what the import task reads; mkdirs
		// returning true shows that the folder is new.
		assertTrue(copy.getParentFile().mkdirs());
		Files.copy(ctx.getDatabasePath("product.db").toPath(), copy.toPath());

		// the catalogue, opened on all markets, is emptied; importing the copy brings it back
		new DataBaseHelper(ctx).deleteAllProduct();
		assertEquals(0, new DataBaseHelper(ctx).getProductsCount());
		assertTrue(new ImportDatabaseFileTask().execute().get());
		idle();
		assertEquals("Database imported", toast());
		assertEquals("Milk 1 l", new DataBaseHelper(ctx).getProduct("7501000000017", "1").getName());

		new DataBaseHelper(ctx).deleteAllProduct();
		// importDatabase also works with an explicit path, and it returns false for a file that
		// does not exist.
		assertTrue(new ImportDatabaseFileTask().importDatabase(copy.getPath()));
		assertEquals("Milk 1 l", new DataBaseHelper(ctx).getProduct("7501000000017", "1").getName());
		assertFalse(new ImportDatabaseFileTask().importDatabase(exported("none.db").getPath()));
	}

	@Test
	public void importTaskShowsTheErrorToastWhenThereIsNoFileToImport() throws Exception {
		Context ctx = start(CatalogActivity.class, null).get();
		// With no file to import, the task fails and the 7 products stay in place.
		assertFalse(new ImportDatabaseFileTask().execute().get());
		idle();
		assertEquals("The database could not be imported", toast());
		assertEquals(7, new DataBaseHelper(ctx).getProductsCount());
	}

	@Test
	public void theHelperStillCountsTheSavedListAfterItDeletesProducts() {
		DataBaseHelper db = new DataBaseHelper(RuntimeEnvironment.getApplication());
		MyProduct saved = new MyProduct();
		saved.setCodBar("7501000000017");
		db.saveMyList(new ArrayList<MyProduct>(Arrays.asList(saved)));
		// The saved list is kept apart from the products, so deleting one product or all of them
		// leaves its count at 1.
		db.deleteProduct(db.getProduct("7501000000017", "2"));
		assertEquals(1, db.getCountMyList());
		db.deleteAllProduct();
		assertEquals(1, db.getCountMyList());
	}

	@Test
	public void modifyingAProductMayChangeItsBarCode() {
		DataBaseHelper db = new DataBaseHelper(RuntimeEnvironment.getApplication());
		Product milk = db.getProduct("7501000000017", "2");
		// The old product is matched and replaced by the new one, so milk then exists only under
		// the new code.
		db.updateProduct(milk, new Product("7501000000099", "Milk 2 l", "5", 1.59, "2"));
		Product changed = db.getProduct("7501000000099", "2");
		assertEquals("Milk 2 l", changed.getName());
		assertEquals(1.59, changed.getPrice(), 0);
		assertEquals(null, db.getProduct("7501000000017", "2"));
	}
}
