/*
 * Activity that shows an order as a read-only bill in reverse portrait orientation, with the total
 * above one gray list row per aggregated order position. onCreate reads the table and order
 * context from intent extras. It then passes the partial order JSON to DisplayOrder when one is
 * present, otherwise the full order JSON. DisplayOrder turns that JSON into the rows. The back key
 * is ignored.
 */
package at.talbeno.iqdroid;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import at.talbeno.dto.Configuration;
import at.talbeno.dto.Order;
import at.talbeno.dto.OrderPosition;
import at.talbeno.util.MapperFactory;
import at.talbeno.util.OrderUtils;
import at.talbeno.util.StringUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FlipBillDetailsActivity extends Activity {

	String tableStatus;
	String trialVersion="0";
	String userName;
	String tableNameStr, tableId, hostName, langCode, currencyCode, country;
	int party, tableLayoutPosition;
	TextView total;
	String _partialOrderJson, orderJson;
	ListView listView;
	List<HashMap<String, String>> orderList = new ArrayList<HashMap<String, String>>();

	@Override
	public void onBackPressed() {

		return;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.flip_bill_details);
		// Reverse portrait shows the layout upside down relative to normal portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		total = (TextView) findViewById(R.id.total);

		listView = (ListView) findViewById(R.id.listviewItem);
		Intent intent = getIntent();
		tableStatus = intent.getExtras().getString("tableStatus");
		userName = intent.getExtras().getString("user");
		tableNameStr = intent.getExtras().getString("tableName");
		tableId = intent.getExtras().getString("tableId");
		party = intent.getExtras().getInt("party");
		hostName = intent.getExtras().getString("hostName");
		langCode = intent.getExtras().getString("langCode");
		_partialOrderJson = intent.getExtras().getString("partialOrderString");
		orderJson = intent.getExtras().getString("orderString");
		tableLayoutPosition = intent.getExtras().getInt("tableLayout");
		// The partial order extra can be absent or hold the literal text "null"; in both cases the
		// full order is shown.
		if (_partialOrderJson != null && !_partialOrderJson.equals("null")) {

			DisplayOrder(_partialOrderJson);

		} else {
			DisplayOrder(orderJson);
		}

	}

	public void DisplayOrder(String orderJson) {
		Configuration configuration = new Configuration(this);
		configuration.initializeConfig(this);
		Order _currentOrder = null;
		Order _aggregateOrder = null;
		try {
			_currentOrder = MapperFactory.mapper.readValue(orderJson,
					Order.class);
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The total comes from the parsed order before aggregation and is shown as the currency
		// code, a space, then the formatted amount.
		total.setText(configuration.GetCurrencyCode() + " " + StringUtils.formatNumber(_currentOrder.GetTotal(), this,
				configuration.GetCurrencyCode()));

		try {
			// The rows are built from the order returned by OrderUtils.Aggregate, called with
			// false, not from the parsed order directly.
			_aggregateOrder = OrderUtils.Aggregate(_currentOrder, false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		for (OrderPosition pos : _aggregateOrder.positions) {
			// Positions flagged recentlyOrdered are left out of the bill.
			if(!pos.recentlyOrdered)
			{
			// The count is truncated to an int for display. The price is multiplied by the count
			// only when the count is above 1, e.g. 2 at 3.50 shows 7.00. itemAdd 5 puts "+" and 6
			// puts "-" before the count, giving "+2x".
			String countString = String.valueOf((int) pos.count) + "x";
			String itemName = pos.item.name;
			HashMap<String, String> hm = new HashMap<String, String>();
			Double price = pos.price;
			if (pos.count > 1) {
				price = price * pos.count;
			}
			if (pos.itemAdd == 5) {
				countString = "+" + countString;
			} else if (pos.itemAdd == 6) {
				countString = "-" + countString;
			}
			// itemSize 7 gets no type prefix; other sizes get the type text from the
			// configuration. A "*" replaces the separating space when the position has addition,
			// special configuration or fax text, e.g. type T and item Cola give "T*Cola" with such
			// text and "T Cola" without.
			String type = configuration.GetType(pos.itemSize);
			
			if ((pos.itemAdditionText != null && !pos.itemAdditionText.isEmpty())
					||
					(pos.specialConfigurationText != null && !pos.specialConfigurationText.isEmpty()) 
					|| (pos.faxData != null && !pos.faxData.isEmpty())) {
				if (pos.itemSize != 7) {
					itemName = type + "*" + itemName;	
				}
				else{
					itemName = "*" + itemName;
				}
			}
			else{
			if (pos.itemSize != 7) {
				itemName = type + " " + itemName;
			}
			}
			
			if (pos.specialConfigurationText != null && !pos.specialConfigurationText.isEmpty()) {
				hm.put("addition", pos.specialConfigurationText);
			}
			// When both texts are present, the item addition text overwrites the special
			// configuration text under "addition". Rows with neither text have no "addition"
			// entry.
			if (pos.itemAdditionText != null && !pos.itemAdditionText.isEmpty()) {
				hm.put("addition", pos.itemAdditionText);
			}
			hm.put("quantity", countString);
			hm.put("item", itemName);
			
			hm.put("price", StringUtils.formatNumber(price, this,
					configuration.GetCurrencyCode()));
			orderList.add(hm);
			}
		}
		// Keys and view ids pair up by position, so the two arrays must keep the same order.
		String[] from = new String[] { "quantity", "item", "price","addition"};
		int[] to = new int[] { R.id.quantity, R.id.item, R.id.price,R.id.addition};
		SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), orderList,
				R.layout.listview_bill_details, from, to) {
			// SimpleAdapter binds each row first. All four texts are then forced to gray, and the
			// quantity view is tagged with the row position.
			@Override
			public View getView(final int position, final View convertView,
					final ViewGroup parent) {
				final View row = super.getView(position, convertView, parent);
				final View left = row.findViewById(R.id.quantity);
				left.setTag(Integer.valueOf(position));
				TextView text = (TextView) row.findViewById(R.id.item);
				TextView quantity  = (TextView) row.findViewById(R.id.quantity);
				TextView price  = (TextView) row.findViewById(R.id.price);
				TextView addition  = (TextView) row.findViewById(R.id.addition);
				text.setTextColor(Color.GRAY);
				quantity.setTextColor(Color.GRAY);
				price.setTextColor(Color.GRAY);
				addition.setTextColor(Color.GRAY);
				return row;
			}
		};
		listView.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
