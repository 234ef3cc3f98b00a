/*
 * Serves as the startup router. When no Orderman database exists it opens ModeSelectionActivity.
 * Otherwise it reads Host_info, applies the stored language, and opens LoginActivity. Any failure
 * while reading deletes the database and sends the user to mode selection, so setup starts again.
 * The inner LoadData task has the same flow as the Settings sync: it stores a Host_info row built
 * from serverIp and hostName, fills the master tables with a row-count log, and then opens
 * LoginActivity.
 */
package at.talbeno.iqdroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.Button;

import at.talbeno.db.DatabaseManager;
import at.talbeno.facades.SystemFacade;
import at.talbeno.services.MasterSyncService;
import at.talbeno.services.SystemService;
import at.talbeno.util.ErrorObj;
import at.talbeno.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public class SplashScreen extends Activity {
	
	private final int SPLASH_DISPLAY_LENGHT = 1000;
	
	ProgressDialog progressDialog;
	private DatabaseManager dbManager;
	private SystemService systemService; 
	Handler handler;
	private MasterSyncService masterSyncService;
	Button refresh;
	Locale locale;
	String lang_code;
	/**
	 * Static, so the values are shared across instances. LoadData uses serverIp as the REST base
	 * URL and hostName for the stored host columns.
	 */
	static String hostName, serverIp;
	int flg = 0;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		}

	/**
	 * The back key is ignored, because super is not called.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.splash);

		systemService = SystemService.getInstance(this);
		dbManager = DatabaseManager.getInstance(this);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		masterSyncService = new MasterSyncService(this);
		
		// getDatabasePath only builds the path, so exists() is what tells whether setup has ever
		// created the database.
		File database = getApplicationContext().getDatabasePath("Orderman");
        if (!database.exists()) {
            finish();
            Intent mainIntent = new Intent(SplashScreen.this,ModeSelectionActivity.class);
            SplashScreen.this.startActivity(mainIntent);
            finish();
        }
        else {
			refresh = (Button)findViewById(R.id.refresh);
			Cursor cursor = null;
			try {
				dbManager.openDb();
				String query = "SELECT * FROM Host_info";
				cursor = dbManager.rawQuery(query, null);
				// Only the last row's values survive the loop. With no rows, lang_code stays null
				// and new Locale(null) throws NullPointerException, which goes to the catch below.
				while (cursor.moveToNext()) {
					hostName = cursor.getString(cursor.getColumnIndex("Host_name"));
					lang_code = cursor.getString(cursor.getColumnIndex("Language_code"));
				}
				setLocale(lang_code);
				finish();
				Intent mainIntent = new Intent(SplashScreen.this,LoginActivity.class);
				mainIntent.putExtra("tableLayout", 0);
				SplashScreen.this.startActivity(mainIntent);
				finish();
	
			} catch (Exception ex) {
				ex.printStackTrace();
				// Removes the Orderman database, so the next launch takes the missing-database
				// branch straight to mode selection.
				deleteDatabase("Orderman");
				Intent mainIntent = new Intent(SplashScreen.this, ModeSelectionActivity.class);
				SplashScreen.this.startActivity(mainIntent);
				finish();
	
			} finally {
				dbManager.closeCursor(cursor);
				dbManager.closeDb();
			}
        }
	}
	
	/**
	 * Also sets the JVM default locale. It applies a fresh Configuration that carries only the
	 * locale.
	 */
	public void setLocale(String lang) {
		locale = new Locale(lang);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	}

	// Doubles single quotes so a value can sit inside a quoted SQL literal; null stays "null".
	private static String escapeSql(String value) {
		return String.valueOf(value).replace("'", "''");
	}
	
	/**
	 * Does its network and database work in doInBackground. The dialog and navigation run on the
	 * UI thread in the pre and post hooks.
	 */
	private class LoadData extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(SplashScreen.this);
			progressDialog = ProgressDialog.show(SplashScreen.this, "Please wait", "Loading...");			
		}

		@Override
		protected Void doInBackground(Void... params) {

			String Language = null, flag=null;
			String TABLE = "Host_info";
			try {
				dbManager.openDb();
				// serverIp becomes the base URL for the property lookups that follow.
				at.talbeno.dto.Configuration.baseRestUrl = serverIp;
				SystemFacade systemFacade = new SystemFacade();
				ErrorObj returnObj = systemFacade.GetProperty("language");
				ErrorObj returnObj1 = systemFacade.GetProperty("country");
				setLocale(returnObj.resultString.substring(1, returnObj.resultString.length() -1));
				String languageCode = returnObj.resultString.substring(1, returnObj.resultString.length() -1);
				if (languageCode.equals("en"))
					Language = "English";
				if (languageCode.equals("de"))
					Language = "German";

				dbManager.execSQL("CREATE TABLE IF  NOT EXISTS " + TABLE + " (Host_name TEXT,Host_name1 TEXT,"
						+ "Language TEXT,Language_code TEXT,flag TEXT,countryCode TEXT,host TEXT);");
				String sql = "INSERT INTO Host_info (Host_name,Host_name1,Language,Language_code,flag,countryCode,host) VALUES (";

				// Host_name gets serverIp, while Host_name1 and host both get hostName. flag is
				// always null here, so that column holds the text null.
				sql += "'" + escapeSql(serverIp) + "'"
						+ ",'" + escapeSql(hostName) + "'" + ",'" + escapeSql(Language) + "'"
						+ ",'" + escapeSql(returnObj.resultString.substring(1, returnObj.resultString.length() -1)) + "'"
						+ ",'" + escapeSql(flag) + "'" + ",'"
						+ escapeSql(returnObj1.resultString.substring(1, returnObj1.resultString.length() -1)) + "'" +",'" + escapeSql(hostName)
						+ "')";
				dbManager.execSQL(sql +";");

				File backupPath = Environment.getExternalStorageDirectory();
				File backupDir = new File(backupPath.getPath() + "/Android/data/");
				if (!backupDir.exists()) {
					backupDir.mkdirs();
				}

				// A log file that cannot be opened does not stop the sync; its lines are dropped.
				OutputStream fos;
				try {
					fos = new FileOutputStream(backupDir.getPath() + "/SyncLog3.txt");
				} catch (IOException e) {
					fos = new ByteArrayOutputStream();
				}

				masterSyncService.addConfigProperties();
				long ncp = dbManager.queryNumEntries("configuration_properties");
				fos.write(("1. " + String.valueOf(ncp) + " rows inserted in 'configuration_properties' table")
						.getBytes());
				fos.write("\n".getBytes());

				masterSyncService.addOrdermanConfiguration();
				long om_config = dbManager.queryNumEntries("OrdermanConfiguration");
				fos.write(("2. " + String.valueOf(om_config) + " rows inserted in 'OrdermanConfiguration' table").getBytes());
				fos.write("\n".getBytes());

				masterSyncService.addCustomer();
				long customer = dbManager.queryNumEntries("Customer");
				fos.write(("3. " + String.valueOf(customer) + " rows inserted in 'customer' table").getBytes());
				fos.write("\n".getBytes());

				masterSyncService.addUsers();
				long user = dbManager.queryNumEntries("Users");
				fos.write(("4. " + String.valueOf(user) + " rows inserted in 'User' table").getBytes());
				fos.write("\n".getBytes());
				
				masterSyncService.updateLayout();
				long table_layout = dbManager.queryNumEntries("table_layout");
				fos.write(("5. " + String.valueOf(table_layout) + " rows inserted in 'Table_layout' table").getBytes());
				fos.write("\n".getBytes());

				masterSyncService.addGroups();
				long group = dbManager.queryNumEntries("Item_groups");
				fos.write(("6. " + String.valueOf(group) + " rows inserted in 'Group' table").getBytes());
				fos.write("\n".getBytes());

				long list = dbManager.queryNumEntries("Item_list");
				fos.write(("7. " + String.valueOf(list) + " rows inserted in 'Item_list' table").getBytes());
				fos.write("\n".getBytes());
				
				fos.write("8.  Starting LoginActivity....".getBytes());

				fos.close();

			} catch (IOException e) {
				e.printStackTrace();
				if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
					StringUtils.appendErrorToFile(e);
			} finally {
				dbManager.closeDb();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void params) {
			progressDialog.dismiss();
			finish();
			Intent intent = new Intent(SplashScreen.this, LoginActivity.class);
			intent.putExtra("tableLayout", 0);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
}
