/*
 * Activity that loads the country.sql asset into the local database, then offers a language and a
 * country in two spinners and passes both choices to ModeSelectionActivity. onCreate runs the SQL
 * import before asking SystemService for the list that fills the country spinner. The screen is
 * full-screen, kept on, and ignores the back key, so the Next button is how the user moves on.
 */
package at.talbeno.iqdroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import at.talbeno.db.DatabaseManager;
import at.talbeno.services.SystemService;
import at.talbeno.util.DeviceDetails;
import at.talbeno.util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

public class CountrySetting extends Activity {
	Spinner country, languages;
	int flg=0;
	Button next, cancel;
	private DatabaseManager dbManager;
	public TextView load;
	private ProgressDialog progressDialog;
	private LinearLayout linearLayout;
	Handler handler;
	Locale locale;
	String localeName, lang_code;
	String hostName;
	ArrayList<String> countryList = new ArrayList<String>();
	private SystemService systemService;
	String lang, h_name;
	Boolean okClicked=false;
	String flag ;
	@Override
	public void onBackPressed() {
	    return;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.country_setting);	
		dbManager = DatabaseManager.getInstance(this);
		systemService = SystemService.getInstance(this);
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		DeviceDetails deviceDetails=new DeviceDetails(this);
		    deviceDetails.getScreenSize();					
        	deviceDetails.getWidth();  
   		    deviceDetails.getHeight();        	
		next   = (Button)findViewById(R.id.next);	
		country = (Spinner)findViewById(R.id.country);	
		languages = (Spinner)findViewById(R.id.languages);
		
		// spinner data filling
		  String Language[]={"English","German", "Slovakian"};
		  ArrayAdapter<String> dataAdapter =
		   				new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,Language);
		  			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		  			languages.setAdapter(dataAdapter);
		  	// Runs before getCountries, so the statements from country.sql have been executed by
		  	// the time the country list is requested.
		  	fillData();
		  			countryList =systemService.getCountries();
					 ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(this,
								android.R.layout.simple_spinner_item, countryList);
						dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						country.setAdapter(dataAdapter2);
						
						next.setOnClickListener(new View.OnClickListener() {					
							@Override
							public void onClick(View v) {
								try {
									// This activity is finished first, so it is not left behind
									// the mode selection screen.
									CountrySetting.this.finish();	
									Intent i =  new Intent(CountrySetting.this, ModeSelectionActivity.class);
									i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									i.putExtra("language", languages.getSelectedItem().toString());
									i.putExtra("country", country.getSelectedItem().toString());
									startActivity(i);
								}catch (Exception e) {
									e.printStackTrace();
									// Errors are written to a file only when the debug property is
									// "on", ignoring case and surrounding spaces.
									if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
										StringUtils.appendErrorToFile(e);
									}
								}
												
							}
						});	
	}
	
	public void setLocale(String lang) {
		// Replaces the locale in the shared resource configuration, so resources loaded afterwards
		// use the given language code.
		locale = new Locale(lang);
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = locale;
		res.updateConfiguration(conf, dm);
	}

	private void fillData() {
		try {
			dbManager.openDb();
			String incompleteLine = "";
			try {
				InputStream in = getAssets().open("country.sql");
				if (in != null) {
					InputStreamReader input = new InputStreamReader(in);

					BufferedReader buffreader = new BufferedReader(input);

					String line;

					// Lines starting with "-", "/" or SET are skipped. Other lines are appended as
					// they are to the pending text, and a line containing ";" sends the pending
					// text to execSQL and starts a new statement. Example: "INSERT INTO t"
					// followed by " VALUES (1);" runs "INSERT INTO t VALUES (1);". Text still
					// pending after the last ";" line is never executed.
					while ((line = buffreader.readLine()) != null) {
						if (line.indexOf("-") == 0 || line.indexOf("/") == 0
								|| line.indexOf("SET") == 0) {
							// skip comment and SET lines
						} else {
							if (line.contains(";")) {
								incompleteLine += line;
								dbManager.execSQL(incompleteLine);
								incompleteLine = "";
							} else {
								incompleteLine += line;
							}
						}
					}
					in.close();
				}
			} catch (Exception ex) {

				// A failure while reading or executing the script stops the import and shows a
				// short toast with the exception.
				Toast.makeText(
						this,
						ex.toString() + ex.getMessage(),
						Toast.LENGTH_SHORT).show();
			}

			
		} catch (Exception e) {
			e.printStackTrace();
			if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
				StringUtils.appendErrorToFile(e);
			}
		} finally {
			// The database is closed whether or not the import succeeded.
			dbManager.closeDb();
		}
	}
}
