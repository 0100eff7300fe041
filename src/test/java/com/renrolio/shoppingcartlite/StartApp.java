/*
 * Launches the app under Robolectric and prints each screen it reaches, one visible text per line.
 * start opens the launch activity and then clicks each named view in turn; a click that starts
 * another activity replaces the current screen. open builds each activity and prints its view tree
 * through print. print flattens each list row and each leaf view into one line with texts.
 */
package com.renrolio.shoppingcartlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import dalvik.system.CloseGuard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app on Robolectric the way the launcher does and prints what its screen shows. Not a
 * test: run it with mvn test -Dtest=StartApp. -Dpress=ButtonViewCatalog,... presses those views
 * in turn, following each screen they open.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// the app leaves cursors open; their warnings would drown the screen's text
		CloseGuard.setEnabled(false);
		Context ctx = RuntimeEnvironment.getApplication();
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		Activity screen = open(intent);
		// An unset property splits to one empty string, so the empty check below also skips it;
		// "a,,b" gives a, "" and b.
		for (String press : System.getProperty("press", "").split(",")) {
			if (press.isEmpty())
				continue;
			System.out.println("-- press " + press);
			screen.findViewById(ctx.getResources().getIdentifier(press, "id", ctx.getPackageName())).performClick();
			// Running the main looper's posted work lets the click's activity start be recorded
			// before it is checked.
			shadowOf(Looper.getMainLooper()).idle();
			// This takes the recorded intent, so each started activity is followed once; without
			// one the same screen takes the next press.
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null)
				screen = open(next);
		}
	}

	private static Activity open(Intent intent) throws Exception {
		Class<? extends Activity> screenClass = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup carries the activity through create, start and resume, so its views are laid out
		// before printing.
		Activity screen = Robolectric.buildActivity(screenClass, intent).setup().get();
		System.out.println("== " + screenClass.getSimpleName());
		print(screen.getWindow().getDecorView(), "");
		return screen;
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		// A Spinner is also an AdapterView, so it is tested first and shows only its selected
		// item.
		if (view instanceof Spinner) {
			System.out.println(indent + "<" + ((Spinner) view).getSelectedItem() + ">");
		} else if (view instanceof AdapterView) {
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				// Each row is built from the adapter with no view to reuse, so every row prints,
				// even ones off screen.
				System.out.println(indent + "  row:" + texts(adapter.getView(i, null, (ViewGroup) view)));
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent);
			}
		} else if (!texts(view).trim().isEmpty()) {
			System.out.println(indent + texts(view).trim());
		}
	}

	private static String texts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return "";
		if (view instanceof ViewGroup) {
			String line = "";
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				line += texts(((ViewGroup) view).getChildAt(i));
			}
			return line;
		}
		// CompoundButton extends Button, and Button extends TextView, so this order matters: a
		// checked box gives " [x]", a Save button " [Save]".
		if (view instanceof CompoundButton)
			return ((CompoundButton) view).isChecked() ? " [x]" : " [ ]";
		if (view instanceof Button)
			return " [" + ((Button) view).getText() + "]";
		return view instanceof TextView ? " " + ((TextView) view).getText() : "";
	}
}
