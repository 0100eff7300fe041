/*
 * Drives the cart screen the way a user does. Each scan presses the scan button and hands a code
 * back to the screen. The asserts then read the static cart through ShoppingCartHelper and the
 * subtotal text on the screen. The seeded catalogue prices milk at 0.95 and white bread at 1.20 in
 * market 1, the market each test starts in, so every subtotal here is a sum of these. Saving and
 * restoring across starts are checked by calling newProcess, which clears the static cart, before
 * starting the cart again, so only what the database kept can come back.
 */
package com.renrolio.shoppingcartlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

public class CartTest extends AppTestSupport {

	/**
	 * Bar codes of two seeded products; the other screen tests reuse them.
	 */
	static final String MILK = "7501000000017", BREAD = "7501000000024";

	@Test
	public void launcherOpensTheCartWithItsSubtotal() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		// The manifest's launcher entry must resolve to the cart screen.
		assertEquals(ShoppingCartActivity.class.getName(), launch.getComponent().getClassName());

		Activity cart = start(ShoppingCartActivity.class, launch).get();
		// An empty cart shows a zero subtotal with two decimals.
		assertEquals("Subtotal: $ 0.00", text(cart, R.id.TextViewSubtotal));
		assertNotNull(list(cart, R.id.ListViewCatalog).getAdapter());
	}

	@Test
	public void scannedProductGoesOnTopWithQuantityOne() {
		ActivityController<ShoppingCartActivity> cart = startCart();
		// Bread is scanned first and milk second; the newest product takes row 0, so milk ends up
		// above bread.
		scan(cart, R.id.ButtonCheckOut, BREAD);
		scan(cart, R.id.ButtonCheckOut, MILK);

		List<Product> rows = ShoppingCartHelper.getCatalog(null);
		assertEquals("Milk 1 l", rows.get(0).getName());
		assertEquals("White bread", rows.get(1).getName());
		assertEquals(1, ShoppingCartHelper.getProductQuantity(rows.get(0)));
		// 0.95 for milk plus 1.20 for bread gives 2.15.
		assertEquals("Subtotal: $ 2.15", text(cart.get(), R.id.TextViewSubtotal));
	}

	@Test
	public void weighedLabelIsPricedFromItsDigitsAndMayComeTwice() {
		ActivityController<ShoppingCartActivity> cart = startCart();
		// As the asserts show, this label resolves to the seeded Apples by its first seven digits,
		// and the price 12.34 comes from the rest of the label.
		scan(cart, R.id.ButtonCheckOut, "2000001012345");
		// A second identical label is accepted, unlike a second scan of a fixed-price code, so
		// there are two rows: 2 × 12.34 = 24.68.
		scan(cart, R.id.ButtonCheckOut, "2000001012345");

		List<Product> rows = ShoppingCartHelper.getCatalog(null);
		assertEquals(2, rows.size());
		assertEquals("Apples", rows.get(0).getName());
		assertEquals(12.34, rows.get(0).getPrice(), 0);
		assertEquals("Subtotal: $ 24.68", text(cart.get(), R.id.TextViewSubtotal));
	}

	@Test
	public void refusedScansShowTheirToast() {
		ActivityController<ShoppingCartActivity> cart = startCart();
		// A code made of letters is refused with its toast.
		scan(cart, R.id.ButtonCheckOut, "abc");
		assertEquals("Not a valid bar code", toast());
		scan(cart, R.id.ButtonCheckOut, MILK);
		// Scanning milk a second time is refused with a toast, and the cart keeps a single row.
		scan(cart, R.id.ButtonCheckOut, MILK);
		assertEquals("The product is already in the cart", toast());
		assertEquals(1, ShoppingCartHelper.getCatalog(null).size());
	}

	@Test
	public void unknownCodeOpensTheProductForm() {
		ActivityController<ShoppingCartActivity> cart = startCart();
		scan(cart, R.id.ButtonCheckOut, "123456");
		// The code is not in the catalogue, so the scan opens the new-product form, which carries
		// the code as CODE_BAR.
		Intent form = shadowOf(cart.get()).getNextStartedActivity();
		assertEquals(NewProductActivity.class.getName(), form.getComponent().getClassName());
		assertEquals("123456", form.getStringExtra("CODE_BAR"));
	}

	@Test
	public void tickedRowsAreStruckAndRemoved() {
		ActivityController<ShoppingCartActivity> cart = startCart();
		scan(cart, R.id.ButtonCheckOut, BREAD);
		scan(cart, R.id.ButtonCheckOut, MILK);
		// Row 0 holds milk; ticking its box strikes through its title.
		View milkRow = row(cart.get(), 0);
		milkRow.findViewById(R.id.CheckBoxSelected).performClick();
		TextView title = milkRow.findViewById(R.id.TextViewItem);
		assertTrue((title.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

		// Removing drops the ticked milk, which leaves bread's 1.20 as the subtotal; milk can then
		// be scanned in again.
		cart.get().findViewById(R.id.ButtonRemoveFromCart).performClick();
		assertEquals(1, ShoppingCartHelper.getCatalog(null).size());
		assertEquals("Subtotal: $ 1.20", text(cart.get(), R.id.TextViewSubtotal));
		scan(cart, R.id.ButtonCheckOut, MILK);
		assertEquals(2, ShoppingCartHelper.getCatalog(null).size());
	}

	@Test
	public void newCartEmptiesTheCartAfterConfirmingAndForTheNextStart() {
		ActivityController<ShoppingCartActivity> cart = startCart();
		scan(cart, R.id.ButtonCheckOut, BREAD);
		// leaving for the second scan saves the list with the bread in it
		scan(cart, R.id.ButtonCheckOut, MILK);
		// New cart asks first, and only the positive button empties the cart and the subtotal.
		shadowOf(cart.get()).clickMenuItem(R.id.menu_new_cart);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, ShoppingCartHelper.getCatalog(null).size());
		assertEquals("Subtotal: $ 0.00", text(cart.get(), R.id.TextViewSubtotal));

		shadowOf(cart.get()).clickMenuItem(R.id.menu_exit);
		// A fresh start after exiting shows an empty list, so the new cart also cleared the saved
		// list and not only the cart in memory.
		newProcess();
		startCart();
		assertEquals(0, ShoppingCartHelper.getCatalog(null).size());
	}

	@Test
	public void exitSavesTheListAndTheNextStartRestoresItInOrder() {
		ActivityController<ShoppingCartActivity> cart = startCart();
		scan(cart, R.id.ButtonCheckOut, BREAD);
		scan(cart, R.id.ButtonCheckOut, MILK);
		// Row 1 is bread; its quantity of 3 must survive the restart.
		ShoppingCartHelper.setQuantity(ShoppingCartHelper.getCatalog(null).get(1), 3);
		// Exit finishes the screen; the restore below shows that the list was saved on the way
		// out.
		shadowOf(cart.get()).clickMenuItem(R.id.menu_exit);
		assertTrue(cart.get().isFinishing());

		newProcess();
		Activity next = startCart().get();
		List<Product> rows = ShoppingCartHelper.getCatalog(null);
		assertEquals("Milk 1 l", rows.get(0).getName());
		assertEquals("White bread", rows.get(1).getName());
		assertEquals(3, ShoppingCartHelper.getProductQuantity(rows.get(1)));
		// 0.95 + 3 × 1.20 = 4.55, and milk keeps row 0 as it had before.
		assertEquals("Subtotal: $ 4.55", text(next, R.id.TextViewSubtotal));
	}

	@Test
	public void detailsShowTheProductAndSetItsQuantity() {
		ActivityController<ShoppingCartActivity> cart = startCart();
		scan(cart, R.id.ButtonCheckOut, MILK);
		Activity details = openDetails(cart.get(), 0);
		// Details show milk's category name for its description, together with its price and its
		// market name.
		assertEquals("Milk 1 l", text(details, R.id.TextViewProductTitle));
		assertEquals("Dairy", text(details, R.id.TextViewProductDetails));
		assertEquals("$ 0.95", text(details, R.id.TextViewProductPrice));
		assertEquals("Market 1", text(details, R.id.TextViewProductMarket));
		assertEquals("Currently in the cart: 1", text(details, R.id.textViewCurrentlyInCart));

		// Two increments and one decrement leave the 2 that Add to cart stores, and the details
		// screen then starts the cart screen.
		details.findViewById(R.id.ButtonAddQuantity).performClick();
		details.findViewById(R.id.ButtonAddQuantity).performClick();
		details.findViewById(R.id.ButtonRestQuantity).performClick();
		details.findViewById(R.id.ButtonAddToCart).performClick();
		assertEquals(2, ShoppingCartHelper.getProductQuantity(ShoppingCartHelper.getCatalog(null).get(0)));
		assertEquals(ShoppingCartActivity.class.getName(),
				shadowOf(details).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void detailsRefuseAQuantityThatIsNotAPositiveNumber() {
		ActivityController<ShoppingCartActivity> cart = startCart();
		scan(cart, R.id.ButtonCheckOut, MILK);
		Activity details = openDetails(cart.get(), 0);
		EditText quantity = details.findViewById(R.id.editTextQuantity);
		quantity.setText("two");
		// Each of the three refusals leaves the cart quantity at 1: text that is not a number, a
		// negative number, and an increment on an empty field.
		details.findViewById(R.id.ButtonAddToCart).performClick();
		assertEquals("The quantity must be a number", toast());
		quantity.setText("-2");
		details.findViewById(R.id.ButtonAddToCart).performClick();
		assertEquals("The quantity cannot be negative", toast());
		quantity.setText("");
		details.findViewById(R.id.ButtonAddQuantity).performClick();
		assertEquals("The quantity must be a number", toast());
		assertEquals(1, ShoppingCartHelper.getProductQuantity(ShoppingCartHelper.getCatalog(null).get(0)));
	}

	@Test
	public void detailsOfAProductWithNoMarketShowOther() {
		// PRODUCT_SERVER carries the product as code, name, description, price and market; an
		// empty market is shown as Other.
		Intent server = new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class)
				.putExtra("PRODUCT_SERVER", new String[] { "123", "Tea", "2", "2.5", "" });
		assertEquals("Other", text(start(ProductDetailsActivity.class, server).get(), R.id.TextViewProductMarket));
	}

	@Test
	public void cartListHoldsTheProductsInTheCart() {
		Product tea = new Product("123", "Tea", "2", 2.5, "1");
		// Setting a quantity on a product puts it in the cart list.
		ShoppingCartHelper.setQuantity(tea, 2);
		assertEquals(Arrays.asList(tea), ShoppingCartHelper.getCartList());
	}

	@Test
	public void weighedCatalogueProductTakesItsPriceFromAScannedLabel() {
		startCart();
		// Apples is the last row of the all-markets catalogue; selecting it and adding puts it in
		// the cart.
		Activity catalog = start(CatalogActivity.class, null).get();
		ListView products = list(catalog, R.id.ListViewCatalogLocal);
		int apples = products.getCount() - 1;
		assertEquals("Apples", ((Product) products.getItemAtPosition(apples)).getName());
		products.performItemClick(null, apples, apples);
		catalog.findViewById(R.id.BtnAddCartList).performClick();

		ActivityController<ShoppingCartActivity> cart = startCart();
		// A new cart screen shows the apples at row 0, and their details turn the add button into
		// a label scan.
		Intent tap = openDetailsIntent(cart.get(), 0);
		ActivityController<ProductDetailsActivity> details = start(ProductDetailsActivity.class, tap);
		assertEquals("Scan the label", text(details.get(), R.id.ButtonAddToCart));
		// Scanning this label from the details sets the price to 4.56 with a toast and keeps the
		// quantity at 1.
		scan(details, R.id.ButtonAddToCart, "2000001004560");
		assertEquals("Price: 4.56", toast());
		assertEquals(4.56, ShoppingCartHelper.getCatalog(null).get(0).getPrice(), 0);
		assertEquals(1, ShoppingCartHelper.getProductQuantity(ShoppingCartHelper.getCatalog(null).get(0)));
	}

	@Test
	public void menuOpensHelpAndKeepsTheFullVersionGates() {
		Activity cart = startCart().get();
		// Help opens its own screen, and that screen shows the help text.
		shadowOf(cart).clickMenuItem(R.id.menu_help);
		Intent help = shadowOf(cart).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		assertTrue(text(start(HelpActivity.class, help).get(), R.id.help_contents).startsWith("Scan"));

		shadowOf(cart).clickMenuItem(R.id.menu_send_list);
		assertEquals("Only in the full version", toast());
		// The toast is cleared so that the send toast cannot satisfy the import assert.
		ShadowToast.reset();
		shadowOf(cart).clickMenuItem(R.id.menu_import_list);
		assertEquals("Only in the full version", toast());

		shadowOf(cart).clickMenuItem(R.id.menu_goto_full);
		// Going to the full version opens its store page.
		assertEquals("market://details?id=com.renrolio.shoppingcart",
				shadowOf(cart).getNextStartedActivity().getDataString());
	}

	/**
	 * Asks the adapter for a new view of the row at this position, giving it no view to reuse.
	 */
	private static View row(Activity cart, int position) {
		ListView rows = list(cart, R.id.ListViewCatalog);
		return rows.getAdapter().getView(position, null, rows);
	}

	/**
	 * Clicks the row in the list and returns the intent that the click started, without starting
	 * that screen.
	 */
	private static Intent openDetailsIntent(Activity cart, int position) {
		ListView rows = list(cart, R.id.ListViewCatalog);
		rows.performItemClick(row(cart, position), position, position);
		return shadowOf(cart).getNextStartedActivity();
	}

	/**
	 * Starts the details screen from the intent that the row click produced.
	 */
	private static Activity openDetails(Activity cart, int position) {
		return start(ProductDetailsActivity.class, openDetailsIntent(cart, position)).get();
	}
}
