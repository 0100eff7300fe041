package com.renrolio.shoppingcartlite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.renrolio.database.DataBaseHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class NewProductActivity extends Activity {

	private String codBar;
	private String cat;
	private String marketDefault;
	private TextView codeBarText;
	private EditText codeBar;
	private String[] modifyngProd;
	private boolean productHand = false;
	private int productIndex;
	private com.google.android.gms.ads.AdView mAdView;
	private Product oldProduct;
	
	Context myCtx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.productform);
		
		mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		myCtx = this;

		codeBarText = (TextView) findViewById(R.id.tvCodeBar);
		codeBar = (EditText) findViewById(R.id.etCodeBar);
		Spinner spinnerCat = (Spinner) findViewById(R.id.spinnerCategory);

		// With no extras the barcode has to be typed by hand, so the barcode label and field are
		// shown and sendForm reads the typed value instead of codBar.
		if (getIntent().getExtras() == null) {
			// means no codebar was read so we hand the codebar
			codeBarText.setVisibility(View.VISIBLE);
			codeBar.setVisibility(View.VISIBLE);
			productHand = true;
		} else {
			// we load the codebar
			setCodBar(getIntent().getExtras().getString("CODE_BAR"));
			// if it is a modification of a product we get the values from the app
			modifyngProd = getIntent().getExtras().getStringArray("PRODUCT_MODIF");
			// PRODUCT_MODIF, when present, holds code, name, category position, price and market
			// position, in that order and all as strings. -1 means the product is not a cart row.
			productIndex = getIntent().getExtras().getInt("PRODUCT_INDEX", -1);
		}

		ArrayAdapter adapterC = ArrayAdapter.createFromResource(this,
				R.array.categories_array, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapterC.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		spinnerCat.setAdapter(adapterC);
		spinnerCat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				setCat(String.valueOf(pos));
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		final CheckBox checkMarketDefault = (CheckBox) findViewById(R.id.CheckBoxMarketSelected);

		// Market spinner
		Spinner spinnerMarket = (Spinner) findViewById(R.id.spinnerMarket);
		ArrayAdapter adapterMarket = ArrayAdapter.createFromResource(this,
				R.array.supermarket_filter, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapterMarket
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		spinnerMarket.setAdapter(adapterMarket);
		// The stored default market is a spinner position kept as a string, so it has to parse as
		// an int within the supermarket_filter range.
		spinnerMarket.setSelection(Integer.valueOf(ShoppingCartHelper.getDefaultRunningMarket()));
		spinnerMarket.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {

				// The default-market checkbox is enabled by this selection event, so it is also
				// enabled by the spinner's own first selection.
				checkMarketDefault.setEnabled(true);
				setMarketDefault(String.valueOf(pos));

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		// If it is a modification of a product we load its values
		if (modifyngProd != null) {
			// Editing overrides the CODE_BAR extra with the product's own code, and indexes 2 and
			// 4 have to be numeric spinner positions.
			setCodBar(modifyngProd[0]);
			EditText name = (EditText) findViewById(R.id.editTextName);
			name.setText(modifyngProd[1]);
			Spinner category = (Spinner) findViewById(R.id.spinnerCategory);
			category.setSelection(Integer.valueOf(modifyngProd[2]));
			EditText price = (EditText) findViewById(R.id.editTextPrice);
			price.setText(modifyngProd[3]);
			Spinner market = (Spinner) findViewById(R.id.spinnerMarket);
			market.setSelection(Integer.valueOf(modifyngProd[4]));
			
			// The values from before the edit are kept so that updateProduct and updateEntry can
			// locate the existing entry.
			oldProduct = new Product(modifyngProd[0], modifyngProd[1], modifyngProd[2], Double.parseDouble(modifyngProd[3]), modifyngProd[4]);
			
		}
		else {
			// in case it is a weight product
			if (ShoppingCartHelper.isProductWeight(codBar)) {
				EditText price = (EditText) findViewById(R.id.editTextPrice);
				// Weight barcodes carry the price in characters 7 to 11, e.g. "2000001002509"
				// gives "002" + "." + "50" = 2.5, and the code is cut to "2000001".
				Double theprice = Double.valueOf((codBar.substring(7, 10)) + "."
						+ (codBar.substring(10, 12)));
				price.setText("" + theprice);
				setCodBar(codBar.substring(0, 7));

			}
		}
	}
	
	public void onCheckboxClicked(View view) {
	    // Is the view now checked?
	    boolean checked = ((CheckBox) view).isChecked();
	
	    
	    // Unchecking never restores the previous default; only a checked box writes one.
	    if (checked){
	    	ShoppingCartHelper.setDefaultRunningMarket(getMarketDefault());
	    }
	    	
	   }
	
	@Override
	protected void onResume() {
	  super.onResume();
	  if (mAdView != null) {
	    mAdView.resume();
	  }
	}
	@Override
	public void onPause() {
	  // The ad is paused before super.onPause and destroyed before super.onDestroy so that it
	  // stops while the activity is still valid.
	  if (mAdView != null) {
	    mAdView.pause();
	  }
	  super.onPause();
	}
	
	@Override
	public void onDestroy() {
	  if (mAdView != null) {
	    mAdView.destroy();
	  }
	  
	  super.onDestroy();
	}

	public void sendForm(View v) {
		String[] product = new String[5];
		if (!productHand) {
			product[0] = getCodBar();
		} else {
			// Any string Double.parseDouble accepts passes here, so "12.5" or "1e3" count as
			// numeric barcodes.
			if (isNumeric(codeBar.getText().toString()))
				product[0] = codeBar.getText().toString();
			else {
				Toast toast = Toast.makeText(myCtx, R.string.msg_wrong_codebar,
						Toast.LENGTH_LONG);
				toast.show();
				return;
			}
		}
		EditText name = (EditText) findViewById(R.id.editTextName);
		String nameString = name.getText().toString();
		product[1] = nameString;

		product[2] = getCat();
		
		EditText price = (EditText) findViewById(R.id.editTextPrice);
		String priceString = price.getText().toString();
		product[3] = priceString;
		
		// Market request and first time run
				
		if (getDefaultMarket()== null)product[4] = ShoppingCartHelper.getDefaultInitMarket();
		else product[4] = getDefaultMarket(); 
		
		Context context = getApplicationContext();
		boolean response = checkParameters(name, price, context);
		if (response) {

			// The server post is started before the local save and goes out whatever the database
			// result is.
			new SubmitToServerTask().execute(product);

			DataBaseHelper db = new DataBaseHelper(getApplicationContext());
			
			Product newProduct = new Product(product[0],product[1],product[2],Double.parseDouble(product[3]),product[4]);
			
			if (modifyngProd == null){
			  
			  // A successful insert only shows a toast and stays on the form. A failed insert
			  // falls through to the details screen.
			  if (db.addProduct(newProduct) != -1){
			    Toast toast = Toast.makeText(myCtx, R.string.msg_ok_inserting_prod,
			        Toast.LENGTH_LONG);
			    toast.show();
			    return;
			  }
			  else {
			    Toast toast = Toast.makeText(myCtx, R.string.msg_error_inserting_prod,
			        Toast.LENGTH_LONG);
			    toast.show();
			  }	
			} else	{
			  // A failed update falls through to the details screen. A successful one updates the
			  // cart entry, and the code map and list row when the form came from a cart row, and
			  // returns to the cart.
			  int res = db.updateProduct(oldProduct, newProduct);
			  
			  if (res != -1) {
				// Toast Modifying Product
					CharSequence text = getString (R.string.toastProductModified);
					int duration = Toast.LENGTH_SHORT;
				
					Toast toast = Toast.makeText(context, text, duration);
					toast.show();	
					// update the entry at catalog and in shopping list
					ShoppingCartHelper.updateEntry(oldProduct, newProduct);
					if (productIndex != -1) {
						// update in hashmap catalog
						ShoppingCartHelper.getCatalogo(getResources()).put(newProduct.getCodBar(),newProduct);

						// update in catalog list
						ShoppingCartHelper.getCatalog(getResources()).set(productIndex, newProduct);
					}
					
					finish();
					Intent i = new Intent(getBaseContext(), ShoppingCartActivity.class);
					// CLEAR_TOP brings back the existing cart activity instead of stacking a new
					// one on top of this form.
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					return;
			  }
			  
			}
			// Product details can be consulted
			Intent intent = new Intent(getBaseContext(),
					ProductDetailsActivity.class);
			intent.putExtra("PRODUCT_SERVER", product);
			startActivity(intent);
		} else {
			CharSequence text = getString (R.string.toastRequiredNamePrice);
			int duration = Toast.LENGTH_LONG;
		
			Toast toast = Toast.makeText(context, text, duration);
			toast.show();
		}
	}
	
	/**
	 * Whitespace around the number is accepted, because parseDouble trims it.
	 */
	public static boolean isNumeric(String str)
	{
	  boolean result = false;
	  try
	  {
	    Double.parseDouble(str);
	    result = true;
	  }
	  catch(NumberFormatException e)
	  {
	    result = false;
	  }
	return result;
	}

	private String getDefaultMarket() {
				
		return marketDefault;
	}

	private boolean checkParameters(EditText name, EditText price,
			Context context) {
		boolean flag = false;
		// Check that the name of the product is not empty and the price is a number, we cannot
		// allow that, if not, do not send the form to the database
		if ((!name.getText().toString().trim().equalsIgnoreCase(""))
				&& (!price.getText().toString().trim().equalsIgnoreCase(""))
				&& isNumeric(price.getText().toString())) {
			flag = true;
		} else {
			CharSequence text = getString (R.string.toastRequiredNamePrice);
			int duration = Toast.LENGTH_LONG;
		
			Toast toast = Toast.makeText(context, text, duration);
			toast.show();

		}
		return flag;
	}

	public void resetForm(View v) {
		EditText name = (EditText) findViewById(R.id.editTextName);
		// The fields are reset to a single space, which checkParameters trims and treats as empty.
		name.setText(" ");
		EditText price = (EditText) findViewById(R.id.editTextPrice);
		price.setText(" ");
	}

	// Saving the values of the form
	public String getCodBar() {
		return codBar;
	}

	public void setCodBar(String codBar) {
		this.codBar = codBar;
	}

	public String getCat() {
		return cat;
	}

	public void setCat(String cat) {
		this.cat = cat;
	}

	public String getMarketDefault() {
		return marketDefault;
	}

	public void setMarketDefault(String marketDefault) {
		this.marketDefault = marketDefault;
	}

	// Inner Class to run task on server
	private class SubmitToServerTask extends
			AsyncTask<String, Void, String[]> {
		@Override
		protected String[] doInBackground(String... params) {
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(
						"http://www.cart-server.example/app1/dona_insert.php");

				// Add your data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						5);
				nameValuePairs.add(new BasicNameValuePair("codbar", params[0]));
				nameValuePairs.add(new BasicNameValuePair("name", params[1]));
				// The category position is sent in the "description" field.
				nameValuePairs.add(new BasicNameValuePair("description",
						params[2]));
				nameValuePairs.add(new BasicNameValuePair("price", params[3]));
				nameValuePairs.add(new BasicNameValuePair("market", params[4]));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request
				httpclient.execute(httppost);
				httpclient.getConnectionManager().shutdown();

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			return params;
		}

		@Override
		protected void onPostExecute(String[] product) {
		}
	}
}
