/*
 * Login screen that lists the users stored in the local database and lets one be picked, with an
 * optional per-user mobile password, or lets the admin password be entered, then hands off to the
 * table-layouts or admin screen. onCreate reads host and language from Host_info and applies the
 * locale. When the saved serverReachability flag is set and the install is not a trial, it also
 * asks the server whether an app update or a forced record resync is pending. An update is
 * downloaded on a background thread and offered through showUpdate on the UI thread. A resync
 * request leads to showAlert, which wipes the local database and relaunches the app. Fields such
 * as userName, mobilePassword, adminPassword and adminClicked are set by one handler and read by
 * the next, so the admin button must run before OK for the admin path.
 */
package at.talbeno.iqdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import at.talbeno.db.DatabaseManager;
import at.talbeno.dto.Configuration;
import at.talbeno.dto.OrdermanConfiguration;
import at.talbeno.facades.OrderFacade;
import at.talbeno.facades.SystemFacade;
import at.talbeno.facades.UserFacade;
import at.talbeno.services.SystemService;
import at.talbeno.util.Constants;
import at.talbeno.util.ContactUs;
import at.talbeno.util.DeviceDetails;
import at.talbeno.util.ErrorObj;
import at.talbeno.util.NetworkManager;
import at.talbeno.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the login UI state across handlers; fields are filled during onCreate and by the click
 * listeners rather than passed between methods.
 */
public class LoginActivity extends Activity {
    /**
     * Value of the row named password in configuration_properties, loaded when the admin button is
     * pressed and compared against the PIN field in the OK handler.
     */
    public String adminPassword;
    /**
     * Static, so it is shared across instances; filled from Host_info.Language_code, saved under
     * langCode in preferences and forwarded to the next activity.
     */
    public static String lang_code;
    Button ok, admin, cancel;
    TextView pin;
    ListView listView;
    EditText pin_no;
    /**
     * hostName starts as Host_name1 and gets the REST path appended in onCreate; serverIP keeps
     * the bare Host_name1 value for the latest-version lookup.
     */
    String hostName, serverIP, users[];
    JSONArray userList = null;
    Handler mHandler;
    Runnable runnable;
    public String uri;
    Locale locale;
    /**
     * mobilePassword is the selected user's Mobile_password column; mobilePasswordProperty is the
     * OrdermanConfiguration switch, and a password prompt appears only when it equals on, ignoring
     * case.
     */
    public String mobilePassword, mobilePasswordProperty;
    public String userName, ip;
    ProgressDialog progressDialog;
    private static String TABLE = "Users";
    private DatabaseManager dbManager;
    SharedPreferences sharedpreferences;
    private SystemService systemService;
    private UserFacade userFacade;
    public OrdermanConfiguration ordermanConfiguration;
    Configuration configuration;
    Button state, currencyButton;
    /**
     * Read from the tableLayout extra of the launching intent and passed unchanged to whichever
     * activity is started next.
     */
    int tableLayoutPosition;
    Boolean reachability;
    /**
     * Not changed anywhere in this class; it is forwarded as the moveParty extra.
     */
    Boolean moveParty=false;
    Boolean okClicked=false;
    /**
     * Set by the admin button; the OK handler acts only while it is true and clears it before
     * checking the PIN, so a second OK press does nothing unless the previous PIN was wrong.
     */
    Boolean adminClicked=false;
    /**
     * Loaded from the trialVersion preference; the value 1 skips the reachability service, the
     * server login and the update checks in onCreate, while any other value, including the empty
     * default, enables them.
     */
    String trialVersion = "0";

    // Back is disabled on the login screen
    @Override
    public void onBackPressed() {
    }
    private SensorManager mSensorManager;private Sensor mAccelerometer;
    
    /**
     * Shows battery charge as a percentage. ACTION_BATTERY_CHANGED is a sticky broadcast, so the
     * receiver fires right after registration with the current state and then unregisters itself,
     * giving a one-shot reading.
     */
    private void getBatteryPercentage() {
        BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Unregistering first keeps later battery broadcasts from opening further alerts.
                context.unregisterReceiver(this);
                int currentLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int level = -1;
                // Both extras default to -1; the percentage is computed only for a non-negative
                // level and a positive scale, otherwise -1 is shown. Example: level 45 with scale
                // 50 gives 45*100/50 = 90, shown as 90%.
                if (currentLevel >= 0 && scale > 0) {
                    level = (currentLevel * 100) / scale;
                }
                final Resources res = getResources();
                String battery_msg = String.format(res.getString(R.string.battery_msg));
                battery_msg = battery_msg + ": " + level + "%";
                DeviceDetails d = new DeviceDetails(LoginActivity.this);
                d.showBatteryAlert(LoginActivity.this, battery_msg);
            }
        };
        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryLevelReceiver, batteryLevelFilter);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content is set, so the title removal and
        // fullscreen flags come ahead of inflating the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        
        // Permitting everything lets the synchronous database and server calls later in onCreate
        // and in the click handlers run on the UI thread without StrictMode stopping them.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        this.dbManager = DatabaseManager.getInstance(this);
        dbManager.backupDB(); // Backup DB
        systemService = SystemService.getInstance(LoginActivity.this);
        
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        listView = (ListView) findViewById(R.id.l1);
        ok = (Button) findViewById(R.id.ok);
        cancel = (Button) findViewById(R.id.cancel);
        pin_no = (EditText) findViewById(R.id.pin_no);
        currencyButton = (Button) findViewById(R.id.euro);
        pin = (TextView) findViewById(R.id.pin);
        state = (Button) findViewById(R.id.state);
        admin = (Button) findViewById(R.id.admin);
        // The Bluetooth printer choice is kept in its own preferences file and copied into the
        // global Constants flag, defaulting to false.
        SharedPreferences sp = getSharedPreferences("at.talbeno.util.constants.prefs",Context.MODE_PRIVATE);
        Constants.USE_BLUETOOTH_PRINTER= sp.getBoolean("USE_BLUETOOTH_PRINTER", false);
        Cursor dataset = null;
        try {
            dbManager.openDb();
            String theQuery1 = "SELECT * FROM Host_info";
            dataset = dbManager.rawQuery(theQuery1, null);
            // If Host_info holds several rows, the last one wins; with no rows, hostName and
            // lang_code stay null.
            while (dataset.moveToNext()) {
                hostName = dataset.getString(dataset.getColumnIndex("Host_name1"));
                lang_code = dataset.getString(dataset.getColumnIndex("Language_code"));
                serverIP = dataset.getString(dataset.getColumnIndex("Host_name1"));
            }
            
            String sharedPref = "sharedPref";
            sharedpreferences = getSharedPreferences(sharedPref, Context.MODE_PRIVATE);
            // The empty default means a missing preference counts as a non-trial install.
            trialVersion = sharedpreferences.getString("trialVersion", "");
            SharedPreferences.Editor editor1 = sharedpreferences.edit();
            // Saved so other screens can read the language from preferences; commit writes
            // synchronously.
            editor1.putString("langCode", lang_code);
            editor1.commit();
            
            Intent intent = getIntent();
            // getExtras must not be null here. If the launching intent has no extras, the
            // exception skips the rest of this setup and the user list stays empty. A missing
            // tableLayout key yields 0.
            tableLayoutPosition = intent.getExtras().getInt("tableLayout");
            // PIN entry stays hidden and OK disabled until the admin button reveals them.
            pin_no.setVisibility(View.GONE);
            pin.setVisibility(View.GONE);
            ok.setEnabled(false);
            
            WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
            // The device's Wi-Fi IPv4 address in dotted form; it is appended to per-device server
            // property names such as force_android_sync_records_.
            ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
            
            // Applied before any dialog is built, so resource strings load in the stored language.
            setLocale(lang_code);
            
            // In trial mode, contact handling runs only while a network connection is active;
            // otherwise ReachabilityService is started.
            if (trialVersion.equals("1")) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnected()) {
                    ContactUs.onStart(this);
                    ContactUs.showContactDialogIfNeeded(this);
                }
            } else {
                startService(new Intent(LoginActivity.this , ReachabilityService.class));
            }
            // The REST base path is appended once here; this suffixed value is what the next
            // activities receive as hostName.
            hostName = hostName + "/iqos/mvc";
            Configuration con = new Configuration(this);
            configuration.baseRestUrl = hostName;
            configuration.locale = lang_code;
            
            // To avoid unwanted GetProperty requests, skipped for the trial version
            if (sharedpreferences.getBoolean("serverReachability", false) && !trialVersion.equals("1")) {
                state.setBackgroundDrawable(getResources().getDrawable(R.drawable.online));
                
                // Call for Force update
                SystemFacade systemFacade = new SystemFacade();
                String enableUpdateVersion = "0";
                ErrorObj errorObj = systemFacade.GetProperty("enable_application_update");
                // The value counts only for a success status with valid JSON; otherwise
                // enableUpdateVersion stays 0 and only the resync check runs.
                if (errorObj.status.equalsIgnoreCase("success") && errorObj.validJson == true){
                	
                   	  String aStr = errorObj.resultString;
                      // Drops the first and last characters, so a quoted JSON string such as "1"
                      // becomes 1.
                      enableUpdateVersion =aStr.substring(1, aStr.length() - 1);
                   
                }
                
                if (enableUpdateVersion.equals("1")) {
                    // Asks the server at the bare host address for the newest version and its
                    // download location, read from the latestVersion and appURI fields.
                    ErrorObj errorObj1 = SystemFacade.getLatestAndroidVersion(serverIP);
                    JSONObject json = new JSONObject(errorObj1.resultString);
                    uri = json.optString("appURI");
                    String latestVersion = json.optString("latestVersion");
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    String version = pInfo.versionName;
                    // A per-device property can force the update even when the installed version
                    // is current.
                    ErrorObj errObj = systemFacade.GetPropertyByPOST("name", "force_android_application_version_"+ ip);
                    // The first and last characters of latestVersion are dropped and both versions
                    // are parsed as decimals. An inner value of 2.5 against an installed
                    // versionName of 2.4 gives 2.5 > 2.4 and starts the download. The
                    // forced-version flag is stripped the same way, and a value of 1 also triggers
                    // the download.
                    if (Double.parseDouble(latestVersion.substring(1, latestVersion.length() - 1)) > Double.parseDouble(version)
                            || (errObj.resultString.substring(1, errObj.resultString.length() - 1).equals("1"))) {
                        /* Get the latest available version of Android app in local directory */
                        
                        mHandler = new Handler();
                        // The download runs off the UI thread; the Handler created just above on
                        // the main thread posts showUpdate back, so the dialog is built on the UI
                        // thread. A failed download is only logged and no dialog appears.
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    Log.i("LoginActivity", "Checking for update...");
                                    NetworkManager.downloadFile(uri, "IQDroid.apk");
                                    mHandler.post(showUpdate);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                    } else {
                        // When no update is needed, the forced-resync check still runs.
                        checkForceUpdate();
                    }
                    
                } else {
                    checkForceUpdate();
                }
            } else {
                // When offline or in trial mode, the offline indicator is shown and no server
                // calls are made.
                state.setBackgroundDrawable(getResources().getDrawable(R.drawable.offline));
            }
            
            // The currency code from SystemService decides the icon; only INR switches to the
            // rupee image.
            con.SetCurrencyCode(systemService.getCurrencyCode());
            if (con.GetCurrencyCode().equals("INR")) {
                currencyButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.order_rupee_disable));
            }
            List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
            if (TABLE != null) {
                String theQuery = "SELECT * FROM " + TABLE;
                dataset = dbManager.rawQuery(theQuery, null);
                // Each user row becomes a map whose flag, txt and arrow keys bind to the row views
                // through the from/to arrays below; txt holds the name that the click handler
                // reads back.
                while (dataset.moveToNext()) {
                    userName = dataset.getString(dataset.getColumnIndex("User_name"));
                    HashMap<String, String> hm = new HashMap<String, String>();
                    hm.put("txt", userName);
                    hm.put("flag", Integer.toString(R.drawable.user2));
                    hm.put("arrow", Integer.toString(R.drawable.arrow));
                    aList.add(hm);
                }
                dataset.close();
                String Query1 = "SELECT mobilePassword FROM OrdermanConfiguration";
                dataset = dbManager.rawQuery(Query1, null);
                // The last row of OrdermanConfiguration wins; with no rows the property stays null
                // and no password prompt appears.
                while (dataset.moveToNext()) {
                    mobilePasswordProperty = dataset.getString(dataset.getColumnIndex("mobilePassword"));
                }
                dataset.close();
                String[] from = { "flag", "txt", "arrow" };
                int[] to = { R.id.flag, R.id.txt, R.id.arrow };
                SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), aList, R.layout.listview_layout, from, to);
                listView.setAdapter(adapter);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            // Errors are written to a file only when the debug property is on.
            if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
                StringUtils.appendErrorToFile(e);
            }
        } finally {
            // Runs on every path, so the cursor and database are closed even when setup fails
            // partway.
            dbManager.closeCursor(dataset);
            dbManager.closeDb();
        }
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Looks up the tapped user's mobile password and marks them as the current user in the
            // application, then either asks for the password or logs straight in.
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Cursor dataset = null;
                try {
                    
                    dbManager.openDb();
                    // Clearing the admin flag makes a later OK press skip the admin PIN path.
                    adminClicked = false;
                    userName = ((HashMap<String, String>) listView.getItemAtPosition(position)).get("txt");
                    
                    String theQuery3 = "SELECT * FROM " + TABLE + " WHERE User_name=?";
                    // Parameterised by user name; if several rows share the name, the last row's
                    // password is used.
                    dataset = dbManager.rawQuery(theQuery3, new String[] { userName });
                    while (dataset.moveToNext()) {
                        mobilePassword = dataset.getString(dataset.getColumnIndex("Mobile_password"));
                    }
                    
                    IQDroidApplication app = (IQDroidApplication) getApplicationContext();
                    app.setCurrentUser(userName);
                    
                    // The prompt appears only when the switch is on, ignoring case, and the user
                    // has a non-empty password; otherwise login proceeds without one.
                    if ("on".equalsIgnoreCase(mobilePasswordProperty) && mobilePassword != null && !mobilePassword.equals("")) {
                        showPasswordInputBox();
                    } else {
                        // The server is told about the login only when it was reachable and this
                        // is not a trial; offline logins go straight to the tables.
                        if (sharedpreferences.getBoolean("serverReachability", false) && !trialVersion.equals("1")) {
                            // log in the user itself
                            OrderFacade.Login(userName);
                        }
                        configuration = null;
                        // Finishing before starting the next screen removes login from the back
                        // stack, so Back there does not return here.
                        finish();
                        Intent intent = new Intent(LoginActivity.this, TableLayoutsActivity.class);
                        intent.putExtra("hostName", hostName);
                        intent.putExtra("langCode", lang_code);
                        intent.putExtra("user", userName);
                        intent.putExtra("moveParty", moveParty);
                        intent.putExtra("tableLayout", tableLayoutPosition);
                        startActivity(intent);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
                        StringUtils.appendErrorToFile(e);
                    }
                } finally {
                    dbManager.closeCursor(dataset);
                    dbManager.closeDb();
                }
            }
        });
        
        admin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Cursor dataset = null;
                try {
                    dbManager.openDb();
                    // The admin password is the value column of the configuration_properties row
                    // named password; the last matching row wins.
                    String theQuery3 = "SELECT * FROM configuration_properties WHERE name='password'";
                    dataset = dbManager.rawQuery(theQuery3, null);
                    while (dataset.moveToNext()) {
                        adminPassword = dataset.getString(dataset.getColumnIndex("value"));
                    }
                    adminClicked = true;
                    
                    // The PIN field is shown only for a non-empty password. With an empty one the
                    // field stays hidden, and OK compares the blank field against it and goes
                    // straight to the admin screen.
                    if (adminPassword != null && !adminPassword.isEmpty()) {
                        pin.setVisibility(View.VISIBLE);
                        pin_no.setTextColor(Color.WHITE);
                        pin_no.setVisibility(View.VISIBLE);
                        pin_no.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.toggleSoftInput(0, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                    // OK is enabled in both cases so the admin check can run.
                    ok.setEnabled(true);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    dbManager.closeCursor(dataset);
                    dbManager.closeDb();
                }
            }
        });
        
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (adminClicked) {
                        adminClicked = false;
                        // On a match the field is cleared and hidden before AdminActivity opens.
                        // On a mismatch the flag is set again, so the user can retry without
                        // pressing admin.
                        if (adminPassword.equals(pin_no.getText().toString())) {
                            pin_no.setText("");
                            pin.setVisibility(View.INVISIBLE);
                            pin_no.setVisibility(View.INVISIBLE);
                            finish();
                            
                            Intent intent = new Intent(LoginActivity.this, AdminActivity.class);
                            intent.putExtra("hostName", hostName);
                            intent.putExtra("langCode", lang_code);
                            intent.putExtra("tableLayout", tableLayoutPosition);
                            startActivity(intent);
                        } else {
                            pin_no.setText("");
                            adminClicked = true;
                            new AlertDialog.Builder(v.getContext())
                                    .setTitle(R.string.error_txt)
                                    .setMessage(R.string.login_failed)
                                    .setPositiveButton(android.R.string.ok,
                                            null).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
                        StringUtils.appendErrorToFile(e);
                    }
                }
            }
        });
        
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel ends the whole process rather than just this activity.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        });
    }
    
    /**
     * Shows the same menu as the options menu and routes the choice through onOptionsItemSelected,
     * so both entry points behave alike.
     */
    public void showPopupMenu(View v) {
        PopupMenu popup=new PopupMenu(this, v);
        MenuInflater inflater =popup.getMenuInflater();
        inflater.inflate(R.menu.activity_main, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
               onOptionsItemSelected(item);
               return true;
            }
         });
        popup.show();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Settings closes the login screen and opens UpdateSettings, passing the table layout
            // position on.
            case R.id.menu_settings:
                finish();
                Intent intent = new Intent(this, UpdateSettings.class);
                intent.putExtra("tableLayout", tableLayoutPosition);
                startActivity(intent);
                return true;
            case R.id.battery_percentage:
                getBatteryPercentage();
                return true;
            case R.id.about:
                showAboutDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Builds version text from the installed package. The message view exists only after show, so
     * it is looked up and centred afterwards; any failure is only logged.
     */
    private void showAboutDialog() {
        PackageInfo pInfo;
        
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            int verCode = pInfo.versionCode;
            
            String versionString = "Version : " + version + "\nVersion code : " + verCode;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            builder.setTitle("About");
            builder.setMessage(versionString);
            builder.setCancelable(false);
            builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            
            // Creating dialog box
            AlertDialog dialog = builder.show();
            TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
            messageText.setGravity(Gravity.CENTER);
            messageText.setTextColor(Color.BLACK);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Changes the resources configuration in place, so strings loaded afterwards in this process
     * use the given language.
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
     * Streams the package over HTTP into the external storage root in 1024-byte chunks and then
     * hands it to installApk. Errors are printed, and the connection and streams are closed in
     * finally.
     */
    private void downloadapk() {
        /*
         * Declare in the Android manifest WRITE_EXTERNAL_STORAGE and
         * INTERNET permissions
         */
        URL url;
        HttpURLConnection urlConnection = null;
        FileOutputStream fileOutput = null;
        InputStream inputStream = null;
        try {
            url = new URL("http://203.0.113.10:8080/iqos/OrderManager/IQDroid.apk");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(true);
            urlConnection.connect();
            String PATH = "IQDroid.apk";
            File sdcard = Environment.getExternalStorageDirectory();
            File file = new File(sdcard, PATH);
            fileOutput = new FileOutputStream(file);
            inputStream = urlConnection.getInputStream();
            byte[] buffer = new byte[1024];
            int bufferLength = 0; // used to store a temporary size of the
                                  // buffer
            while ((bufferLength = inputStream.read(buffer)) > 0) {
                fileOutput.write(buffer, 0, bufferLength);
            }
            installApk();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (urlConnection != null)
                    urlConnection.disconnect();
                if (fileOutput != null)
                    fileOutput.close();
                if (inputStream != null)
                    inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Returns true only when the archive parses, carries at least one signature, has this app's
     * package name, and its signature array equals the installed app's element by element; any
     * exception yields false.
     */
    private boolean isSignedLikeThisApp(String apkPath) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return java.util.Arrays.equals(own.signatures, archive.signatures);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * The downloaded file is offered to the system installer only after the signature check; a
     * mismatch is logged and nothing is launched.
     */
    private void installApk() {
        if (!isSignedLikeThisApp("/sdcard/IQDroid.apk")) {
            Log.i("LoginActivity", "Downloaded package does not match the installed application");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File f1 = new File("/sdcard/IQDroid.apk");
        Uri uri = Uri.fromFile(f1);
        // The package-archive MIME type routes the VIEW intent to the package installer.
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(intent);
    }
    
    /**
     * Reads the versionName of the package file in external storage. Setting the source paths lets
     * loadLabel resolve resources from the archive.
     */
    public String getVersion() {
        Environment.getExternalStorageDirectory();
        String APKFilePath = "/sdcard/IQDroid.apk";
        PackageManager pm = getPackageManager();
        PackageInfo pi = pm.getPackageArchiveInfo(APKFilePath, 0);
        
        // point the archive info at the file so its label can be loaded
        pi.applicationInfo.sourceDir = APKFilePath;
        pi.applicationInfo.publicSourceDir = APKFilePath;
        
        String appName = (String) pi.applicationInfo.loadLabel(pm);
        String version = pi.versionName;
        return version;
    }
    
    /**
     * Asks whether to resync. Yes, when online and not a trial, clears the per-device sync flag on
     * the server, deletes the local Orderman database and restarts the launch activity with
     * CLEAR_TOP and NEW_TASK. No just closes the dialog.
     */
    public void showAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        
        alertDialog.setTitle(R.string.info);
        alertDialog.setMessage(R.string.force_update);
        
        alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (sharedpreferences.getBoolean("serverReachability", false) && !trialVersion.equals("1")) {
                    SystemFacade systemFacade = new SystemFacade();
                    // The flag is reset before the database is deleted, so checkForceUpdate on the
                    // next start reads 0 and does not prompt again.
                    systemFacade.SetPropertyByPOST("force_android_sync_records_" + ip, "0");
                    deleteDatabase("Orderman");
                    Context context = getApplicationContext();
                    PackageManager pm = context.getPackageManager();
                    Intent i = pm.getLaunchIntentForPackage(context.getPackageName());
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            }
        });
        
        alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }
    
    /**
     * Reads the per-device force_android_sync_records_ property. After its first and last
     * characters are dropped, only the value 1 opens the resync dialog. Any failure is logged and
     * ignored.
     */
    public void checkForceUpdate() {
        // Check from server if force sync records = "1" , then show alert
        try {
        	 SystemFacade systemFacade = new SystemFacade();
            ErrorObj errObj = systemFacade.GetPropertyByPOST("name", "force_android_sync_records_" + ip);
            if (errObj.status.equalsIgnoreCase("success") && errObj.validJson== true){
          	  String aStr = errObj.resultString;
                String value =aStr.substring(1, aStr.length() - 1);
                if (value.equals("1")) {
                    showAlert();
                }
		   }  
        } catch (Exception e) {
            Log.i("LoginActivity", "checkForceUpdate() - " + e.toString());
        }
    }
    
    /**
     * Posted through mHandler after the download finishes. OK clears the per-device forced-version
     * flag on the server, then launches the installer only if the file passes the signature check.
     * Remind later falls back to the resync check.
     */
    private final Runnable showUpdate = new Runnable() {
        public void run() {
            new AlertDialog.Builder(LoginActivity.this).setTitle(R.string.update_available)
                    .setMessage(R.string.update_version)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            {
                                SystemFacade systemFacade = new SystemFacade();
                                systemFacade.SetPropertyByPOST("force_android_application_version_" + ip,
                                        "0");
                                if (!isSignedLikeThisApp("/sdcard/IQDroid.apk")) {
                                    Log.i("LoginActivity", "Downloaded package does not match the installed application");
                                    return;
                                }
                                Intent promptInstall = new Intent(Intent.ACTION_VIEW);
                                Uri uri = Uri.fromFile(new File("/sdcard/IQDroid.apk"));
                                promptInstall.setDataAndType(uri,
                                        "application/vnd.android.package-archive");
                                startActivity(promptInstall);
                            }
                        }
                    })
                    .setNegativeButton(R.string.remind_later, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            /* Go for checkForceUpdate instead */
                            checkForceUpdate();
                        }
                    }).show();
        }
    };
    
    /**
     * Shows a dialog asking for the selected user's mobile password. A match logs the user in on
     * the server, without the reachability and trial checks of the no-password path, and opens
     * TableLayoutsActivity. A mismatch shows the error text and clears the input.
     */
    public void showPasswordInputBox() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(0, InputMethodManager.SHOW_IMPLICIT);
        }
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.password_input_popup);
        dialog.setCancelable(true);
        Button ok = (Button) dialog.findViewById(R.id.ok);
        Button cancel = (Button) dialog.findViewById(R.id.cancel);
        final EditText input = (EditText) dialog.findViewById(R.id.pin_no);
        final TextView error = (TextView) dialog.findViewById(R.id.error);
        
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (input.getText().toString().equals(mobilePassword)) {
                    dialog.dismiss();
                    
                    IQDroidApplication app = (IQDroidApplication) getApplicationContext();
                    app.setCurrentUser(userName);
                    
                    // log in the user itself
                    OrderFacade.Login(userName);
                    configuration = null;
                    finish();
                    
                    Intent intent = new Intent(LoginActivity.this, TableLayoutsActivity.class);
                    intent.putExtra("hostName", hostName);
                    intent.putExtra("langCode", lang_code);
                    intent.putExtra("user", userName);
                    intent.putExtra("moveParty", moveParty);
                    intent.putExtra("tableLayout", tableLayoutPosition);
                    startActivity(intent);
                    
                } else {
                    error.setVisibility(TextView.VISIBLE);
                    input.setText("");
                }
            }
        });
        
        dialog.show();
        // The cancel listener is attached after show; it only dismisses the dialog, leaving the
        // user on the list.
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
}
