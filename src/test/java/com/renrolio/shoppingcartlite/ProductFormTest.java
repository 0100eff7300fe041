/*
 * Fills the new-product form and checks what each save path leaves in the database, the cart and
 * the toasts. The form is opened through the cart's add-by-hand menu. A second save of the same
 * code in the same market is refused and opens the details screen, and the modify button there
 * returns to the form in edit mode. The last test starts a local CartServer and waits for the
 * saved row to arrive in its file.
 */
package com.renrolio.shoppingcartlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.renrolio.database.DataBaseHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;

import cartserver.CartServer;

public class ProductFormTest extends AppTestSupport {

	/**
	 * The menu starts the form for a result; the test starts the form from that same intent.
	 */
	private static Activity openHandForm() {
		Activity cart = startCart().get();
		shadowOf(cart).clickMenuItem(R.id.menu_add_hand);
		return start(NewProductActivity.class, shadowOf(cart).getNextStartedActivityForResult().intent).get();
	}

	private static void fill(Activity form, String code, String name, int category, String price, int market) {
		((EditText) form.findViewById(R.id.etCodeBar)).setText(code);
		((EditText) form.findViewById(R.id.editTextName)).setText(name);
		((Spinner) form.findViewById(R.id.spinnerCategory)).setSelection(category);
		((EditText) form.findViewById(R.id.editTextPrice)).setText(price);
		((Spinner) form.findViewById(R.id.spinnerMarket)).setSelection(market);
		// Lets the spinner selections settle before the form is read.
		idle();
	}

	/**
	 * Reads a product directly from the database by code and market.
	 */
	private static Product stored(String code, String market) {
		return new DataBaseHelper(RuntimeEnvironment.getApplication()).getProduct(code, market);
	}

	@Test
	public void handAddStoresTheProductInTheChosenMarket() {
		Activity form = openHandForm();
		fill(form, "123", "Tea", 2, "2.5", 3);
		form.findViewById(R.id.ButtonSendForm).performClick();
		assertEquals("Product saved", toast());
		// Category position 2 is stored as the description "2", and market position 3 as market
		// "3".
		Product tea = stored("123", "3");
		assertEquals("Tea", tea.getName());
		assertEquals("2", tea.getDescription());
		assertEquals("3", tea.getMarket());
		assertEquals(2.5, tea.getPrice(), 0);
	}

	@Test
	public void formRefusesBadInputResetsAndSetsTheDefaultMarket() {
		Activity form = openHandForm();
		// A code containing a letter is refused as not a number.
		fill(form, "12a", "Tea", 0, "2", 4);
		form.findViewById(R.id.ButtonSendForm).performClick();
		assertEquals("The bar code must be a number", toast());
		// A price written with a comma is refused with the required-fields toast, and nothing is
		// stored.
		fill(form, "12", "Tea", 0, "1,5", 4);
		form.findViewById(R.id.ButtonSendForm).performClick();
		assertEquals("Name and price are required", toast());
		assertEquals(null, stored("12", "4"));

		form.findViewById(R.id.ButtonResetForm).performClick();
		// Reset leaves a single space as the name, which still counts as a missing name on the
		// next save.
		assertEquals(" ", text(form, R.id.editTextName));
		((EditText) form.findViewById(R.id.etCodeBar)).setText("12");
		form.findViewById(R.id.ButtonSendForm).performClick();
		assertEquals("Name and price are required", toast());

		// Ticking the box makes the chosen market, position 4, the default running market "4".
		form.findViewById(R.id.CheckBoxMarketSelected).performClick();
		assertEquals("4", ShoppingCartHelper.getDefaultRunningMarket());
	}

	/** Saves the same product twice in one market and opens the details that the refusal starts. */
	private static Activity refusedSecondSave() {
		Activity form = openHandForm();
		fill(form, "123", "Tea", 2, "2.5", 1);
		form.findViewById(R.id.ButtonSendForm).performClick();
		form.findViewById(R.id.ButtonSendForm).performClick();
		assertEquals("This product already has a price in this market", toast());

		Intent details = shadowOf(form).getNextStartedActivity();
		assertEquals(ProductDetailsActivity.class.getName(), details.getComponent().getClassName());
		return start(ProductDetailsActivity.class, details).get();
	}

	@Test
	public void secondInsertOpensTheDetailsWhereAnAcceptedQuantityPutsItInTheCartOnce() {
		Activity shown = refusedSecondSave();
		assertEquals("Tea", text(shown, R.id.TextViewProductTitle));
		EditText quantity = shown.findViewById(R.id.editTextQuantity);
		quantity.setText("");
		shown.findViewById(R.id.ButtonRestQuantity).performClick();
		assertEquals("The quantity must be a number", toast());
		quantity.setText("two");
		shown.findViewById(R.id.ButtonAddToCart).performClick();
		assertEquals("The quantity must be a number", toast());
		quantity.setText("2");
		shown.findViewById(R.id.ButtonAddToCart).performClick();
		assertEquals(1, ShoppingCartHelper.getCatalog(null).size());
		Product inCart = ShoppingCartHelper.getCatalog(null).get(0);
		assertEquals("Tea", inCart.getName());
		assertEquals(2, ShoppingCartHelper.getProductQuantity(inCart));
	}

	@Test
	public void modifyFromTheRefusedSaveDetailsUpdatesTheDatabaseAndLeavesTheCartAlone() {
		scan(startCart(), R.id.ButtonCheckOut, CartTest.MILK);
		Activity shown = refusedSecondSave();
		shown.findViewById(R.id.ButtonModifyItem).performClick();
		Activity form = start(NewProductActivity.class, shadowOf(shown).getNextStartedActivity()).get();
		((EditText) form.findViewById(R.id.editTextPrice)).setText("2.75");
		form.findViewById(R.id.ButtonSendForm).performClick();
		assertEquals("Product modified", toast());
		// The new price 2.75 reaches the database, while the cart keeps only milk, and getCatalogo
		// has no key 123.
		assertEquals(2.75, stored("123", "1").getPrice(), 0);
		assertEquals("Milk 1 l", ShoppingCartHelper.getCatalog(null).get(0).getName());
		assertFalse(ShoppingCartHelper.getCatalogo(null).containsKey("123"));
	}

	@Test
	public void unknownWeighedScanFillsThePriceAndCutsTheCode() {
		Intent scanned = new Intent(RuntimeEnvironment.getApplication(), NewProductActivity.class)
				.putExtra("CODE_BAR", "2000009004560");
		Activity form = start(NewProductActivity.class, scanned).get();
		assertEquals("4.56", text(form, R.id.editTextPrice));
		((EditText) form.findViewById(R.id.editTextName)).setText("Pears");
		form.findViewById(R.id.ButtonSendForm).performClick();
		assertEquals(4.56, stored("2000009", "1").getPrice(), 0);
	}

	@Test
	public void modifyFromDetailsUpdatesTheDatabaseAndTheCart() {
		ActivityController<ShoppingCartActivity> cart = startCart();
		scan(cart, R.id.ButtonCheckOut, CartTest.MILK);
		// Milk's quantity of 2 must survive the edit.
		ShoppingCartHelper.setQuantity(ShoppingCartHelper.getCatalog(null).get(0), 2);
		list(cart.get(), R.id.ListViewCatalog).performItemClick(null, 0, 0);
		Activity details = start(ProductDetailsActivity.class, shadowOf(cart.get()).getNextStartedActivity()).get();
		details.findViewById(R.id.ButtonModifyItem).performClick();
		Activity form = start(NewProductActivity.class, shadowOf(details).getNextStartedActivity()).get();
		assertEquals("Milk 1 l", text(form, R.id.editTextName));
		// The edit form opens filled in, with category position 5 matching milk's description "5".
		assertEquals(5, ((Spinner) form.findViewById(R.id.spinnerCategory)).getSelectedItemPosition());

		((EditText) form.findViewById(R.id.editTextName)).setText("Milk");
		((EditText) form.findViewById(R.id.editTextPrice)).setText("1.05");
		form.findViewById(R.id.ButtonSendForm).performClick();
		assertEquals("Product modified", toast());
		assertEquals(1.05, stored(CartTest.MILK, "1").getPrice(), 0);
		assertEquals("Milk", stored(CartTest.MILK, "1").getName());
		Product inCart = ShoppingCartHelper.getCatalog(null).get(0);
		assertEquals("Milk", inCart.getName());
		// The edit updates both the stored product and the product in the cart row, keeps the
		// quantity, and closes the form.
		assertEquals(2, ShoppingCartHelper.getProductQuantity(inCart));
		assertTrue(form.isFinishing());
	}

	@Test
	public void savedFormIsPostedToTheCartServer() throws Exception {
		Path rows = Files.createTempFile("cart-server", ".tsv");
		HttpServer server = CartServer.start(80, rows);
		try {
			Activity form = openHandForm();
			fill(form, "555", "Café molido", 7, "1.5", 2);
			form.findViewById(R.id.ButtonSendForm).performClick();
			// The accented name checks that the text keeps its characters on the way to the
			// server.
			String row = "555\tCafé molido\t7\t1.5\t2\n";
			// Polls up to 100 times, 100 ms apart, for about 10 s, because the post leaves the
			// main thread.
			for (int i = 0; i < 100 && !Files.readString(rows).contains(row); i++) {
				Thread.sleep(100);
			}
			assertTrue(Files.readString(rows).contains(row));
		} finally {
			// The server is stopped even when an assert fails.
			server.stop(0);
		}
	}
}
