/*
 * Lists closed orders from the server in a table and lets the user remove one. onCreate takes the
 * host and language code from the intent, points the shared REST base URL at the host and calls
 * displayClosedOrders. That method fetches the orders through ReportFacade and rebuilds the table
 * from their JSON. Each cell of an order row carries the order's numeric id as its view id, so a
 * tap hands that id to confirmationDialog. Confirming there calls OrderFacade.CloseOrderDelete and
 * redraws the table. The two print buttons call ReportFacade directly.
 */
package at.talbeno.iqdroid.reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import at.talbeno.dto.Configuration;
import at.talbeno.dto.Order;
import at.talbeno.dto.OrderPosition;
import at.talbeno.facades.OrderFacade;
import at.talbeno.facades.ReportFacade;
import at.talbeno.iqdroid.R;
import at.talbeno.util.DeviceDetails;
import at.talbeno.util.ErrorObj;
import at.talbeno.util.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClosedOrders extends Activity {
	/**
	 * baseRestUrl is a static field (UpdateSettings assigns it through the class), so setting it
	 * on this instance changes the URL for everything that reads it.
	 */
	Configuration con;
	DateFormat formatter;
	SimpleDateFormat sdf,newFormat;
	/**
	 * json1 and list hold the element last read and the last parsed closed-orders array.
	 * confirmationDialog searches list, which displayClosedOrders replaces on every redraw.
	 */
	JSONObject json1 = null;
	JSONArray list = null;
	Button cancel,slipPrint,a4Print;
	String hostName,langCode;
	OrderFacade _orderFacade;
	Order order;
	ListView listView;
	ReportFacade reportFacade;
	DeviceDetails deviceDetails;
	List<Order> orderList=null;
	List<Order> orderList1=null;
	List<OrderPosition> positionsList=new ArrayList<OrderPosition>();
	int maxParty = 0;
	String ClosedOrderId,confirm="no";
	Resources res;

	/**
	 * Back is disabled, so only Cancel leaves the screen.
	 */
	@Override
	public void onBackPressed() { }
	
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.closed_orders);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		cancel = (Button) findViewById(R.id.cancel);
		slipPrint=(Button) findViewById(R.id.slipPrint);
		a4Print=(Button) findViewById(R.id.a4Print);
		
		try{
			Intent intent = getIntent();
		 	// The launching intent must carry "hostName" and "langCode" extras; langCode is later
		 	// passed to StringUtils.formatDate for every timestamp.
		 	hostName = intent.getExtras().getString("hostName");
		 	langCode=intent.getExtras().getString("langCode");
			con = new Configuration(this);
			con.baseRestUrl = hostName;
			sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			res = getResources();
			 _orderFacade = new OrderFacade();
			 displayClosedOrders();
		}catch(Exception e2){
			e2.printStackTrace();
		}

		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		  });
		
		slipPrint.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// reportFacade is created in displayClosedOrders, so both print buttons use the
				// facade from the latest fetch.
				reportFacade.closedOrdersPrint();
			}
		});
		
		a4Print.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				reportFacade.closedOrdersA4Print();
			}
		});
	}

	/**
	 * This also runs again after a deletion: it creates a new ReportFacade, fetches the orders
	 * again and rebuilds the whole table.
	 */
	public void displayClosedOrders(){
		
		try {
			reportFacade=new ReportFacade();
			deviceDetails = new DeviceDetails(this);
			ErrorObj errorObj=reportFacade.GetClosedOrders();
			TableLayout closedOrderTable = (TableLayout) findViewById(R.id.main_table);
			// Clearing first keeps a redraw from appending rows below the old ones.
			closedOrderTable.removeAllViewsInLayout();

			TableRow tr_head = new TableRow(this);
			tr_head.setId(10);
			tr_head.setBackgroundColor(Color.DKGRAY);
			tr_head.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));

			TextView tableHead = new TextView(this);
			tableHead.setId(20);
			tableHead.setWidth(70);
			tableHead.setText(R.string.table);
			tableHead.setTextColor(Color.WHITE);
			tableHead.setTextSize(22);
			tableHead.setTypeface(null, Typeface.BOLD);
			tableHead.setPadding(5, 0, 5, 0);
			// Xlarge screens get wider columns and text sized in dp. Other screens keep the
			// defaults set just above, where setTextSize(22) is in scaled pixels.
			if(deviceDetails.getScreenSize().equals("Xlarge screen")){
				tableHead.setGravity(Gravity.CENTER);
				tableHead.setPadding(5, 0, 5, 0);
				tableHead.setWidth(80);
				tableHead.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
				}
			tr_head.addView(tableHead);

			TextView userHead = new TextView(this);
			userHead.setGravity(Gravity.CENTER);
			userHead.setId(21);
			userHead.setText(R.string.user);
			userHead.setTextColor(Color.WHITE);
			userHead.setTextSize(22);
			userHead.setWidth(100);
			userHead.setTypeface(null, Typeface.BOLD);
			userHead.setPadding(20, 0, 5, 0);
			if(deviceDetails.getScreenSize().equals("Xlarge screen")){
				userHead.setPadding(20, 0, 5, 0);
				userHead.setWidth(150);
				userHead.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
				}
			tr_head.addView(userHead);

			TextView initalOrderHead = new TextView(this);
			initalOrderHead.setId(22);
			initalOrderHead.setGravity(Gravity.CENTER);
			initalOrderHead.setText(R.string.initial_order);
			initalOrderHead.setTextColor(Color.WHITE);
			initalOrderHead.setTextSize(22);
			initalOrderHead.setTypeface(null, Typeface.BOLD);
			initalOrderHead.setPadding(10, 0, 5, 0);
			if(deviceDetails.getScreenSize().equals("Xlarge screen")){
				initalOrderHead.setPadding(20, 0, 5, 0);
				initalOrderHead.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
				}
			tr_head.addView(initalOrderHead);

			TextView concludedHead = new TextView(this);
			concludedHead.setId(23);
			concludedHead.setGravity(Gravity.CENTER);
			concludedHead.setText(R.string.concluded);
			concludedHead.setPadding(10, 0, 10, 0);
			concludedHead.setTextColor(Color.WHITE);
			concludedHead.setTypeface(null, Typeface.BOLD);
			concludedHead.setTextSize(22);
			if(deviceDetails.getScreenSize().equals("Xlarge screen")){
				concludedHead.setPadding(20, 0, 5, 0);
				concludedHead.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
				}
			tr_head.addView(concludedHead);
			// The header row is added before the status check, so it shows even when the fetch
			// fails.
			closedOrderTable.addView(tr_head, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
			
			// Rows are built only for a successful reply that is valid JSON; otherwise an alert
			// with R.string.description appears over the header-only table.
			if(errorObj.status.equals("success") && errorObj.validJson) {
			// Server timestamps carry milliseconds and a zone offset. They are rewritten as
			// day-month-year with time before StringUtils.formatDate adapts them to langCode.
			formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			newFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			try {
				this.list = new JSONArray(errorObj.resultString);

				// One listener serves every cell and row, and it acts only on the tapped view's
				// id.
				OnClickListener buttonClickLIstener = new OnClickListener() {

					public void onClick(View v) {
						confirmationDialog(v.getId());
					}
				};
				
				// Any failure inside the loop, such as a non-integer id or a timestamp that does
				// not match formatter, jumps to the catch below and ends the loop. Rows already
				// added stay; the remaining orders are not shown.
				for (int i = 0; i < this.list.length(); i++) {
					json1 = this.list.getJSONObject(i);
					JSONObject tableJson = json1.getJSONObject("table");
					String userName = json1.optString("user");
					String id = json1.optString("id");
					String tableName = tableJson.optString("name");
					String initial = json1.optString("time");
					String concl = json1.optString("closed");

					TableRow tr = new TableRow(this);
					// The row's own id is never set, so a tap on the row outside its cells passes
					// View.NO_ID (-1). The dialog then matches no order unless one has id -1.
					tr.setOnClickListener(buttonClickLIstener);
					tr.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));

					TextView table = new TextView(this);
					// All four cells share the order id as their view id; for example, a tap on
					// any cell of order "57" calls confirmationDialog(57).
					table.setId(Integer.parseInt(id));
					table.setText(tableName);
					table.setPadding(10, 10, 5, 0);
					table.setTextSize(20);
					table.setWidth(70);
					table.setHeight(70);
					if(deviceDetails.getScreenSize().equals("Xlarge screen")){
						table.setPadding(10, 10, 5, 0);
						table.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
						table.setWidth(90);
						}
					table.setTextColor(Color.WHITE);
					table.setOnClickListener(buttonClickLIstener);
					tr.addView(table);

					TextView user = new TextView(this);
					user.setId(Integer.parseInt(id));
					user.setText(userName);
					user.setPadding(10, 10, 5, 0);
					user.setWidth(120);
					user.setHeight(70);
					user.setTextSize(20);
					user.setGravity(Gravity.CENTER);
					user.setOnClickListener(buttonClickLIstener);
					if(deviceDetails.getScreenSize().equals("Xlarge screen")){
						user.setPadding(20, 10, 5, 0);
						user.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
						user.setWidth(150);
						}
					user.setTextColor(Color.WHITE);
					tr.addView(user);
					
					Date date = formatter.parse(initial);
					String formatInitial = newFormat.format(date);
					TextView initialOrder = new TextView(this);
					initialOrder.setText(StringUtils.formatDate(langCode, formatInitial));
					initialOrder.setId(Integer.parseInt(id));
					initialOrder.setPadding(10, 10, 5, 0);
					initialOrder.setHeight(70);
					initialOrder.setTextSize(20);
					if(deviceDetails.getScreenSize().equals("Xlarge screen")){
						initialOrder.setPadding(10, 10, 5, 0);
						initialOrder.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
						}
					initialOrder.setOnClickListener(buttonClickLIstener);
					initialOrder.setTextColor(Color.WHITE);
					tr.addView(initialOrder);

					Date date1 = formatter.parse(concl);
					String formatConcluded = newFormat.format(date1);
					TextView concluded = new TextView(this);
					concluded.setText(StringUtils.formatDate(langCode, formatConcluded));
					concluded.setPadding(10, 10, 5, 0);
					concluded.setTextSize(20);
					concluded.setId(Integer.parseInt(id));
					concluded.setOnClickListener(buttonClickLIstener);
					if(deviceDetails.getScreenSize().equals("Xlarge screen")){
						concluded.setPadding(10, 10, 5, 0);
						concluded.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
						}
					concluded.setTextColor(Color.WHITE);
					tr.addView(concluded);
					closedOrderTable.addView(tr, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
				}
		
					
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}	
		else{
			DeviceDetails.showAlert(ClosedOrders.this,String.format(res.getString(R.string.description)));
		}
			
			
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
	}
	
	/**
	 * Asks before deleting. The id is a view id taken from the table and is compared with each
	 * order's parsed id.
	 */
	public void confirmationDialog(final int id){
		try {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(R.string.confirm);
			alertDialog.setMessage(R.string.restore_confirm);
			
			alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							
							// Searches the array from the last fetch for the element whose id
							// equals the tapped id; ClosedOrderId ends up holding the id string of
							// the last element read.
							for (int i = 0; i < list.length(); i++) {
								try {
									json1 = list.getJSONObject(i);
									ClosedOrderId = json1.optString("id");
									String id1 = json1.optString("id");
									if(Integer.parseInt(id1) == id){
										// The delete sends the id string exactly as the server
										// gave it. displayClosedOrders then fetches again and
										// replaces list, so the break stops the loop from running
										// on over the new array.
										_orderFacade.CloseOrderDelete(ClosedOrderId);
										displayClosedOrders();
										break;
									}
									
								} catch (JSONException e) {
									// A JSONException on one element is logged, and the search
									// continues with the next element.
									e.printStackTrace();
								} 
							
							}
						}
					});
			alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});
			alertDialog.show();
			
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}
}
