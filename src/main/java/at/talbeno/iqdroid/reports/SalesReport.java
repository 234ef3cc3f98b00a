/*
 * Fetches the current day's user turnover as soon as this screen opens and renders it as a table.
 * The table has a header row, one row per entry in the reply's salesList, and a totals row. Two
 * system properties, read once before the fetch, decide whether the not-billed (discount) and
 * margin columns appear. The same check is repeated for the header, each data row and the totals
 * row, so their cell counts stay aligned. Amounts are formatted with the langCode extra, and text
 * size and width grow when the device reports an Xlarge screen. A slip button requests a sales
 * slip for this device's IP address, and back is disabled.
 */
package at.talbeno.iqdroid.reports;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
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

public class SalesReport extends Activity {
	Resources res;
	String langCode;
	Button cancel;
	Button printTotal;
	Button printOnSlip;
	Button a4Print;
	Configuration con;
	String hostName;
	ErrorObj errorObj;
	ReportFacade reportFacade;
	DeviceDetails deviceDetails;
	TableLayout salesTable;
	ArrayList<String> groups = new ArrayList<String>();	
	ArrayList<String> vats = new ArrayList<String>();	
	/**
	 * Running sums filled while data rows are built and read only by the totals row; they start at
	 * 0.0 for each activity instance. Example: two rows with gross 10.50 and 4.50 leave grossTotal
	 * at 15.0.
	 */
	Double grossTotal=0.0,netTotal=0.0,vatTotal=0.0,notBilledTotal=0.0,marginTotal=0.0;	
	ListView listView ;	
	SystemFacade systemFacade;
	/**
	 * Replies for the show_nc and show_db properties; their resultString is compared with on after
	 * one character is cut from each end.
	 */
	ErrorObj notBilledProp,marginProp;
	private SystemService systemService;

	/**
	 * Empty so the back key does nothing; only the cancel button finishes this screen.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Feature requests must come before setContentView, so the window setup precedes the
		// layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sales_report);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		systemService= SystemService.getInstance(this);
		cancel = (Button)findViewById(R.id.cancel);
	 	printOnSlip = (Button)findViewById(R.id.printOnSlip);
		
		Intent intent=getIntent();
		// hostName and langCode are both required extras; langCode is passed to every formatNumber
		// call below.
		hostName = intent.getExtras().getString("hostName");
		langCode= intent.getExtras().getString("langCode");
		con= new Configuration(this);
		con.baseRestUrl=hostName;
		
		reportFacade = new ReportFacade();
		systemFacade = new SystemFacade();
		deviceDetails = new DeviceDetails(this);
		// This local variable shadows the errorObj field of the same name, so the turnover reply
		// lives only inside this method.
		ErrorObj errorObj =null;			
		
		res = getResources();
		
		// Both property lookups run once, before and outside the try block; the stored replies are
		// reused for every column decision in the header, data and totals rows.
		notBilledProp = systemFacade.GetProperty("show_nc");
		marginProp = systemFacade.GetProperty("show_db");
		
		
		try {
			try {
				// Parse, mapping and I/O failures are caught one level in and only logged.
				// errorObj then stays null, so the status check below throws into the outer catch
				// and no table is built.
				errorObj = reportFacade.GetCurrentDayUserTurnover();					
			} catch (JsonParseException e) {
				e.printStackTrace();
				if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
					StringUtils.appendErrorToFile(e);
				}
			} catch (JsonMappingException e) {
				if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
					StringUtils.appendErrorToFile(e);
				}
			} catch (IOException e) {
				e.printStackTrace();
				if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
					StringUtils.appendErrorToFile(e);
				}
			}
			
			if(errorObj.status.equals("success") && errorObj.validJson){
				
				salesTable = (TableLayout) findViewById(R.id.main_table);
				// Clears any rows the layout's main_table already holds before the header row is
				// built in code.
				salesTable.removeAllViewsInLayout();
				TableRow tr_head = new TableRow(this);
				tr_head.setId(10);
				tr_head.setBackgroundColor(Color.DKGRAY);
				tr_head.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				
				TextView groupHead = new TextView(this);
				groupHead.setId(20);
				groupHead.setText(R.string.group);
				groupHead.setWidth(150);
				groupHead.setTextColor(Color.WHITE);
				groupHead.setTypeface(null, Typeface.BOLD); 
				// Xlarge screens get 25 dip text, centred text and width 200 for the group column.
				// Other screens use setTextSize(22), which Android treats as scaled pixels.
				if(deviceDetails.getScreenSize().equals("Xlarge screen")){	
					groupHead.setGravity(Gravity.CENTER);
					groupHead.setPadding(0, 0, 20, 0);
					groupHead.setWidth(200);
					groupHead.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);
					
					} else {
						groupHead.setTextSize(22);
						groupHead.setPadding(0, 0, 5, 0);
					}		
				tr_head.addView(groupHead);
				
				TextView totalHead = new TextView(this);
				totalHead.setId(20);
				totalHead.setWidth(90);				
				totalHead.setText(R.string.total);
				totalHead.setTextColor(Color.WHITE);
				totalHead.setPadding(0, 0, 5, 0);
				totalHead.setTypeface(null, Typeface.BOLD); 
				totalHead.setGravity(Gravity.CENTER);
				if(deviceDetails.getScreenSize().equals("Xlarge screen")){	
					totalHead.setGravity(Gravity.CENTER);
					totalHead.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);
					} else {
						totalHead.setTextSize(22);
						}
				tr_head.addView(totalHead);
				
				TextView netHead = new TextView(this);
				netHead.setId(20);				
				netHead.setText(R.string.net);
				netHead.setTextColor(Color.WHITE);
				netHead.setWidth(90);
				netHead.setPadding(0, 0, 5, 0);
				netHead.setTypeface(null, Typeface.BOLD); 
				netHead.setGravity(Gravity.CENTER);
				if(deviceDetails.getScreenSize().equals("Xlarge screen")){	
					netHead.setGravity(Gravity.CENTER);						
					netHead.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);
					} else {
						netHead.setTextSize(22);
				       	}																		 
				tr_head.addView(netHead);
				
				TextView taxHead = new TextView(this);
				taxHead.setId(20);			
				  
				taxHead.setText(R.string.tax);
				taxHead.setTextColor(Color.WHITE);
				taxHead.setPadding(0, 0, 10, 0);
				taxHead.setWidth(90);
				taxHead.setTypeface(null, Typeface.BOLD); 
				taxHead.setGravity(Gravity.CENTER);
				if(deviceDetails.getScreenSize().equals("Xlarge screen")){	
					taxHead.setGravity(Gravity.CENTER);						
					taxHead.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);
					} else {
						taxHead.setTextSize(22);
						}		
				tr_head.addView(taxHead);
				
					
				// Cuts the first and last character of the property reply, so on wrapped in quotes
				// (four characters in all) compares equal to on. A reply shorter than two
				// characters makes substring throw StringIndexOutOfBoundsException, which the
				// outer catch logs.
				if(notBilledProp.resultString.substring(1, notBilledProp.resultString.length() - 1).equals("on")){	
					TextView notBilledHead = new TextView(this);
					notBilledHead.setId(20);							 
					notBilledHead.setText(R.string.not_billed);
					// Unlike the fixed columns, this header sets size 22 for every screen and then
					// overrides it with 25 dip only on Xlarge screens.
					notBilledHead.setPadding(10, 0, 5, 0);
					notBilledHead.setTextColor(Color.WHITE);
					notBilledHead.setTextSize(22);
					notBilledHead.setTypeface(null, Typeface.BOLD); 
					notBilledHead.setWidth(90);
					notBilledHead.setGravity(Gravity.CENTER);
					if(deviceDetails.getScreenSize().equals("Xlarge screen")){	
						notBilledHead.setGravity(Gravity.CENTER);						
						notBilledHead.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);
						}		
					tr_head.addView(notBilledHead);
				}
				
				// Same test as the not-billed column; the margin header appears only when the
				// margin cells and margin total below are also built.
				if(marginProp.resultString.substring(1, marginProp.resultString.length() - 1).equals("on")){	
					TextView marginHead = new TextView(this);
					marginHead.setId(20);				
					marginHead.setText(R.string.margin);
					marginHead.setTextColor(Color.WHITE);					
					marginHead.setTextSize(22);
					marginHead.setTypeface(null, Typeface.BOLD); 
					marginHead.setGravity(Gravity.CENTER);
					if(deviceDetails.getScreenSize().equals("Xlarge screen")){	
						marginHead.setGravity(Gravity.CENTER);						
						marginHead.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);
						}	
					tr_head.addView(marginHead);
				}  
					
						
				// The header row is added before the reply is parsed, so it is present even if no
				// data rows follow.
				salesTable.addView(tr_head, new TableLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));		 
								
				JSONObject obj = null;					
				JSONArray salesList = null;
				try {
					// The reply is parsed with org.json. A missing salesList array is logged here
					// and leaves salesList null, so length() below throws into the outer catch,
					// and neither data nor totals rows are added.
					obj = new JSONObject(errorObj.resultString);				
					salesList = obj.getJSONArray("salesList");						  
				} catch (JSONException e1) {
					e1.printStackTrace();
					if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
						StringUtils.appendErrorToFile(e1);
					}
				}					
								
				
				// length is read once. An empty salesList adds no data rows, and the totals row
				// then shows each sum at its starting 0.0, formatted by formatNumber.
				int length = salesList.length();				
				for (int i = 0; i < length; i++) 
				{
						try {
						// Each row needs groupname, gross, net and vat strings, plus discount and
						// margin when those columns are on. A missing key throws JSONException,
						// caught below for that row alone.
						JSONObject row = salesList.getJSONObject(i);
						TableRow value_head = new TableRow(this);
						value_head.setId(10);					
						value_head.setLayoutParams(new LayoutParams(
								LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)); 					
						
						TextView groupName = new TextView(this);
						groupName.setId(20);
						groupName.setWidth(150);
						// Every <br> substring is removed from the group name before it is shown.
						groupName.setText(row.getString("groupname").replace("<br>", ""));
						groupName.setTextColor(Color.WHITE);
						groupName.setPadding(0, 20, 5, 25); 
				    	groupName.setTextSize(22);
				    	groupName.setTypeface(null, Typeface.BOLD);
				    	if(deviceDetails.getScreenSize().equals("Xlarge screen")){
				    		groupName.setWidth(350);
							groupName.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);
						}					
						value_head.addView(groupName);
						
						TextView gross = new TextView(this);
						gross.setId(20);
						gross.setWidth(90);
						// Amounts arrive as strings and are parsed with Double.parseDouble. A
						// non-numeric value throws NumberFormatException, which the per-row catch
						// does not handle; it ends the loop at the outer catch, and the totals row
						// is not added.
						gross.setText(StringUtils.formatNumber(Double.parseDouble(row.getString("gross")), langCode));
						gross.setTextColor(Color.WHITE);
						gross.setPadding(0, 20, 5, 0); 
						gross.setGravity(Gravity.CENTER);				
						gross.setTextSize(22);
						if(deviceDetails.getScreenSize().equals("Xlarge screen")){
							gross.setWidth(90);
							gross.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);
				         }
						value_head.addView(gross);
						
						// The gross string is parsed a second time here for the running sum that
						// the totals row displays.
						grossTotal=grossTotal+Double.parseDouble(row.getString("gross"));
				    		
						TextView net = new TextView(this);
						net.setId(20);
						net.setWidth(90);
						net.setText(StringUtils.formatNumber(Double.parseDouble(row.getString("net")), langCode));
						net.setTextColor(Color.WHITE);
						net.setPadding(0, 20, 5, 0); 
						net.setGravity(Gravity.CENTER);
						net.setTextSize(22);
				    	if(deviceDetails.getScreenSize().equals("Xlarge screen")){
				    		net.setWidth(90);
							net.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);
				    	}
						value_head.addView(net);
						
						netTotal=netTotal+Double.parseDouble(row.getString("net"));						
						
						 TextView vat = new TextView(this);
						 vat.setId(20);
						 vat.setWidth(90);
						 vat.setText(StringUtils.formatNumber(Double.parseDouble(row.getString("vat")), langCode));
						 vat.setTextColor(Color.WHITE);
						 vat.setGravity(Gravity.CENTER);
						 vat.setTextSize(22);
					     if(deviceDetails.getScreenSize().equals("Xlarge screen")){
					    	 vat.setWidth(90);
								vat.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);
						 }
						 value_head.addView(vat);
							
						 vatTotal=vatTotal+Double.parseDouble(row.getString("vat"));	
						
						
						// This cell is built only when show_nc is on; its amount comes from the
						// discount key and is summed into notBilledTotal.
						if(notBilledProp.resultString.substring(1, notBilledProp.resultString.length() - 1).equals("on")){		 
							 TextView notBilled = new TextView(this);
							 notBilled.setId(20);
							 notBilled.setWidth(90);
							 notBilled.setText(StringUtils.formatNumber(Double.parseDouble(row.getString("discount")), langCode));							
							 notBilled.setGravity(Gravity.CENTER);
							 notBilled.setTextColor(Color.WHITE);
							 notBilled.setPadding(0, 20, 5, 0);
							 notBilled.setTextSize(22);
							 if(deviceDetails.getScreenSize().equals("Xlarge screen")){
								 notBilled.setWidth(90);	
								 notBilled.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);
								} 	
							 value_head.addView(notBilled);
							 
							 notBilledTotal=notBilledTotal+Double.parseDouble(row.getString("discount"));		    	 
						} 
						 
						 // This cell is built only when show_db is on; its amount comes from the
						 // margin key and is summed into marginTotal.
						 if(marginProp.resultString.substring(1, marginProp.resultString.length() - 1).equals("on")){
						    TextView margin = new TextView(this);
						    margin.setId(20);
						    margin.setWidth(90);
						    margin.setText(StringUtils.formatNumber(Double.parseDouble(row.getString("margin")), langCode));
						    margin.setGravity(Gravity.CENTER);	
						    margin.setTextColor(Color.WHITE);
						    margin.setTextSize(22);
						    if(deviceDetails.getScreenSize().equals("Xlarge screen")){
						    	margin.setWidth(90);	
								margin.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);
					        }		
						    value_head.addView(margin);
						    
						    marginTotal=marginTotal+Double.parseDouble(row.getString("margin"));		 
						}  
						 
						// A data row is appended only after all its cells are built, so a
						// JSONException partway through a row leaves no partial row in the table.
						salesTable.addView(value_head, new TableLayout.LayoutParams(
								LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
						} catch (JSONException e) {
							e.printStackTrace();
							if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
								StringUtils.appendErrorToFile(e);
							}
						}
					}
				
				// Built after the loop from the running sums; its cells follow the header's column
				// order, including the optional not-billed and margin columns.
				TableRow tr_total = new TableRow(this);					
				tr_total.setLayoutParams(new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				
				TextView totalHead2 = new TextView(this);
				totalHead2.setId(20);				
				totalHead2.setText(R.string.total);
				totalHead2.setTextColor(Color.WHITE);
				totalHead2.setTextSize(22);
				totalHead2.setWidth(90);
				totalHead2.setTypeface(null, Typeface.BOLD); 
				totalHead2.setPadding(0, 20, 5, 0);
				if(deviceDetails.getScreenSize().equals("Xlarge screen")){
					totalHead2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);
				    }				
				tr_total.addView(totalHead2);
				
				TextView grossTot = new TextView(this);
				grossTot.setId(20);	
				grossTot.setWidth(90);
				// formatNumber receives the summed double and the langCode extra, the same
				// formatting used for each row's cells.
				grossTot.setText(StringUtils.formatNumber(grossTotal,langCode));
				grossTot.setTextColor(Color.WHITE);					
				grossTot.setPadding(0, 20, 5, 0);
				grossTot.setTextSize(22);
				grossTot.setTypeface(null, Typeface.BOLD); 
				grossTot.setGravity(Gravity.CENTER);
				if(deviceDetails.getScreenSize().equals("Xlarge screen")){
					grossTot.setWidth(90);
					grossTot.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);
				    }
				tr_total.addView(grossTot);	   
				
				TextView netTot = new TextView(this);
				netTot.setId(20);
				netTot.setWidth(90);
				netTot.setText(StringUtils.formatNumber(netTotal,langCode));
				netTot.setTextColor(Color.WHITE);		
				netTot.setPadding(0, 20, 5, 0);
				netTot.setTextSize(22);
				netTot.setTypeface(null, Typeface.BOLD); 
				netTot.setGravity(Gravity.CENTER);
				if(deviceDetails.getScreenSize().equals("Xlarge screen")){
					netTot.setWidth(90);
					netTot.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);
				}
				tr_total.addView(netTot);	   
				
				TextView vatTot = new TextView(this);
				vatTot.setId(20);
				vatTot.setWidth(90);
				vatTot.setText(StringUtils.formatNumber(vatTotal, langCode));
				vatTot.setTextColor(Color.WHITE);
				vatTot.setPadding(0, 20, 5, 0);
				vatTot.setTextSize(22);
				vatTot.setTypeface(null, Typeface.BOLD); 
				vatTot.setGravity(Gravity.CENTER);
				if(deviceDetails.getScreenSize().equals("Xlarge screen")){
					vatTot.setWidth(90);					
					vatTot.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);
				}
				tr_total.addView(vatTot);		   
				
				// Same on test as in the header and the data rows, so the totals row has as many
				// cells as the header.
				if(notBilledProp.resultString.substring(1, notBilledProp.resultString.length() - 1).equals("on")){
					TextView notBilledTot = new TextView(this);
					notBilledTot.setId(20);
					notBilledTot.setWidth(90);
					notBilledTot.setText(StringUtils.formatNumber(notBilledTotal, langCode));	
					notBilledTot.setTextColor(Color.WHITE);	 
					notBilledTot.setGravity(Gravity.CENTER);
					notBilledTot.setPadding(0, 20, 5, 0);
					notBilledTot.setTextSize(22);
					notBilledTot.setTypeface(null, Typeface.BOLD); 
					notBilledTot.setGravity(Gravity.CENTER);
					if(deviceDetails.getScreenSize().equals("Xlarge screen")){
						notBilledTot.setWidth(90);		
						notBilledTot.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);
					}
					tr_total.addView(notBilledTot);		   
				}
				
				if(marginProp.resultString.substring(1, marginProp.resultString.length() - 1).equals("on")){
					TextView marginTot = new TextView(this);
					marginTot.setId(20);
					marginTot.setWidth(90);
					marginTot.setText(StringUtils.formatNumber(marginTotal, langCode));	
					marginTot.setTextColor(Color.WHITE);	
					marginTot.setGravity(Gravity.CENTER);
					marginTot.setTextSize(22);
					marginTot.setTypeface(null, Typeface.BOLD); 
					marginTot.setGravity(Gravity.CENTER);
					if(deviceDetails.getScreenSize().equals("Xlarge screen")){
						marginTot.setWidth(90);		
						marginTot.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);
					}
					tr_total.addView(marginTot);		   
				}
				
				salesTable.addView(tr_total, new TableLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
					    
			} else	{
				            // A non-success status or invalid JSON shows the generic description
				            // alert, and no table rows are built.
				            DeviceDetails.showAlert(this,String.format(res.getString(R.string.description)));				
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
				StringUtils.appendErrorToFile(e);
			}
		} 			

		// Cancel is the only control that closes this screen, since back is disabled.
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// "printOnSlip" button
		printOnSlip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					// Sends the slip request with this device's IP address, and the returned value
					// is discarded. Failures are written to the error file only when debug is on;
					// they are not printed.
					reportFacade.SalesSlip(deviceDetails.getIPAddress());
				} catch (Exception e) {
					if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
						StringUtils.appendErrorToFile(e);
					}
				}

			}

		});

	}
}
