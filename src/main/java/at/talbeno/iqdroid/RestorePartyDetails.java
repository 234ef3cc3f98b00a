/*
 * Shows a full-screen popup that lists the positions of one closed order and lets the user restore
 * it. The constructor inflates the layout, shows the popup over the calling RestorePartyActivity,
 * fills the list from the order's positions and wires the buttons. OK asks OrderFacade to
 * dearchive the order and parses the reply into an Order. On success it closes the popup, finishes
 * the activity and opens OrderPage for the restored order's table. Configuration, host, party and
 * language values are read from the activity's fields.
 */
package at.talbeno.iqdroid;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import at.talbeno.dto.ClosedOrder;
import at.talbeno.dto.ClosedOrderPosition;
import at.talbeno.dto.Order;
import at.talbeno.facades.OrderFacade;
import at.talbeno.services.SystemService;
import at.talbeno.util.DeviceDetails;
import at.talbeno.util.ErrorObj;
import at.talbeno.util.MapperFactory;
import at.talbeno.util.StringUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("deprecation")
public class RestorePartyDetails {

	/**
	 * The owning activity; besides being the popup's context, it supplies configuration, hostName,
	 * party and langCode.
	 */
	RestorePartyActivity context;

	Button ok, cancel;
	ClosedOrder _closedOrder;
	List<HashMap<String, String>> restoreList = new ArrayList<HashMap<String, String>>();
	ListView restoreListView;
	TextView total;
	SimpleAdapter adapter;
	SimpleAdapter adapter2;
	PopupWindow pwindo;
	String tableId;
	/**
	 * Both flags block repeated taps; okClicked is reset when dearchiving yields no order, so OK
	 * can be tried again.
	 */
	Boolean cancelClicked = false;
	Boolean okClicked = false;
	OrderFacade _orderFacade;
	private SystemService systemService;

	public RestorePartyDetails(RestorePartyActivity _context,
			ClosedOrder closedOrder) {
		try {
			context = _context;
			this._closedOrder = closedOrder;
			_orderFacade = new OrderFacade();
			systemService = SystemService.getInstance(context);
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View layout = inflater.inflate(R.layout.restore_party_details,
					(ViewGroup) context.findViewById(R.id.restore_popup));

			DeviceDetails deviceDetails = new DeviceDetails(context);
			deviceDetails.getWidth();
			deviceDetails.getHeight();

			deviceDetails.getScreenSize();

			// The popup fills the screen and is created focusable by the last argument, so it
			// takes touch and key input while shown; its views are looked up after showing, from
			// the inflated layout.
			pwindo = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, true);

			pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);
			ok = (Button) layout.findViewById(R.id.ok);

			total = (TextView) layout.findViewById(R.id.total);
			restoreListView = (ListView) layout.findViewById(R.id.listviewItem);
			cancel = (Button) layout.findViewById(R.id.cancel);

		} catch (Exception e2) {
			e2.printStackTrace();
			if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
				StringUtils.appendErrorToFile(e2);
			}
		}

		// Cancel only dismisses the popup and leaves the activity behind it open; each row tap
		// builds a new instance, so the flag guards only this popup.
		cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				if (!cancelClicked) {
					cancelClicked = true;
					pwindo.dismiss();

				}
			}
		});

		try {

			for (ClosedOrderPosition pos : _closedOrder.positions) {
				// The count is cast to int for display and suffixed with x, e.g. a count of 2
				// gives 2x.
				String count = String.valueOf((int) pos.count) + "x";
				String item = pos.itemName;
				double price = pos.price;
				HashMap<String, String> hm = new HashMap<String, String>();

				// The line price is unit price times count, e.g. 3 at 2.50 gives 7.50; a count of
				// 1 or less keeps the unit price.
				if (pos.count > 1) {
					price *= pos.count;
				}

				// An itemAdd of 5 prefixes the count with + and 6 prefixes it with -, e.g. 2x
				// becomes +2x or -2x; any other value leaves it unchanged.
				if (pos.itemAdd == 5) {
					count = "+" + count;
				} else if (pos.itemAdd == 6) {
					count = "-" + count;
				}

				// GetType turns itemSize into the size label placed in front of the item name.
				String type = context.configuration.GetType(pos.itemSize);

				// Because && binds tighter than ||, the star is added when addition text is
				// present for a size other than 7, or when special configuration text is present
				// at any size.
				if (pos.itemAdditionText != null
						&& pos.itemAdditionText != ""
						&& pos.itemSize != 7
						|| pos.specialConfigurationText != null
						&& pos.specialConfigurationText != "") {

					// Size 7 gets no size label, so Cola becomes *Cola with a star or stays Cola
					// without one; another size with label L gives L *Cola or L Cola.
					if (pos.itemSize != 7) {
						item = type + " *" + item;
					} else {
						item = "*" + item;
					}
				} else {
					if (pos.itemSize != 7) {
						item = type + " " + item;
					}
				}

				hm.put("count", count);
				hm.put("items", item);
				hm.put("price", StringUtils.formatNumber(price, _context,
						context.configuration.GetCurrencyCode()));

				restoreList.add(hm);
			}

			String[] from = { "count", "items", "price" };
			int[] to = { R.id.count, R.id.items, R.id.price };
			// The keys map in order to the count, items and price TextViews of the row layout.
			adapter = new SimpleAdapter(context.getBaseContext(), restoreList,
					R.layout.separate_pary_listview, from, to);
			restoreListView.setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
			if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
				StringUtils.appendErrorToFile(e);
			}
		}

		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				try {

					if (!okClicked) {
						okClicked = true;
						Order order = null;
						// Dearchive is called with the closed order's id and user; only a success
						// reply with valid JSON is parsed into an Order.
						ErrorObj errorObj = _orderFacade.Dearchive(
								_closedOrder.id, _closedOrder.user);
						if (errorObj.status.equalsIgnoreCase("success")
								&& errorObj.validJson) {
							try {
								order = MapperFactory.mapper.readValue(
										errorObj.resultString, Order.class);
							} catch (JsonParseException e) {
								e.printStackTrace();
								if (systemService.getDebugProperty().trim()
										.equalsIgnoreCase("on")) {
									StringUtils.appendErrorToFile(e);
								}
							} catch (JsonMappingException e) {
								if (systemService.getDebugProperty().trim()
										.equalsIgnoreCase("on")) {
									StringUtils.appendErrorToFile(e);
								}
							} catch (IOException e) {
								e.printStackTrace();
								if (systemService.getDebugProperty().trim()
										.equalsIgnoreCase("on")) {
									StringUtils.appendErrorToFile(e);
								}
							}

						}
						// Without a restored order the popup stays open with an alert, and OK can
						// be tapped again.
						if (order == null) {
							okClicked = false;
							DeviceDetails.showAlert(
									RestorePartyDetails.this.context,
									errorObj.description);
							return;
						}
						// The popup closes and the activity finishes before OrderPage starts.
						pwindo.dismiss();
						context.finish();
						Intent intent = new Intent(context, OrderPage.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// Unlike the activity's cancel path, the user comes from the application's
						// current user and the table comes from the restored order, and
						// restoreParty is added as true.
						String user = ((IQDroidApplication) context
								.getApplicationContext()).getCurrentUser();
						intent.putExtra("user", user);
						intent.putExtra("hostName", context.hostName);
						intent.putExtra("totalParty", context.party);
						intent.putExtra("tableId",
								String.valueOf(order.table.id));
						intent.putExtra("tableStatus", order.table.status);
						intent.putExtra("langCode", context.langCode);
						intent.putExtra("restoreParty", true);
						context.startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (systemService.getDebugProperty().trim()
							.equalsIgnoreCase("on")) {
						StringUtils.appendErrorToFile(e);
					}
				}
			}
		});
	}
}
