package com.renrolio.shoppingcartlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import dalvik.system.CloseGuard;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * What the screen tests share: a new process's static state, the cart as the launcher starts it,
 * and a scanner's answer delivered as Android delivers it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

	@Before
	public void newProcess() {
		// the app leaves cursors open; their warnings would drown the test report
		CloseGuard.setEnabled(false);
		ShoppingCartHelper.removeAll();
		ShoppingCartHelper.removeAllCatalog();
		ShoppingCartHelper.setMyCatalog(null);
		ShoppingCartHelper.setDefaultInitMarket("1");
		ShoppingCartHelper.setDefaultRunningMarket(null);
	}

	static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup();
	}

	static ActivityController<ShoppingCartActivity> startCart() {
		return start(ShoppingCartActivity.class, null);
	}

	/** Presses the button that starts the scanner, then returns the scanner's result to the screen. */
	static void scan(ActivityController<? extends Activity> screen, int scanButton, String code) {
		Activity activity = screen.get();
		activity.findViewById(scanButton).performClick();
		Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
		screen.pause();
		shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
		screen.resume();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static ListView list(Activity screen, int id) {
		return (ListView) screen.findViewById(id);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
