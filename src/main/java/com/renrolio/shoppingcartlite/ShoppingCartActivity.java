/*
 * Shows the shared cart list, adds items by scanning barcodes, and keeps the list in the local
 * database between runs. When it is created with an empty shared catalog, it rebuilds the list,
 * the barcode map and the quantities in ShoppingCartHelper from the saved rows. Every later change
 * goes through that same static state, and the adapter and subtotal are refreshed from it on
 * resume. A scan comes back to onActivityResult under request code 0 and is looked up in the
 * database for the running market. An unknown code opens the new-product screen; a known one is
 * inserted at the top of the list and the activity is brought back to the front. The list is
 * written back on pause, on stop and from the exit menu item.
 */
package com.renrolio.shoppingcartlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.LocaleManager;
import com.renrolio.database.DataBaseHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ShoppingCartActivity extends Activity {
	private Context ctx;
	private AdView mAdView;
	/**
	 * After onCreate this is the same list object that ShoppingCartHelper.getCatalog returns, so
	 * removing items here changes the shared catalog directly.
	 */
	private List<Product> mCartList;
	private ProductAdapter mProductAdapter;
	// to save products on pause and onstop
	private ArrayList<MyProduct> myProds = null;
	public static final String URL_MARKET_PKG = "com.renrolio.shoppingcart";
	public static final String URL_APP_FULL = "https://play.google.com/store/apps/details?id=com.renrolio.shoppingcart&hl=es";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shoppingcart);

		// advert
		ctx = this;
		mAdView = (AdView) findViewById(R.id.adView);
		// Initiate a generic request to load it with an ad
		AdRequest adRequest = new AdRequest.Builder().build();					
		mAdView.loadAd(adRequest);
		// end advert
		// inserting rows.....
		List<Product> prodList = ShoppingCartHelper.getCatalog(getResources());
		// Restores only when the shared list is empty, so an activity recreated in the same
		// process does not duplicate rows already in memory; for a new instance mCartList is
		// always null at this point.
		if (mCartList == null && prodList.size() == 0) {
			DataBaseHelper db = new DataBaseHelper(ctx);
			ArrayList<MyProduct> myList = db.getMyList();
			if (!myList.isEmpty()) {
				for (MyProduct myPro : myList) {
					// Each restored product is marked as not from the catalog and unselected. It
					// goes into the barcode map, back to its saved index in the list, and gets its
					// saved quantity; add(pos) needs pos to be no greater than the list size at
					// that moment.
					Product pro = new Product(myPro.getCodBar(), myPro.getName(),
							myPro.getDescription(), myPro.getPrice(),
							myPro.getMarket());
					pro.setFromCatalog(false);
					pro.setSelected(false);
					ShoppingCartHelper.getCatalogo(getResources()).put(
							pro.getCodBar(), pro);
					ShoppingCartHelper.getCatalog(getResources()).add(
							myPro.getPos(), pro);
					ShoppingCartHelper.setQuantity(pro, myPro.getQuantity());
					
				}
			}
			db.close();
		}
		
		// end inserting rows..

		// use common adapter
		
		mCartList = ShoppingCartHelper.getCatalog(getResources());
		ListView listViewCatalog = (ListView) findViewById(R.id.ListViewCatalog);
		mProductAdapter = new ProductAdapter(mCartList, getLayoutInflater(),
				false, this);
		listViewCatalog.setAdapter(mProductAdapter);
		// The position sent as PRODUCT_INDEX indexes the shared catalog list, which is the same
		// list the adapter shows.
		listViewCatalog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				Intent productDetailsIntent = new Intent(getBaseContext(),
						ProductDetailsActivity.class);
				productDetailsIntent.putExtra("PRODUCT_INDEX",
						position);
				startActivity(productDetailsIntent);
			}
		});

		// Despite its id, this button starts the barcode scanner in product mode; its result comes
		// back to onActivityResult under request code 0.
		final Button proceedToCheckOut = (Button) findViewById(R.id.ButtonCheckOut);
		proceedToCheckOut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						CaptureActivity.class);
				intent.putExtra("SCAN_MODE",
						"PRODUCT_MODE");
				startActivityForResult(intent, 0);

			}
		});

		final Button viewCatalog = (Button) findViewById(R.id.ButtonViewCatalog);
		viewCatalog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						CatalogActivity.class);
				startActivity(intent);

			}
		});

		final Button removeButton = (Button) findViewById(R.id.ButtonRemoveFromCart);
		removeButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				// Walking from the end keeps the indexes of unvisited items valid after each
				// remove; with selected items at 1 and 3, removing 3 first leaves 1 in place. Only
				// the list and the barcode map change; cart entries in ShoppingCartHelper stay,
				// but the total only sums products still in the list.
				for (int i=mCartList.size()-1;i >= 0;i--) {
						
					if (mCartList.get(i).selected) {
						Product prod = mCartList.get(i);
						mCartList.remove(i);
						ShoppingCartHelper.getCatalogo(getResources()).remove(prod.getCodBar());		
						
					}
				}
				if (mProductAdapter != null) {
					mProductAdapter.notifyDataSetChanged();
				}
				reCalculateTotal();
			}

		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mAdView != null) {
			mAdView.resume();
		}
		if (mProductAdapter != null) {
			mProductAdapter.notifyDataSetChanged();
		}
		reCalculateTotal();
	}

	/**
	 * Does the same refresh as onResume, without the ad handling.
	 */
	public void RecalculateSubtotal() {
		if (mProductAdapter != null) {
			mProductAdapter.notifyDataSetChanged();
		}
		reCalculateTotal();
	}

	/**
	 * The manual-add menu item also uses request code 0, so its RESULT_OK result is handled here
	 * as a scan result too.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				String contents = intent.getStringExtra("SCAN_RESULT");
				// Text that is not numeric is rejected. A code already in the barcode map is also
				// rejected, unless it is a weight code, which may be added again.
				if (!isNumeric(contents)) {
					Context context = getApplicationContext();
					CharSequence text = getString(R.string.toastProductNotValid);
					int duration = Toast.LENGTH_LONG;
					Toast toast = Toast.makeText(context, text, duration);
					toast.show();
					return;
				} else if (ShoppingCartHelper.getCatalogo(getResources())
						.containsKey(contents)
						&& !ShoppingCartHelper.isProductWeight(contents)) {
					Context context = getApplicationContext();
					CharSequence text = getString(R.string.toastProductAlreadyCart);
					int duration = Toast.LENGTH_LONG;

					Toast toast = Toast.makeText(context, text, duration);
					toast.show();
					return;
				}

				Product productFound = null;

				DataBaseHelper db = new DataBaseHelper(getApplicationContext());
				boolean isProdWeight = false;
				// For a weight code only the first seven characters, the item part, are looked up;
				// any other code is looked up whole. Both lookups use the running market.
				if (ShoppingCartHelper.isProductWeight(contents)) {
					productFound = db.getProduct(contents.substring(0, 7),
							ShoppingCartHelper.getDefaultRunningMarket());
					isProdWeight = true;
				} else {
					productFound = db.getProduct(contents,
							ShoppingCartHelper.getDefaultRunningMarket());
				}
				db.close();

				// For an unknown code nothing is added; the barcode is handed to
				// NewProductActivity instead.
				if (productFound == null) {

					Intent newProductIntent = new Intent(getBaseContext(),
							NewProductActivity.class);
					newProductIntent.putExtra("CODE_BAR", contents);
					startActivity(newProductIntent);
				} else {
					// weight barcodes carry the price in digits 7-11
					if (isProdWeight) {
						// For example, "2123456012345" gives "012" + "." + "34", which is 12.34.
						Double prodPrice = Double.valueOf(contents.substring(
								7, 10) + "." + contents.substring(10, 12));
						productFound.setPrice(prodPrice);
					}

					// The key is the full scanned string, so a weight item is keyed together with
					// its price digits. The new item goes to the top of the list with quantity 1.
					ShoppingCartHelper.getCatalogo(getResources()).put(contents,
							productFound);
					ShoppingCartHelper.getCatalog(getResources()).add(
							0, productFound);
					ShoppingCartHelper.setQuantity(productFound, 1);
					// CLEAR_TOP brings this activity back to the top of the stack, so the list and
					// the subtotal are shown fresh.
					Intent shoppingList = new Intent(getBaseContext(), ShoppingCartActivity.class);
					shoppingList.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(shoppingList);
				}
			}
		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu_cart, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	// options menu
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
			case R.id.menu_help:
				Intent helpIntent = new Intent(getBaseContext(),
						HelpActivity.class);
				startActivity(helpIntent);
				break;
			case R.id.menu_add_hand:
				Intent newprod = new Intent(getBaseContext(),
						NewProductActivity.class);
				startActivityForResult(newprod, 0);
				break;
			case R.id.menu_catalog:
				Intent catalogIntent = new Intent(getBaseContext(),
						CatalogActivity.class);
				startActivity(catalogIntent);
				break;
			case R.id.menu_new_cart:
				// The cart is cleared only after the user confirms.
				showDialogForDelete(ctx);
				break;
			case R.id.menu_send_list:

				// Sending and importing lists are not offered here; a toast explains this.
				noForFreeMessage(null);

				break;
			case R.id.menu_import_list:

				noForFreeMessage(null);
				break;
			case R.id.menu_exit:
				// The list is saved before finish, so exiting keeps the cart.
				saveMyLocalList();
				finish();
				break;
				
			case R.id.menu_goto_full:
				// The store app's market URI is tried first; if no activity can handle it, the web
				// listing opens instead.
				Uri uri = Uri.parse("market://details?id=" + URL_MARKET_PKG);
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK
						| Intent.FLAG_ACTIVITY_NEW_DOCUMENT
						);
				try {
					startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse(URL_APP_FULL)));
				}

				
				break;
			default:
				return super.onOptionsItemSelected(item);
			}
			return true;
		}
		

	/**
	 * Adds up price times cart quantity for each product in the shared list; a product with no
	 * cart entry counts as quantity 0.
	 */
	public void reCalculateTotal() {
		double subTotal = 0;
		for (Product p : mCartList) {
			int quantity = ShoppingCartHelper.getProductQuantity(p);
			subTotal += p.price * quantity;
		}
		// The pattern "#.00" drops the leading zero below one, so 0.5 comes out as ".50", or ",50"
		// where a comma is the decimal separator. The checks below turn that into "0.50", and zero
		// goes from ".00" to "0.00".
		DecimalFormat df = new DecimalFormat("#.00");
		TextView productPriceTextView = ((TextView) findViewById(R.id.TextViewSubtotal));
		String subtot = df.format(subTotal);
		if (subtot.startsWith(",")) {
			subtot = subtot.replace(",", "0,");
		} else if (subtot.startsWith(".")) {
			subtot = subtot.replace(".", "0.");
		}

		// The currency symbol comes from the default locale through LocaleManager.
		productPriceTextView.setText("Subtotal: "
				+ LocaleManager.getCurrentSymbol(Locale.getDefault()) + " "
				+ subtot);

	}

	public void noForFreeMessage(View button) {
		Context context = getApplicationContext();
		CharSequence text = getString(R.string.toastProductAdviceVersion);
		int duration = Toast.LENGTH_LONG;

		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
	}

	public void onDestroy() {
		if (mAdView != null) {
			// The ad view is released before the activity is torn down.
			mAdView.destroy();
		}
		super.onDestroy();
	}

	private void showDialogForDelete(Context con) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(con);
		alertDialogBuilder.setTitle(ctx.getString(R.string.alertNewShopCartTitle));
		alertDialogBuilder
			.setMessage(ctx.getString(R.string.alertNewCartMessage))
			.setPositiveButton(
					ctx.getString(R.string.alertOK),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Clears the quantities and the barcode map, then the list. Calling
							// onResume then notifies the adapter and redraws the subtotal as zero.
							ShoppingCartHelper.removeAll();
							ShoppingCartHelper.removeAllCatalog();
							onResume();
						}
					});
		alertDialogBuilder.setNegativeButton(
				ctx.getString(R.string.alertCANCEL),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	@Override
	protected void onPause() {
		if (mAdView != null) {
			mAdView.pause();
		}
		super.onPause();
		// The list is saved on both pause and stop.
		saveMyLocalList(); 
	}

	@Override
	protected void onStop() {
		super.onStop();
		saveMyLocalList();
	}

	/**
	 * Returns true when Double.parseDouble accepts the value, so "12.5" or "1e3" pass as well as
	 * plain digit strings.
	 */
	public static boolean isNumeric(String value) {
		boolean parsed = false;
		try {
			Double.parseDouble(value);
			parsed = true;
		} catch (NumberFormatException e) {
		}
		return parsed;
	}
	private void saveMyLocalList() {
		
		// There is nothing to save before onCreate has bound the list.
		if (mCartList == null)
			return;
		
		myProds = new ArrayList<MyProduct>();
		
				
		MyProduct mp;
		
		
		
		// The loop walks backwards, so saved rows are in descending index order, and each keeps
		// its list index as pos for the restore. Products with no cart entry or a quantity of 0
		// are left out.
		for (int i=mCartList.size()-1;i >= 0;i--) {
			Product prod = mCartList.get(i);
			if (ShoppingCartHelper.getCartMap().get(prod) == null)
				continue;
			int quantity = ShoppingCartHelper.getCartMap().get(prod).getQuantity();
			if (quantity == 0) 
				continue;
			mp = new MyProduct();
			mp.setPos(i);
			mp.setMarket(prod.getMarket());
			mp.setCodBar(prod.getCodBar());
			mp.setName(prod.getName());
			mp.setDescription(prod.getDescription());
			mp.setPrice(prod.getPrice());
			mp.setQuantity(quantity);
			myProds.add(mp);
		}
		// saving products in database; an empty cart clears the saved list
		DataBaseHelper db = new DataBaseHelper(ctx);
		db.saveMyList(myProds);
		db.close();
		
	
}
}
