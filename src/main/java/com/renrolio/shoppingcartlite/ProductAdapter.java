package com.renrolio.shoppingcartlite;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for cart and catalog rows. Filtering replaces mProductList while mProductListOriginal
 * keeps the list it was built from.
 */
public class ProductAdapter extends BaseAdapter implements Filterable {
	private List<Product> mProductList;

	private List<Product> mProductListOriginal;

	private LayoutInflater mInflater;
	private boolean isCatalog;
	private String cat;
	private Context mContext;

	// Constructor

	public ProductAdapter(List<Product> myList, LayoutInflater myInflater,
			boolean isCatalog, Context context) {
		mProductList = myList;
		// Both fields refer to the same list until a filter publishes a new result.
		mProductListOriginal = myList;
		mInflater = myInflater;
		this.isCatalog = isCatalog;
		mContext = context;
		cat = "0";
	}

	public String getCat() {
		return cat;
	}

	public void setCat(String cat) {
		this.cat = cat;
	}

	public int getCount() {
		return mProductList.size();
	}

	public Object getItem(int position) {
		return mProductList.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids follow the current filtered order.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewItem holder;
		// If this is a newly created view
		if (convertView == null) {
			if (isCatalog) {
				convertView = mInflater.inflate(R.layout.item_catalog, null);
			} else {
				convertView = mInflater.inflate(R.layout.item, null);
			}
			holder = new ViewItem();
			holder.productCheckbox = (CheckBox) convertView
					.findViewById(R.id.CheckBoxSelected);
			holder.productTitle = (TextView) convertView
					.findViewById(R.id.TextViewItem);
			holder.productPrice = (TextView) convertView
					.findViewById(R.id.textViewPrice);
			holder.productQuantity = (TextView) convertView
					.findViewById(R.id.textViewQuantity);
			holder.productMarket = (TextView) convertView
			        .findViewById(R.id.textViewMarket);
			convertView.setTag(holder);
		} else {
			// view is reused, we extract the ViewHolder object that holds the
			// references to the subviews
			holder = (ViewItem) convertView.getTag();
		}
		// Now product is an actual Product
		final Product curProduct = mProductList.get(position);

		// set the name of the product
		holder.productTitle.setText(curProduct.name);

		// We check that codebar exist
		if (curProduct.getCodBar() == null) {
			// This writes into the product itself, so a missing code stays "NoCode" after the row
			// is drawn.
			curProduct.setCodBar("NoCode");
		}
		// We compute the isWeight
		boolean isWeight = (curProduct.getCodBar().length() == 7)
				&& (curProduct.getCodBar().startsWith(ShoppingCartHelper.CONSTANT_START_WEIGHT));

		// set price description and we check if item is on catalog in order to
		// put star if necessary
		// Weight products in the catalog view show a star
		if (isCatalog == true && isWeight == true)
			holder.productPrice.setText("*");
		// Weight products coming from the catalog show a star
		else if ((isWeight == true) && (curProduct.isFromCatalog() == true))
			holder.productPrice.setText("*");
		else
			holder.productPrice.setText(curProduct.price + " ");
		
		// Set the market name
		holder.productMarket.setTextColor(getColorMarket(Integer.valueOf(curProduct.getMarket())));
        holder.productMarket.setText(getMarketName(curProduct.getMarket()));

		// And now nullify to remove previous listeners associated with used
		// recyclable View
		holder.productCheckbox.setOnCheckedChangeListener(null);
		holder.productCheckbox.setChecked(curProduct.isSelected());

		if (isCatalog == false) {
			if (curProduct.isSelected()) {
				holder.productTitle.setPaintFlags(holder.productTitle
						.getPaintFlags()
						| Paint.STRIKE_THRU_TEXT_FLAG);

			} else {
				holder.productTitle.setPaintFlags(holder.productTitle
						.getPaintFlags()
						& ~Paint.STRIKE_THRU_TEXT_FLAG);
			}
			// If Quantity, we put it in the textView
			holder.productQuantity.setText(" "
					+ ShoppingCartHelper.getProductQuantity(curProduct));

			// Final reference to the view holder for the listener
			final ViewItem finalHolder = holder;

			holder.productCheckbox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// The cart is refreshed by calling onResume, but only when the adapter
							// was built with a ShoppingCartActivity as its context.
							ShoppingCartActivity shopActivity = null;
							if (mContext instanceof ShoppingCartActivity) {
								shopActivity = (ShoppingCartActivity) mContext;
							}

							if (isChecked == false) {
								finalHolder.productTitle
										.setPaintFlags(finalHolder.productTitle
												.getPaintFlags()
												& ~Paint.STRIKE_THRU_TEXT_FLAG);
								finalHolder.productCheckbox.setChecked(false);
								mProductList.get(position).setSelected(false);
								if (shopActivity != null)
									shopActivity.onResume();

							} else {
								mProductList.get(position).setSelected(true);
								finalHolder.productCheckbox.setChecked(true);
								if (isCatalog == false) {
									finalHolder.productTitle
											.setPaintFlags(finalHolder.productTitle
													.getPaintFlags()
													| Paint.STRIKE_THRU_TEXT_FLAG);
									
									if (shopActivity != null)
										shopActivity.onResume();

								} else {
									ShoppingCartHelper.setQuantity(
											mProductList.get(position), 1);
									
								}
							}
						}
					});
		} else
			holder.productQuantity.setVisibility(View.GONE);

		return convertView;

	}
	
	private int getColorMarket(int index ){
	    int colorMarket = Color.BLACK;
	    switch (index) { 
        case 0: colorMarket = Color.BLACK; break;
        case 1: colorMarket = Color.rgb(230, 95, 0); break;
        case 2: colorMarket = Color.BLUE; break;
        case 3: colorMarket = Color.CYAN; break;
        case 4: colorMarket = Color.RED; break;
        case 5: colorMarket = Color.GREEN; break;
        case 6: colorMarket = Color.MAGENTA; break;
        case 7: colorMarket = Color.rgb(184, 134, 11); break;
        case 8: colorMarket = Color.rgb(10, 250, 250); break;
        case 9: colorMarket = Color.rgb(0, 100, 0); break;
        case 10: colorMarket = Color.rgb(218, 112, 214); break;

        }
	    
	    return colorMarket;	    
	}
	
	@Override
	public Filter getFilter() {
		// Per the Filter contract, performFiltering runs off the UI thread and publishResults
		// swaps the list on the UI thread.
		Filter filter = new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {

				mProductList = (List<Product>) results.values; // has the
																// filtered
																// values
				notifyDataSetChanged(); // notifies the data with new filtered
										// values

			}

			@SuppressLint("DefaultLocale")
			@Override
			protected FilterResults performFiltering(CharSequence constraint) { // Method
																				// that
																				// filters


				FilterResults results = new FilterResults(); // Holds the
																// results of a
																// filtering
																// operation in
																// values
				List<Product> FilteredArrList = new ArrayList<Product>();

				// If there is no filter
				if (((constraint == null) || (constraint.toString().trim()
						.equalsIgnoreCase("")))
						&& (cat.equals("0"))) {

					// set the Original result to return
					results.count = mProductListOriginal.size();
					results.values = mProductListOriginal;

				} else if (((constraint != null) && (!constraint.toString()
						.trim().equalsIgnoreCase("")))
						|| (!cat.equals("0"))) {
					
					// To fill it up
					if (((constraint == null) || (constraint.toString().trim()
							.equalsIgnoreCase("")))
							&& (!cat.equals("0"))) {


						// search on cat
						for (int i = 0; i < mProductListOriginal.size(); i++) {
							String category = mProductListOriginal.get(i)
									.getDescription();
							if ((category == null)
									|| (category.trim()
											.equalsIgnoreCase(""))) {
								// Products without a category are treated as category "1".
								category = "1";
							}
							// If the category matches,
							// we add to our new filtered ArrayList
							if (category.equals(cat)) {

								FilteredArrList
										.add(mProductListOriginal.get(i));
							}
						}
						// set the Filtered result to return
						results.count = FilteredArrList.size();
						results.values = FilteredArrList;
						
					} else if ((constraint != null)
							&& (cat.equals("0"))) {
						// search on name
						for (int i = 0; i < mProductListOriginal.size(); i++) {
							String data = mProductListOriginal.get(i).getName();
							// If the name contains the constraint,
							// we add to our new filtered ArrayList
							if (data.toLowerCase().contains(
									constraint.toString().toLowerCase())) {

								FilteredArrList
										.add(mProductListOriginal.get(i));
							}
						}
						// set the Filtered result to return
						results.count = FilteredArrList.size();
						results.values = FilteredArrList;
					} else if ((constraint != null)
							&& (!cat.equals("0"))) {
						// search name and cat
						for (int i = 0; i < mProductListOriginal.size(); i++) {
							String data = mProductListOriginal.get(i).getName();
							String category = mProductListOriginal.get(i)
									.getDescription();
							if ((category == null)
									|| (category.trim()
											.equalsIgnoreCase(""))) {
								category = "1";
							}
							// If the name contains the constraint and the
							// category matches, we add to our new filtered ArrayList
							if ((data.toLowerCase().contains(
									constraint.toString().toLowerCase()))
									&& (category.equals(cat))) {

								FilteredArrList
										.add(mProductListOriginal.get(i));
							}
						}
						// set the Filtered result to return
						results.count = FilteredArrList.size();
						results.values = FilteredArrList;
					}
				}

				return results;
			}
		};

		return filter;
	}

	public List<Product> getProductList() {
		return mProductList;
	}
	
	private class ViewItem
	{
		TextView productTitle;
		CheckBox productCheckbox;
		TextView productPrice;
		TextView productQuantity;
		TextView productMarket;
	}
	
	private String getMarketName(String market){
	    String destinationMarket;
	    String[] marketNames = mContext.getResources().getStringArray(R.array.supermarket_filter);
	    // Market values of up to two characters are read as an index into supermarket_filter, and
	    // longer ones are labelled "Other".
	    if (market.trim().length() <= 2)
	      destinationMarket = marketNames[Integer.valueOf(market)];
	    else destinationMarket = "Other";
	    
	    return destinationMarket;
	}
	
}
