/*
 * Shows the current day's sales report as a table built in code. onCreate fetches the report
 * through ReportFacade and turns its dailySalesReports JSON array into one row per item.
 * Consecutive items that share a group name sit under a gray heading row and are followed by a
 * subtotal row. Two system properties, show_nc and show_db, decide whether the not-billed and
 * margin columns appear in the header, item and total rows, so every row keeps the same column
 * count. Running sums live in local variables that are zeroed after each subtotal, and the buttons
 * close the screen or hand printing to ReportFacade.
 */
package at.talbeno.iqdroid.reports;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrentDaySales extends Activity {
	/**
	 * Result of GetCurrentDaySales; its status, validJson flag and resultString decide whether the
	 * table is built or an alert is shown.
	 */
	ErrorObj errorObj = null;
	/**
	 * Property results for show_nc and show_db; each resultString has its first and last
	 * characters cut off before it is compared with "on", so the value must be at least two
	 * characters long.
	 */
	ErrorObj notBilledProp = null;
	ErrorObj marginProp = null;
	/**
	 * Group name of each report element, filled in a first pass so the second pass can compare
	 * element i with element i-1 by index; it must keep the same length and order as the array.
	 */
	ArrayList<String> groups=new ArrayList<String>();
	Button cancel;
/**
 * Set with cancel here; the listeners are attached at the end of onCreate, after the table is
 * built or the alert is shown.
 */
Button a4Print;
	Button slipPrint;

	Configuration con;
	String hostName;
	/**
	 * Locale code handed to StringUtils.formatNumber for every amount shown.
	 */
	String langCode;
	/**
	 * Supplies the screen size string; "Xlarge screen" switches cells to larger padding, widths
	 * and text sizes.
	 */
	DeviceDetails deviceDetails;

	ReportFacade reportFacade;
	ListView listView;
private SystemService systemService;
	/**
	 * Empty, so the back key does nothing and the screen closes only through the cancel button.
	 */
	@Override
	public void onBackPressed() {}
	Resources res;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title bar has to be removed before any content is set, because requestWindowFeature
		// fails after setContentView; that is why it comes ahead of super.onCreate and the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.current_day_sales);
systemService=SystemService.getInstance(this);
		cancel = (Button) findViewById(R.id.cancel);
		slipPrint = (Button) findViewById(R.id.slipPrint);
		a4Print = (Button) findViewById(R.id.a4Print);
		Intent intent=getIntent();
		// Both extras are read without a null check: hostName becomes the Configuration's
		// baseRestUrl and langCode drives number formatting.
		hostName = intent.getExtras().getString("hostName");
		langCode = intent.getExtras().getString("langCode");
		con = new Configuration(this);
	    con.baseRestUrl=hostName;
	    deviceDetails = new DeviceDetails(this);

		// Reused: it first holds the whole response, then each array element in turn.
		JSONObject json = null;
		// Running sums for the current group; a subtotal row prints them and then zeroes them, and
		// the final total row prints what is left for the last group.
		double grossTotal = 0;
		double netTotal = 0;
		double taxTotal = 0;
		double noBilledTotal=0;
		double marginTotal=0;
		SystemFacade systemFacade = new SystemFacade();
		// Read once; every later check of these two columns reuses these results, so the header,
		// item and total rows always agree on which columns exist.
		notBilledProp = systemFacade.GetProperty("show_nc");
		marginProp = systemFacade.GetProperty("show_db");
res=getResources();
		reportFacade = new ReportFacade();
		try {
			// On a parse or I/O failure the exception is printed and, only when the debug property
			// equals "on" after trimming and ignoring case, appended to the error file; errorObj
			// then keeps its previous value.
			errorObj = reportFacade.GetCurrentDaySales();
		} catch (JsonParseException e1) {
			e1.printStackTrace();
			if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
			StringUtils.appendErrorToFile(e1);}
		} catch (JsonMappingException e1) {
			e1.printStackTrace();
			if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
			StringUtils.appendErrorToFile(e1);}
		} catch (IOException e1) {
			e1.printStackTrace();
			if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){StringUtils.appendErrorToFile(e1);}
		}

		// The table is built only for a successful response whose body is valid JSON; any other
		// response leads to the alert in the else branch.
		if (errorObj.status.equals("success") && errorObj.validJson) {

			try {
				json = new JSONObject(errorObj.resultString);
			} catch (JSONException e1) {
				e1.printStackTrace();
				if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
				StringUtils.appendErrorToFile(e1);}
			}

			JSONArray list = null;
			try {
				// Each element of dailySalesReports is one sold item carrying its group name,
				// amounts, tax data and unit.
				list = json.getJSONArray("dailySalesReports");
			} catch (JSONException e) {
				e.printStackTrace();
				if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){StringUtils.appendErrorToFile(e);}
			}

			TableLayout currentDaySalesTable = (TableLayout) findViewById(R.id.main_table);
			// Removes any rows the layout table already holds before the rows below are added.
			currentDaySalesTable.removeAllViewsInLayout();

			// First pass: record each element's group name with "<br>" removed. If an element
			// fails to load, json still holds the previous one, so that name is added again and
			// groups keeps exactly one entry per index.
			for (int i = 0; i < list.length(); i++) {
				try {
					json = list.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
					if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
					StringUtils.appendErrorToFile(e);
					}
				}
				groups.add(json.optString("groupName").replace("<br>",""));

						}
			// Column header row. The order is item, quantity, gross, net, tax, tax percent, then
			// not-billed and margin when enabled; the item, subtotal and total rows below keep
			// this same order.
			TableRow item_row = new TableRow(this);
			item_row.setId(10);
			item_row.setBackgroundColor(Color.DKGRAY);
			item_row.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT));

			TextView itemHead = new TextView(this);
			itemHead.setId(20);

			itemHead.setText(R.string.item);
			itemHead.setTextColor(Color.WHITE);
			itemHead.setTextSize(22);
			itemHead.setTypeface(null,Typeface.BOLD);
			// Xlarge screens get a wider item column, 90 instead of 70, with some left padding.
			if(deviceDetails.getScreenSize().equals("Xlarge screen")){
				itemHead.setPadding(5, 5, 0, 0);
				itemHead.setWidth(90);
			}else{

			itemHead.setPadding(0, 5, 0, 0);
 itemHead.setWidth(70);
			}


			item_row.addView(itemHead);

			TextView quantityHead = new TextView(this);
			quantityHead.setId(20);

			quantityHead.setText(R.string.quantity);
			quantityHead.setTextColor(Color.WHITE);
			quantityHead.setTextSize(22);
			quantityHead.setTypeface(null,Typeface.BOLD);
			if(deviceDetails.getScreenSize().equals("Xlarge screen")){
				quantityHead.setWidth(90);
			}else{
			quantityHead.setWidth(90);
			}

				quantityHead.setPadding(5, 5, 0, 0);



			item_row.addView(quantityHead);

			TextView grossHead = new TextView(this);
			grossHead.setId(20);

			grossHead.setText(R.string.gross);
			grossHead.setTextColor(Color.WHITE);
			grossHead.setTextSize(22);
			grossHead.setWidth(60);
			grossHead.setTypeface(null,Typeface.BOLD);
			if(deviceDetails.getScreenSize().equals("Xlarge screen")){

				grossHead.setPadding(28, 10, 0, 0);
			}else{
				grossHead.setPadding(5, 5, 0, 0);
			}

			item_row.addView(grossHead);

			TextView netHead = new TextView(this);
			netHead.setId(20);

			netHead.setText(R.string.net);

			netHead.setTextColor(Color.WHITE);
			netHead.setTextSize(22);
			netHead.setWidth(60);
			netHead.setTypeface(null,Typeface.BOLD);
			if(deviceDetails.getScreenSize().equals("Xlarge screen")){
				netHead.setPadding(28, 10, 0, 0);
			}else{

			netHead.setPadding(13, 5, 0, 0);
			}


			item_row.addView(netHead);

			TextView taxHead = new TextView(this);

			taxHead.setId(20);

			taxHead.setText(R.string.tax);
			taxHead.setTextColor(Color.WHITE);
			taxHead.setTextSize(22);
			taxHead.setWidth(60);
			taxHead.setTypeface(null,Typeface.BOLD);
			if(deviceDetails.getScreenSize().equals("Xlarge screen")){

			taxHead.setPadding(28, 10, 0, 0);
			}else{
				taxHead.setPadding(5, 5, 0, 0);
			}


			item_row.addView(taxHead);

			TextView taxPerHead = new TextView(this);

			taxPerHead.setId(20);

			taxPerHead.setText(R.string.tax_per);
			taxPerHead.setTextColor(Color.WHITE);
			taxPerHead.setTextSize(22);
			taxPerHead.setWidth(60);
			taxPerHead.setTypeface(null,Typeface.BOLD);
			if(deviceDetails.getScreenSize().equals("Xlarge screen")){
				taxPerHead.setPadding(28, 10, 0, 0);
			}else{

			taxPerHead.setPadding(5, 5, 0, 0);
			}


			item_row.addView(taxPerHead);
// The not-billed column appears only when show_nc, minus its first and last characters, equals
// "on"; for example a four-character result of on wrapped in double quotes becomes on.
if(notBilledProp.resultString.substring(1,notBilledProp.resultString.length()-1).equals("on")){
			TextView notBilledHead = new TextView(this);

			notBilledHead.setId(20);
			notBilledHead.setHeight(90);
			notBilledHead.setText(R.string.not_billed);
			notBilledHead.setTextColor(Color.WHITE);
			notBilledHead.setTextSize(22);
			notBilledHead.setTypeface(null,Typeface.BOLD);
			if(deviceDetails.getScreenSize().equals("Xlarge screen")){
				notBilledHead.setPadding(28, 10, 0, 0);
			}else{

			notBilledHead.setPadding(5, 5, 0, 0);
			 notBilledHead.setWidth(60);
			}


			item_row.addView(notBilledHead);
}
// Same rule for the margin column, driven by show_db.
if(marginProp.resultString.substring(1,marginProp.resultString.length()-1).equals("on")){
			TextView marginHead = new TextView(this);

			marginHead.setId(20);
			marginHead.setHeight(90);
			marginHead.setText(R.string.margin);
			marginHead.setTextColor(Color.WHITE);
			marginHead.setTextSize(22);
			marginHead.setTypeface(null,Typeface.BOLD);
			if(deviceDetails.getScreenSize().equals("Xlarge screen")){
				marginHead.setPadding(28, 10, 0, 0);
			}else{

			marginHead.setPadding(5, 5, 0, 0);
			 marginHead.setWidth(60);
			}


			item_row.addView(marginHead);
}
			currentDaySalesTable.addView(item_row, new TableLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));


			// Set to 1 once the current group's heading row has been added; reset to 0 whenever
			// the group changes.
			int groupHeadAdded=0;
			// Second pass builds the visible rows. A group change is detected only between
			// neighbours, so items must arrive sorted by group; a group split into two runs gets
			// two headings and two subtotals.
			for (int i = 0, length = list.length(); i < length; i++) {
				// If getJSONObject throws, the whole element is skipped, including any subtotal or
				// heading it would have added, and its amounts are left out of the sums.
				try {
					json = list.getJSONObject(i);
					String groupName = json.optString("groupName").replace("<br>","");
					String itemName = json.optString("itemName");
					String quantity = json.optString("chargeQuantity");
					String net = json.optString("netAmount");
					String tax = json.optString("vat");
					String taxPer = json.optString("taxPercent");
					String notBilled = json.optString("noChargeAmount");
					String unit = json.optString("unit");
					String margin = json.optString("margin");


					 // group changed: close the previous group with its subtotal row
					 if(i>0 && !groups.get(i-1).equals(groupName)){
						 groupHeadAdded=0;


					 // The subtotal row mirrors the header: label, empty quantity cell, gross,
					 // net, tax, a blank under tax percent, then the enabled optional columns, all
					 // filled from the sums of the group that just ended.
					 TableRow totalRow = new TableRow(
							this);

							totalRow.setLayoutParams(new LayoutParams(
									LayoutParams.FILL_PARENT,
									LayoutParams.FILL_PARENT));

							TextView Head = new TextView(
									this);

							Head.setText(R.string.total);

							Head.setTextColor(Color.WHITE);
							Head.setTextSize(22);



							Head.setTypeface(null, Typeface.BOLD);
									Head.setPadding(5, 10, 0, 0);

								if(deviceDetails.getScreenSize().equals("Xlarge screen")){
									Head.setWidth(70);
								}else{

							Head.setWidth(90);
								}



							totalRow.addView(Head);
							TextView quantityCell = new TextView(
									this);
							quantityCell.setTextColor(Color.WHITE);
							quantityCell.setTextSize(20);
							if(deviceDetails.getScreenSize().equals("Xlarge screen")){
								quantityCell.setPadding(30, 10, 0, 0);
								quantityCell.setWidth(90);
							}else{
							quantityCell.setPadding(5, 10, 0, 0);
						quantityCell.setWidth(60);
							}


							totalRow.addView(quantityCell);



							TextView grossTot = new TextView(
									this);
							// Subtotals use the same locale formatting as the item cells.
							grossTot.setText(StringUtils.formatNumber(grossTotal,langCode));



							 grossTot.setGravity(android.view.Gravity.CENTER);


							grossTot.setTextColor(Color.WHITE);
							if(deviceDetails.getScreenSize().equals("Xlarge screen")){
								grossTot.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP,22);

								grossTot.setPadding(30, 10, 0, 0);
								grossTot.setWidth(90);
							}else{
							grossTot.setPadding(5, 10, 0, 0);
							grossTot.setTextSize(20);
							  grossTot.setWidth(60);
							}

							totalRow.addView(grossTot);

							TextView netTot = new TextView(
									this);
							netTot.setText(StringUtils.formatNumber(netTotal,langCode));
							 netTot.setGravity(android.view.Gravity.CENTER);

							netTot.setTextColor(Color.WHITE);
							if(deviceDetails.getScreenSize().equals("Xlarge screen")){
								netTot.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP,22);

								netTot.setPadding(30, 10, 0, 0);
								netTot.setWidth(90);
							}else{
								netTot.setPadding(5, 10, 0, 0);
								netTot.setTextSize(20);
								netTot.setWidth(60);
							}

							totalRow.addView(netTot);
							TextView taxTot = new TextView(
									this);
							taxTot.setText(StringUtils.formatNumber(taxTotal,langCode));
							taxTot.setGravity(android.view.Gravity.CENTER);
							taxTot.setTextColor(Color.WHITE);
							if(deviceDetails.getScreenSize().equals("Xlarge screen")){
								taxTot.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP,22);
								taxTot.setPadding(30, 10, 0, 0);
								taxTot.setWidth(90);
							}else{
								taxTot.setPadding(5, 10, 0, 0);
								taxTot.setWidth(60);
								taxTot.setTextSize(20);
							}


							totalRow.addView(taxTot);

							TextView blank = new TextView(
									this);
							 blank.setGravity(android.view.Gravity.CENTER);
							blank.setTextColor(Color.WHITE);
					     	blank.setWidth(60);
							if(deviceDetails.getScreenSize().equals("Xlarge screen")){
								blank.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP,22);

								blank.setPadding(30, 10, 0, 0);
							}else{
							blank.setPadding(5, 10, 0, 0);
							blank.setTextSize(20);
								}


							totalRow.addView(blank);
							// Optional cells are added under the same property checks as the
							// header, so this row has the same column count.
							if(notBilledProp.resultString.substring(1,notBilledProp.resultString.length()-1).equals("on")){
							TextView notbilledTot = new TextView(
									this);

							notbilledTot.setText(StringUtils.formatNumber(noBilledTotal,langCode));

					        notbilledTot.setGravity(android.view.Gravity.CENTER);

							notbilledTot.setTextColor(Color.WHITE);
							 notbilledTot.setWidth(60);
							if(deviceDetails.getScreenSize().equals("Xlarge screen")){
								notbilledTot.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP,22);
								notbilledTot.setPadding(30, 10, 0, 0);
							}else{
							notbilledTot.setPadding(5, 10, 0, 0);
							notbilledTot.setTextSize(20);}


							totalRow.addView(notbilledTot);
							}
							if(marginProp.resultString.substring(1,marginProp.resultString.length()-1).equals("on")){
							TextView marginTot = new TextView(
									this);
							marginTot.setText(StringUtils.formatNumber(marginTotal,langCode));

					        marginTot.setGravity(android.view.Gravity.CENTER);

							marginTot.setTextColor(Color.WHITE);
							 marginTot.setWidth(60);
							if(deviceDetails.getScreenSize().equals("Xlarge screen")){
								marginTot.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP,22);
								marginTot.setPadding(30, 10, 0, 0);
							}else{
							marginTot.setPadding(5, 10, 0, 0);
							marginTot.setTextSize(20);}


							totalRow.addView(marginTot);
							}
							currentDaySalesTable
									.addView(totalRow, new TableLayout.LayoutParams(
											LayoutParams.FILL_PARENT,
											LayoutParams.FILL_PARENT));

							 // Zeroing happens only after the subtotal row has read the sums, so
							 // the new group's sums start with the current item.
							 grossTotal = 0;
							 netTotal = 0;
							 taxTotal = 0;
							 noBilledTotal=0;
							 marginTotal=0;
					 }



					 // groups.get(i) came from this same element in the first pass, so this
					 // normally holds; the flag then limits the heading row to the first item of
					 // each group.
					 if(groups.get(i).equals(groupName)){
						if(groupHeadAdded!=1){
							groupHeadAdded=1;

					 TableRow tr_head = new TableRow(this);
					 tr_head.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
					 tr_head.setId(10);
					 tr_head.setBackgroundColor(Color.parseColor("#bdbdbd"));
					 tr_head.setLayoutParams(new LayoutParams(
					 LayoutParams.FILL_PARENT,
					 LayoutParams.FILL_PARENT));

					 TextView tableHead = new TextView(this);
					 tableHead.setId(20);
					 tableHead.setHeight(40);
					 tableHead.setText(groupName);
					 tableHead.setTextColor(Color.WHITE);
					 tableHead.setTextSize(22);
					 tableHead.setTypeface(null, Typeface.BOLD);
					 tr_head.addView(tableHead);

					 currentDaySalesTable.addView(tr_head, new TableLayout.LayoutParams(
					 LayoutParams.FILL_PARENT,
					 LayoutParams.FILL_PARENT));


					}}

					 // One row per item, in the header's column order.
					 TableRow tr = new TableRow(this);
					 tr.setLayoutParams(new LayoutParams(
					 LayoutParams.FILL_PARENT,
					 LayoutParams.FILL_PARENT));


					TextView itemText = new TextView(this);


					 itemText.setText(itemName);
					 itemText.setPadding(0,5, 10, 0);
					itemText.setTextSize(20);
					itemText.setWidth(90);
						if(deviceDetails.getScreenSize().equals("Xlarge screen")){
						itemText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP,22);
						}

					itemText.setTextColor(Color.WHITE);

					tr.addView(itemText);




					TextView quantityText = new TextView(this);

					// Quantity is formatted for the locale and followed by four spaces and the
					// unit in parentheses; for example chargeQuantity 2 with unit kg shows the
					// formatted 2 and then (kg). chargeQuantity must be numeric text.
					quantityText.setText(StringUtils.formatNumber(Double.parseDouble(quantity),langCode)+"    "+"("+unit+")");
					if(deviceDetails.getScreenSize().equals("Xlarge screen")){
						quantityText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP,22);
						 quantityText.setPadding(0, 10, 0, 0);
						quantityText.setWidth(105);
					}else{ quantityText.setPadding(0, 5, 0, 0);
						quantityText.setTextSize(20);
						 quantityText.setWidth(95);
					}
					 quantityText.setGravity(android.view.Gravity.CENTER);


					quantityText.setTextColor(Color.WHITE);
					tr.addView(quantityText);

					TextView grossText = new TextView(
							this);

					 // Gross is net plus tax; for example, net 10.00 and tax 2.00 give 12.00. Net
					 // must parse as a number here; an empty or null tax counts as 0.
					 Double grossAmount=Double.parseDouble(net)+json.optDouble("vat",0);
					grossText.setText(StringUtils.formatNumber(grossAmount,langCode));
					if(deviceDetails.getScreenSize().equals("Xlarge screen")){
						grossText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP,22);
						grossText.setPadding(30, 10, 0, 0);
					}else{
						grossText.setTextSize(20);
						grossText.setPadding(5, 5, 0, 0);	}
					 grossText.setGravity(android.view.Gravity.CENTER);

					grossText.setTextColor(Color.WHITE);
					tr.addView(grossText);
					 grossText.setWidth(60);

					TextView netText = new TextView(
							this);
					// Net is parsed the same way as in grossAmount and formatted for the locale.
					netText.setText(StringUtils.formatNumber(Double.parseDouble(net),langCode));
					if(deviceDetails.getScreenSize().equals("Xlarge screen")){
						netText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP,22);

						netText.setPadding(30, 10, 0, 0);
					}else{
						netText.setPadding(5, 5, 0, 0);
						 netText.setTextSize(20); }

					netText.setGravity(android.view.Gravity.CENTER);

					netText.setWidth(60);
					netText.setTextColor(Color.WHITE);
					tr.addView(netText);


					TextView taxText = new TextView(
							this);
					// optString yields "" for a missing key and "null" for a JSON null, hence both
					// checks. grossAmount and taxTotal count such a tax as 0.
					if(tax==null||tax.equals("")||tax.equals("null")){ taxText.setText("0.00");}else{
					taxText.setText(StringUtils.formatNumber(Double.parseDouble(tax),langCode));}
					if(deviceDetails.getScreenSize().equals("Xlarge screen")){
						taxText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP,22);
						taxText.setPadding(13, 10, 0, 0);
					}else{		taxText.setPadding(5, 5, 0, 0);
						taxText.setTextSize(20);
					}

					taxText.setGravity(android.view.Gravity.CENTER);

					 taxText.setWidth(60);
					taxText.setTextColor(Color.WHITE);
					tr.addView(taxText);


					TextView taxPerText = new TextView(
							this);
					// Tax percent is shown as received, without number formatting; a missing key
					// or JSON null shows 0.
					if(taxPer==null||taxPer.equals("")||taxPer.equals("null")){ taxPerText.setText("0");}
					else{taxPerText.setText(taxPer);}

					taxPerText.setGravity(android.view.Gravity.CENTER);

					 taxPerText.setWidth(60);
					if(deviceDetails.getScreenSize().equals("Xlarge screen")){
						taxPerText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP,22);
						taxPerText.setPadding(20, 10, 0, 0);
					}else{
						taxPerText.setPadding(5, 5, 0, 0);
						taxPerText.setTextSize(20);}

					taxPerText.setTextColor(Color.WHITE);
					tr.addView(taxPerText);



				// Not-billed cell, added only when the column is enabled; a missing or null amount
				// is shown as a formatted 0.
				if(notBilledProp.resultString.substring(1,notBilledProp.resultString.length()-1).equals("on")){
					TextView billText = new TextView(
							this);
					if(notBilled==null||notBilled.equals("")||notBilled.equals("null")){ billText.setText(StringUtils.formatNumber(Double.parseDouble("0.00"),langCode));}
					else{
					billText.setText(StringUtils.formatNumber(Double.parseDouble(notBilled),langCode));}
					 billText.setGravity(android.view.Gravity.CENTER);
					if(deviceDetails.getScreenSize().equals("Xlarge screen")){
						billText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP,22);

						billText.setPadding(30, 10, 0, 0);
					}else{
						billText.setPadding(5, 5, 0, 0);
						billText.setTextSize(20); billText.setWidth(60);}

					billText.setTextColor(Color.WHITE);
					tr.addView(billText);
				}

				// Margin cell under the same rule, driven by show_db.
				if(marginProp.resultString.substring(1,marginProp.resultString.length()-1).equals("on")){
					TextView marginText = new TextView(
							this);
					if(margin==null||margin.equals("")||margin.equals("null")){ marginText.setText(StringUtils.formatNumber(Double.parseDouble("0.00"),langCode));}
					else{
					marginText.setText(StringUtils.formatNumber(Double.parseDouble(margin),langCode));}
					marginText.setGravity(android.view.Gravity.CENTER);
					if(deviceDetails.getScreenSize().equals("Xlarge screen")){
						marginText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP,22);

						marginText.setPadding(30, 10, 0, 0);
					}else{
						marginText.setPadding(5, 5, 0, 0);
						marginText.setTextSize(20); marginText.setWidth(60);
					}

					marginText.setTextColor(Color.WHITE);
					tr.addView(marginText);
				}
					// Margin and not-billed amounts are summed even when their columns are hidden. Like
					// the cells, an empty or null tax, margin or not-billed amount counts as 0.
					grossTotal = grossTotal + grossAmount;
					netTotal = netTotal + Double.parseDouble(net);
					taxTotal = taxTotal + json.optDouble("vat",0);
					marginTotal=marginTotal+json.optDouble("margin",0);
					noBilledTotal=noBilledTotal+json.optDouble("noChargeAmount",0);

					currentDaySalesTable.addView(tr,
							new TableLayout.LayoutParams(
									LayoutParams.FILL_PARENT,
									LayoutParams.FILL_PARENT));
				} catch (JSONException e) {
					e.printStackTrace();
					if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
					StringUtils.appendErrorToFile(e);}
				}

			}

			// Final total row for the last group, which the change check inside the loop never
			// closes. With an empty array, only the header row and this row of zeros appear.
			TableRow totalRow = new TableRow(this);

			totalRow.setLayoutParams(new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

			TextView Head = new TextView(this);

			Head.setText(R.string.total);

			Head.setTextColor(Color.WHITE);
			Head.setTextSize(22);
			Head.setTypeface(null, Typeface.BOLD);
				Head.setPadding(5, 10, 0, 0);
		Head.setWidth(70);

			totalRow.addView(Head);
			TextView quantityCell = new TextView(this);
			quantityCell.setTextColor(Color.WHITE);
			quantityCell.setTextSize(20);
			quantityCell.setWidth(60);
			if(deviceDetails.getScreenSize().equals("Xlarge screen")){
				quantityCell.setPadding(30, 10, 0, 0);
			}else{
				quantityCell.setPadding(5, 10, 0, 0);
			}

			totalRow.addView(quantityCell);

			TextView grossTot = new TextView(this);
			grossTot.setGravity(android.view.Gravity.CENTER);
			grossTot.setText(StringUtils.formatNumber(grossTotal,
					langCode));

			grossTot.setTextColor(Color.WHITE);
			grossTot.setWidth(60);

			if(deviceDetails.getScreenSize().equals("Xlarge screen")){
				grossTot.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP,22);

				grossTot.setPadding(30, 10, 0, 0);
			}else{
			grossTot.setTextSize(20);
			grossTot.setPadding(5, 10, 0, 0);}
			totalRow.addView(grossTot);

			TextView netTot = new TextView(this);
			netTot.setText(StringUtils.formatNumber(netTotal,
					langCode));
			netTot.setTextColor(Color.WHITE);
			netTot.setWidth(60);
			netTot.setGravity(android.view.Gravity.CENTER);
			if(deviceDetails.getScreenSize().equals("Xlarge screen")){
				netTot.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP,22);

				netTot.setPadding(30, 10, 0, 0);
			}else{
				netTot.setTextSize(20);
				netTot.setPadding(5, 10, 0, 0);}

			totalRow.addView(netTot);
			TextView taxTot = new TextView(this);
			taxTot.setText(StringUtils.formatNumber(taxTotal,
					langCode));
			taxTot.setGravity(android.view.Gravity.CENTER);
			taxTot.setTextColor(Color.WHITE);
			taxTot.setWidth(60);
			if(deviceDetails.getScreenSize().equals("Xlarge screen")){
				taxTot.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP,22);
				taxTot.setPadding(30, 10, 0, 0);
			}else{
				taxTot.setPadding(5, 10, 0, 0);
				taxTot.setTextSize(20);}
			totalRow.addView(taxTot);
			TextView blank = new TextView(this);
			 blank.setGravity(android.view.Gravity.CENTER);
			blank.setTextColor(Color.WHITE);
			 blank.setWidth(60);
			if(deviceDetails.getScreenSize().equals("Xlarge screen")){
				blank.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP,22);
				blank.setPadding(30, 10, 0, 0);
			}else{
				blank.setPadding(5, 10, 0, 0);
				blank.setTextSize(20); }


			totalRow.addView(blank);
			// Optional total cells follow the same property checks as the header, keeping the
			// column count equal.
			if(notBilledProp.resultString.substring(1,notBilledProp.resultString.length()-1).equals("on")){
				TextView notbilledTot = new TextView(this);

				notbilledTot.setText(StringUtils.formatNumber(noBilledTotal,langCode));

		        notbilledTot.setGravity(android.view.Gravity.CENTER);
				notbilledTot.setTextColor(Color.WHITE);
				 notbilledTot.setWidth(60);
				if(deviceDetails.getScreenSize().equals("Xlarge screen")){
					notbilledTot.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP,22);
					notbilledTot.setPadding(30, 10, 0, 0);
				}else{
					notbilledTot.setPadding(5, 10, 0, 0);
					notbilledTot.setTextSize(20); }


				totalRow.addView(notbilledTot);
			}

			if(marginProp.resultString.substring(1,marginProp.resultString.length()-1).equals("on")){
				TextView marginTot = new TextView(this);

				marginTot.setText(StringUtils.formatNumber(marginTotal,langCode));

		        marginTot.setGravity(android.view.Gravity.CENTER);
				marginTot.setTextColor(Color.WHITE);
				 marginTot.setWidth(60);
				if(deviceDetails.getScreenSize().equals("Xlarge screen")){
					marginTot.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP,22);
					marginTot.setPadding(30, 10, 0, 0);
				}else{
					marginTot.setPadding(5, 10, 0, 0);
					marginTot.setTextSize(20); }


				totalRow.addView(marginTot);
			}
			currentDaySalesTable.addView(totalRow, new TableLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		} else {
			// Shown when the response was not a success or its body was not valid JSON.
			DeviceDetails.showAlert(this, String.format(res.getString(R.string.description)));
		}

		// Listeners are attached on both paths, so cancel and printing work even when no table was
		// built.
		cancel.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								finish();
							}


						}


				);
		slipPrint.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Printing is left to ReportFacade; this screen passes it no data
								// of its own.
								reportFacade.currentDaySalesPrint();
							}


						}


				);
		a4Print.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									// A4 printing is given this device's IP address; any exception
									// is printed and logged under the debug rule, not shown to the
									// user.
									reportFacade.SalesA4Print(DeviceDetails.getIPAddress());
								} catch (Exception e) {
									e.printStackTrace();
									if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
									StringUtils.appendErrorToFile(e);}
								}
							}


						}


				);
	}
}
