/*
 * Shows the current day's turnover per user as a table built in code: one header row, one data row
 * per user, and buttons that start printing through the report facade. onCreate reads the host and
 * language from the launching intent and applies the locale. It then loads the voucher and advance
 * on/off properties and the turnover JSON, and builds the header before the rows. The header pass
 * records the VAT rates in vats, and each data row looks up its tax values by those rates. Both
 * passes add their optional columns under the same checks and in the same order, which keeps each
 * value under its heading. The options property is read again through optionEnabled on every call,
 * while the other three flags are read once.
 */
package at.talbeno.iqdroid.reports;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import at.talbeno.dto.Configuration;
import at.talbeno.facades.ReportFacade;
import at.talbeno.facades.SystemFacade;
import at.talbeno.iqdroid.R;
import at.talbeno.services.SystemService;
import at.talbeno.util.DeviceDetails;
import at.talbeno.util.ErrorObj;
import at.talbeno.util.StringUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrentDayUserTurnover extends Activity {
	ListView listView;
	/**
	 * Cleared in onCreate and then filled with the header row and the data rows, all built in code
	 * rather than from the layout.
	 */
	TableLayout salesTable;
	Configuration con;
	TextView totalHead;
	Button cancel,printOnSlip,a4Print,printTotal;
	ReportFacade reportFacade;
	DeviceDetails deviceDetails;
	Resources res;
	SystemFacade systemFacade;
	String hostName;
	/**
	 * voucherProp, advCashProp and advCreditProp are loaded once in onCreate; optionsProp is
	 * replaced on every optionEnabled call.
	 */
	ErrorObj errorObj, optionsProp, advCashProp, advCreditProp, voucherProp;
	/**
	 * Used both to set the locale and to format every number shown in the data rows.
	 */
	String langCode;
	Locale locale;
	private SystemService systemService;
	ArrayList<String> groups = new ArrayList<String>();
	/**
	 * VAT rate strings in header order, filled only while the header is built and then used as
	 * keys into each row's taxMap; it stays empty when the turnover request fails.
	 */
	ArrayList<String> vats = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before content is set, so it and the fullscreen flags come
		// before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.current_day_user_turnover);
		// Keeps the display awake for as long as this window is shown.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		systemService = SystemService.getInstance(this);
		cancel=(Button)findViewById(R.id.cancel);
		printOnSlip=(Button)findViewById(R.id.printOnSlip);
		a4Print=(Button)findViewById(R.id.a4Print);
		printTotal=(Button)findViewById(R.id.printTotal);
		Intent intent = getIntent();
		// hostName becomes the REST base URL below, and langCode drives both the locale and the
		// number formatting.
		hostName = intent.getExtras().getString("hostName");
		langCode = intent.getExtras().getString("langCode");
		// This runs after setContentView, so the inflated layout keeps the earlier locale, while
		// strings set from code below through R.string are looked up under the new one.
		setLocale(langCode);
		con = new Configuration(this);
		// The static base URL is set before ReportFacade and SystemFacade are created and queried
		// in the following lines.
		Configuration.baseRestUrl = hostName;
		// This local holds the turnover result. It stays null if the request throws one of the
		// three caught exceptions, which leads to the alert branch and no data rows.
		ErrorObj errorObj = null;
		reportFacade=new ReportFacade();
		deviceDetails=new DeviceDetails(this);
		res = getResources();
		
		systemFacade=new SystemFacade();
		// The three feature flags are fetched once here, then tested again for the header and for
		// every data row.
		advCreditProp = systemFacade
				.GetProperty("az_kredit");
		voucherProp = systemFacade.GetProperty("gutschein");
		advCashProp = systemFacade.GetProperty("az_bar");

		try {
			
			try {
				// The result carries a status, a validJson flag and resultString, and resultString
				// is parsed twice below: once for vatRates and once for turnoverList.
				errorObj = reportFacade.GetCurrentDayUserTurnover();
			} catch (JsonParseException e) {
				e.printStackTrace();
				// Each catch prints the stack trace and appends the error to a file only when the
				// debug property, trimmed, equals on in any letter case.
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

			salesTable = (TableLayout) findViewById(R.id.main_table);
			// Removes any existing rows so that the table holds only what is built below.
			salesTable.removeAllViewsInLayout();

			// -----------Start of creating header Row

			TableRow tr_head = new TableRow(this);
			// The ids 10, 20 and 21 are reused across the header row and the data rows, so they do
			// not pick out a single view.
			tr_head.setId(10);
			tr_head.setBackgroundColor(Color.DKGRAY);
			tr_head.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT));

			TextView nameHead = new TextView(this);
			nameHead.setId(20);
			nameHead.setText("Name");
			nameHead.setTextColor(Color.WHITE);
			nameHead.setPadding(0, 0, 5, 0);
			nameHead.setTypeface(null, Typeface.BOLD);
			// The screen size text must match exactly. Xlarge screens get size 25 in DIP with
			// fixed widths, and other sizes use setTextSize(22), which Android reads as scaled
			// pixels.
			if (deviceDetails.getScreenSize().equals("Xlarge screen")) {
				nameHead.setGravity(Gravity.CENTER);
				nameHead.setPadding(2, 0, 5, 0);
				nameHead.setWidth(80);
				nameHead.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						25.0F);
			} else {
				nameHead.setTextSize(22.0F);
			}
			tr_head.addView(nameHead);

			// Columns beyond Name are built only when the request returned success with valid
			// JSON. Otherwise an alert is shown and tr_head is never added, so the table stays
			// empty.
			if (errorObj != null && errorObj.status.equals("success") && errorObj.validJson) {
				JSONObject json1 = new JSONObject(errorObj.resultString);
				JSONArray vatRates = json1.getJSONArray("vatRates");

				// up to three VAT header columns are added per pass
				for (int i = 0; i < vatRates.length(); i++) {

					// Example: vatRates ["20","10"] adds "20", sees that index 1 exists, adds
					// "10", then finds no index 2 and breaks, giving vats ["20","10"] and headers
					// 20% and 10%.
					vats.add(vatRates.getString(i));
					TextView taxHead1 = new TextView(this);
					taxHead1.setGravity(Gravity.CENTER);
					taxHead1.setId(21);
					taxHead1.setText(vatRates.getString(i) + "%");
					taxHead1.setTextColor(Color.WHITE);
					taxHead1.setTypeface(null, Typeface.BOLD);
					taxHead1.setPadding(5, 0, 5, 0);
					if (deviceDetails.getScreenSize().equals("Xlarge screen")) {
						taxHead1.setWidth(80);
						taxHead1.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
								25.0F);
					} else {
						taxHead1.setWidth(60);
						taxHead1.setTextSize(22.0F);
					}

					tr_head.addView(taxHead1);

					// The < binds tighter than ==, so this breaks as soon as no further rate
					// exists, leaving vats with exactly as many entries as the array.
					if (i + 1 < vatRates.length() == false)
						break;
					i++;
					vats.add(vatRates.getString(i));
					TextView taxHead2 = new TextView(this);
					taxHead2.setGravity(Gravity.CENTER);
					taxHead2.setId(21);
					taxHead2.setText(vatRates.getString(i) + "%");
					taxHead2.setTextColor(Color.WHITE);
					taxHead2.setTypeface(null, Typeface.BOLD);
					taxHead2.setPadding(5, 0, 5, 0);
					if (deviceDetails.getScreenSize().equals("Xlarge screen")) {
						taxHead2.setWidth(80);
						taxHead2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
								25.0F);
					} else {
						taxHead2.setTextSize(22.0F);
						taxHead2.setWidth(60);
					}

					tr_head.addView(taxHead2);

					if (i + 1 < vatRates.length() == false)
						break;
					i++;
					vats.add(vatRates.getString(i));
					TextView taxHead3 = new TextView(this);
					taxHead3.setGravity(Gravity.CENTER);
					taxHead3.setId(21);
					taxHead3.setText(vatRates.getString(i) + "%");
					taxHead3.setTextColor(Color.WHITE);
					taxHead3.setTypeface(null, Typeface.BOLD);
					taxHead3.setPadding(5, 0, 5, 0);
					if (deviceDetails.getScreenSize().equals("Xlarge screen")) {
						taxHead3.setWidth(80);
						taxHead3.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
								25.0F);
					} else {
						taxHead3.setTextSize(22.0F);
						taxHead3.setWidth(60);
					}

					tr_head.addView(taxHead3);

				}

				// The first and last characters are dropped before the comparison, so a quoted
				// value such as "on" with its quotes passes. The same test is repeated for each
				// data row.
				if (voucherProp.resultString
						.substring(1, voucherProp.resultString.length() - 1)
						.equals("on")) {

					TextView vouHead = new TextView(this);
					vouHead.setGravity(Gravity.CENTER);
					vouHead.setId(21);
					vouHead.setText(R.string.voucher_sold);
					vouHead.setTextColor(Color.WHITE);
					vouHead.setTypeface(null, Typeface.BOLD);
					vouHead.setPadding(5, 0, 5, 0);
					if (deviceDetails.getScreenSize().equals("Xlarge screen")) {
						vouHead.setWidth(80);
						vouHead.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
								25.0F);
					} else {
						vouHead.setTextSize(22.0F);
						vouHead.setWidth(60);
					}

					tr_head.addView(vouHead);

					TextView vouRedHead = new TextView(this);
					vouRedHead.setGravity(Gravity.CENTER);
					vouRedHead.setId(21);
					vouRedHead.setText(R.string.voucher_redeemed);
					vouRedHead.setTextColor(Color.WHITE);
					vouRedHead.setTypeface(null, Typeface.BOLD);
					vouRedHead.setPadding(5, 0, 5, 0);
					if (deviceDetails.getScreenSize().equals("Xlarge screen")) {
						vouRedHead.setWidth(80);
						vouRedHead.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
								25.0F);
					} else {
						vouRedHead.setTextSize(22.0F);
						vouRedHead.setWidth(60);
					}

					tr_head.addView(vouRedHead);
				}

				// Adds the advance cash column under the same on test, placed after the voucher
				// columns as in the data rows.
				if (advCashProp.resultString
						.substring(1, advCashProp.resultString.length() - 1)
						.equals("on")) {

					TextView advCashHead = new TextView(this);
					advCashHead.setGravity(Gravity.CENTER);
					advCashHead.setId(21);
					advCashHead.setText(R.string.adv_cash);
					advCashHead.setTextColor(Color.WHITE);
					advCashHead.setTypeface(null, Typeface.BOLD);
					advCashHead.setPadding(5, 0, 5, 0);
					if (deviceDetails.getScreenSize().equals("Xlarge screen")) {
						advCashHead.setWidth(80);
						advCashHead.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
								25.0F);
					} else {
						advCashHead.setTextSize(22.0F);
						advCashHead.setWidth(60);
					}

					tr_head.addView(advCashHead);
				}

				// Adds the advance credit column, placed after advance cash to match the data row
				// order.
				if (advCreditProp.resultString.substring(1,
						advCreditProp.resultString.length() - 1).equals("on")) {

					TextView advCreditHead = new TextView(this);
					advCreditHead.setGravity(Gravity.CENTER);
					advCreditHead.setId(21);
					advCreditHead.setText(R.string.advanced_credit);
					advCreditHead.setTextColor(Color.WHITE);
					advCreditHead.setTypeface(null, Typeface.BOLD);
					advCreditHead.setPadding(5, 0, 5, 0);
					if (deviceDetails.getScreenSize().equals("Xlarge screen")) {
						advCreditHead.setWidth(80);
						advCreditHead.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
								25.0F);
					} else {
						advCreditHead.setTextSize(22.0F);
						advCreditHead.setWidth(60);
					}

					tr_head.addView(advCreditHead);
				}

				// When the service option is set, two tip columns follow. optionEnabled fetches
				// the options property again here.
				if (optionEnabled("service")) {

					TextView tipCashHead = new TextView(this);
					tipCashHead.setGravity(Gravity.CENTER);
					tipCashHead.setId(21);
					tipCashHead.setText(R.string.tip_cash);
					tipCashHead.setTextColor(Color.WHITE);
					tipCashHead.setTypeface(null, Typeface.BOLD);
					tipCashHead.setPadding(5, 0, 5, 0);
					if (deviceDetails.getScreenSize().equals("Xlarge screen")) {
						tipCashHead.setWidth(80);
						tipCashHead.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
								25.0F);
					} else {
						tipCashHead.setTextSize(22.0F);
						tipCashHead.setWidth(60);
					}

					tr_head.addView(tipCashHead);

					TextView tipNCashHead = new TextView(this);
					tipNCashHead.setGravity(Gravity.CENTER);
					tipNCashHead.setId(21);
					tipNCashHead.setText(R.string.tip__non_cash);
					tipNCashHead.setWidth(60);
					tipNCashHead.setHeight(80);
					tipNCashHead.setTextColor(Color.WHITE);
					tipNCashHead.setTypeface(null, Typeface.BOLD);
					tipNCashHead.setPadding(5, 0, 5, 0);
					if (deviceDetails.getScreenSize().equals("Xlarge screen")) {
						tipNCashHead.setWidth(80);
						tipNCashHead.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
								25.0F);
					} else {
						tipNCashHead.setTextSize(22.0F);
						tipNCashHead.setWidth(60);
					}

					tr_head.addView(tipNCashHead);
				}

				// Billed, unbilled and total are always added last, after whichever optional
				// columns were enabled.
				TextView billedHead = new TextView(this);
				billedHead.setGravity(Gravity.CENTER);
				billedHead.setId(21);
				billedHead.setText(R.string.billed_regulars);
				billedHead.setTextColor(Color.WHITE);
				billedHead.setTypeface(null, Typeface.BOLD);
				billedHead.setPadding(5, 0, 5, 0);
				if (deviceDetails.getScreenSize().equals("Xlarge screen")) {
					billedHead.setWidth(90);
					billedHead.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
							25.0F);
				} else {
					billedHead.setTextSize(22.0F);
					billedHead.setWidth(80);
				}

				tr_head.addView(billedHead);

				TextView unBilledHead = new TextView(this);
				unBilledHead.setGravity(Gravity.CENTER);
				unBilledHead.setId(21);
				unBilledHead.setText(R.string.unbilled);
				unBilledHead.setTextColor(Color.WHITE);
				unBilledHead.setTypeface(null, Typeface.BOLD);
				unBilledHead.setPadding(10, 0, 5, 0);
				if (deviceDetails.getScreenSize().equals("Xlarge screen")) {
					unBilledHead.setWidth(120);
					unBilledHead.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
							25.0F);
				} else {
					unBilledHead.setTextSize(22.0F);
					unBilledHead.setWidth(80);
				}
				tr_head.addView(unBilledHead);

				// Unlike the other header cells, this one is kept in a field.
				totalHead = new TextView(this);
				totalHead.setGravity(Gravity.CENTER);
				totalHead.setId(21);
				totalHead.setText(R.string.total);
				totalHead.setTextColor(Color.WHITE);
				totalHead.setTypeface(null, Typeface.BOLD);
				totalHead.setPadding(10, 0, 5, 0);
				if (deviceDetails.getScreenSize().equals("Xlarge screen")) {
					totalHead.setWidth(90);
					totalHead.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
							25.0F);
				} else {
					totalHead.setTextSize(22.0F);
					totalHead.setWidth(80);
				}

				tr_head.addView(totalHead);

				// The header row is attached only here, inside the success branch.
				salesTable.addView(tr_head, new TableLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			}

			else
				DeviceDetails.showAlert(this,
						String.format(res.getString(R.string.description)));
		}
		// -----------End of creating header Row-------------------------------------

		catch (JSONException e) {
			// A JSONException here stops the header part way through, so vats may hold fewer rates
			// than the response has; the data rows are built in their own block below.
			e.printStackTrace();
			if (systemService.getDebugProperty().trim()
					.equalsIgnoreCase("on")) {
				StringUtils.appendErrorToFile(e);
			}
		}
		 // The list is parsed from the same resultString without a status check. It stays null
		 // when errorObj is null or parsing fails.
		 JSONArray turnoverList = null;
			try {
		if (errorObj != null) {
		JSONObject jsonObj = new JSONObject(errorObj.resultString);
		turnoverList = jsonObj.getJSONArray("turnoverList");
		}
		}catch (JSONException e) {
			e.printStackTrace();
			if (systemService.getDebugProperty().trim()
					.equalsIgnoreCase("on")) {
				StringUtils.appendErrorToFile(e);
			}
		}
		// A missing list gives length 0, so the row loop does nothing.
		final int length = turnoverList != null ? turnoverList.length() : 0;
		// -----------Start of creating Data Rows---------------------------------------
		if (errorObj != null && errorObj.status.equals("success") && errorObj.validJson) {
			// The rows use the same success check as the header, so vats and the optional column
			// flags match what the header shows.
			for (int i = 0; i < length; i++) {
				// The try sits inside the loop, so a JSONException drops only the current row; the
				// unfinished row is not attached because addView at the end is never reached.
				try {
					final JSONObject row = turnoverList.getJSONObject(i);
					// Users whose total is exactly zero get no row; for example, a total of 0.0 is
					// skipped and 0.01 is shown.
					if (row.getDouble("total") == 0.000000) {
						continue;
					}
					
						TableRow value_head = new TableRow(this);
						value_head.setId(10);
						value_head.setLayoutParams(new LayoutParams(
								LayoutParams.FILL_PARENT,
								LayoutParams.FILL_PARENT));

						TextView userName = new TextView(this);
						userName.setId(20);
						userName.setGravity(Gravity.CENTER);
						userName.setText(row.getString("user"));
						userName.setTextColor(Color.WHITE);
						userName.setPadding(0, 0, 5, 0);
						userName.setTypeface(null, Typeface.BOLD);
						if (deviceDetails.getScreenSize().equals("Xlarge screen")) {
							userName.setWidth(120);
							userName.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
									25.0F);
						} else {
							userName.setTextSize(22.0F);
							userName.setWidth(80);
						}

						value_head.addView(userName);

						// taxMap is itself a string holding a JSON object. With vats ["20","10"],
						// the values under keys "20" and then "10" are read, and a missing key
						// throws and drops the row.
						JSONObject obj = new JSONObject(row.getString("taxMap"));
						for (int j = 0; j < vats.size(); j++) {
							String vat = obj.getString(vats.get(j));

							TextView vatText = new TextView(this);
							// Amounts arrive as strings, are parsed to double, and are formatted
							// for langCode.
							vatText.setText(StringUtils.formatNumber(Double
									.parseDouble(vat), langCode));
							vatText.setGravity(Gravity.CENTER);
							vatText.setTextColor(Color.WHITE);
							vatText.setPadding(5, 0, 5, 0);
							vatText.setGravity(Gravity.CENTER);
							if (deviceDetails.getScreenSize().equals("Xlarge screen")) {
								vatText.setWidth(90);
								vatText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
										25.0F);
							} else {
								vatText.setTextSize(22.0F);
								vatText.setWidth(60);
							}

							value_head.addView(vatText);

						}

						// The voucher sold and redeemed cells appear under the same flag test as
						// their header cells.
						if (voucherProp.resultString.substring(1,
								voucherProp.resultString.length() - 1).equals("on")) {
							TextView voucherSold = new TextView(this);
							voucherSold.setId(20);
							voucherSold.setText(StringUtils
									.formatNumber(
											Double.parseDouble(row
													.getString("voucherSold")),
											langCode));
							voucherSold.setTextColor(Color.WHITE);
							voucherSold.setPadding(5, 0, 5, 0);
							voucherSold.setGravity(Gravity.CENTER);
							if (deviceDetails.getScreenSize().equals("Xlarge screen")) {
								voucherSold.setWidth(80);
								voucherSold.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
										25.0F);
							} else {
								voucherSold
										.setTextSize(22.0F);
								voucherSold.setWidth(60);
							}

							value_head.addView(voucherSold);

							TextView voucherRedeemed = new TextView(this);
							voucherRedeemed.setId(20);
							voucherRedeemed.setText(StringUtils.formatNumber(Double
									.parseDouble(row
											.getString("voucherRedeemed")), langCode));
							voucherRedeemed.setTextColor(Color.WHITE);
							voucherRedeemed.setPadding(5, 0, 5, 0);
							voucherRedeemed.setGravity(Gravity.CENTER);
							if (deviceDetails.getScreenSize().equals("Xlarge screen")) {
								voucherRedeemed.setWidth(80);
								voucherRedeemed.setTextSize(
										TypedValue.COMPLEX_UNIT_DIP,
										25.0F);
							} else {
								voucherRedeemed
										.setTextSize(22.0F);
								voucherRedeemed.setWidth(60);
							}

							value_head.addView(voucherRedeemed);
						}

						if (advCashProp.resultString.substring(1,
								advCashProp.resultString.length() - 1).equals("on")) {
							TextView advCash = new TextView(this);
							advCash.setId(20);
							advCash.setText(StringUtils.formatNumber(Double
									.parseDouble(row
											.getString("advancedCash")), langCode));
							advCash.setTextColor(Color.WHITE);
							advCash.setPadding(5, 0, 5, 0);
							advCash.setGravity(Gravity.CENTER);
							if (deviceDetails.getScreenSize().equals("Xlarge screen")) {
								advCash.setWidth(80);
								advCash.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
										25.0F);
							} else {
								advCash.setTextSize(22.0F);
								advCash.setWidth(60);
							}

							value_head.addView(advCash);
						}

						if (advCreditProp.resultString.substring(1,
								advCreditProp.resultString.length() - 1).equals("on")) {
							TextView advCredit = new TextView(this);
							advCredit.setId(20);
							advCredit.setText(StringUtils.formatNumber(Double
									.parseDouble(row
											.getString("advancedCredit")), langCode));
							advCredit.setTextColor(Color.WHITE);
							advCredit.setPadding(5, 0, 5, 0);
							advCredit.setGravity(Gravity.CENTER);
							if (deviceDetails.getScreenSize().equals("Xlarge screen")) {
								advCredit.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
										25.0F);
							} else {
								advCredit.setTextSize(22.0F);
								advCredit.setWidth(60);
							}

							value_head.addView(advCredit);
						}

						// optionEnabled runs again for every row, so the options property is
						// fetched once per row as well as once for the header.
						if (optionEnabled("service")) {
							TextView tipCash = new TextView(this);
							tipCash.setId(20);
							tipCash.setGravity(Gravity.CENTER);
							tipCash.setText(StringUtils.formatNumber(Double
									.parseDouble(row
											.getString("TIPCash")), langCode));
							tipCash.setTextColor(Color.WHITE);
							tipCash.setPadding(5, 0, 5, 0);
							if (deviceDetails.getScreenSize().equals("Xlarge screen")) {
								tipCash.setWidth(80);
								tipCash.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
										25.0F);
							} else {
								tipCash.setTextSize(22.0F);
								tipCash.setWidth(60);
							}

							value_head.addView(tipCash);

							TextView tipNCash = new TextView(this);
							tipNCash.setId(20);
							tipNCash.setGravity(Gravity.CENTER);
							tipNCash.setText(StringUtils.formatNumber(Double
									.parseDouble(row
											.getString("TIPNonCash")), langCode));
							tipNCash.setTextColor(Color.WHITE);
							tipNCash.setPadding(5, 0, 5, 0);
							if (deviceDetails.getScreenSize().equals("Xlarge screen")) {
								tipNCash.setWidth(80);
								tipNCash.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
										25.0F);
							} else {
								tipNCash.setTextSize(22.0F);
								tipNCash.setWidth(60);
							}

							value_head.addView(tipNCash);
						}

						// The billed, open and total fields fill the billed, unbilled and total
						// columns in that order.
						TextView billed = new TextView(this);
						billed.setId(20);
						billed.setText(StringUtils.formatNumber(Double
								.parseDouble(row
										.getString("billed")), langCode));
						billed.setTextColor(Color.WHITE);
						billed.setPadding(5, 0, 5, 0);
						billed.setGravity(Gravity.CENTER);
						if (deviceDetails.getScreenSize().equals("Xlarge screen")) {
							billed.setWidth(90);
							billed.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
									25.0F);
						} else {
							billed.setTextSize(22.0F);
							billed.setWidth(70);
						}

						value_head.addView(billed);

						TextView unBilled = new TextView(this);
						unBilled.setId(20);
						unBilled.setGravity(Gravity.CENTER);
						unBilled.setText(StringUtils.formatNumber(Double
								.parseDouble(row
										.getString("open")), langCode));
						unBilled.setTextColor(Color.WHITE);
						unBilled.setPadding(10, 0, 5, 0);
						if (deviceDetails.getScreenSize().equals("Xlarge screen")) {
							unBilled.setWidth(90);
							unBilled.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
									25.0F);
						} else {
							unBilled.setTextSize(22.0F);
							unBilled.setWidth(70);
						}

						value_head.addView(unBilled);

						TextView tot = new TextView(this);
						tot.setId(20);
						tot.setGravity(Gravity.CENTER);
						tot.setText(StringUtils.formatNumber(Double
								.parseDouble(row
										.getString("total")), langCode));
						tot.setTextColor(Color.WHITE);
						tot.setPadding(10, 0, 5, 0);
						if (deviceDetails.getScreenSize().equals("Xlarge screen")) {
							tot.setWidth(100);
							tot.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
									25.0F);
						} else {
							tot.setTextSize(22.0F);
							tot.setWidth(90);
						}

						value_head.addView(tot);

						// A print button is added only when the print field is the string 1. It is
						// wrapped in a LinearLayout and forms an extra cell with no header above
						// it.
						if (row.getString("print").equals("1")) {
							LinearLayout layout1 = new LinearLayout(this);

							Button print = new Button(this);
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									LayoutParams.WRAP_CONTENT,
									LayoutParams.WRAP_CONTENT);
							layout1.addView(print, params);
							print.setId(21);
							print.setWidth(90);
							print.setTextColor(Color.BLACK);
							print.setTextSize(18);
							print.setText(R.string.print);
							print.setTypeface(null, Typeface.BOLD);
							print.setPadding(10, 0, 5, 0);
							value_head.addView(layout1);
							print.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {

									try {
										// The listener uses the final row captured for this
										// iteration, sending that user's name and the device IP
										// address; a JSONException is logged like the others.
										reportFacade.turnoverReciept(row
												.getString("user"),
												DeviceDetails.getIPAddress());
									} catch (JSONException e) {
										e.printStackTrace();
										if (systemService.getDebugProperty()
												.trim()
												.equalsIgnoreCase("on")) {
											StringUtils.appendErrorToFile(e);
										}
									}

								}
							});
						}
						// The row is attached only after all of its cells are built.
						salesTable.addView(value_head,
								new TableLayout.LayoutParams(
										LayoutParams.FILL_PARENT,
										LayoutParams.FILL_PARENT));

					    } catch (JSONException e) {
						e.printStackTrace();
						if (systemService.getDebugProperty().trim()
								.equalsIgnoreCase("on")) {
							StringUtils.appendErrorToFile(e);
						}
					}	

			}
		}
		
		// ----------End Of Creating Data Row----------------------------------------------
		
		cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closing through this button is the only way out of the screen, since the back
				// key is ignored.
				finish();
				
			}
		});
		
		// The three print buttons call the facade without arguments and without checking any
		// result.
		printOnSlip.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			reportFacade.turnoverPrintOnSlip();
				
			}
		});
		
		
		a4Print.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				reportFacade.turnoverA4Print();
				
			}
		});
		
		printTotal.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				reportFacade.turnoverPrintTotalOnSlip();
				
			}
		});
		
	}
	
	/**
	 * Left empty so that the back key does nothing; the cancel button is the exit.
	 */
	@Override
	public void onBackPressed() {

	}
	
	/**
	 * Builds a Locale from the language code, keeps it in the locale field, and writes it into the
	 * shared resource configuration, so resource lookups made afterwards use that language.
	 */
	public void setLocale(String langCode) {
		locale = new Locale(langCode);
		final Resources res = getResources();
		final DisplayMetrics dm = res.getDisplayMetrics();
		final android.content.res.Configuration conf = res.getConfiguration();
		conf.locale = locale;
		res.updateConfiguration(conf, dm);
	}
	
	
	/**
	 * Fetches the options property on every call and splits it on commas. Example:
	 * "tableX,serviceY" gives the entries table and service once the last character is cut, so
	 * optionEnabled("service") returns true.
	 */
	public boolean optionEnabled(String option) {
		boolean enabled = false;
		// Replaces the optionsProp field on each call.
		optionsProp = this.systemFacade
				.GetProperty("options");
		List<String> options = Arrays.asList(optionsProp.resultString.split(","));
		String entry;
		// An empty option name returns false without reading any entry.
		if (!"".equals(option)) {
			Iterator<String> it = options.iterator();
			while (it.hasNext()) {

				entry = it.next();
				// each entry carries one trailing character that is ignored
				if (entry.substring(0, entry.length() - 1).equals(option)) {
					enabled = true;
					// The scan stops at the first matching entry.
					break;
				}
			}
		}
		return enabled;
	}

}
