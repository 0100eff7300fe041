/*
 * Shows one product's name, category, price, market and current cart quantity, and lets the user
 * set a quantity and add it to the cart, scan a weighed item's label, or open the edit screen.
 * onCreate chooses the product source from the launching intent's extras. A changed product or a
 * server product arrives as a five-string array and is handled by showProductDetails; otherwise an
 * index selects an entry from the catalog list shared through ShoppingCartHelper. Weighed catalog
 * items start the barcode scanner with request code 0, and onActivityResult reprices the product
 * from the scanned label, writes it back into the catalog list and the bar-code map, then opens
 * the cart. The ad view is loaded in onCreate and paused, resumed and destroyed along with the
 * activity.
 */
package com.renrolio.shoppingcartlite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.LocaleManager;
import com.renrolio.database.DataBaseHelper;

import java.util.List;
import java.util.Locale;

public class ProductDetailsActivity extends Activity{
	
	/**
	 * Resolved once, from the default locale when the class is loaded, and placed before every
	 * shown price with a space between them.
	 */
	private static final String CURRENCY_SYMBOL = LocaleManager.
		      getCurrentSymbol(Locale.getDefault());
	private AdView adView;
	/**
	 * Application context, used for the quantity label text and as the context of the scanner
	 * intent.
	 */
	Context ctx;
	/**
	 * Catalog position of a product chosen by PRODUCT_INDEX; it stays 0 for server and changed
	 * products. It is passed to the edit screen and used by onActivityResult to replace the
	 * catalog entry after a weighed scan.
	 */
	int index=0;
	private AdView mAdView;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx=this.getApplicationContext();
        setContentView(R.layout.productdetails);
        
     // Look up the AdView as a resource and load a request.
        mAdView = (AdView)this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        
        mAdView.loadAd(adRequest);

        List<Product> catalog=ShoppingCartHelper.getCatalog(getResources());
        
       
        // A missing PRODUCT_INDEX reads as 0 from the Bundle, which selects the first catalog
        // entry; -1 means there is no catalog product. The checks below give PRODUCT_CHANGES
        // priority over PRODUCT_SERVER, and both over the index.
        final int productIndex=this.getIntent().getExtras().getInt("PRODUCT_INDEX");
        final String[] productServer=this.getIntent().getExtras().getStringArray("PRODUCT_SERVER");
        final String[] productChange=this.getIntent().getExtras().getStringArray("PRODUCT_CHANGES");
        
        if(productChange!=null){
        	// With false, a changed product is not inserted into the catalog list when it is added
        	// to the cart.
        	showProductDetails(productChange, false);
        }
        else if(productServer!=null){
        	showProductDetails(productServer,true);
        }
        else if(productIndex!=-1){
        	// Wraps the index into the catalog size, so index 7 with 5 catalog entries selects
        	// entry 2.
        	int ind=productIndex%ShoppingCartHelper.getCatalog(getResources()).size();
        	index=ind;
            final Product productSelected=catalog.get(ind);

		
	        TextView productTitleTextView = (TextView) findViewById(R.id.TextViewProductTitle);
	        productTitleTextView.setText(productSelected.name);
	        
	        TextView productDetailsTextView = (TextView) findViewById(R.id.TextViewProductDetails);
	        productDetailsTextView.setText(getCategory(productSelected.description));
	        
	        TextView productPriceTextView = (TextView) findViewById(R.id.TextViewProductPrice);
	        productPriceTextView.setText(CURRENCY_SYMBOL+" "+productSelected.price);
	        
	        TextView productMarketTextView = (TextView) findViewById(R.id.TextViewProductMarket);
	        productMarketTextView.setText(getMarket(productSelected.market));
	
	        TextView textViewCurrentQuantity = (TextView) findViewById(R.id.textViewCurrentlyInCart);
	        // Appends the quantity of this product already in the cart to the label text.
	        textViewCurrentQuantity.setText(ctx.getString(R.string.messCurrentQuantity)+ShoppingCartHelper.getProductQuantity(productSelected));
	  
	        final EditText editTextQuantity = (EditText) findViewById(R.id.editTextQuantity);
	
	        Button addToCartButton = (Button) findViewById(R.id.ButtonAddToCart);
	        
	        Button addQuantityButton = (Button) findViewById(R.id.ButtonAddQuantity);

	        Button restQuantityButton = (Button) findViewById(R.id.ButtonRestQuantity);
	        
	        TextView textViewQuantity= (TextView) findViewById(R.id.textViewQuantity);
	        
	        
	
			// Only products that are not weighed take a typed quantity. Weighed catalog products
			// get their price from a scanned label instead. Weighed products that are not from the
			// catalog get no add action at all.
			// A weighed product is stored under the first 7 digits of its label, so its own code
			// is read as a 7-digit code starting with "2".
			boolean isWeight = productSelected.getCodBar().length() == 7
					&& productSelected.getCodBar().startsWith(ShoppingCartHelper.CONSTANT_START_WEIGHT);
			if(!isWeight){
		        addToCartButton.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            	int quantity=0;
		                try {
		                	// The text is trimmed first, so the spaces the plus and minus buttons
		                	// put in front of the number do not break parsing.
		                	quantity = Integer.parseInt(editTextQuantity.getText().toString().trim());
		                	// Zero is accepted and passed on to setQuantity; only negative numbers
		                	// are refused with a toast.
		                	if(quantity<0){
		                		Toast.makeText(ProductDetailsActivity.this.getBaseContext(),getString(R.string.toastRequiredPositive), Toast.LENGTH_SHORT).show(); 
		                		return;
		                	}
		                } catch(Exception ex) {
		                	Toast.makeText(ProductDetailsActivity.this.getBaseContext(), getString(R.string.toastRequiredNumber), Toast.LENGTH_SHORT).show(); 
		                	return;
		                }
	
		    
		              ShoppingCartHelper.setQuantity(productSelected, quantity);
		              Intent intent = new Intent(ProductDetailsActivity.this.getBaseContext(),
				                      ShoppingCartActivity.class);
		              // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing cart
		              // screen instead of stacking another one on top.
		              intent.addFlags(
		            		      Intent.FLAG_ACTIVITY_CLEAR_TOP);
				      startActivity(intent);
		            }
		        });
		    	addQuantityButton.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						// A value that is not a whole number leaves the field unchanged after the
						// toast shown by typedQuantity.
						Integer cant = typedQuantity(editTextQuantity);
						if(cant==null)
							return;
						cant++;
						// Typing "4" and pressing the button shows " 5"; the leading space is
						// dropped by the trim in every parse.
						editTextQuantity.setText(" "+cant);
					}
		    		
		    		
		    	});
		    	
		    	restQuantityButton.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						Integer cant = typedQuantity(editTextQuantity);
						if(cant==null)
							return;
						// Decrementing stops at 0, so "0" becomes " 0", and a typed "-3" is left
						// as " -3".
						if(cant>0)
							cant--;
						editTextQuantity.setText(" "+cant);
					}
		    		
		    		
		    	});
			}
			else if(isWeight&&(productSelected.isFromCatalog())){
					
				//Es pesable
				editTextQuantity.setVisibility(EditText.INVISIBLE);
				addQuantityButton.setVisibility(Button.INVISIBLE);
				restQuantityButton.setVisibility(Button.INVISIBLE);
				textViewQuantity.setVisibility(TextView.INVISIBLE);
				addToCartButton.setText(getString(R.string.toastScanProduct));
				
				
		        addToCartButton.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		        	    // Request code 0 must match the check in onActivityResult, which reads the
		        	    // scan result.
		        	    Intent intent = new Intent(ctx, CaptureActivity.class);
	                    
	                    intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
	                    
	                    ProductDetailsActivity.this.startActivityForResult(intent, 0);
		            
		            }
		        });
			}
				
			
			else{
				//Si es pesable y es nueva, la ocultamos
				addToCartButton.setVisibility(Button.INVISIBLE);
				// Disabling the button as well as hiding it ensures that no click reaches the add
				// action.
				addToCartButton.setEnabled(false);
				editTextQuantity.setVisibility(EditText.INVISIBLE);
				addQuantityButton.setVisibility(Button.INVISIBLE);
				restQuantityButton.setVisibility(Button.INVISIBLE);
				textViewQuantity.setVisibility(TextView.INVISIBLE);
			}
			
	    	
	        Button modifyItemButton = (Button) findViewById(R.id.ButtonModifyItem);
	        modifyItemButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            // Fields go in the order code, name, description, price as text, market, the same
	            // order that showProductDetails reads, so the edit screen receives one array shape
	            // from every source.
	            String[] prodSelect=new String[5];
	            prodSelect[0]=productSelected.getCodBar();
	            prodSelect[1]=productSelected.getName();
          		prodSelect[2]=productSelected.getDescription();
          		prodSelect[3]=String.valueOf(productSelected.getPrice());
          		prodSelect[4]=productSelected.getMarket();

	            
	            	  Intent newProductIntent = new Intent(getBaseContext(),NewProductActivity.class);
	            	  newProductIntent.putExtra("PRODUCT_MODIF", prodSelect);
	            	  newProductIntent.putExtra("PRODUCT_INDEX", index);
		                startActivity(newProductIntent);
					
	            
	            }
	        });
	        
        }
    }
	
	  @Override
	  protected void onResume() {
	    super.onResume();
	    // The null check guards calls made on a view that was never found.
	    if (mAdView != null) {
	      mAdView.resume();
	    }
	  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Only the scan request is handled, and only when it succeeds; a cancelled scan leaves this
    // screen unchanged.
    if (requestCode == 0) {
      if (resultCode == RESULT_OK) {
        String contents  = intent.getStringExtra("SCAN_RESULT");
        	
        DataBaseHelper db=new DataBaseHelper(getApplicationContext());
        
        // The first 7 characters are the lookup key, matching how weighed products are stored, and
        // the search is limited to the default running market. The scan result must hold at least
        // 7 characters.
        Product productFound=db.getProduct(contents.substring(0,7), ShoppingCartHelper.getDefaultRunningMarket());
        //Si es pesable cambiamos el precio del producto
        if((ShoppingCartHelper.isProductWeight(contents))&&(productFound!=null)){
        	// Characters 7 to 9 are the whole part of the price and 10 to 11 the cents. For
        	// example, "2123456012345" looks up "2123456", and "012" plus "." plus "34" gives a
        	// price of 12.34.
        	Double prodPrice=Double.valueOf(contents.substring(7,10) + "." + contents.substring(10,12));
        	productFound.setPrice(prodPrice);
        	Context context = getApplicationContext();
        	CharSequence text = getString(R.string.toastProductPrice)+ productFound.getPrice();
        	int duration = Toast.LENGTH_SHORT;
        	Toast toast = Toast.makeText(context, text, duration);
        	toast.show();
        	
        	// Once the product is no longer marked as from the catalog, the scan branch in
        	// onCreate stops applying to it when it is shown again from the list.
        	productFound.setFromCatalog(false);
        	ShoppingCartHelper.updateEntry(null, productFound);
        	ShoppingCartHelper.getCatalogo(getResources()).put(productFound.getCodBar(),productFound);
        	// Replaces the list entry at the position stored in onCreate, so the catalog screen
        	// shows the repriced product.
        	ShoppingCartHelper.getCatalog(getResources()).set(index,productFound);
        	
        }
        // The cart opens after every successful scan, including when no product matched or the
        // label was not weighed.
        Intent shoppingList = new Intent(getBaseContext(),
        		ShoppingCartActivity.class);
    	shoppingList.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(shoppingList);
        
      }
    }
  }  
	

    
	// The typed quantity, or null after the number toast when the text is not a whole number.
	private Integer typedQuantity(EditText editTextQuantity){
		try {
			// Unlike the add-to-cart handlers, only NumberFormatException is caught here; the trim
			// lets padded text such as "   5" read as 5.
			return Integer.parseInt(editTextQuantity.getText().toString().trim());
		} catch(NumberFormatException ex) {
			Toast.makeText(getBaseContext(), getString(R.string.toastRequiredNumber), Toast.LENGTH_SHORT).show();
			return null;
		}
	}

	private String getCategory(String description){
		String[] categoryNames = getResources().getStringArray(R.array.categories_array);
		String category="General";
		// Only a one-digit description is read as a position in the categories array. Anything
		// else shows "General".
		if(description.trim().length()==1&&Character.isDigit(description.trim().charAt(0))){
			int index=Integer.valueOf(description.trim()).intValue();
			// A description of "3", for example, shows categoryNames[3].
			category=categoryNames[index];
		}
		return category;
	}
	private String getMarket(String market){
		String[] marketNames = getResources().getStringArray(R.array.supermarket_filter);
		String marketReturn="Other";
		// A market of one or two characters is read as a position in the supermarket array.
		// Anything else shows "Other".
		if(market.trim().length()>0&&market.trim().length()<=2){
			int index=Integer.valueOf(market.trim()).intValue();
			// A market of " 12 " trims to "12" and shows marketNames[12].
			marketReturn=marketNames[index];
		}
		return marketReturn;
	}
	private void showProductDetails(final String[] productServer, boolean addToCatalog){
		// Reads the array as code, name, description, price and market; the price text must parse
		// as a double.
		final Product prodFound=new Product(productServer[0],productServer[1],productServer[2]
				,Double.valueOf(productServer[3]).doubleValue(),productServer[4]);
        
        TextView productTitleTextView = (TextView) findViewById(R.id.TextViewProductTitle);
        productTitleTextView.setText(prodFound.name);
        
        TextView productDetailsTextView = (TextView) findViewById(R.id.TextViewProductDetails);
        productDetailsTextView.setText(getCategory(prodFound.description));
        
        TextView productPriceTextView = (TextView) findViewById(R.id.TextViewProductPrice);
        productPriceTextView.setText(CURRENCY_SYMBOL+" "+prodFound.price);
        
        TextView productMarketTextView = (TextView) findViewById(R.id.TextViewProductMarket);
        productMarketTextView.setText(getMarket(prodFound.market));
        
		TextView textViewCurrentQuantity = (TextView) findViewById(R.id.textViewCurrentlyInCart);
        textViewCurrentQuantity.setText(getString(R.string.messCurrentQuantity)+ShoppingCartHelper.getProductQuantity(prodFound));
        
		final EditText editTextQuantity = (EditText) findViewById(R.id.editTextQuantity);
		
		 Button addQuantityButton = (Button) findViewById(R.id.ButtonAddQuantity);
		 
		 addQuantityButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Integer cant = typedQuantity(editTextQuantity);
				if(cant==null)
					return;
				cant++;
				// The three leading spaces are dropped by the trim in every parse, so "   4" reads
				// as 4.
				editTextQuantity.setText("   "+cant);
			}
			
			
		});
		
		Button restQuantityButton = (Button) findViewById(R.id.ButtonRestQuantity);
		  
		restQuantityButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Integer cant = typedQuantity(editTextQuantity);
				if(cant==null)
					return;
				if(cant>0)
					cant--;
				editTextQuantity.setText("   "+cant);
			}
			
			
		});
		
		
        Button addToCartButton = (Button) findViewById(R.id.ButtonAddToCart);
        // Once the quantity is accepted, server products are inserted at the front of the catalog
        // list. Changed products only go into the map keyed by bar code.
        addToCartButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
                int quantity=0;
                try {
                	quantity = Integer.parseInt(editTextQuantity.getText().toString().trim());
                	// As on the catalog path, zero passes and only negative numbers are refused.
                	if(quantity<0){
                		Toast.makeText(ProductDetailsActivity.this.getBaseContext(),getString(R.string.toastRequiredPositive), Toast.LENGTH_SHORT).show(); 
                		return;
                	}
                } catch(Exception ex) {
                	Toast.makeText(ProductDetailsActivity.this.getBaseContext(), getString(R.string.toastRequiredNumber), Toast.LENGTH_SHORT).show(); 
                	return;
                }
                
    
            	if(addToCatalog)
            	ShoppingCartHelper.getCatalog(getResources()).add(0,prodFound);
            	// The map is keyed by bar code, so a product with the same code replaces the entry
            	// already stored under it.
            	ShoppingCartHelper.getCatalogo(getResources()).put(prodFound.getCodBar(), prodFound);
               ShoppingCartHelper.setQuantity(prodFound, quantity);
               Intent intent = new Intent(ProductDetailsActivity.this.getBaseContext(),
    		                      ShoppingCartActivity.class);
                intent.addFlags(
            		      Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(intent);
            }
        });

        Button modifyItemButton = (Button) findViewById(R.id.ButtonModifyItem);
        modifyItemButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                    
            
            	  Intent newProductIntent = new Intent(getBaseContext(),NewProductActivity.class);
            	  // Passes the received array unchanged and no PRODUCT_INDEX, unlike the catalog
            	  // path in onCreate.
            	  newProductIntent.putExtra("PRODUCT_MODIF", productServer);
  	                startActivity(newProductIntent);
  	                
            
            }
        });
	
	}
	
	
	// When you are done, pause the view:
	@Override
	public void onPause() {
	  // The ad is paused before super.onPause, while the activity is still in its resumed state.
	  if (mAdView != null) {
	    mAdView.pause();
	  }
	  super.onPause();
	}
	@Override
	public void onDestroy() {
	  // Destroy the AdView.
	  if (mAdView != null) {
	    // The ad view is destroyed before super.onDestroy, so it is released while the activity
	    // still exists.
	    mAdView.destroy();
	  }
	  super.onDestroy();
	}
	
  

}
