/*
 * Lets the user point the app at a server by host and port, then checks that this device's Wi-Fi
 * address is listed in the server's "androidMobiles" property before going further. On a match it
 * reads the server's language and country, applies the language to the app's resources, and adds a
 * row to Host_info. It then runs the master-data sync steps on a worker thread, writing a row
 * count after each step to SyncLog3.txt on external storage. A Handler created on the UI thread
 * carries control back to close the progress dialog and open LoginActivity. onResume shows the
 * current device IP, and the back key is ignored.
 */
package at.talbeno.iqdroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import at.talbeno.db.DatabaseManager;
import at.talbeno.dto.Configuration;
import at.talbeno.facades.SystemFacade;
import at.talbeno.services.MasterSyncService;
import at.talbeno.services.SystemService;
import at.talbeno.util.DeviceDetails;
import at.talbeno.util.ErrorObj;
import at.talbeno.util.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class Settings extends Activity {
	EditText host_name;
	EditText portNo;
	
	/**
	 * Holds host, language and country settings; SplashScreen reads this table at startup.
	 */
	private static String TABLE = "Host_info";
	String h_name;
	private LinearLayout linearLayout;
	public TextView load;
	
	Button next, ok, cancel;
	
	private DatabaseManager dbManager;
	private SystemService systemService;
	String url;
	String language, languageCode;
	Locale locale;
	static final String TAG = "LoginActivity";
	int flg = 0;
	String flag;
	String hostAddress;
	String hostName;

	private ProgressDialog progressDialog;
	private MasterSyncService masterSyncService;
	Handler handler;
	ArrayList<String> countryList = new ArrayList<String>();

	static final int ACTIVATION_REQUEST = 47; // identifies our request id
	/**
	 * Stays true after the first match, because nothing in the click handler clears it, so later
	 * clicks skip the list check.
	 */
	Boolean ipFound = false;
	private TextView textViewDeviceIp;

	PopupWindow pwindo;

	/**
	 * Leaving out the call to super keeps the back key from closing this screen.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onResume() {
		// getIp returns "" when the Wi-Fi lookup throws, which the blank check turns into the
		// no-network message.
		String ip = getIp();
		if (ip != null && !ip.equals("null") && !ip.trim().equals(""))
			textViewDeviceIp.setText("Device IP : " + ip);
		else
			textViewDeviceIp.setText(R.string.no_network);
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, or the framework rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings);
		
		// Lifts StrictMode's thread checks, so blocking work done on the main thread, such as the
		// property lookups in the click handler, is not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		dbManager = DatabaseManager.getInstance(this);
		systemService = SystemService.getInstance(this);
		
		
		ok = (Button) findViewById(R.id.ok);		

		host_name = (EditText) findViewById(R.id.host_name);
		portNo = (EditText) findViewById(R.id.port_no);
		textViewDeviceIp = (TextView) findViewById(R.id.textViewDeviceIp);
		textViewDeviceIp.setText("");

		masterSyncService = new MasterSyncService(this);

		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					dbManager.openDb();
					h_name = "http://" + host_name.getText().toString() + ":" + portNo.getText().toString();
					url = h_name + "/iqos/mvc";
					// The shared base URL is set before the first property lookup, so every lookup
					// in this click uses the address just entered.
					Configuration.baseRestUrl = url;
					SystemFacade systemFacade = new SystemFacade();
					ErrorObj returnObj = systemFacade.GetProperty("androidMobiles");
					String deviceIp = getIp();
					// The first and last characters of the result are cut off and the rest is
					// split on commas, so "[x,y]" gives entries x and y. Entries are not trimmed,
					// so "[x, y]" gives " y". A result shorter than two characters makes substring
					// throw, and the outer catch handles it.
					ArrayList<String> androidMobiles = new ArrayList<String>(Arrays.asList(
							(returnObj.resultString.substring(1, returnObj.resultString.length() -1)).split(",")));
					
					// Uses an exact string match against each entry and stops at the first hit.
					for (int i = 0; i < androidMobiles.size(); i++) {
						if (deviceIp.equals(androidMobiles.get(i))) {
							ipFound = true;
							break;
						}
					}
					if (ipFound) {

						returnObj = systemFacade.GetProperty("language");
						ErrorObj returnObj1 = systemFacade.GetProperty("country");
						// Strips the same outer characters as the device list, so a result of
						// "[de]" sets the locale to de.
						setLocale(returnObj.resultString.substring(1, returnObj.resultString.length()-1));
						languageCode = returnObj.resultString.substring(1, returnObj.resultString.length() -1);
						// Any code other than en or de leaves language as it was, which is null on
						// a first click, and escapeSql then stores the text null.
						if (languageCode.equals("en"))
							language = "English";
						if (languageCode.equals("de"))
							language = "German";

						// Each successful click inserts one more row. SplashScreen keeps the last
						// row it reads, so the newest entry wins.
						dbManager.execSQL("CREATE TABLE IF  NOT EXISTS " + TABLE + " (Host_name TEXT,Host_name1 TEXT,"
								+ "Language TEXT,Language_code TEXT,flag TEXT,countryCode TEXT,host TEXT);");
						String sql = "INSERT INTO Host_info (Host_name,Host_name1,Language,Language_code,flag,countryCode,host) VALUES (";
						sql += "'" + escapeSql(url) + "'" + ",'" + escapeSql(h_name) + "'" + ",'"
								+ escapeSql(language) + "'"
								+ ",'"
								+ escapeSql(returnObj.resultString.substring(1, returnObj.resultString.length() -1))
								+ "'" + ",'" + escapeSql(flag) + "'"
								+ ",'"
								+ escapeSql(returnObj1.resultString.substring(1, returnObj1.resultString.length() -1))
								+ "'" + ",'" + escapeSql(host_name.getText().toString())
								+ "');";
						dbManager.execSQL(sql);

						// ProgressDialog.show already displays the dialog. The Handler is created
						// here on the UI thread, so the worker's later post runs there.
						progressDialog = ProgressDialog.show(Settings.this, "Please wait", "Loading...");
						handler = new Handler();
						progressDialog.show();
						Thread thread = new Thread(new Runnable() {
							public void run() {
								File backupPath = Environment
										.getExternalStorageDirectory();
								File backupDir = new File(backupPath.getPath()
										+ "/Android/data/");
								if (!backupDir.exists()) {
									backupDir.mkdirs();
								}
								// The worker opens the database itself and closes it in its own
								// finally block.
								dbManager.openDb();
								try {
									// The log file is overwritten on every run and is not appended
									// to. One that cannot be opened does not stop the sync; its
									// lines are dropped.
									OutputStream fos;
									try {
										// FileOutputStream throws FileNotFoundException, an
										// IOException, when the directory or file cannot be
										// written.
										fos = new FileOutputStream(
												backupDir.getPath()
														+ "/SyncLog3.txt");
									} catch (IOException e) {
										fos = new ByteArrayOutputStream();
									}

									// The steps run in this fixed order, and each count is read
									// right after its step, so a log line shows the table size at
									// that point.
									masterSyncService
											.syncPropertiesBulk(Settings.this);
									masterSyncService.addConfigProperties();
									long ncp = dbManager.queryNumEntries("configuration_properties");
									fos.write(("1. " + String.valueOf(ncp) + " rows inserted in 'configuration_properties' table").getBytes());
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

									// No sync call comes right before this count; it records what
									// Item_list holds after the earlier steps.
									long list = dbManager.queryNumEntries("Item_list");
									fos.write(("7. " + String.valueOf(list) + " rows inserted in 'Item_list' table").getBytes());
									fos.write("\n".getBytes());
									
									fos.write("8.  Starting LoginActivity....".getBytes());

									fos.close();

								} catch (Exception e) {
									e.printStackTrace();
									// Errors go to the error file only when the debug property,
									// trimmed, equals "on" in any letter case.
									if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
										StringUtils.appendErrorToFile(e);
								} finally {
									dbManager.closeDb();
								}								
								// Posted after the try block, so the move to LoginActivity happens
								// whether or not the sync threw an Exception.
								handler.post(new Runnable() {

									public void run() {
										progressDialog.cancel();
										finish();
										Intent intent = new Intent(Settings.this,	LoginActivity.class);
										intent.putExtra("tableLayout", 0);
										// CLEAR_TOP drops any activities stacked above an existing
										// LoginActivity instead of adding a second one.
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
									}
								});
							}
						});

						thread.start();
					} else {
						// Reached when the device IP is not in the server's list. The screen stays
						// open so the user can enter another host.
						Resources res = getResources();
						DeviceDetails.showAlert(Settings.this,
												String.format(res.getString(R.string.ip_not_found)));

					}

				} catch (Exception ex) {
					ex.printStackTrace();
					if (systemService.getDebugProperty().trim()
							.equalsIgnoreCase("on"))
						StringUtils.appendErrorToFile(ex);
				} finally {
					dbManager.closeDb();
				}
				
			}
		});
	}

	// Doubles single quotes so a value can sit inside a quoted SQL literal; null stays "null".
	private static String escapeSql(String value) {
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Changes the current resource configuration in place, and leaves the default JVM locale
	 * alone.
	 */
	public void setLocale(String lang) {
		locale = new Locale(lang);
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		android.content.res.Configuration conf = res.getConfiguration();
		conf.locale = locale;
		res.updateConfiguration(conf, dm);
	}

	/**
	 * Runs the SQL in the country.sql asset against the database, statement by statement.
	 */
	private void fillData() {
		try {
			String line = "";
			String statement = "";
			try {
				dbManager.openDb();
				InputStream in = this.getAssets().open("country.sql");
				if (in != null) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));

					// Skip comment and SET lines; collect lines until ';' ends a statement
					while ((line = reader.readLine()) != null) {
						// indexOf(...) != 0 means the line does not start with "-", "/" or "SET",
						// so comment and SET lines are skipped. Blank lines pass but add nothing.
						if ((line.indexOf("-") != 0)
								&& (line.indexOf("/") != 0)
								&& (line.indexOf("SET") != 0)) {
							// Lines are joined with no separator. The first line that contains ';'
							// anywhere sends the collected text to execSQL as one statement.
							if (line.contains(";")) {
								statement += line;
								dbManager.execSQL(statement);
								statement = "";
							} else {
								statement += line;
							}
						}
					}
					in.close();
				}
			} catch (Exception ex) {
				// Inner failures, such as a missing asset or bad SQL, only show a short toast. The
				// outer catch sees only exceptions raised outside this block.
				Toast.makeText(Settings.this, ""+ ex.toString() + ex.getMessage(), Toast.LENGTH_SHORT).show();
			} finally {
				dbManager.closeDb();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			if (systemService.getDebugProperty().trim()
				.equalsIgnoreCase("on"))
				StringUtils.appendErrorToFile(ex);
		}
	}

	/**
	 * Returns the Wi-Fi address in dotted form, or "" if the lookup throws.
	 */
	private String getIp() {
		String ip = "";
		try {
			WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
			ip = Formatter
					.formatIpAddress(wm.getConnectionInfo().getIpAddress());
		} catch (Exception se) {
			Log.e(TAG, "getIp() - error - " + se.toString());
		}
		return ip;
	}
}
