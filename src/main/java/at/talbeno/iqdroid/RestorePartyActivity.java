/*
 * Shows the closed orders of one table and lets the user reopen one of them. onCreate reads the
 * user, host, party count, table and language from the launching intent, fetches the table's
 * closed orders through OrderFacade and parses the JSON reply with Jackson into closedOrders. Each
 * order becomes a row map in aList, which a SimpleAdapter displays. Tapping a row finds the
 * matching order by id and opens a RestorePartyDetails popup over this activity. The cancel button
 * returns to OrderPage with the same user, host, party and table values.
 */
package at.talbeno.iqdroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import at.talbeno.dto.ClosedOrder;
import at.talbeno.dto.Configuration;
import at.talbeno.dto.Table;
import at.talbeno.facades.OrderFacade;
import at.talbeno.services.SystemService;
import at.talbeno.util.DeviceDetails;
import at.talbeno.util.ErrorObj;
import at.talbeno.util.MapperFactory;
import at.talbeno.util.StringUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RestorePartyActivity extends Activity {

	ListView listView;
	SimpleAdapter adapter;
	List<ClosedOrder> closedOrders;
	/**
	 * Row data for the list, one map per closed order with the keys time, user, id and total; the
	 * id is never displayed but is how a tapped row is matched back to its order.
	 */
	List<HashMap<String, String>> aList = new CopyOnWriteArrayList<HashMap<String, String>>();
	Button cancel;
	ListView cancelListview;
	/**
	 * Kept from the intent so they can be handed back to OrderPage; RestorePartyDetails also reads
	 * hostName, langCode, party and configuration straight from this activity's fields.
	 */
	String userName, hostName, langCode;
	Table table;
	int party;
	private SystemService systemService;
	private OrderFacade _orderFacade;
	/**
	 * Set on the first cancel tap so a second tap before the activity closes cannot start
	 * OrderPage twice.
	 */
	Boolean cancelClicked = false;
	Configuration configuration;

	/**
	 * The empty override makes the back key do nothing, so this screen is left only through cancel
	 * or by restoring an order.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features have to be requested before setContentView, which is why the title and
		// fullscreen settings come ahead of the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.restore_party);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		systemService = SystemService.getInstance(this);
		_orderFacade = new OrderFacade();
		listView = (ListView) findViewById(R.id.listviewItem);
		Intent intent = getIntent();
		// These reads assume the launching intent carries extras; table arrives as a Serializable,
		// and its id and status are used below.
		userName = intent.getExtras().getString("userName");
		hostName = intent.getExtras().getString("hostName");
		party = intent.getExtras().getInt("party");
		table = (Table) getIntent().getSerializableExtra("table");
		langCode = intent.getExtras().getString("langCode");
		cancel = (Button) findViewById(R.id.cancel);
		// baseRestUrl is static, so this host is shared with every Configuration user and is
		// already set when GetClosedOrders is called.
		Configuration.baseRestUrl = hostName;
		// Formats each closing time as 24-hour hours and minutes, e.g. a close at 14:05:33 becomes
		// 14:05.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		configuration = new Configuration(this);
		configuration.initializeConfig(this);

		try {
			// The currency code is stored first because the total column below is formatted with
			// configuration.GetCurrencyCode().
			this.configuration.SetCurrencyCode(systemService.getCurrencyCode());
			ErrorObj errorObj = _orderFacade.GetClosedOrders(table.id,
					userName);

			// Only a reply marked success with valid JSON is parsed; otherwise the reply's
			// description is shown as an alert and closedOrders stays unset.
			if (errorObj.status.equalsIgnoreCase("success")
					&& errorObj.validJson) {

				try {
					this.closedOrders = MapperFactory.mapper.readValue(
							errorObj.resultString,
							new TypeReference<List<ClosedOrder>>() {
							});
				} catch (JsonParseException e) {
					e.printStackTrace();
					// A parse failure leaves closedOrders unset; the error is appended to the
					// error file only when the debug property is on.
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
			} else {

				DeviceDetails.showAlert(RestorePartyActivity.this,
						errorObj.description);
			}

		} catch (Exception e) {
			e.printStackTrace();
			if (systemService.getDebugProperty().trim()
					.equalsIgnoreCase("on")) {
				StringUtils.appendErrorToFile(e);
			}
		}

		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try {
					if (!cancelClicked) {
						cancelClicked = true;
						// finish() runs before startActivity; with FLAG_ACTIVITY_CLEAR_TOP, an
						// OrderPage already in the task is brought back rather than stacked anew.
						RestorePartyActivity.this.finish();
						Intent intent = new Intent(RestorePartyActivity.this,
								OrderPage.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("user", userName);
						intent.putExtra("hostName", hostName);
						intent.putExtra("totalParty", party);
						// The table id is sent as text under tableId, not as an int.
						intent.putExtra("tableId", String.valueOf(table.id));
						intent.putExtra("tableStatus", table.status);
						intent.putExtra("langCode", langCode);
						startActivity(intent);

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

		try {

			// Builds one row per closed order in the order the server returned them; if
			// closedOrders was never set, the loop throws, the catch below logs it and no adapter
			// is attached.
			for (ClosedOrder closedOrder : closedOrders) {

				HashMap<String, String> hm = new HashMap<String, String>();
				String shortTimeStr = sdf.format(closedOrder.closed);

				hm.put("time", shortTimeStr);
				hm.put("user", closedOrder.user);
				hm.put("id", String.valueOf(closedOrder.id));
				hm.put("total", StringUtils.formatNumber(closedOrder.GetTotal(),
						this, configuration.GetCurrencyCode()));
				aList.add(hm);

			}

			// The three keys map in order to the three TextViews of restore_listview; id is left
			// out of the display.
			String[] from = { "time", "user", "total" };
			int[] to = { R.id.time, R.id.user, R.id.total };
			adapter = new SimpleAdapter(RestorePartyActivity.this, aList,
					R.layout.restore_listview, from, to);
			listView.setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
			if (systemService.getDebugProperty().trim()
					.equalsIgnoreCase("on")) {
				StringUtils.appendErrorToFile(e);
			}
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {

				try {
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
					// Searches closedOrders for the order whose id equals the id stored in the
					// tapped row, e.g. position 2 holding id "42" opens order 42; the loop stops
					// at the first match.
					for (ClosedOrder closedOrder : closedOrders) {
						String st = ((TextView) view.findViewById(R.id.time))
								.getText().toString();
						String st1 = ((TextView) view.findViewById(R.id.user))
								.getText().toString();
						String st2 = ((TextView) view.findViewById(R.id.total))
								.getText().toString();
						if (aList.get(position).get("id")
								.equalsIgnoreCase(String.valueOf(closedOrder.id))) {

							// The constructor shows the popup itself, so the new object does not
							// need to be kept.
							new RestorePartyDetails(
									RestorePartyActivity.this, closedOrder);
							break;
						}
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

	/**
	 * onResume and onPause only call through to the superclass.
	 */
	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
