/*
 * Shows a full-screen popup for confirming a booking: a header with time, guest name and party
 * size, then a grid of toggle buttons, one per table assigned to the booking. All tables start
 * selected, and tapping a button deselects or reselects it, which removes or adds its id in
 * confirmTables. Cancel only dismisses the popup. OK writes the selected ids back into the booking
 * as a comma-wrapped list, confirms it through BookingFacade, closes the hosting BookingActivity
 * and reopens TableLayoutsActivity. The constructor does all of this, so creating an instance both
 * builds and shows the popup.
 */
package at.talbeno.iqdroid;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import at.talbeno.dto.Booking;
import at.talbeno.facades.BookingFacade;
import at.talbeno.util.DeviceDetails;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConfirmationBooking {
	BookingActivity context;
	TextView nameText;
	Button cancel, ok;
	List<String> tableNames = new ArrayList<String>();
	List<String> tableIds = new ArrayList<String>();
	/**
	 * Ids of the tables currently selected, read when OK is pressed. It starts as a copy of
	 * tableIds and is changed by buttonClickLIstener; it is a separate ArrayList because tableIds
	 * comes from Arrays.asList and cannot grow or shrink.
	 */
	List<String> confirmTables = new ArrayList<String>();
	PopupWindow pwindo;
	Booking _booking;
	
	public ConfirmationBooking(BookingActivity _context, Booking booking){
		context = _context;
		_booking = booking;
		try{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate (R.layout.confirm_reservation, (ViewGroup) context.findViewById (R.id.confirmation_popup));
			final DeviceDetails deviceDetails = new DeviceDetails(context);
			deviceDetails.getWidth();
			deviceDetails.getHeight();
			deviceDetails.getScreenSize();
			
			// Focusable and full-size, so touches and keys go to the popup until Cancel or OK
			// dismisses it.
			pwindo = new PopupWindow (layout, LayoutParams.MATCH_PARENT ,LayoutParams.MATCH_PARENT, true);  
			pwindo.showAtLocation (layout, Gravity.CENTER, 0, 0);   
			cancel = (Button)layout.findViewById(R.id.cancel);
			ok = (Button)layout.findViewById(R.id.ok);
			nameText= (TextView)layout.findViewById(R.id.name);
			
			// Example: name Huber, 4 persons, smoking, a non-empty infoCommon and a booking at
			// 19:30 give the header "19:30 (!) Huber (4)*".
			String name = _booking.name + " (" + _booking.persons+ ")";
			if(_booking.smoking){
				name= name + "*";
			}
			// The outer null check only short-circuits; the "(!) " marker is added when at least
			// one of the three info texts is non-null and non-empty.
			if(_booking.infoAdditional != null || _booking.infoCommon != null || _booking.infoKitchen != null){
				if((_booking.infoAdditional != null && !_booking.infoAdditional.isEmpty()) || (_booking.infoCommon != null && !_booking.infoCommon.isEmpty())
						|| (_booking.infoKitchen != null && !_booking.infoKitchen.isEmpty())){
					name = "(!) " + name;
				}
			}
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			String shortTimeStr = sdf.format(_booking.booking);
			nameText.setText(shortTimeStr + " " + name);	
			// Names are split on commas with surrounding spaces trimmed. Each name must sit at the
			// same position as its id in tableIds.
			tableNames = Arrays.asList(_booking.tableNames.split("\\s*,\\s*"));
			// The stored id list starts with a comma, e.g. ",12,15,". Dropping the first comma
			// gives "12,15,", and split drops the trailing empty entry, leaving ["12","15"]. This
			// is the same format the OK handler writes back.
			String ids = _booking.tableid.replaceFirst(",", "");
			tableIds = Arrays.asList(ids.split("\\s*,\\s*"));
			confirmTables.addAll(tableIds);
			
			int i =0;
			TableLayout tableLayout = (TableLayout) layout.findViewById(R.id.tables);
			tableLayout.removeAllViewsInLayout();
			int tableNameSize = tableNames.size();
			// up to four tables per row
			for(i = 0; i <= tableNameSize-1; i++){
				TableRow tables = new TableRow(context);
				tables.setPadding(0, 10, 0, 0);
				tables.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				LinearLayout cellLayout1 = new LinearLayout(context);
				Button statusButton1 = new Button(context);
				LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// "Normal screen" gets 30px buttons and text size 18; every other screen class
				// gets 50px and 25. The same choice is repeated for each of the four cells.
				if(deviceDetails.getScreenSize().equals("Normal screen")){
					params.width=30;
					params.height =30;
				}else{
					params.width=50;
					params.height =50;
				}
				cellLayout1.addView(statusButton1, params);
				statusButton1.setTextColor(Color.WHITE);
				statusButton1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.leaving_gradiant));
				statusButton1.setPadding(0, 15, 5, 0);
				// The button id is the numeric table id, which the click listener turns back into
				// a string to update confirmTables. A non-numeric id throws here and ends the
				// build in the catch below.
				statusButton1.setId(Integer.parseInt(tableIds.get(i)));
				statusButton1.setOnClickListener(buttonClickLIstener);
				// Tag "True" marks the table as selected, matching its presence in confirmTables.
				statusButton1.setTag("True");
				tables.addView(cellLayout1);
				TextView tableName = new TextView(context);
				tableName.setText(tableNames.get(i));
				if(deviceDetails.getScreenSize().equals("Normal screen")){
					tableName.setTextSize(18);
				}else{
					tableName.setTextSize(25);
				}
				tableName.setTypeface(Typeface.DEFAULT_BOLD);						
				tableName.setPadding(2, 2, 20, 0);
				tables.addView(tableName);
				 // After the last name, add the partial row and stop; otherwise move i on to the
				 // table for the next cell.
				 if((i+1) >= tableNames.size()){
				        tableLayout.addView(tables, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				        break;
				 }else{
						i+=1;
					 }
				//2 if possible
				LinearLayout cellLayout2 = new LinearLayout(context);
				Button statusButton2 = new Button(context);
				LayoutParams cellparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				if(deviceDetails.getScreenSize().equals("Normal screen")){
					cellparams.width=30;
					cellparams.height =30;
				}
				else{
					cellparams.width=50;
					cellparams.height =50;
				}
				cellLayout2.addView(statusButton2, cellparams);
				statusButton2.setTextColor(Color.WHITE);
				statusButton2.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.leaving_gradiant));
				statusButton2.setPadding(0, 15, 5, 0);
				statusButton2.setId(Integer.parseInt(tableIds.get(i)));
				statusButton2.setOnClickListener(buttonClickLIstener);
				statusButton2.setTag("True");
				tables.addView(cellLayout2);
				TextView tableName2 = new TextView(context);
				tableName2.setText(tableNames.get(i));
				if(deviceDetails.getScreenSize().equals("Normal screen")){
					tableName2.setTextSize(18);
				}else{
					tableName2.setTextSize(25);
				}
				tableName2.setPadding(2, 2, 20, 0);
				tableName2.setTypeface(Typeface.DEFAULT_BOLD);						
				tables.addView(tableName2);
				
				
				 if((i+1) >= tableNames.size()){
				        tableLayout.addView(tables, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				        break;
				 }else{
						i+=1;
					 }														
						
				//3 if possible
					LinearLayout cellLayout3 = new LinearLayout(context);
					Button statusButton3 = new Button(context);
					LayoutParams cell3params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					if(deviceDetails.getScreenSize().equals("Normal screen")){
						cell3params.width = 30;
						cell3params.height =30;
					}
					else{
						cell3params.width=50;
						cell3params.height =50;
					}
					cellLayout3.addView(statusButton3, cell3params);
					statusButton3.setTextColor(Color.WHITE);
					statusButton3.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.leaving_gradiant));
					statusButton3.setPadding(0, 15, 5, 0);
					statusButton3.setId(Integer.parseInt(tableIds.get(i)));
					statusButton3.setOnClickListener(buttonClickLIstener);
					statusButton3.setTag("True");
					tables.addView(cellLayout3);
					TextView tableName3 = new TextView(context);
					tableName3.setText(tableNames.get(i));
					if(deviceDetails.getScreenSize().equals("Normal screen")){
						tableName3.setTextSize(18);
					}else{
						tableName3.setTextSize(25);
					}
					tableName3.setTypeface(Typeface.DEFAULT_BOLD);						
					tableName3.setPadding(2, 2, 20, 0);
					tables.addView(tableName3);
					 if((i+1) >= tableNames.size()){
					        tableLayout.addView(tables, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
					        break;
					 }else{
							i+=1;
						 }							
					//4 if possible
					LinearLayout cellLayout4 = new LinearLayout(context);
					Button statusButton4 = new Button(context);
					LayoutParams cell4params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					if(deviceDetails.getScreenSize().equals("Normal screen")){
						cell4params.width = 30;
						cell4params.height =30;
					}
					else{
						cell4params.width=50;
						cell4params.height =50;
					}
					cellLayout4.addView(statusButton4, cell4params);
					statusButton4.setTextColor(Color.WHITE);
					statusButton4.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.leaving_gradiant));
					statusButton4.setPadding(0, 15, 5, 0);
					statusButton4.setId(Integer.parseInt(tableIds.get(i)));
					statusButton4.setOnClickListener(buttonClickLIstener);
					statusButton4.setTag("True");
					tables.addView(cellLayout4);
					TextView tableName4 = new TextView(context);
					tableName4.setText(tableNames.get(i));
					tableName4.setPadding(2, 2, 20, 0);
					if(deviceDetails.getScreenSize().equals("Normal screen")){
						tableName4.setTextSize(18);
					}else{
						tableName4.setTextSize(25);
					}
					tableName4.setTypeface(Typeface.DEFAULT_BOLD);						
					tables.addView(tableName4);
					// A full row of four is added here, and the for step then moves i to the first
					// table of the next row.
					TableLayout.LayoutParams t_params  = new  TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					tableLayout.addView(tables, t_params);
			
			}
		}catch (Exception e) {
			// A failure while inflating or building the grid is only printed, so the popup can
			// show an incomplete table list.
			e.printStackTrace();
		}	
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				pwindo.dismiss();
			}
		});
		
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					// Rebuilds the id list in the comma-wrapped form parsed above, e.g.
					// ["12","15"] becomes ",12,15,". With nothing selected it is just ",".
					String bookingTableIds = ",";
					int confirmTablesSize = confirmTables.size();
					for(int i = 0; i < confirmTablesSize; i++){
						bookingTableIds = bookingTableIds + confirmTables.get(i)+ ",";
					}
					// The booking is changed in place before the call, so the Booking passed to
					// the constructor also carries the new ids.
					_booking.tableid = bookingTableIds;
					BookingFacade _bookingFacade  = new BookingFacade();	
					// Confirms with the device IP address. It then dismisses the popup and
					// finishes BookingActivity before opening the table layout screen with the
					// user, language, host and layout position.
					_bookingFacade.Confirm(_booking, DeviceDetails.getIPAddress());	
					pwindo.dismiss();		
					context.finish();
					Intent intent = new Intent(context, TableLayoutsActivity.class);
					intent.putExtra("user",
							((IQDroidApplication)context. getApplicationContext()).getCurrentUser());				
					intent.putExtra("langCode", context.langCode);
					intent.putExtra("hostName", context.hostName);  
					intent.putExtra("tableLayout", context.tableLayoutPosition);
					context.startActivity(intent);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Initialized as a field, so it already exists when the constructor body assigns it to the
	 * table buttons. Each tap flips the tag between "True" and "False", swaps the background, and
	 * removes or appends the table id. A reselected table therefore moves to the end of
	 * confirmTables and of the id string sent on OK.
	 */
	View.OnClickListener buttonClickLIstener = new View.OnClickListener() {
		
		public void onClick(View v) {
			try{
				if(v.getTag().equals("True")){
				v.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.free_over_gradiant));
				v.setTag("False");
				confirmTables.remove(String.valueOf(v.getId()));
				}else{
					v.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.leaving_gradiant));
					v.setTag("True");
					confirmTables.add(String.valueOf(v.getId()));
				}
			}catch (Exception e) {
		       e.printStackTrace();
          }
		}
	};
}
