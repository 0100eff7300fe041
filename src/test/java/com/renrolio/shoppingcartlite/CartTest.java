package com.renrolio.shoppingcartlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CartTest extends AppTestSupport {

	@Test
	public void launcherOpensTheCartWithItsSubtotal() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		assertEquals(ShoppingCartActivity.class.getName(), launch.getComponent().getClassName());

		Activity cart = start(ShoppingCartActivity.class, launch).get();
		assertEquals("Subtotal: $ 0.00", text(cart, R.id.TextViewSubtotal));
		assertNotNull(list(cart, R.id.ListViewCatalog).getAdapter());
	}
}
