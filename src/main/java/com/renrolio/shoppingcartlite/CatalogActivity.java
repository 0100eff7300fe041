/*
 * Shows the product catalog for one market, lets the user narrow it by typed text and by category,
 * select rows, and either add the selected products to the shopping cart or delete them from the
 * database. The list comes from ShoppingCartHelper.getMyCatalog and is held in mProductList; the
 * market spinner, the delete dialog and price comparison all reload it in place through
 * updateCatalog, while text and category filtering go through the ProductAdapter's filter. The
 * static ctx and currentMarket fields share this activity and the chosen market with other
 * classes; ctx is stored at the start of onCreate.
 */
package com.renrolio.shoppingcartlite;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.renrolio.database.DataBaseHelper;

import java.util.List;

public class CatalogActivity extends Activity {

	private ProductAdapter adapter;
	private List<Product> mProductList;
	private EditText filterText;
	private String cat;
	private AdView mAdView;
	/**
	 * Holds the most recently created CatalogActivity; read by getCatalogContext and by both
	 * dialog builders.
	 */
	private static Context ctx;
	private Spinner spinnerMarket;
	/**
	 * Last product tapped in the list, whether selected or deselected; compareMarketPrices uses it
	 * and then clears it.
	 */
	private Product prodSelCompare;
	/**
	 * Market code chosen in the market spinner, shared statically; while it is still null,
	 * delete-all reloads market "0".
	 */
	private static String currentMarket;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.catalog);

		ctx = this;

		mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		
		/*--- Spinners interface ---*/
		spinnerMarket = (Spinner)findViewById(R.id.spinnerMarketCatalog);		

		// Hide keyboard until necessary
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		mProductList = ShoppingCartHelper.getMyCatalog(getResources(),getApplicationContext(),ShoppingCartHelper.getDefaultRunningMarket());

		filterText = (EditText) findViewById(R.id.Search_box);
		filterText.addTextChangedListener(filterTextWatcher);

		ListView listViewCatalog = (ListView) findViewById(R.id.ListViewCatalogLocal);
		adapter = new ProductAdapter(mProductList, getLayoutInflater(), true, this);
		listViewCatalog.setAdapter(adapter);
		listViewCatalog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// The position refers to the adapter's current, possibly filtered, list, so the
				// tapped product is taken from there rather than from mProductList. Tapping
				// toggles its selected flag and always records it for price comparison.
				Product selectedProduct = adapter.getProductList().get(position);
				setProdSelCompare(selectedProduct);
				if (selectedProduct.isSelected()) {
					selectedProduct.setSelected(false);
				} else {selectedProduct.setSelected(true);}
				adapter.notifyDataSetInvalidated();
			}
		});

		final Spinner spinner = (Spinner) findViewById(R.id.spinnerFilterCategoryCat);
		final ArrayAdapter<CharSequence> spinAdapter = ArrayAdapter.createFromResource(this,R.array.categories_filter,R.layout.spinner_filter);
		spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinAdapter);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@TargetApi(9)
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// The category is the spinner position as a string. Re-running the filter with the
				// typed text applies both.
				adapter.setCat(String.valueOf(pos));
				adapter.getFilter().filter(filterText.getText().toString());
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		spinnerMarket = (Spinner)findViewById(R.id.spinnerMarketCatalog);		
		final ArrayAdapter<CharSequence> adapterMarket = ArrayAdapter.createFromResource(this,R.array.supermarket_filter,android.R.layout.simple_spinner_item);
		adapterMarket.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerMarket.setAdapter(adapterMarket);
		spinnerMarket.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@SuppressLint("NewApi")
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// A market change clears the category filter, both in the spinner and in the
				// adapter, before the list is reloaded.
				spinner.setSelection(0);
				adapter.setCat("0"); 
				// The market code is the spinner position as text, e.g. the fourth entry gives
				// "3"; it becomes both the helper's default market and currentMarket.
				String market = String.valueOf(pos);
				ShoppingCartHelper.setDefaultRunningMarket(market);
				setCurrentMarket(market);
				updateCatalog(market);
				//Really important this code. It applies filters when the market changes
				String searchingText = filterText.getText().toString();
				// A blank search box needs no re-filter, since updateCatalog has already filtered
				// with null.
				if(searchingText != null && !searchingText.trim().equalsIgnoreCase("")){
					adapter.getFilter().filter(searchingText);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		Button addCartList = (Button) findViewById(R.id.BtnAddCartList);
		addCartList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Walks the list from the end and passes each index to
				// ShoppingCartHelper.setSelected. Products rejected by prodNotInCart stay
				// selected; added ones are marked as coming from the catalog and deselected.
				for (int i = mProductList.size() - 1; i >= 0; i--) {
					Product prod = mProductList.get(i);
					if (prod.isSelected() && prodNotInCart(prod)) {
						prod.setFromCatalog(true);	
						prod.setSelected(false);
						// Each added product goes into three helper structures: the catalog list,
						// the cart map with quantity 1, and the catalogo map keyed by bar code,
						// which is what prodNotInCart checks.
						ShoppingCartHelper.getCatalog(getResources()).add(prod);
						ShoppingCartHelper.getCartMap().put(prod, new ShoppingCartEntry(prod, 1));
						ShoppingCartHelper.getCatalogo(getResources()).put(prod.getCodBar(),prod);
						ShoppingCartHelper.setSelected(prod, i);
					}
				}
				adapter.notifyDataSetChanged();
				// The activity finishes and the cart screen opens even when nothing was added.
				finish();
				Intent shoppingList = new Intent(getBaseContext(),ShoppingCartActivity.class);
				shoppingList.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(shoppingList);
			}

			// Returns false, with a toast, only when the catalogo map already holds the same bar
			// code for the same market. Example: bar code X in the cart from market "2" blocks X
			// from "2" but allows X from "3".
			private boolean prodNotInCart(Product prod) {
				boolean response =true;
				if (ShoppingCartHelper.getCatalogo(getResources()).containsKey(prod.getCodBar())){
					Product prodCart = ShoppingCartHelper.getCatalogo(getResources()).get(prod.getCodBar());
					if (prodCart.getMarket().equals(prod.getMarket())){
						CharSequence text = getString(R.string.toastProductAlreadyCart);
						Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
						response = false;}
					else {response = true;}
				}
				return response;
			}

		});
										
		Button removeButton = (Button) findViewById(R.id.BtnRemoveCartList);
		removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				adapter.notifyDataSetChanged();			
				showDialogForDelete(false);
			}
		});
	}
	
	public static String getCurrentMarket() {
		return currentMarket;
	}

	public void setCurrentMarket(String currentMarket) {
		CatalogActivity.currentMarket = currentMarket;
	}

	/**
	 * Refills the same list object rather than assigning a new one. The list is emptied and the
	 * adapter invalidated before getMyCatalog is asked for market; then the category is reset to
	 * "0" and a null filter drops any earlier text filter.
	 */
	protected void updateCatalog(String market) {	
			mProductList.clear();
			//Este codigo es muy importante, pues al actualizar el Catalogo es necesario resetear el mapa que mantiene un catalogo con los productos de todos los mercados
			ShoppingCartHelper.setMyCatalog(null);
			adapter.notifyDataSetInvalidated();
			List<Product> mProductListNew = ShoppingCartHelper.getMyCatalog(getResources(),getApplicationContext(),market);
			mProductList.addAll(mProductListNew);
			adapter.setCat("0");
			adapter.getFilter().filter(null);
			adapter.notifyDataSetChanged();
	}

	/**
	 * With allDelete true, the OK button deletes every product and reloads the current market;
	 * with false, it deletes only selected products, from the database and from mProductList.
	 * Cancel just closes the dialog.
	 */
	private void showDialogForDelete(final boolean allDelete) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
        // set title
        alertDialogBuilder.setTitle(ctx.getString(R.string.alertDeleteProducts));
        // set dialog message
        if (!allDelete) {
        	alertDialogBuilder.setMessage(ctx.getString(R.string.alertDeleteSelected));
        }
        else {
        	alertDialogBuilder.setMessage(ctx.getString(R.string.alertDeleteAll));
        }
 
        // set OK button
        alertDialogBuilder.setPositiveButton(ctx.getString(R.string.alertOK),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
            	DataBaseHelper db = new DataBaseHelper(getApplicationContext());
                if (allDelete) {
                    db.deleteAllProduct();
                    // currentMarket stays null until the market spinner reports a selection, so
                    // market "0" is loaded instead.
                    if (getCurrentMarket() != null) {
                        updateCatalog(getCurrentMarket());
                    }
                    else {
                    	updateCatalog("0");
                    }
                }
                else {
	                // Walks backwards so that mProductList.remove(i) never shifts an index still
	                // to be visited; e.g. selected rows 1 and 4 are removed as 4, then 1.
	                for (int i = mProductList.size() - 1; i >= 0; i--) {
	    				Product prod = mProductList.get(i);
	    				if (prod.isSelected()) {
	        				// A selected product whose bar code and market both match a cart entry
	        				// is kept and gets a toast; any other selected product is deleted.
	        				if (ShoppingCartHelper.getCatalogo(ctx.getResources()).containsKey(prod.getCodBar())){
	        					Product prodCart = ShoppingCartHelper.getCatalogo(ctx.getResources()).get(prod.getCodBar());
	        					if (prodCart.getMarket().equals(prod.getMarket())){
									CharSequence text = getString(R.string.toastAlertProductInCart);
									int duration = Toast.LENGTH_SHORT;
									Toast toast = Toast.makeText(ctx, text, duration);
									toast.show();
	        					}
	        					else {deleteProdFromCatalog(prod,i,db);}
	        				}
	        				else {deleteProdFromCatalog(prod,i,db);}
	    				}
	                }
                }
            }
 
			private void deleteProdFromCatalog(Product prod, int i, DataBaseHelper db) {
				db.deleteProduct(prod);
				// i indexes mProductList, not the adapter's filtered list.
				mProductList.remove(i);	
				adapter.notifyDataSetChanged();
			}
        });	
 
        // set Cancel button
        alertDialogBuilder.setNegativeButton(ctx.getString(R.string.alertCANCEL),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                dialog.cancel();
            }
        });
 
        AlertDialog alertDialog = alertDialogBuilder.create();
 
        alertDialog.show();	
    }

	/**
	 * Shown when compareMarketPrices runs with no tapped product; its only button closes it.
	 */
	private void showDialogForPriceComparing(final boolean allComparing) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
        // set title
        alertDialogBuilder.setTitle(ctx.getString(R.string.alertTitleComparing));
        // set dialog message
        alertDialogBuilder.setMessage(ctx.getString(R.string.alertMessageComparing));
        // set OK button
        alertDialogBuilder.setPositiveButton(ctx.getString(R.string.alertOK),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                dialog.cancel();
            }
        });		 
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();	
    }
			
	private TextWatcher filterTextWatcher = new TextWatcher() {					
		public void afterTextChanged(Editable s) {}
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// Filters on every keystroke with the full current text.
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			adapter.getFilter().filter(s);
		}
	};
	
	/**
	 * The ad view is destroyed, resumed and paused along with the activity; each call checks for
	 * null first.
	 */
	@Override
	protected void onDestroy() {
		if (mAdView != null) {
			mAdView.destroy();
		}
		super.onDestroy();
		filterText.removeTextChangedListener(filterTextWatcher);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mAdView != null) {
			mAdView.resume();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_catalog, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rv = true;
		
		// Import and export only show the toast from showMessageVersionApp; delete catalog opens
		// the delete dialog in all-products mode; other items go to the superclass.
		switch (item.getItemId()) {
		case R.id.menu_import_catalog:
			showMessageVersionApp();
			break;
		case R.id.menu_export_catalog:
			showMessageVersionApp();
			break;
		case R.id.menu_delete_catalog:
			showDialogForDelete(true);
			break;
		default:
			rv = super.onOptionsItemSelected(item);
			break;
		}
		return rv;
	}

	public String getCat() {
		return cat;
	}

	public void setCat(String cat) {
		this.cat = cat;
	}

	/**
	 * Returns the static ctx, which is null until onCreate has run.
	 */
	public static Context getCatalogContext() {
		return ctx;
	}

	public void showMessageVersionApp() {
		Context context = getApplicationContext();
		CharSequence text = getString(R.string.toastProductAdviceVersion);
		int duration = Toast.LENGTH_LONG;
		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
	}

	/**
	 * Switches to market "0" and reloads, so the currentMarket test below always holds and the
	 * branch depends only on prodSelCompare. With a tapped product, the list is filtered by its
	 * lowercase name; without one, an explanatory dialog is shown. The tapped product is cleared
	 * either way, so another comparison needs a new tap.
	 */
	public void compareMarketPrices(View button) {
		ShoppingCartHelper.setDefaultRunningMarket("0");
        setCurrentMarket("0");
        updateCatalog("0");
		if (this.getProdSelCompare() != null && this.getCurrentMarket()!= null && this.getCurrentMarket().equals("0")){
			String searching = this.getProdSelCompare().getName().toLowerCase();
			adapter.getFilter().filter(searching);
		}
		else if (this.getProdSelCompare() == null) {
			showDialogForPriceComparing(true);
        }	
		setProdSelCompare(null);
	}

	public Product getProdSelCompare() {
		return prodSelCompare;
	}

	public void setProdSelCompare(Product prodSelCompare) {
		this.prodSelCompare = prodSelCompare;
	}
	
	@Override
	public void onPause() {
	    if (mAdView != null) {
	      mAdView.pause();
	    }
	    super.onPause();
	}
}
