package com.renrolio.shoppingcartlite;

import static org.junit.Assert.assertEquals;

import com.renrolio.database.DataBaseHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class DatabaseTest extends AppTestSupport {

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
}
