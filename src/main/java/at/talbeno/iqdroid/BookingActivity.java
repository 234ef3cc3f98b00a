/*
 * Full-screen activity that lists the current table bookings and opens a confirmation for the
 * booking a user taps. onCreate reads the host, language, user and layout extras, points
 * Configuration.baseRestUrl at the host, fetches the bookings through BookingFacade and parses the
 * JSON result into Booking objects. A header row followed by one row per booking goes into
 * bookingList, which a SimpleAdapter shows; the click handler matches a tapped row back to its
 * Booking by the stored id. The back key is ignored, so only the cancel button leaves the
 * activity.
 */
package at.talbeno.iqdroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import at.talbeno.dto.Booking;
import at.talbeno.dto.Configuration;
import at.talbeno.dto.Table;
import at.talbeno.facades.BookingFacade;
import at.talbeno.services.SystemService;
import at.talbeno.util.ErrorObj;
import at.talbeno.util.MapperFactory;
import at.talbeno.util.StringUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BookingActivity extends Activity{
	
	ListView bookingListView;			
	SimpleAdapter adapter;
	Button cancel;
	private BookingFacade _bookingFacade;
	private Table _table;
	Configuration configuration;
	private SystemService systemService;
	int tableLayoutPosition;
	String hostName;
	List<Booking> bookings;
	String langCode;
	String userName;
	private Sensor mAccelerometer;
	SensorManager mSensorManager;
	
	 /**
	  * Returning without calling super stops the back key from closing the activity; the cancel
	  * button is the only way out.
	  */
	 @Override
	 public void onBackPressed() {
	     return; 
	    }
	
	/**
	 * Row 0 is the localized header and has no "id"; each row after it belongs to one booking, in
	 * the order the bookings were parsed.
	 */
	List<HashMap<String, String>> bookingList = new CopyOnWriteArrayList<HashMap<String, String>>(); 
	   
	protected void onCreate(Bundle savedInstanceState) {
		
		// Window features must be requested before any content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.table_booking);
		    
        systemService = SystemService.getInstance(this);
        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
    	mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
		try {

			cancel=(Button)findViewById(R.id.cancel);
			bookingListView=(ListView)findViewById(R.id.booking_list);
			
			Intent intent=BookingActivity.this.getIntent();
			// All four extras are expected. If the extras are missing, this throws and the outer
			// catch handles it; the list view is already assigned for the listener below.
			hostName = intent.getExtras().getString("hostName");
            langCode = intent.getExtras().getString("langCode");
            userName = intent.getExtras().getString("user");
            tableLayoutPosition = intent.getExtras().getInt("tableLayout");
            
            configuration = new Configuration(this);
            configuration.SetCurrencyCode(systemService.getCurrencyCode());
            // Static field, so the host stays set for other code after this activity ends.
            Configuration.baseRestUrl = hostName;
					
			_bookingFacade=new BookingFacade();
			 
			ErrorObj errorObj=_bookingFacade.GetCurrent();
			
			try {
				
				// The anonymous TypeReference keeps the List<Booking> element type at runtime, so
				// Jackson builds Booking objects instead of plain maps.
				bookings=MapperFactory.mapper.readValue(errorObj.resultString,new TypeReference<List<Booking>>() {});
				
			} catch (JsonParseException e1) {
				e1.printStackTrace();
			} catch (JsonMappingException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			Resources res = getResources();
			// 24-hour format, so a booking at half past seven in the evening shows as "19:30".
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			HashMap<String, String> hmm=new HashMap<String, String>();
			hmm.put("time", String.format(res.getString(R.string.time)));
	        hmm.put("tables", String.format(res.getString(R.string.table)));
	        hmm.put("name", String.format(res.getString(R.string.names)));
	        bookingList.add(hmm);
			for(Booking booking: bookings)
			{
				// Builds the shown name, for example "Smith(4)"; a smoking booking becomes
				// "Smith(4)*", and one with info text becomes "(!) Smith(4)*".
				String name=new StringBuilder(String.valueOf(booking.name)).append("(").append(String.valueOf(booking.persons)).append(")").toString();
				String shortTimeStr=sdf.format(booking.booking);
				
				HashMap<String, String> hm=new HashMap<String, String>();
				
	        	hm.put("time", shortTimeStr);
	        	hm.put("tables", booking.tableNames);
	        	// The id is kept as text only to find the booking again on a tap; it is not one of
	        	// the displayed columns.
	        	hm.put("id", String.valueOf(booking.id));
	        	if(booking.smoking){
		        	name= new StringBuilder(name).append("*").toString();
		        }
	        	// mark bookings that carry any non-empty info text
	        	if(booking.infoAdditional!=null || booking.infoCommon!=null || booking.infoKitchen!=null){
		        	// A field that is present but empty does not count, so infoCommon "" with the
		        	// other two null gives no "(!)" mark.
		        	if((booking.infoAdditional!=null && !booking.infoAdditional.isEmpty())
		        			|| (booking.infoCommon!=null && !booking.infoCommon.isEmpty())
		        			|| (booking.infoKitchen!=null && !booking.infoKitchen.isEmpty()))
		        		name= "(!) " + name;
		        }
	        	
		        hm.put("name",name);
				bookingList.add(hm);
				
			}
			// Only these three keys are bound to the row views, matched to the view ids by
			// position.
			String[] from = { "time", "tables", "name" };
	        int[] to = { R.id.time, R.id.tables, R.id.name};
			 adapter = new SimpleAdapter(this, bookingList,
	                  R.layout.booking_listview, from, to);
			
			bookingListView.setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
			// Errors are also appended to a file only when the debug property reads "on", ignoring
			// case and surrounding spaces.
			if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
                StringUtils.appendErrorToFile(e);
            }
		}
		
		// Registered outside the try, so the cancel button still finishes the activity when
		// loading the bookings fails.
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				finish();
			}
		});
        bookingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				try
				{
				// position indexes bookingList, header included; the header has no "id", so
				// tapping it throws into the catch below and opens nothing.
				for(Booking booking: bookings)
				{
					if(bookingList.get(position).get("id").equalsIgnoreCase(String.valueOf(booking.id)))
					{
						// The first booking whose id matches the row is handed to
						// ConfirmationBooking together with this activity, and the loop stops.
						ConfirmationBooking confirmBooking=new ConfirmationBooking(BookingActivity.this,booking);	
						break;
					}			
			    }
				}catch (Exception e) {
					e.printStackTrace();
					if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
		                StringUtils.appendErrorToFile(e);
		            }
				}
					
			}
		  });
    }
	protected void onResume() {
		 super.onResume();
	 }
	
	@Override
	protected void onPause() {
		 super.onPause();
	}
	
}
