/*
 * Checks the catalogue screen as it is opened from the cart's catalogue button: the market and
 * category spinners, the search box, selection into the cart, deletion and price comparison. The
 * adapter filters off the main thread, so each spinner or search change is followed by settle
 * before any rows are read. Rows are compared as "name market" strings, which keeps the asserts
 * short and shows in which market each row sits.
 */
package com.renrolio.shoppingcartlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Adapter;
import android.widget.Spinner;

import com.renrolio.database.DataBaseHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class CatalogTest extends AppTestSupport {

	/**
	 * Opens the catalogue from the cart and checks that the button's intent targets the catalogue
	 * screen.
	 */
	private static Activity openCatalog() {
		Activity cart = startCart().get();
		cart.findViewById(R.id.ButtonViewCatalog).performClick();
		Intent catalog = shadowOf(cart).getNextStartedActivity();
		assertEquals(CatalogActivity.class.getName(), catalog.getComponent().getClassName());
		return start(CatalogActivity.class, catalog).get();
	}

	private static void choose(Activity catalog, int spinner, int position) {
		((Spinner) catalog.findViewById(spinner)).setSelection(position);
		// Spinner selection refilters the list, so the new rows are only ready after settling.
		settle();
	}

	private static void type(Activity catalog, String search) {
		((EditText) catalog.findViewById(R.id.Search_box)).setText(search);
		settle();
	}

	/** The adapter filters on a worker thread and publishes on the main looper. */
	private static void settle() {
		// Ten rounds of idling with a 20 ms pause give the worker thread about 200 ms to finish,
		// and the final idle publishes its result.
		for (int i = 0; i < 10; i++) {
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		idle();
	}

	/** Rows shown, as "name market". */
	private static List<String> rows(Activity catalog) {
		Adapter list = list(catalog, R.id.ListViewCatalogLocal).getAdapter();
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			Product p = (Product) list.getItem(i);
			shown.add(p.getName() + " " + p.getMarket());
		}
		return shown;
	}

	private static void tap(Activity catalog, String nameAndMarket) {
		// The label must be among the shown rows; the returned index is used as both position and
		// id.
		int position = rows(catalog).indexOf(nameAndMarket);
		list(catalog, R.id.ListViewCatalogLocal).performItemClick(null, position, position);
	}

	/**
	 * Accepts the latest dialog and waits for the list to refilter after the change.
	 */
	private static void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	private static DataBaseHelper db() {
		return new DataBaseHelper(RuntimeEnvironment.getApplication());
	}

	@Test
	public void listsEveryMarketCheapestFirstOrTheChosenMarket() {
		Activity catalog = openCatalog();
		List<String> all = rows(catalog);
		assertEquals(10, all.size());
		assertEquals("Milk 1 l 2", all.get(0));
		assertEquals("Apples 1", all.get(9));
		choose(catalog, R.id.spinnerMarketCatalog, 2);
		assertEquals(3, rows(catalog).size());
		assertTrue(rows(catalog).contains("Toothpaste 2"));
	}

	@Test
	public void searchIgnoresCaseAndFiltersTogetherWithTheCategory() {
		startCart();
		db().addProduct(new Product("999", "salt", "", 0.5, "1"));
		Activity catalog = openCatalog();
		// "Juice" also matches names written in lower case, which shows that the search ignores
		// case.
		type(catalog, "Juice");
		assertEquals(2, rows(catalog).size());
		type(catalog, "");
		// Category 5 alone gives the two milk rows; a search is combined with it, so "rice" finds
		// nothing there until category 1 is chosen.
		choose(catalog, R.id.spinnerFilterCategoryCat, 5);
		assertEquals(2, rows(catalog).size());
		assertTrue(rows(catalog).contains("Milk 1 l 1"));
		type(catalog, "milk");
		assertEquals(2, rows(catalog).size());
		type(catalog, "rice");
		assertEquals(0, rows(catalog).size());
		choose(catalog, R.id.spinnerFilterCategoryCat, 1);
		assertEquals("[Rice 1 kg 1]", rows(catalog).toString());
		type(catalog, "");
		// With the search cleared, category 1 shows salt ahead of rice.
		assertEquals("[salt 1, Rice 1 kg 1]", rows(catalog).toString());
	}

	@Test
	public void selectedRowsGoToTheCartOncePerMarket() {
		Activity catalog = openCatalog();
		tap(catalog, "Rice 1 kg 1");
		tap(catalog, "Milk 1 l 1");
		catalog.findViewById(R.id.BtnAddCartList).performClick();
		assertTrue(catalog.isFinishing());
		assertEquals(ShoppingCartActivity.class.getName(),
				shadowOf(catalog).getNextStartedActivity().getComponent().getClassName());
		assertEquals(2, ShoppingCartHelper.getCatalog(null).size());
		assertEquals(1, ShoppingCartHelper.getProductQuantity(ShoppingCartHelper.getCatalog(null).get(0)));

		catalog = openCatalog();
		tap(catalog, "Rice 1 kg 1");
		// Rice of market 1 is refused because it is already in the cart, while milk of market 2
		// counts as another product, so the cart grows to 3 rows.
		tap(catalog, "Milk 1 l 2");
		catalog.findViewById(R.id.BtnAddCartList).performClick();
		assertEquals("The product is already in the cart", toast());
		assertEquals(3, ShoppingCartHelper.getCatalog(null).size());
	}

	@Test
	public void deleteSelectedKeepsWhatIsInTheCart() {
		// Milk goes into the cart first, so deleting it from the catalogue is refused.
		scan(startCart(), R.id.ButtonCheckOut, CartTest.MILK);
		Activity catalog = openCatalog();
		choose(catalog, R.id.spinnerMarketCatalog, 1);
		tap(catalog, "Milk 1 l 1");
		tap(catalog, "White bread 1");
		catalog.findViewById(R.id.BtnRemoveCartList).performClick();
		confirm();
		// Of the two selected rows only bread is deleted, so market 1 falls from 6 rows to 5.
		assertEquals("A selected product is in the cart and was kept", toast());
		assertEquals(5, rows(catalog).size());
		assertNull(db().getProduct(CartTest.BREAD, "1"));
		assertEquals("1", db().getProduct(CartTest.MILK, "1").getMarket());
	}

	@Test
	public void deleteCatalogueEmptiesTheCurrentMarketOrAll() {
		Activity catalog = openCatalog();
		choose(catalog, R.id.spinnerMarketCatalog, 2);
		shadowOf(catalog).clickMenuItem(R.id.menu_delete_catalog);
		confirm();
		assertEquals(0, rows(catalog).size());
		assertEquals(6, db().getAllProducts("1").size());
		choose(catalog, R.id.spinnerMarketCatalog, 0);
		shadowOf(catalog).clickMenuItem(R.id.menu_delete_catalog);
		confirm();
		assertEquals(0, db().getAllProducts("0").size());
		assertEquals(0, db().getProductsCount());
	}

	@Test
	public void compareShowsEveryMarketsPriceOfTheTappedProduct() {
		Activity catalog = openCatalog();
		catalog.findViewById(R.id.ButtonPriceCompare).performClick();
		// With no row tapped, compare opens a dialog titled Compare prices.
		assertEquals("Compare prices", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		choose(catalog, R.id.spinnerMarketCatalog, 1);
		tap(catalog, "Orange juice 1 l 1");
		catalog.findViewById(R.id.ButtonPriceCompare).performClick();
		settle();
		// After orange juice of market 1 is tapped, compare lists that product in each market that
		// prices it.
		assertEquals("[Orange juice 1 l 1, Orange juice 1 l 2]", rows(catalog).toString());
	}

	@Test
	public void importAndExportKeepTheFullVersionGate() {
		Activity catalog = openCatalog();
		shadowOf(catalog).clickMenuItem(R.id.menu_import_catalog);
		assertEquals("Only in the full version", toast());
		shadowOf(catalog).clickMenuItem(R.id.menu_export_catalog);
		assertEquals("Only in the full version", toast());
	}
}
