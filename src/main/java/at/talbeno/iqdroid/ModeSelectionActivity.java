/*
 * Start-up screen where the user picks trial or full mode, and the choice is stored under the
 * "trialVersion" key of the "sharedPref" preferences. The full choice stores an empty string and
 * opens Settings. The trial choice stores "1", runs the bundled deviceConfiguration.sql script
 * against the local database, adds one fixed Host_info row and then opens LoginActivity. Resources
 * are switched to German when the screen is created.
 */
package at.talbeno.iqdroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import at.talbeno.db.DatabaseManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class ModeSelectionActivity extends Activity {

	Button trialVersion;
	Button fullVersion;
	Locale locale;
	private DatabaseManager dbManager;
	private ProgressDialog progressDialog;
	Handler handler;
	SharedPreferences sharedpreferences;
	/**
	 * Preferences file name; Name is the key that holds the chosen mode, "1" for trial and "" for
	 * full.
	 */
	public static final String sharedPref = "sharedPref";
	public static final String Name = "trialVersion";
	private static String TABLE = "Host_info";
	

	/**
	 * Back does nothing here, so the screen is left only through one of the two buttons.
	 */
	@Override
	public void onBackPressed() {
		// don't allow back button to be pressed
		return;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so this comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Remove notification bar
		this.getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.application_mode);
		
		dbManager = DatabaseManager.getInstance(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		trialVersion = (Button) findViewById(R.id.trial_version);
		fullVersion = (Button) findViewById(R.id.full_version);
		
		sharedpreferences = getSharedPreferences(sharedPref, Context.MODE_PRIVATE);
		// Switches this activity's resources to German; strings looked up after this, such as the
		// progress dialog texts, resolve in German.
		setLocale("de");
		fullVersion.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Editor editor = sharedpreferences.edit();
			    editor.putString(Name,"");
			    editor.commit();
			    
				ModeSelectionActivity.this.finish();
				Intent mainIntent = new Intent(ModeSelectionActivity.this, Settings.class);
				ModeSelectionActivity.this.startActivity(mainIntent);
				ModeSelectionActivity.this.finish();
			}
		});

		
		
		trialVersion.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {				
				try {
					dbManager.openDb();	
					Editor editor = sharedpreferences.edit();
				    editor.putString(Name,"1");
				    editor.commit();
							    
					Resources res = ModeSelectionActivity.this.getResources();
					progressDialog = ProgressDialog.show(ModeSelectionActivity.this,String.format(res.getString(R.string.please_wait)), String.format(res.getString(R.string.configuring_device)));
					fillData();
					// Host_info is created only if it is missing, then one row of fixed literal
					// values is inserted; each tap on trial adds another such row.
					dbManager.execSQL("CREATE TABLE IF  NOT EXISTS "+TABLE+" (Host_name TEXT,Host_name1 TEXT,Language TEXT,Language_code TEXT,flag TEXT,countryCode TEXT,host TEXT);");
					String insrtIntoSqlTable = "INSERT INTO Host_info (Host_name,Host_name1,Language,Language_code,flag,countryCode,host) VALUES (";
					insrtIntoSqlTable = insrtIntoSqlTable	+ "'"+ "url"+ "'";
					insrtIntoSqlTable = insrtIntoSqlTable	+ ",'"+ "h_name"+ "'";
					insrtIntoSqlTable = insrtIntoSqlTable    + ",'"+ "German"+ "'";
					insrtIntoSqlTable = insrtIntoSqlTable    + ",'"+ "de"+ "'";
					insrtIntoSqlTable = insrtIntoSqlTable    + ",'"+ "flag"+ "'";
					insrtIntoSqlTable = insrtIntoSqlTable    + ",'"+ "AT"+ "'";
					insrtIntoSqlTable = insrtIntoSqlTable    + ",'"+ "hostName"+ "'";
					insrtIntoSqlTable = insrtIntoSqlTable	+ ");";
					dbManager.execSQL(insrtIntoSqlTable);			
			    										
					// The handler is created on the main thread, so the runnable that the new
					// thread posts runs there and can close the dialog and start LoginActivity;
					// the background thread does nothing else.
					handler = new Handler();
					progressDialog.show();
					new Thread(new Runnable(){
		                public void run(){
		                    handler.post(new Runnable() {
		                        public void run() 
		                        {
		                        	progressDialog.cancel();
		        					ModeSelectionActivity.this.finish();
									Intent intent = new Intent(ModeSelectionActivity.this,LoginActivity.class);
	    							intent.putExtra("tableLayout", 0);
	    							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    							ModeSelectionActivity.this.startActivity(intent);			
		                        }
		                    }); 
		                }
		            }).start(); 		
					
				} catch (Exception e) {

					Log.e("ModeSelectionActivity","trialVersion onClick() - " + e.toString());
					e.printStackTrace();
				}

				finally {
					// close the database
					dbManager.closeDb();
				}
			}
		});
	}

	/**
	 * Runs the asset script deviceConfiguration.sql inside one transaction, joining lines into
	 * statements and executing each statement when a line containing a semicolon ends it.
	 */
	private void fillData(){
		String currentline ="";
		String insrtSql = "";
		try
		{
			dbManager.openDb();		
			dbManager.beginTransaction();
			InputStream input;
			BufferedReader buffreader;
			input = this.getAssets().open("deviceConfiguration.sql");
			if (input != null) 
	        { 
	            InputStreamReader inputreader = new InputStreamReader(input); 
	            buffreader = new BufferedReader(inputreader); 
	            while (( currentline = buffreader.readLine()) != null)  
	            {
	            	// indexOf(...) == 0 means the line starts with that text, so lines beginning
	            	// with "-", "/" or "SET" are dropped.
	            	if (currentline.indexOf("-") == 0) {
	            		continue; //skip comments
	            	}
	            	if (currentline.indexOf("/") == 0) {
	            		continue; //skip comments
	            	}
	            	if (currentline.indexOf("SET") == 0) {
	            		continue; //skip SET statements
	            	}
	            	// Lines are joined with no separator, so a statement split over several lines
	            	// must carry its own spacing: "INSERT INTO t (a) " and "VALUES (1);" run as
	            	// "INSERT INTO t (a) VALUES (1);". Any semicolon in a line ends the statement,
	            	// and text at the end of the file with no semicolon is never run.
	            	if (currentline.contains(";")) {	            		
	            		insrtSql += currentline;
	            		dbManager.execSQL(insrtSql);
	            		insrtSql = "";
	            	} else {
	            		insrtSql +=currentline;
	            	}
	            }	
	            input.close();
	            // Reached only after the whole script ran without an exception.
	            dbManager.setTransactionSuccessful();
			}
		} catch (Exception e) {
			Toast.makeText(this, e.toString() + e.getMessage(),	Toast.LENGTH_SHORT).show();
			// insrtSql still holds the statement that failed, because it is reset only after
			// execSQL returns.
			Log.e("ModeSelectionActivity", "ERROR at line : " + insrtSql);
			Log.e("ModeSelectionActivity","fillData() - " + e.toString());
			e.printStackTrace();
		} finally {
		dbManager.endTransaction();
		dbManager.closeDb();
		}
		
	}


	/**
	 * Replaces the locale in this activity's resource configuration and applies it with the
	 * current display metrics.
	 */
	public void setLocale(String lang) {
		locale = new Locale(lang);
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = locale;
		res.updateConfiguration(conf, dm);
	}



}
