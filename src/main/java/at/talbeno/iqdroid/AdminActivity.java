/*
 * Shows a full-screen list of admin report titles and opens the matching report screen when one is
 * tapped. onCreate reads the host name, language code and table layout position from the launching
 * intent, applies that language to the resources, then fills the list from a localized string
 * array. A tap compares the tapped text with each localized report title and starts that report
 * activity, but only while a stored reachability flag is true; otherwise it shows an alert. Cancel
 * goes back to the login screen and hands the table layout position back.
 */
package at.talbeno.iqdroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import at.talbeno.iqdroid.reports.ClosedOrders;
import at.talbeno.iqdroid.reports.CurrentDaySales;
import at.talbeno.iqdroid.reports.CurrentDayUserTurnover;
import at.talbeno.iqdroid.reports.DayClosure;
import at.talbeno.iqdroid.reports.ReleaseTableLocks;
import at.talbeno.iqdroid.reports.RemoteMaintenance;
import at.talbeno.iqdroid.reports.SalesReport;
import at.talbeno.util.DeviceDetails;

import java.util.Locale;

// View for admin activity 
public class AdminActivity extends Activity
{
	SharedPreferences sharedpreferences;
	int tableLayoutPosition;
	String hostName, langCode;
	ListView listView;
	Button cancel;
	Locale locale;
	
	/**
	 * Back is swallowed, so this screen is left only through cancel or by opening a report.
	 */
	@Override
	public void onBackPressed(){
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// A window feature must be requested before content is added, so this has to precede
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.admin_view);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		listView = (ListView) findViewById(R.id.listView);
		
		cancel = (Button) findViewById(R.id.cancel);
		
		Intent intent = getIntent();
		// The launching intent must carry extras, since getExtras() would return null and this
		// line would throw.
		hostName = intent.getExtras().getString("hostName");
		langCode = intent.getExtras().getString("langCode");
		tableLayoutPosition = intent.getExtras().getInt("tableLayout");
		
		// The locale is applied before the string array is loaded, so the list shows titles in the
		// same language the click handler compares against.
		setLocale(langCode);
		
		String reportNames[] = getResources().getStringArray(R.array.reports_names);
			
		ArrayAdapter <String> itemsAdapter = new ArrayAdapter<String>(this,R.layout.admin_row,reportNames);
						
		listView.setAdapter(itemsAdapter);
		
		String sharedPref = "sharedPref";
		
		// The private preferences file read here supplies the serverReachability flag checked on
		// every tap.
		sharedpreferences = getSharedPreferences(sharedPref, Context.MODE_PRIVATE);
		
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				Intent intent = new Intent(AdminActivity.this, LoginActivity.class);
				// CLEAR_TOP removes activities above an existing LoginActivity. The setFlags call
				// below replaces this value with the same single flag, so the result is unchanged.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("tableLayout", tableLayoutPosition);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
			
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
				final int position, final long id) {
                     
				try {
					Intent intent = null;
					// The locale is applied again so the titles fetched below match the list
					// entries. If the languages differed, no branch would match and the tap would
					// do nothing.
					setLocale(langCode);
					Resources res = getResources();
					
					
					// Reports are picked by their localized title
					if(sharedpreferences.getBoolean("serverReachability",false) == true)
					{		
						// Each branch matches on text, not position. If the item reads the same as
						// current_day_sales, for example, CurrentDaySales opens. If two titles
						// were equal, the first branch in this chain would win.
						if(listView.getItemAtPosition(position).toString().equals(String.format(res.getString(R.string.current_day_sales))))
						{
							intent = new Intent(AdminActivity.this, CurrentDaySales.class); 
					
							intent.putExtra("hostName", hostName);
							
							intent.putExtra("langCode", langCode);
							
							startActivity(intent);
						}
						else if(listView.getItemAtPosition(position).toString().equals(String.format(res.getString(R.string.closed_orders))))
						{
							intent = new Intent(AdminActivity.this, ClosedOrders.class); 
							
							intent.putExtra("hostName", hostName);
							
							intent.putExtra("langCode", langCode);
							
							startActivity(intent);
						}
						else if(listView.getItemAtPosition(position).toString().equals(String.format(res.getString(R.string.day_closure))))
						{
							// Day closure, remote maintenance and lock release receive only the
							// host name. The other reports also get the language code.
							intent = new Intent(AdminActivity.this, DayClosure.class); 
							
							intent.putExtra("hostName", hostName);
						
							startActivity(intent);
						}
						else if(listView.getItemAtPosition(position).toString().equals(String.format(res.getString(R.string.remote_maintenance))))
						{
							intent = new Intent(AdminActivity.this, RemoteMaintenance.class); 
							
							intent.putExtra("hostName", hostName);
						
							startActivity(intent);
						}
						else if(listView.getItemAtPosition(position).toString().equals(String.format(res.getString(R.string.remove_locks))))
						{
							intent = new Intent(AdminActivity.this, ReleaseTableLocks.class); 
							
							intent.putExtra("hostName", hostName);
						
							startActivity(intent);
						}					
						else if(listView.getItemAtPosition(position).toString().equals(String.format(res.getString(R.string.current_day_user_turnover))))
						{
							intent = new Intent(AdminActivity.this, CurrentDayUserTurnover.class); 
					
							intent.putExtra("hostName", hostName);
							
							intent.putExtra("langCode", langCode);
							
							startActivity(intent);
						}
						else if(listView.getItemAtPosition(position).toString().equals(String.format(res.getString(R.string.sales_report))))
						{
							intent = new Intent(AdminActivity.this, SalesReport.class); 
					
							intent.putExtra("hostName", hostName);
							
							intent.putExtra("langCode", langCode);
							
							startActivity(intent);
						}
						
					}
					else
					{
						DeviceDetails.showAlert(AdminActivity.this, String.format(res.getString(R.string.SERVER_NOT_REACHABLE)));
					}
					
				} catch (final Exception e) {
					
					// Any exception is only printed, so a failing tap leaves the user on this
					// screen without feedback.
					e.printStackTrace();
				}				
            }
		});
	}
	
	public void setLocale(String langCode)
	{
		// This changes the app Resources configuration in place, so later lookups through
		// getResources use this language.
		locale = new Locale(langCode);
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = locale;
		res.updateConfiguration(conf, dm);
	}
	
	@Override
	protected void onResume()  
	{
		// The resume and pause overrides only delegate to the base class.
		super.onResume();
	}
	
	@Override
	protected void onPause()  
	{
		super.onPause();
	}
	
}
