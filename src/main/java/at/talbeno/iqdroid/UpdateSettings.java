/*
 * Lets the user choose the app language and start a server change. On create it reads the
 * Host_info table, shows the stored host, publishes it as Configuration.baseRestUrl and preselects
 * the stored language in the spinner. OK writes the chosen language name and its code to
 * Host_info, applies the locale and returns to LoginActivity with the table-layout position it was
 * given. Change server asks for confirmation, then deletes the local database and relaunches the
 * app; Cancel just closes the screen.
 */
package at.talbeno.iqdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import at.talbeno.db.DatabaseManager;
import at.talbeno.dto.Configuration;
import at.talbeno.services.SystemService;
import at.talbeno.util.StringUtils;

import java.util.Locale;

public class UpdateSettings extends Activity {
	Spinner languages;
	private static String TABLE = "Host_info";
	TextView hostName;
	Button changeServer, ok, cancel;
	EditText selectedCountry,selectedLanguage;
	String country,language,url;
	Boolean okClicked = false, cancelClicked = false;
	int tableLayoutPosition;
	private DatabaseManager dbManager;
	private SystemService systemService;

	/**
	 * Back does nothing, so the screen is left only through Cancel, OK or the server-change
	 * dialog.
	 */
	@Override
	public void onBackPressed() { }
	
	protected void onCreate(Bundle savedInstanceState) {
		// The title feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_settings);
		systemService=SystemService.getInstance(this);
		dbManager = DatabaseManager.getInstance(this);

		getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);

		languages = (Spinner) findViewById(R.id.languages);
		hostName = (TextView) findViewById(R.id.host_name);
		changeServer = (Button) findViewById(R.id.change_server);
		ok = (Button) findViewById(R.id.ok);
		cancel = (Button) findViewById(R.id.cancel);

		changeServer.setTransformationMethod(null);
		cancel.setTransformationMethod(null);
		
		Intent intent = getIntent();
		// The launching intent must carry extras with "tableLayout"; the value is only handed back
		// to LoginActivity when OK is pressed.
		tableLayoutPosition = intent.getExtras().getInt("tableLayout");
		// Spinner Drop down elements
		String[] languageItems = { "English","German","Slovakian" };

		// Creating adapter for spinner
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,R.layout.spinner_new, R.id.textViewSpinnerNew1, languageItems);
		dataAdapter.setDropDownViewResource(R.layout.spinner_new);
		languages.setAdapter(dataAdapter);

		Cursor cursor = null;
		try {

			dbManager.openDb();
			String theQuery = "SELECT * FROM Host_info";

			cursor = dbManager.rawQuery(theQuery, null);
			// Every row is read but each overwrites the previous values, so the last row's
			// country, language and host win.
			while (cursor.moveToNext()) {

				country=cursor.getString(cursor.getColumnIndex("countryCode"));
				language = cursor.getString(cursor.getColumnIndex("Language"));
				url = cursor.getString(cursor.getColumnIndex("Host_name1"));
			}
			Configuration.baseRestUrl=url;
			hostName.setText(url);
			
			// Selects the spinner item whose text equals the stored language name; for example, a
			// stored "German" selects position 1. If the table had no rows, language is still
			// null, this comparison throws into the catch below, and the first item stays
			// selected.
			for (int i = 0; i < dataAdapter.getCount(); i++) {
				if(language.equals(dataAdapter.getItem(i).toString())) {
					languages.setSelection(i);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
				StringUtils.appendErrorToFile(e);
			}
		} finally {
			// Runs on success and failure alike, so the cursor and connection are closed either
			// way.
			dbManager.closeCursor(cursor);
			dbManager.closeDb();
		}

		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		changeServer.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					showAlert(UpdateSettings.this);
				} catch (Exception e) {
					e.printStackTrace();
					if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
						StringUtils.appendErrorToFile(e);
					}
				}
			}
		});

		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					dbManager.openDb();
					String language_code = null;
					// Each of the three spinner names matches exactly one branch, so language_code
					// is set for any item the spinner offers.
					final String languageSelected = String.valueOf(languages.getSelectedItem());
					if (languageSelected.equals("English")) {
						language_code = "en";
					}
					if (languageSelected.equals("Slovakian")) {
						language_code = "sl";
					}
					if (languageSelected.equals("German")) {
						language_code = "de";
					}
					setLocale(language_code);
					ContentValues data = new ContentValues();
					data.put("Language", languageSelected);
					data.put("Language_code",language_code);
					// The null selection and arguments update every row of Host_info, not just
					// one.
					dbManager.update(TABLE, data,null, null);
					
					// CLEAR_TOP removes any activities above an existing LoginActivity in this
					// task rather than stacking the new one on top of them.
					finish();
					Intent intent=new Intent(UpdateSettings.this,LoginActivity.class);
			    	intent.putExtra("tableLayout",tableLayoutPosition);
			    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    	startActivity(intent);
				}
					catch (Exception e) {
						e.printStackTrace();
						if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
							StringUtils.appendErrorToFile(e);
						}
				}finally {
					// Closes the connection opened at the start of this handler, even after finish
					// or an exception.
					dbManager.closeDb();
				}
			}
		});

	}
	/**
	 * The method is static, so it takes the activity explicitly and uses it both as the dialog's
	 * context and as the screen finished on OK.
	 */
	public static void showAlert(final UpdateSettings context) {
		try {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

			alertDialog.setTitle(R.string.warning);
			alertDialog.setMessage(R.string.warning_des);
			alertDialog.setCancelable(false);

			alertDialog.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Finishes this screen, stops ReachabilityService, deletes the
							// "Orderman" database and relaunches the app's launcher activity.
							// NEW_TASK with CLEAR_TOP clears activities above that activity in its
							// task.
							context.finish();
							context.stopService(new Intent(context, at.talbeno.iqdroid.ReachabilityService.class));
							context.deleteDatabase("Orderman");
							Intent i = context.getApplicationContext().getPackageManager().getLaunchIntentForPackage( context.getApplicationContext().getPackageName() );
				            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				            context.startActivity(i);
						}
					});
			alertDialog.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			AlertDialog alert = alertDialog.show();
			// The message view exists only once the dialog is shown, so it is looked up after
			// show() to center it and make it black.
			TextView messageText = (TextView) alert.findViewById(android.R.id.message);
			messageText.setGravity(Gravity.CENTER);
			messageText.setTextColor(Color.BLACK);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Changes the locale on this app's Resources, so strings loaded after the call use the new
	 * language. new Locale(null) would throw, which the three mapped names avoid.
	 */
	public void setLocale(String code) {
		Locale locale = new Locale(code);
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();

		android.content.res.Configuration conf = res.getConfiguration();

		conf.locale = locale;
		
		res.updateConfiguration(conf, dm);
	}

}
