/*
 * Shows the tables of one floor layout as a grid of buttons, colours each by its status, and opens
 * the order, bill or booking screen for the chosen table. onCreate reads the login extras and
 * preferences, may offer a data sync, and fills the layout spinner from local table_layout rows;
 * selecting a layout runs drawTables. drawTables fills the shared statusLookUp and partiesLookUp
 * maps through getTable, from the server via updateTables or from table_names offline, then builds
 * the rows. A tap goes through refresh and getOrders, and while resumed regularHandler redraws
 * every ten seconds when the server answers.
 */
package at.talbeno.iqdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import at.talbeno.db.DatabaseManager;
import at.talbeno.dto.Configuration;
import at.talbeno.dto.Order;
import at.talbeno.dto.Table;
import at.talbeno.facades.OrderFacade;
import at.talbeno.facades.ReportFacade;
import at.talbeno.facades.SystemFacade;
import at.talbeno.facades.TableFacade;
import at.talbeno.services.MasterSyncService;
import at.talbeno.services.SystemService;
import at.talbeno.util.DeviceDetails;
import at.talbeno.util.ErrorObj;
import at.talbeno.util.MapperFactory;
import at.talbeno.util.ReachabilityTest;
import at.talbeno.util.StringUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TableLayoutsActivity extends Activity implements OnClickListener {
	TextView t1, userTxt;
	Button logout, euro, booking, state;
	/**
	 * Maps each layout name shown in the spinner to its table_layout id as text; drawTables turns
	 * the selected name back into the id. If two layouts share a name, only the id read last is
	 * kept.
	 */
	public HashMap<String, String> layoutNameLookUp = new HashMap<String, String>();
	/**
	 * Table id (as text) to status string, such as TAKEN, LOCKED, BOOKED, LEAVING or offlineTaken.
	 * drawTables clears it before each redraw and getTable or updateTables refill it; a tap reads
	 * it to choose between bill, order page and lock alerts.
	 */
	public HashMap<String, String> statusLookUp = new HashMap<String, String>();
	/**
	 * Table id to number of parties as text; offline reads store "1". A value above 1 picks the
	 * multiparty drawable for taken or locked tables. It is never cleared, so entries from earlier
	 * redraws stay until overwritten.
	 */
	public HashMap<String, String> partiesLookUp = new HashMap<String, String>();
	/**
	 * Layout names in spinner order, so a saved spinner position such as the tableLayout extra
	 * indexes into this list.
	 */
	public List<String> layoutName = new ArrayList<String>();
	Spinner layoutSpinner;
	Resources res;
	int j, movePartyNo;
	/**
	 * Bill mode toggled by the euro button: 1 makes a tap on a TAKEN table open BillActivity, 0
	 * sends every tap through getOrders.
	 */
	int flag = 0;
	/**
	 * Party count passed to OrderPage when a TAKEN table has no orders yet or when the status is
	 * neither TAKEN nor LOCKED.
	 */
	int totalParty = 1;
	Boolean reachability, moveParty;
	String layout_id, st1, tableStatus, userName, hostName, ip, screen;
	int length, width, height;
	private static String TABLE = "Table_layout";
	DeviceDetails deviceDetails;
	/**
	 * Table most recently loaded by refresh; checkForAreaProtection, the bill intent and
	 * OrderFacade.Move all read it, so refresh must run for the tapped id first.
	 */
	Table table;
	private static final String SYNC_TYPE_ALL = "sync_all";
	private static final String SYNC_TYPE_ORDERMAN = "sync_orderman";
	static final String TAG = "TableLayoutsActivity";
	ProgressDialog progressDialog;
	/**
	 * Message code that schedules and cancels the regular poll; LoadData also puts it in arg1 of
	 * its completion message.
	 */
	private static final int WHAT = 1;
	/**
	 * Delay in milliseconds between polls of regularHandler, so 10000 gives one redraw every ten
	 * seconds.
	 */
	private static final int TIME_TO_WAIT = 10000;
	static final int ACTIVATION_REQUEST = 47;
	JSONArray userList = null, List2 = null;
	SharedPreferences sharedpreferences;
	Boolean multiparty = false, okClicked = false;
	String enableOfflineMode;
	int party;
	String trialVersion = "0";
	final Context context = this;
	/**
	 * Orders of the source table of a party move; GetOrderByParty searches this list, so it has to
	 * be loaded before that call.
	 */
	List<Order> MoveorderList = null;
	String langCode;
	Locale locale;
	SystemFacade systemFacade;
	Runnable r;

	private SystemService systemService;
	private DatabaseManager dbManager;
	private MasterSyncService masterSyncService;
	/**
	 * The one timer that turns a LEAVING table back to free; starting a new one cancels the old
	 * one.
	 */
	private CountDownTimer countDownTimer;
	/**
	 * Spinner position received in the intent, restored on the spinner in onCreate and passed on
	 * unchanged to the booking screen.
	 */
	int tableLayoutPosition;

	@Override
	protected void onDestroy() {
		// Stops queued polls and the leaving timer so neither fires on a destroyed activity, then
		// detaches drawables from the whole view tree.
		super.onDestroy();
		if (regularHandler != null) {
			regularHandler.removeCallbacksAndMessages(null);
		}

		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		unbindDrawables(findViewById(R.id.RootView1));
		Log.i(TAG, "onDestroy()");
	}

	/**
	 * Back is swallowed, so this screen is left only through logout, booking or a table tap.
	 */
	@Override
	public void onBackPressed() {

	}

	/**
	 * Walks the view tree depth first, clearing each background drawable's callback so it no
	 * longer refers to its view, then empties each ViewGroup once its children are done. Any
	 * exception, including one from a null view, ends the walk silently.
	 */
	private void unbindDrawables(View view) {
		try {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		} catch (Exception e) {

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before the content view is set, which is why
		// the window setup runs ahead of super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.table_layout);

		systemService = SystemService.getInstance(this);
		dbManager = DatabaseManager.getInstance(this);
		masterSyncService = new MasterSyncService(this);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		t1 = (TextView) findViewById(R.id.t1);
		layoutSpinner = (Spinner) findViewById(R.id.Spinner1);
		userTxt = (TextView) findViewById(R.id.user);
		logout = (Button) findViewById(R.id.logout);
		euro = (Button) findViewById(R.id.euro);
		state = (Button) findViewById(R.id.state);
		booking = (Button) findViewById(R.id.booking);
		deviceDetails = new DeviceDetails(context);

		// The preferences hold serverReachability, langCode and trialVersion; trialVersion "1"
		// makes the later branches use the local database instead of the server.
		sharedpreferences = getSharedPreferences("sharedPref", Context.MODE_PRIVATE);
		setLocale(sharedpreferences.getString("langCode", ""));
		trialVersion = sharedpreferences.getString("trialVersion",
				"");
		res = getResources();
		try {
			enableOfflineMode = systemService.getEnableOfflineMode();
			Intent intent = getIntent();
			// A launch without extras throws here, and the catch below then skips the sync check,
			// the screen size and the Configuration setup.
			hostName = intent.getExtras().getString("hostName");
			userName = intent.getExtras().getString("user");
			moveParty = intent.getExtras().getBoolean("moveParty");
			langCode = intent.getExtras().getString("langCode");
			tableLayoutPosition = intent.getExtras().getInt("tableLayout");
			movePartyNo = intent.getExtras().getInt("party");
			// Only the stored reachability flag decides the icon and the sync check here; the live
			// URL test first runs in the regular poll.
			if (!sharedpreferences.getBoolean("serverReachability",
					false)) {
				state.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.offline));
			} else {
				state.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.online));
				// ip is set only on this reachable path; the lock check in getOrders compares it
				// with lockedBy, and LoadData uses it to clear the sync property afterwards. A
				// full-sync offer takes precedence over the configuration-only one.
				systemFacade = new SystemFacade();
				WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
				ip = Formatter.formatIpAddress(wm.getConnectionInfo()
						.getIpAddress());
				ErrorObj errorObj = systemFacade.GetPropertyByPOST("name",
						"android_sync_records_" + ip);
				// This drops the quotes of the result, so a quoted "1" reads as 1; an empty or short
				// result reads as no offer. Any exception in this block skips the rest of it,
				// leaving screen, the size fields and con unset.
				String update = errorObj.resultString.replace("\"", "");
				if (update.trim().equalsIgnoreCase("1")) {
					alert_dialog(SYNC_TYPE_ALL);
				} else {
					ErrorObj errorObj1 = systemFacade.GetPropertyByPOST(
							"name", "orderman_android_sync_" + ip);
					if (errorObj1.resultString.replace("\"", "").trim()
							.equalsIgnoreCase("1")) {
						alert_dialog(SYNC_TYPE_ORDERMAN);
					}
				}
			}
			DeviceDetails deviceDetails = new DeviceDetails(this);
			// The screen size string and pixel width choose the column count and button size in
			// every redraw; a screen value other than the three handled ones draws nothing.
			screen = deviceDetails.getScreenSize();
			width = deviceDetails.getWidth();
			height = deviceDetails.getHeight();

			userTxt.setText(userName);

			// Configuration.baseRestUrl is static, so setting it here points the facades and the
			// reachability poll at the host passed from the login screen.
			con = new Configuration(this);
			Configuration.baseRestUrl = hostName;

			con.SetCurrencyCode(systemService.getCurrencyCode());
		} catch (Exception e) {

			e.printStackTrace();
			if (systemService.getDebugProperty().trim()
					.equalsIgnoreCase("on")) {
				StringUtils.appendErrorToFile(e);

			}
		}

		// Passes tableLayoutPosition as received, not the current spinner selection, unlike logout
		// and the order paths.
		booking.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				try {

					Intent intent = new Intent(TableLayoutsActivity.this,
							BookingActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("hostName", hostName);
					intent.putExtra("langCode", langCode);
					intent.putExtra("tableLayout", tableLayoutPosition);
					intent.putExtra("user", userName);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
					if (systemService.getDebugProperty().trim()
							.equalsIgnoreCase("on")) {
						StringUtils.appendErrorToFile(e);

					}
				}
			}
		});

		// Each tap flips flag between 0 and 1 and swaps the icon, using the rupee variants when
		// the currency code is INR; offline or in trial mode it only shows the not-reachable alert
		// and flag keeps its value.
		euro.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					if (sharedpreferences.getBoolean(
							"serverReachability", false)
							&& !trialVersion.equals("1")) {
						if (flag == 0) {
							if (con.GetCurrencyCode().equals("INR")) {
								euro.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.order_rupee));
							} else {
								euro.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.order_euro));
							}
							flag = 1;
						} else {
							if (con.GetCurrencyCode().equals("INR")) {
								euro.setBackgroundDrawable(getResources()
										.getDrawable(
												R.drawable.order_rupee_disable));
							} else {
								euro.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.euro_disable));
							}
							flag = 0;
						}
					} else {
						Resources res = getResources();
						DeviceDetails.showAlert(
								TableLayoutsActivity.this,
								String.format(res
										.getString(R.string.SERVER_NOT_REACHABLE)));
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

		// Confirming finishes this screen and opens the login screen with the current spinner
		// position, so the chosen layout carries into the next login.
		logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {

					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					alert.setTitle(R.string.info);
					int text_id = getResources().getIdentifier("sign_out",
							"string", getPackageName());
					alert.setMessage(text_id);
					alert.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
									Intent intent = new Intent(
											TableLayoutsActivity.this,
											LoginActivity.class);
									intent.putExtra("tableLayout", layoutSpinner
											.getSelectedItemPosition());
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								}
							});
					alert.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.cancel();
								}
							});

					AlertDialog alertDialog = alert.create();
					alertDialog.show();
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
			// Both collections are cleared before getTableLayout appends to them, so names are not
			// doubled if this runs again.
			layoutNameLookUp.clear();
			layoutName.clear();
			getTableLayout();
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
					R.layout.spinner_layout, R.id.textViewSpinnerNew2,
					layoutName);
			dataAdapter.setDropDownViewResource(R.layout.spinner_layout);
			layoutSpinner.setAdapter(dataAdapter);
			// The position must be below the number of layout names. The drawing itself happens in
			// the selection listener below, which ignores pos because drawTables reads the
			// selected name itself.
			layoutSpinner.setSelection(tableLayoutPosition);

		} catch (Exception e) {
			e.printStackTrace();
			if (systemService.getDebugProperty().trim()
					.equalsIgnoreCase("on")) {
				StringUtils.appendErrorToFile(e);

			}
		}

		layoutSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {

				// Normal screens get 4 columns with the button size chosen by pixel width: for
				// example 480 gives 100x100, 800 gives 150x170 and 320 gives 70x70. Large screens
				// get 5 and xlarge screens 7 columns of 100x100. The regular poll repeats this
				// choice with a different booked drawable.
				if (screen.equalsIgnoreCase("Normal screen")) {
					if (width >= 450 && width < 720) {
						drawTables(4, R.drawable.table_free,
								R.drawable.table_taken,
								R.drawable.table_mutiparty,
								R.drawable.table_booking, 100, 100);
					} else if (width >= 720) {
						drawTables(4, R.drawable.table_free,
								R.drawable.table_taken,
								R.drawable.table_mutiparty,
								R.drawable.table_booking, 150, 170);
					} else {
						drawTables(4, R.drawable.table_free,
								R.drawable.table_taken,
								R.drawable.table_mutiparty,
								R.drawable.table_booking, 70, 70);
					}
				} else if (screen.equalsIgnoreCase("Large screen")) {

					drawTables(5, R.drawable.table_free,
							R.drawable.table_taken, R.drawable.table_mutiparty,
							R.drawable.table_booking, 100, 100);
				} else if (screen.equalsIgnoreCase("Xlarge screen")) {
					drawTables(7, R.drawable.table_free,
							R.drawable.table_taken, R.drawable.table_mutiparty,
							R.drawable.table_booking, 100, 100);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}

		});

	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Fills statusLookUp and partiesLookUp. Online and outside trial mode, layout 0 loads the
	 * regular-customer tables and any other id loads its own layout, both through updateTables. In
	 * trial or offline mode it copies offline_status of every table_names row, not only this
	 * layout's, with one party each. Otherwise it only shows the not-reachable alert and the maps
	 * stay empty.
	 */
	public void getTable(Long layoutId) {
		Cursor dataset = null;
		try {
			dbManager.openDb();
			try {
				Map<String, String> tableMap = new HashMap<String, String>();

				if (sharedpreferences.getBoolean(
						"serverReachability", false)
						&& !trialVersion.equals("1")) {
					TableFacade tableFacade = new TableFacade();
					ErrorObj errorObj;
					if (layoutId == 0)// Regular table list.
					{
						errorObj = tableFacade.GetRegulars();
						updateTables(layoutId, errorObj);

					} else {
						errorObj = tableFacade.getTableLayout(layoutId);
						updateTables(layoutId, errorObj);
					}

				} else if (trialVersion.equals("1")
						|| enableOfflineMode.equals("1")) {
					res = getResources();

					String theQuery = "SELECT * FROM table_names";
					dataset = dbManager.rawQuery(theQuery, null);
					while (dataset.moveToNext()) {
						partiesLookUp.put(dataset.getString(dataset
								.getColumnIndex("table_id")), "1");
						statusLookUp.put(dataset.getString(dataset
								.getColumnIndex("table_id")), dataset
								.getString(dataset
										.getColumnIndex("offline_status")));
					}
				} else {
					DeviceDetails.showAlert(
							TableLayoutsActivity.this,
							String.format(res
									.getString(R.string.SERVER_NOT_REACHABLE)));
				}

			} catch (Exception e) {
				e.printStackTrace();
				if (systemService.getDebugProperty().trim()
						.equalsIgnoreCase("on")) {
					StringUtils.appendErrorToFile(e);

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			if (systemService.getDebugProperty().trim()
					.equalsIgnoreCase("on")) {
				StringUtils.appendErrorToFile(e);

			}
		} finally {
			// These run even after a failure; dataset is still null unless the offline branch ran.
			dbManager.closeCursor(dataset);
			dbManager.closeDb();
		}

	}

	/**
	 * Builds the spinner data from table_layout. Every row with a non-zero id is listed; the row
	 * with id 0, the regular-customer layout, is listed only when the regularcustomers option is
	 * enabled and pda_stammk is "on", where the last matching property row decides.
	 */
	public void getTableLayout() {
		Cursor dataset = null, dataset1 = null;
		try {
			dbManager.openDb();
			String theQuery = "SELECT * FROM table_layout";
			dataset = dbManager.rawQuery(theQuery, null);
			while (dataset.moveToNext()) {
				if (dataset.getLong(dataset.getColumnIndex("id")) != 0) {
					layoutNameLookUp.put(dataset.getString(dataset
							.getColumnIndex("name")), dataset.getString(dataset
							.getColumnIndex("id")));
					layoutName.add(dataset.getString(dataset
							.getColumnIndex("name")));
				} else {
					String pda = "";// property value (pda)

					String theQuery1 = "SELECT * FROM configuration_properties WHERE name='pda_stammk'";
					dataset1 = dbManager.rawQuery(theQuery1, null);
					while (dataset1.moveToNext()) {
						pda = dataset1.getString(
								dataset1.getColumnIndex("value")).trim();
					}

					if (StringUtils.optionEnabled("regularcustomers", this)
							&& pda.equalsIgnoreCase("on")) {
						layoutNameLookUp.put(dataset.getString(dataset
								.getColumnIndex("name")),
								dataset.getString(dataset
										.getColumnIndex("id")));
						layoutName.add(dataset.getString(dataset
								.getColumnIndex("name")));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (systemService.getDebugProperty().trim()
					.equalsIgnoreCase("on")) {
				StringUtils.appendErrorToFile(e);

			}
		} finally {
			dbManager.closeCursor(dataset1);
			dbManager.closeCursor(dataset);
			dbManager.closeDb();
		}
	}

	/**
	 * Decides what a tap on a table opens. It reloads table for this id, then branches on the
	 * status: TAKEN checks locks and the party count online or opens the order page offline,
	 * LOCKED only alerts, and any other status opens an empty order page, after moving a party
	 * here when moveParty is set. The paths that open OrderPage also finish this activity.
	 */
	public void getOrders(int id, View v) throws JsonParseException,
			JsonMappingException, NumberFormatException, IOException {
		try {

			// refresh has to run first, because checkForAreaProtection and OrderFacade.Move read
			// the shared table field.
			refresh(String.valueOf(id));
			String tableStatus = statusLookUp.get(String.valueOf(id));
			ErrorObj errorObj;
			if (tableStatus.equals("TAKEN") && !tableStatus.equals("LOCKED")) {
				if (sharedpreferences.getBoolean(
						"serverReachability", false)
						&& !trialVersion.equals("1")) {
					try {
						errorObj = OrderFacade.GetTableOrders(Long
								.parseLong(String.valueOf(id)));

						List<Order> order;
						order = MapperFactory.mapper.readValue(
								errorObj.resultString,
								new TypeReference<List<Order>>() {
								});
						if (order.size() > 0) {
							// only the first order of the table is checked
							for (Order order1 : order) {
								// A lock by another device's IP is checked before area protection;
								// a lock naming this device's own IP does not block.
								if (order1.lockedBy != null
										&& !order1.lockedBy.isEmpty()
										&& !order1.lockedBy
												.equalsIgnoreCase(ip)) {

									okClicked = false;
									new AlertDialog.Builder(v.getContext())
											.setTitle("Information")
											.setMessage(
													"Table locked by "
															+ order1.lockedBy)
											.setPositiveButton(
													android.R.string.ok, null)
											.show();
								} else if (checkForAreaProtection()
										&& !userName
												.equalsIgnoreCase(order1.user)) {
									// Area protection blocks a user other than the order's user
									// unless the table is TRANSFER or the user is a chef, as
									// decided in checkForAreaProtection.
									okClicked = false;
									new AlertDialog.Builder(v.getContext())
											.setTitle("Information")
											.setMessage(
													"Table locked by "
															+ order1.user)
											.setPositiveButton(
													android.R.string.ok, null)
											.show();
								} else {

									// The party count comes from the last order in the list; for
									// example orders with parties 1, 2 and 3 give 3, which
									// OrderPage receives as totalParty.
									party = order
											.get(order.size() - 1).party;

									// The move is tried before the order page opens; when Move
									// fails, the error dialog is shown but the order page still
									// opens and this screen finishes.
									if (moveParty) {
										// move the party from the source table to this table
										Table moveTable = (Table) getIntent()
												.getSerializableExtra("table");
										errorObj = OrderFacade
												.GetTableOrders(Long
														.parseLong(String
																.valueOf(moveTable.id)));

										if (errorObj.status
												.equalsIgnoreCase("success")
												&& errorObj.validJson) {
											MoveorderList = MapperFactory.mapper
													.readValue(
															errorObj.resultString,
															new TypeReference<List<Order>>() {
															});
											Order moveOrder = GetOrderByParty(movePartyNo);
											// Nothing is moved when the party number is not among
											// the source table's orders or when the source and
											// target table ids are equal.
											if (moveOrder != null
													&& moveOrder.table.id != table.id) {
												errorObj = OrderFacade.Move(
														moveOrder, table,
														userName);
												if (errorObj.status
														.equalsIgnoreCase("success")
														&& errorObj.validJson) {
													List<Order> order2 = MapperFactory.mapper
															.readValue(
																	errorObj.resultString,
																	new TypeReference<List<Order>>() {
																	});
												} else {
													new AlertDialog.Builder(
															v.getContext())
															.setTitle("Error")
															.setMessage(
																	errorObj.description)
															.setPositiveButton(
																	android.R.string.ok,
																	null)
															.show();

												}

											}

										}
									}
									Intent intent = new Intent(this,
											OrderPage.class);
									intent.putExtra("user", userName);
									intent.putExtra("hostName", hostName);
									intent.putExtra("totalParty", party);
									intent.putExtra("tableId",
											String.valueOf(id));
									intent.putExtra("tableStatus", tableStatus);
									intent.putExtra("langCode", langCode);
									intent.putExtra("tableLayout", layoutSpinner
											.getSelectedItemPosition());
									startActivity(intent);
									finish();
								}
								break;
							}
						}
						else
						{
							// A TAKEN table with no orders opens with totalParty and orderJson
							// "null".
							this.finish();
							Intent intent = new Intent(this, OrderPage.class);
							intent.putExtra("hostName", hostName);
							intent.putExtra("user", userName);
							intent.putExtra("totalParty", totalParty);
							intent.putExtra("tableId", String.valueOf(id));
							intent.putExtra("langCode", langCode);
							intent.putExtra("tableStatus", tableStatus);
							intent.putExtra("orderJson", "null");
							intent.putExtra("tableLayout", layoutSpinner
									.getSelectedItemPosition());
							startActivity(intent);
						}

					} catch (JsonParseException e) {
						e.printStackTrace();
						if (systemService.getDebugProperty().trim()
								.equalsIgnoreCase("on")) {
							StringUtils.appendErrorToFile(e);
						}

					} catch (JsonMappingException e) {
						e.printStackTrace();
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

				} else if (trialVersion.equals("1")
						|| enableOfflineMode.equals("1")) {
					// Offline or in trial mode a TAKEN table opens with one party and without the
					// lock and area checks.
					finish();
					Intent intent = new Intent(this, OrderPage.class);
					intent.putExtra("user", userName);
					intent.putExtra("hostName", hostName);
					intent.putExtra("totalParty", 1);
					intent.putExtra("tableId", String.valueOf(id));
					intent.putExtra("tableStatus", tableStatus);
					intent.putExtra("langCode", langCode);
					intent.putExtra("orderJson", "null");
					intent.putExtra("tableLayout", layoutSpinner
							.getSelectedItemPosition());
					startActivity(intent);

				} else {
					okClicked = false;
					DeviceDetails
							.showAlert(context, String.format(res
									.getString(R.string.SERVER_NOT_REACHABLE)));
				}
			} else if (tableStatus.equals("LOCKED")) {
				// LOCKED only alerts: the offline-mode lock message in trial or offline mode,
				// otherwise the not-reachable message. okClicked is reset so that another table
				// can be tapped.
				if (trialVersion.equals("1") || enableOfflineMode.equals("1")) {
					Resources res = getResources();
					okClicked = false;
					DeviceDetails.showAlert(TableLayoutsActivity.this,
							String.format(res.getString(R.string.offlinemode_lock)));
				} else {
					okClicked = false;
					DeviceDetails.showAlert(context,
							String.format(res.getString(R.string.SERVER_NOT_REACHABLE)));
				}
			} else {
				// Free, booked, leaving and offlineTaken tables land here. After a successful move
				// the page opens as TAKEN, since the party now sits at this table. Worked example:
				// moving party 2 from table 5 to table 8 fetches table 5's orders, finds party 2,
				// moves it and opens table 8 as TAKEN.
				if (moveParty) {
					// move the party from the source table to this table
					Table moveTable = (Table) getIntent().getSerializableExtra(
							"table");

					errorObj = OrderFacade.GetTableOrders(Long
							.parseLong(String.valueOf(moveTable.id)));

					if (errorObj.status.equalsIgnoreCase("success")
							&& errorObj.validJson) {
						MoveorderList = MapperFactory.mapper.readValue(
								errorObj.resultString,
								new TypeReference<List<Order>>() {
								});
						Order moveOrder = GetOrderByParty(movePartyNo);
						if (moveOrder != null && moveOrder.table.id != table.id) {
							errorObj = OrderFacade.Move(moveOrder, table,
									userName);
							if (errorObj.status.equalsIgnoreCase("success")
									&& errorObj.validJson) {
								List<Order> order1 = MapperFactory.mapper
										.readValue(errorObj.resultString,
												new TypeReference<List<Order>>() {
												});
								tableStatus = "TAKEN";
							} else {
								new AlertDialog.Builder(v.getContext())
										.setTitle("Error")
										.setMessage(errorObj.description)
										.setPositiveButton(android.R.string.ok,
												null).show();

							}

						}

					}
				}
				Intent intent = new Intent(this, OrderPage.class);
				intent.putExtra("hostName", hostName);
				intent.putExtra("user", userName);
				intent.putExtra("totalParty", totalParty);
				intent.putExtra("tableId", String.valueOf(id));
				intent.putExtra("langCode", langCode);
				intent.putExtra("tableStatus", tableStatus);
				intent.putExtra("orderJson", "null");
				intent.putExtra("tableLayout", layoutSpinner
						.getSelectedItemPosition());
				startActivity(intent);
				finish();
			}

		} catch (Exception e) {
			e.printStackTrace();
			if (systemService.getDebugProperty().trim()
					.equalsIgnoreCase("on")) {
				StringUtils.appendErrorToFile(e);

			}
		}
	}

	/**
	 * Replaces table with a new object filled from the table_names row for this id; the text
	 * columns active, smoking, remain and promotion read true only for the text "true" in any
	 * case. If no row matches, table keeps whatever a new Table holds.
	 */
	public void refresh(String tableId) {
		Cursor dataset = null;
		try {
			dbManager.openDb();

			String theQuery1 = "SELECT * FROM table_names WHERE table_id='"
					+ tableId + "'";
			dataset = dbManager.rawQuery(theQuery1, null);
			table = new Table();
			while (dataset.moveToNext()) {
				table.id = Long.parseLong(tableId);
				table.name = dataset.getString(dataset.getColumnIndex("name"));
				table.personsMax = dataset.getInt(dataset
						.getColumnIndex("person_max"));
				table.priority = dataset.getInt(dataset
						.getColumnIndex("priority"));
				table.active = Boolean.parseBoolean(dataset
						.getString(dataset.getColumnIndex("active")));
				table.smoking = Boolean.parseBoolean(dataset
						.getString(dataset.getColumnIndex("smoking")));
				table.remain = Boolean.parseBoolean(dataset.getString(dataset
						.getColumnIndex("remain")));
				table.stock = dataset.getInt(dataset.getColumnIndex("stock"));

				table.promotion = Boolean.parseBoolean(dataset.getString(dataset
						.getColumnIndex("promotion")));

				table.type = dataset.getString(dataset.getColumnIndex("type"));

			}

		} catch (Exception e) {
			e.printStackTrace();
			if (systemService.getDebugProperty().trim()
					.equalsIgnoreCase("on")) {
				StringUtils.appendErrorToFile(e);

			}
		} finally {
			dbManager.closeCursor(dataset);
			dbManager.closeDb();
		}
	}

	/**
	 * Offers a sync of the given type; Yes checks the stored reachability again at click time, not
	 * when the dialog was built, and only then runs LoadData.
	 */
	void alert_dialog(String syncType) {
		try {

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					TableLayoutsActivity.this);
			// Setting Dialog Title
			alertDialog.setTitle("Updates");

			// Setting Dialog Message
			alertDialog.setMessage(R.string.update_alert);

			// Setting Positive Button
			alertDialog.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							
							if (sharedpreferences.getBoolean(
									"serverReachability", false)) {
								new LoadData().execute(syncType);
							} else {
								Resources res = getResources();
								DeviceDetails.showAlert(
										TableLayoutsActivity.this,
										String.format(res
												.getString(R.string.SERVER_NOT_REACHABLE)));
							}
						}	
					});

			// Setting Negative "NO" Button
			alertDialog.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			// Showing Alert Message
			alertDialog.show();
			
		} catch (Exception e) {
			e.printStackTrace();
			if (systemService.getDebugProperty().trim()
					.equalsIgnoreCase("on")) {
				StringUtils.appendErrorToFile(e);

			}
		}
	}

	/**
	 * Keeps the first three characters, for example "Terrace 4" becomes "Ter"; a name shorter than
	 * three characters throws StringIndexOutOfBoundsException.
	 */
	public String resizeText(String tableName) {
		return tableName.substring(0, 3);
	}

	/**
	 * Returns the first order in MoveorderList with this party number, or null when none matches;
	 * MoveorderList must already be loaded.
	 */
	public Order GetOrderByParty(int party) {
		for (Order order : MoveorderList) {
			if (party == order.party) {
				return order;
			}
		}
		return null; // return null if the party was not found
	}

	// fetches the list of closed orders from the report service

	public JSONArray closedOrderTables() {
		// Asks the report service for closed orders and returns the closedOrderList array from the
		// JSON result, or null when that key is missing.
		ReportFacade reportFacade = new ReportFacade();
		ErrorObj errorObj = reportFacade.GetClosedOrders();
		JSONObject json1 = null;
		JSONArray list = null;
		try {
			json1 = new JSONObject(errorObj.resultString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			list = json1.getJSONArray("closedOrderList");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Created in onCreate; the euro button reads the currency code from it and
	 * checkForAreaProtection the district support flag.
	 */
	Configuration con;

	/**
	 * Rebuilds the button grid of the layout selected in the spinner. It reloads statuses through
	 * getTable, then reads the oman_tables_orderid property: "on" places tables in three columns
	 * by orderId with invisible gaps, otherwise tables fill maxColumn columns in query order. Each
	 * button gets the table id as its view id, a drawable by status and the shared click listener;
	 * afterwards LEAVING tables get a highlight that a timer clears.
	 */
	public void drawTables(int maxColumn, int freeTable, int tableTaken,
			int tableMultiparty, int tableBooked, int buttonwidth,
			int buttonheight) {
		Cursor dataset = null;
		boolean zeroMissing = false;
		try {
			dbManager.openDb();
			String layout_name = layoutSpinner.getSelectedItem().toString();
			layout_id = layoutNameLookUp.get(layout_name);
			// Cleared before getTable so statuses from another layout or an earlier poll do not
			// linger.
			statusLookUp.clear();
			getTable(Long.parseLong(layout_id));

			OnClickListener buttonClickLIstener = new OnClickListener() {
				@Override
				public void onClick(View v) {

					try {
						// okClicked blocks repeated taps while a table opens. It is reset to false
						// where a lock or server-not-reachable alert is shown, because every other
						// path leaves this activity.
						if (!okClicked) {
							okClicked = true;

							String tag = (String) v.getTag();

							// The status is read before refresh, from the map filled by the last
							// redraw.
							String tableStatus = statusLookUp.get(String.valueOf(v
									.getId()));

							refresh(String.valueOf(v.getId()));
							// In bill mode a TAKEN table opens the bill for party 1 instead of the
							// order page.
							if ((flag == 1
									&& statusLookUp.get(String.valueOf(v
											.getId())).equals("TAKEN"))) {
								finish();
								Intent intent = new Intent(
										TableLayoutsActivity.this,
										BillActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra("user", userName);
								intent.putExtra("tableStatus", tableStatus);
								intent.putExtra("party", 1);
								intent.putExtra("tableName", table.name);
								intent.putExtra("tableId",
										String.valueOf(table.id));
								intent.putExtra("hostName", hostName);
								intent.putExtra("langCode", langCode);
								context.startActivity(intent);
							} else {

								try {
									getOrders(v.getId(), v);
								} catch (JsonParseException e) {
									e.printStackTrace();
									if (systemService.getDebugProperty().trim()
											.equalsIgnoreCase("on")) {
										StringUtils.appendErrorToFile(e);

									}
								} catch (JsonMappingException e) {
									e.printStackTrace();
									if (systemService.getDebugProperty().trim()
											.equalsIgnoreCase("on")) {
										StringUtils.appendErrorToFile(e);

									}
								} catch (NumberFormatException e) {
									e.printStackTrace();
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
						}
					} catch (Exception e) {
						e.printStackTrace();
						if (systemService.getDebugProperty().trim()
								.equalsIgnoreCase("on")) {
							StringUtils.appendErrorToFile(e);

						}
					}
				}
			};

			TableLayout t2 = (TableLayout) findViewById(R.id.main_table);
			// The grid is emptied so the redraw replaces the previous rows instead of appending to
			// them.
			t2.removeAllViews();
			t2.removeAllViewsInLayout();
			// optional layout placing tables by their orderId, with empty slots for missing ones
			String oman_tables_orderid = null;
			String theQuery1 = "SELECT * FROM configuration_properties WHERE name='oman_tables_orderid'";
			dataset = dbManager.rawQuery(theQuery1, null);
			while (dataset.moveToNext()) {
				oman_tables_orderid = dataset.getString(dataset
						.getColumnIndex("value"));

			}
			// Only the text "on", in any case, turns on orderId placement; a missing property
			// keeps the plain grid.
			if (oman_tables_orderid != null) {
				if (oman_tables_orderid.equalsIgnoreCase("on")) {
					zeroMissing = true;
				}
			}
			if (zeroMissing) {
				String theQuery = "SELECT * FROM table_names WHERE layout_id='"
						+ layout_id + "'";
				dataset = dbManager.rawQuery(theQuery, null);
				// i counts rows from 1, and the outer moveToNext fetches the next table not yet
				// placed; each row holds up to three slots.
				for (int i = 1; dataset.moveToNext(); i++) {
					TableRow tables = new TableRow(this);
					for (int j = 1; j <= 3; j++) {
						// orderId encodes the position: column * 100 + row
						int currentOrderId = (100 * j) + i;
						tables.setLayoutParams(new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT));
						LinearLayout f11 = new LinearLayout(this);
						Button table1 = new Button(this);
						LinearLayout.LayoutParams params11 = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						params11.setMargins(10, 0, 0, 10);
						f11.addView(table1, params11);
						// Worked example for row 1 with tables at orderId 101 and 301: slot 1
						// matches 101 and steps the cursor to 301, slot 2 expects 201, finds 301
						// and stays hidden, slot 3 matches 301. The placement relies on rows
						// arriving in orderId order.
						if (dataset.getInt(dataset.getColumnIndex("orderId")) == currentOrderId) {
							table1.setText(dataset.getString(dataset
									.getColumnIndex("name")));
							table1.setTextSize(20);
							table1.setTextColor(Color.WHITE);
							table1.setBackgroundDrawable(getResources()
									.getDrawable(freeTable));
							table1.setWidth(buttonwidth);
							table1.setHeight(buttonheight);
							table1.setId(dataset.getInt(dataset
									.getColumnIndex("table_id")));

							// TAKEN and LOCKED look the same, and more than one party picks the
							// multiparty drawable. offlineTaken matches none of these checks and
							// keeps the free drawable. A table with no status entry throws here,
							// and the outer catch ends the drawing.
							if (statusLookUp.get(String.valueOf(table1.getId()))
									.equals("TAKEN")
									|| statusLookUp
											.get(String.valueOf(table1.getId()))
											.equals("LOCKED")) {
								if (Integer
										.parseInt(partiesLookUp.get(String
												.valueOf(table1.getId()))) > 1) {
									table1.setBackgroundDrawable(getResources()
											.getDrawable(tableMultiparty));
									table1.setWidth(buttonwidth);
									table1.setHeight(buttonheight);

								} else {
									table1
											.setBackgroundDrawable(getResources()
													.getDrawable(tableTaken));
									table1.setWidth(buttonwidth);
									table1.setHeight(buttonheight);
								}
							}

							if (statusLookUp.get(String.valueOf(table1.getId()))
									.equalsIgnoreCase("BOOKED")) {

								table1
										.setBackgroundDrawable(getResources()
												.getDrawable(tableBooked));
								table1.setWidth(buttonwidth);
								table1.setHeight(buttonheight);

							}

							table1.setOnClickListener(buttonClickLIstener);
							table1.setTag("table1");
							tables.addView(f11);
							// After a placed table the cursor advances for the next slot; the last
							// table closes both the row and the grid.
							if (!dataset.isLast()) {
								if ((j + 1) <= 3) {
									dataset.moveToNext();
								}
							} else {
								t2.addView(tables, new TableLayout.LayoutParams(
										LayoutParams.FILL_PARENT,
										LayoutParams.FILL_PARENT));
								break;
							}
						} else {
							// empty slot for a missing table
							table1.setWidth(buttonwidth);
							table1.setHeight(buttonheight);
							// An invisible button still takes up its space, keeping later tables
							// in their own column.
							table1.setVisibility(View.INVISIBLE);
							tables.addView(f11);
						}
					}
					// A row that ends in empty slots leaves the cursor on a table of a later row
					// (a higher row part in its orderId); stepping back lets the outer loop reach it.
					if (dataset.getInt(dataset.getColumnIndex("orderId")) % 100 > i) {
						dataset.moveToPrevious();
					}
					if (!dataset.isLast()) {
						t2.addView(tables, new TableLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT));
					} else {
						break;
					}
				}
			} else {
				String theQuery = "SELECT * FROM table_names WHERE layout_id='"
						+ layout_id + "'";
				dataset = dbManager.rawQuery(theQuery, null);

				while (dataset.moveToNext()) {
					TableRow tables = new TableRow(this);
					// With maxColumn 4 and six tables, the first row takes tables 1 to 4 and
					// leaves the cursor on table 4; the outer moveToNext moves to table 5, and the
					// second row ends at table 6, the last row, which adds the row and stops.
					for (int j = 0; j < maxColumn; j++) {
						tables.setLayoutParams(new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT));
						LinearLayout f11 = new LinearLayout(this);
						Button table1 = new Button(this);
						LinearLayout.LayoutParams params11 = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT, 1);
						params11.setMargins(10, 0, 0, 10);
						f11.addView(table1, params11);

						table1.setText(dataset.getString(dataset
								.getColumnIndex("name")));
						table1.setTextSize(20);
						table1.setTextColor(Color.WHITE);

						table1.setBackgroundDrawable(getResources().getDrawable(
								freeTable));

						table1.setWidth(buttonwidth);
						table1.setHeight(buttonheight);
						table1.setId(dataset.getInt(dataset
								.getColumnIndex("table_id")));

						if (statusLookUp.get(String.valueOf(table1.getId()))
								.equals("TAKEN")
								|| statusLookUp
										.get(String.valueOf(table1.getId()))
										.equals("LOCKED")) {
							if (Integer.parseInt(partiesLookUp.get(String
									.valueOf(table1.getId()))) > 1) {
								table1.setBackgroundDrawable(getResources()
										.getDrawable(tableMultiparty));
								table1.setWidth(buttonwidth);
								table1.setHeight(buttonheight);

							} else {
								table1.setBackgroundDrawable(getResources()
										.getDrawable(tableTaken));
								table1.setWidth(buttonwidth);
								table1.setHeight(buttonheight);
							}
						}

						if (statusLookUp.get(String.valueOf(table1.getId()))
								.equalsIgnoreCase("BOOKED")) {

							table1.setBackgroundDrawable(getResources()
									.getDrawable(tableBooked));
							table1.setWidth(buttonwidth);
							table1.setHeight(buttonheight);

						}

						table1.setOnClickListener(buttonClickLIstener);
						table1.setTag("table1");
						tables.addView(f11);

						if (!dataset.isLast()) {
							// The cursor advances only within a row; the last column leaves the
							// step to the outer moveToNext.
							if ((j + 1) < maxColumn) {
								dataset.moveToNext();
							}
						} else {
							t2.addView(tables, new TableLayout.LayoutParams(
									LayoutParams.FILL_PARENT,
									LayoutParams.FILL_PARENT));
							break;
						}

					}

					// A row ending on the last table was already added inside the loop, so here
					// the loop only stops.
					if (!dataset.isLast()) {
						t2.addView(tables, new TableLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT));
					} else {
						break;
					}

				}
			}
			// LEAVING buttons are found by view id among the buttons just drawn; ids not on this
			// layout give null and are skipped.
			if (trialVersion.equals("1")
					|| sharedpreferences.getBoolean(
							"serverReachability", false)) {
				// Check for leaving tables and put the table with leaving
				// status
				for (Entry<String, String> entry : statusLookUp.entrySet()) {
					Button leaving = (Button) findViewById(Integer
							.parseInt(entry.getKey()));
					if (leaving != null) {
						if (statusLookUp.get(String.valueOf(leaving.getId()))
								.equalsIgnoreCase("LEAVING")) {
							if (screen.equalsIgnoreCase("Normal screen")) {
								leaving.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.leaving_gradiant));
								if (width >= 450 && width < 720) {
									leaving.setWidth(100);
									leaving.setHeight(100);
								} else if (width >= 720) {
									leaving.setWidth(150);
									leaving.setHeight(150);
								} else {
									leaving.setWidth(70);
									leaving.setHeight(70);
								}

							} else {
								leaving.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.leaving_gradiant));
							}

							// Each call cancels the previous timer, so with several leaving tables
							// only the last one found is turned back to free by the timer.
							drawLeavingTable(leaving);
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			if (systemService.getDebugProperty().trim()
					.equalsIgnoreCase("on")) {
				StringUtils.appendErrorToFile(e);

			}
		} finally {
			dbManager.closeCursor(dataset);
			dbManager.closeDb();
		}

	}

	/**
	 * Starts a ten-minute timer (600000 ms; the 50 ms ticks are ignored) that sets the free
	 * drawable on this button and, on normal screens, a size by resolution: 480x800 gives 100,
	 * width 720 or more gives 170, anything else 70.
	 */
	private void drawLeavingTable(final Button leaving) {
		try {

			if (countDownTimer != null) {
				countDownTimer.cancel();
			}

			countDownTimer = new CountDownTimer(600000, 50) {

				@Override
				public void onTick(long arg0) {

				}

				@Override
				public void onFinish() {

					if (screen.equalsIgnoreCase("Normal screen")) {
						leaving.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.table_free));
						if (width == 480 && height == 800) {
							leaving.setWidth(100);
							leaving.setHeight(100);
						} else if (width >= 720) {
							leaving.setWidth(170);
							leaving.setHeight(170);
						} else {
							leaving.setWidth(70);
							leaving.setHeight(70);
						}
					} else {
						leaving.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.table_free));
					}

				}
			};
			countDownTimer.start();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * True only when district support is on in con, the current table is not named TRANSFER and
	 * the user is neither chef nor Chefin, all compared ignoring case. It reads table, so refresh
	 * has to run first.
	 */
	public Boolean checkForAreaProtection() {
		if ( !table.name.equalsIgnoreCase("TRANSFER") && !userName.equalsIgnoreCase("chef") && !userName.equalsIgnoreCase("Chefin") && con.GetDistrictSupport()) {
			return true;
		}else
		return false;
	}

	/**
	 * Runs a sync off the main thread behind a progress dialog; the result is the sync type on
	 * success and null on failure, which decides whether onPostExecute clears the server flag.
	 */
	private class LoadData extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			Resources res = getResources();
			progressDialog = ProgressDialog
					.show(TableLayoutsActivity.this, String.format(res
							.getString(R.string.please_wait)), String.format(res
							.getString(R.string.synch)));
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				dbManager.openDb();
				// Each local table is emptied right before the master sync call that refills it;
				// an exception stops at that step and the task returns null.
				if (params[0].equals(SYNC_TYPE_ALL)) {
					Log.i(TAG, "UPDATE All");
					dbManager.execSQL("DELETE FROM OrdermanConfiguration;");
					masterSyncService.addOrdermanConfiguration();
					dbManager.execSQL("DELETE FROM Users;");
					masterSyncService.addUsers();
					dbManager.execSQL("DELETE FROM table_layout;");
					dbManager.execSQL("DELETE FROM table_names;");
					masterSyncService.updateLayout();
					dbManager.execSQL("DELETE FROM Item_groups;");
					dbManager.execSQL("DELETE FROM Item_list;");
					dbManager.execSQL("DELETE FROM Price;");
					dbManager.execSQL("DELETE FROM Special_configuration;");
					dbManager.execSQL("DELETE FROM Item_addition;");
					masterSyncService.addGroups();
					dbManager.execSQL("DELETE FROM Customer;");
					masterSyncService.addCustomer();
				} else {
					Log.i(TAG, "UPDATE Orderman");
					dbManager.execSQL("DELETE FROM OrdermanConfiguration;");
					masterSyncService.addOrdermanConfiguration();
				}
				Message msg = new Message();
				msg.arg1 = WHAT;
				handler.sendMessage(msg);
				return params[0];
			} catch (Exception e) {
				e.printStackTrace();
				if (systemService.getDebugProperty().trim()
						.equalsIgnoreCase("on")) {
					StringUtils.appendErrorToFile(e);

				}
			} finally {
				dbManager.closeDb();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				SystemFacade systemFacade = new SystemFacade();
				if (result.equals(SYNC_TYPE_ALL)) {
					// Resetting the property to "0" on the server stops onCreate from offering the
					// same sync again for this IP.
					systemFacade.SetPropertyByPOST("android_sync_records_" + ip,
							"0");
				} else {
					systemFacade.SetPropertyByPOST("orderman_android_sync_"
							+ ip, "0");
				}
				progressDialog.dismiss();

				Toast.makeText(getApplicationContext(),
						"Your device is updated successfully",
						Toast.LENGTH_SHORT).show();
			} else {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Toast.makeText(getApplicationContext(),
						"Failed to update device.", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Applies a server tableStates response. For each entry it stores the status in
	 * table_names.offline_status and records parties and status in the maps. It then reads
	 * offline_status for the selected layout: a row still TAKEN was not in the response, since
	 * every listed row was overwritten, and shows as offlineTaken. A response that is not success
	 * with valid JSON changes nothing.
	 */
	public void updateTables(Long layoutId, ErrorObj errorObj) {
		HashMap<String, String> offlineStatusLookUp = new HashMap<String, String>();

		Cursor dataset = null;
		if (errorObj.status.equalsIgnoreCase("success") && errorObj.validJson) {
			JSONObject json2 = null;
			try {
				json2 = new JSONObject(errorObj.resultString);
			} catch (JSONException e1) {

				e1.printStackTrace();
				if (systemService.getDebugProperty().trim()
						.equalsIgnoreCase("on")) {
					StringUtils.appendErrorToFile(e1);

				}
			}
			try {
				dbManager.openDb();
				JSONArray tableList = json2.getJSONArray("tableStates");

				length = 0;

				length = tableList.length();

				for (int i = 0; i <= (length - 1); i++) {
					JSONObject c = tableList.getJSONObject(i);
					JSONObject c1 = c.getJSONObject("table");
					String table_id = c1.optString("id");
					String noOfParties = c.optString("numberOfParties");
					String tableStatus = c.optString("tableStatus");
					ContentValues data = new ContentValues();

					// A table taken on the server is stored as LOCKED offline, so in offline mode
					// getOrders refuses it with the lock message.
					if (tableStatus.equalsIgnoreCase("TAKEN")) {
						data.put("offline_status", "LOCKED");
						data.put("status", tableStatus);

					} else {
						data.put("offline_status", tableStatus);
					}

					dbManager.update("table_names",
							data, "table_id = ?",
							new String[] { table_id });
					partiesLookUp.put(table_id, noOfParties);
					statusLookUp.put(table_id, tableStatus);

				}
				// This uses the layout_id field set by drawTables, which matches the layoutId
				// argument when called from there.
				String theQuery = "SELECT table_id,offline_status FROM table_names WHERE layout_id='"
						+ layout_id + "'";
				dataset = dbManager.rawQuery(theQuery, null);
				while (dataset.moveToNext()) {
					offlineStatusLookUp.put(dataset.getString(dataset
							.getColumnIndex("table_id")), dataset
							.getString(dataset.getColumnIndex("offline_status")));
				}

			} catch (JSONException e1) {

				e1.printStackTrace();
				if (systemService.getDebugProperty().trim()
						.equalsIgnoreCase("on")) {
					StringUtils.appendErrorToFile(e1);

				}
			} finally {
				dbManager.closeCursor(dataset);
				dbManager.closeDb();
			}
			// Replacing the status marks tables occupied only in local data, which drawTables then
			// paints with the free drawable.
			for (Entry<String, String> entry : offlineStatusLookUp.entrySet()) {
				if (entry.getValue().equalsIgnoreCase("TAKEN")) {
					statusLookUp.remove(entry.getKey());
					statusLookUp.put(entry.getKey(), "offlineTaken");
				}
			}
		}
	}

	@Override
	public void onResume() {
		// Queues the first poll ten seconds after resuming; each handled poll queues the next one.
		super.onResume();
		DeviceDetails.checkNullUser(this);
		regularHandler.sendEmptyMessageDelayed(WHAT, TIME_TO_WAIT);

	}

	@Override
	public void onPause() {
		super.onPause();
		// Dropping pending polls stops redraws while the screen is not visible.
		regularHandler.removeMessages(WHAT);
	}

	Runnable mHandlerTask;
	Handler handler = new Handler();

	/**
	 * Polls while resumed: when the base URL answers it redraws the selected layout, shows the
	 * online icon and starts a service if order_head has rows; otherwise it shows the offline
	 * icon. It then queues itself again after TIME_TO_WAIT. Returning early when the database is
	 * closed, or an exception, skips that requeue, so polling restarts only at the next onResume.
	 */
	Handler regularHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			Log.i(TAG, "regularHandler - handleMessage() - executing...");
			dbManager.openDb();
			Cursor cur = null;
			try {

				reachability = sharedpreferences.getBoolean(
						"serverReachability", false);
				// Method to refresh open order tables

				if (ReachabilityTest.isURLReachable(
						TableLayoutsActivity.this, Configuration.baseRestUrl)) {

					if (screen.equalsIgnoreCase("Normal screen")) {
						if (width >= 450 && width < 720) {
							drawTables(4, R.drawable.table_free,
									R.drawable.table_taken,
									R.drawable.table_mutiparty,
									R.drawable.booked_gradient, 100, 100);
						} else if (width >= 720) {
							drawTables(4, R.drawable.table_free,
									R.drawable.table_taken,
									R.drawable.table_mutiparty,
									R.drawable.booked_gradient, 150, 170);
						} else {
							drawTables(4, R.drawable.table_free,
									R.drawable.table_taken,
									R.drawable.table_mutiparty,
									R.drawable.booked_gradient, 70, 70);
						}
					} else if (screen.equalsIgnoreCase("Large screen")) {

						drawTables(5, R.drawable.table_free,
								R.drawable.table_taken,
								R.drawable.table_mutiparty,
								R.drawable.booked_gradient, 100, 100);
					} else if (screen.equalsIgnoreCase("Xlarge screen")) {
						drawTables(7, R.drawable.table_free,
								R.drawable.table_taken,
								R.drawable.table_mutiparty,
								R.drawable.booked_gradient, 100, 100);
					}
					state.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.online));

					if (!dbManager.isDbOpen()) {
						Log.i(TAG,
								"regularHandler - handleMessage() - DB is closed.");
						return false;
					}
					// COUNT(*) yields one row with one column, so any stored order head, even one,
					// starts the service.
					cur = dbManager.rawQuery(
							"SELECT COUNT(*) FROM order_head", null);
					if (cur != null) {
						cur.moveToFirst();
						if (cur.getInt(0) != 0) {
							StringUtils.startNewService(TableLayoutsActivity.this);
						}
					}
				} else {
					state.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.offline));
				}
				regularHandler.sendEmptyMessageDelayed(msg.what, TIME_TO_WAIT);
				
				return true;
			} catch (Exception e) {
				Log.e(TAG, "regularHandler - handleMessage() - " + e.toString());
			} finally {
				dbManager.closeCursor(cur);
				dbManager.closeDb();
			}
			return true;
		}

	});

	/**
	 * Sets the default locale and updates the base context resources, so strings looked up
	 * afterwards follow langCode from the preferences.
	 */
	public void setLocale(String lang) {

		locale = new Locale(lang);
		Locale.setDefault(locale);
		android.content.res.Configuration config2 = new android.content.res.Configuration();
		config2.locale = locale;
		getBaseContext().getResources().updateConfiguration(config2,
				getBaseContext().getResources().getDisplayMetrics());

	}

}
