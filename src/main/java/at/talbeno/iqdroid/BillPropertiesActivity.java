/*
 * Collects how a table's order should be billed, shows the amount due and then bills it through
 * the server, or through the local database when the stored trialVersion flag is "1". onCreate
 * reads the table and user from the intent extras and wires the payment spinner, the VAT, A4 and
 * copy boxes, the discount and tip fields and the customer picker. It then starts a load task that
 * fills order and _partialOrder; when _partialOrder is set, it is the part being billed and the
 * total is taken from it. OK and BON both start the bill task, which on a worker thread saves or
 * re-stores the order, builds a BillProperties from the screen state and sends or stores it. After
 * a successful bill, postCreateBill on the UI thread either returns to BillActivity when both
 * orders still have positions, or marks the table LEAVING and opens the table layouts.
 */
package at.talbeno.iqdroid;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import at.talbeno.db.DatabaseManager;
import at.talbeno.dto.BillHq;
import at.talbeno.dto.BillProperties;
import at.talbeno.dto.BillSettlement;
import at.talbeno.dto.Configuration;
import at.talbeno.dto.Customer;
import at.talbeno.dto.Order;
import at.talbeno.dto.OrderPosition;
import at.talbeno.facades.BillFacade;
import at.talbeno.facades.CustomerFacade;
import at.talbeno.facades.OrderFacade;
import at.talbeno.facades.PrintFacade;
import at.talbeno.facades.SystemFacade;
import at.talbeno.facades.TableFacade;
import at.talbeno.facades.TrialVersionFacade;
import at.talbeno.services.SystemService;
import at.talbeno.util.BaseTask;
import at.talbeno.util.Constants;
import at.talbeno.util.DeviceDetails;
import at.talbeno.util.ErrorObj;
import at.talbeno.util.MapperFactory;
import at.talbeno.util.StringUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Screen state lives in package-visible fields that the listeners, the two text watchers and the
 * BackgroundTask all read and write; the orders are filled only once the load task started in
 * onCreate has run, so code reading order before that sees null.
 */
public class BillPropertiesActivity extends Activity {

    Spinner payment_mode;
    TextView tableName, total;
    Button cancel, BON, ok, cancelOrderTotal, addCustomer, deleteStore, billDetails, immidiateBill;
    /**
     * Holds the bill defaults and flags read in onCreate (VAT default, copy enabled and default,
     * forced VAT receipt, direct order-slip print) and the currency code used for the first total.
     */
    Configuration con;
    CheckBox cbVat, cbA4, cbCopy;
    SimpleAdapter adapter, adapter2;
    List<Order> orderList;
    /**
     * The order for the table as loaded by the load task; SaveOrder, StoreOrder and
     * trialVersionStoreOrder replace it with the stored or re-created copy, and cancel and
     * postCreateBill read its table and party.
     */
    Order order;
    int party, tableLayoutPosition;
    String userName, tableNameStr, tableId, hostName, langCode, tableStatus;
    String country, currencyCode;
    TextView customerNameText;
    Customer customer;
    /**
     * Guards against a second OK tap while a bill is running; it is cleared only when the server
     * is not reachable before the task starts, so after a started bill nothing in this class
     * resets it.
     */
    Boolean okClicked = false;
    /**
     * Same guard for BON, cleared only when the discount check passes but the server is not
     * reachable; an out-of-range discount never sets it, so BON can be tapped again.
     */
    Boolean bonClicked = false;
    /**
     * Set on the first cancel tap and never cleared, so later taps do nothing.
     */
    Boolean cancelClicked = false;
    private OrderFacade _orderFacade;
    SystemFacade systemFacade;
    SharedPreferences sharedpreferences;
    /**
     * Read from shared preferences in onCreate with an empty default; only the exact value "1"
     * selects the local trial paths in OK, createBill and the choice of bill date.
     */
    String trialVersion = "0";
    private SystemService systemService;

    private DatabaseManager dbManager;
    private Order _orderAggregate;
    private Order _partialOrderAggregate;
    ErrorObj errorObj;
    PopupWindow pwindo;
    private Sensor sensor;

    private PrintFacade printFacade;
    List<HashMap<String, String>> aList = new CopyOnWriteArrayList<HashMap<String, String>>(); // ensures thread-safety of lists within multiple accesses
    List<HashMap<String, String>> cancelList = new ArrayList<HashMap<String, String>>();
    /**
     * Set to true only by BON before it starts the bill task; createBill then sets printSlip,
     * which otherwise keeps its default.
     */
    Boolean print = false;
    ListView listView, cancelListview;

    /**
     * When non-null this is the part of the table's order that is billed: editTotalSum and the
     * first total use it, StoreOrder and trialVersionStoreOrder return it for the bill, and cancel
     * goes back to BillActivity instead of OrderPage.
     */
    public Order _partialOrder = null;
    /**
     * Task codes passed to BackgroundTask to choose between the bill and the order load in
     * doInBackground and onPostExecute.
     */
    private final int TASK_BILL = 1;
    private final int TASK_LOAD_ORDER = 2;
    private EditText editTextDiscount;
    /**
     * Discount percent used for the shown total and sent as discountPercent. The watcher resets an
     * out-of-range value to 0, but BON parses the field again and leaves its own value in place
     * when it shows the range alert.
     */
    private double discount_per = 0;
    private EditText editTextTip;
    /**
     * Absolute amount added to the total and sent as service; createBill parses the field again
     * before use.
     */
    private double tip = 0;
    /**
     * Local store used on the trial paths to read back saved orders and to create bills.
     */
    private TrialVersionFacade tvf;

    /**
     * A field without a digit (empty, or only a point or sign) counts as 0. A value outside 0 to
     * 100 shows a toast and is treated as 0 for the total, but the text stays as typed.
     */
    private final TextWatcher textWatcherDiscount = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            String strDisPer = s.toString().trim();
            if(!strDisPer.matches(".*\\d.*")) {
                strDisPer = "0";
            }

            // For example "15" gives a 15% discount, "-" or "." has no digit and gives 0, while
            // "-5" parses to -5 and is caught by the range check below.
            discount_per = Double.parseDouble(strDisPer.toString());

            if(discount_per < 0 || discount_per > 100) {
                Toast.makeText(BillPropertiesActivity.this, R.string.invalid_discount_per, Toast.LENGTH_SHORT).show();
                discount_per = 0;
            }
            // Redraws the total at once with the current tip; it reads order or _partialOrder,
            // which the load task fills.
            editTotalSum();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * A field without a digit (empty, or only a point or sign) counts as 0. There is no range
     * check on the tip.
     */
    private final TextWatcher textWatcherTip = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            String strTip = s.toString().trim();
            if(!strTip.matches(".*\\d.*")) {
                strTip = "0";
            }

            // For example "2.50" gives a tip of 2.5, added unchanged to the total; a negative
            // value passes through and lowers it.
            tip = Double.parseDouble(strTip.toString());
            editTotalSum();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void onBackPressed() {
        // The back key is swallowed, so the screen is left only through cancel or a successful
        // bill.
        return;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before the content view is set, which is why this runs
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,

                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.bill_props);

        systemService = SystemService.getInstance(this);
        dbManager = DatabaseManager.getInstance(this);
        tvf = new TrialVersionFacade(this);
        printFacade = new PrintFacade(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        payment_mode = (Spinner) findViewById(R.id.mode);
        tableName = (TextView) findViewById(R.id.table_name);
        total = (TextView) findViewById(R.id.total);

        cancel = (Button) findViewById(R.id.cancel);
        ok = (Button) findViewById(R.id.ok);
        deleteStore = (Button) findViewById(R.id.delete_store);
        BON = (Button) findViewById(R.id.bon);

        addCustomer = (Button) findViewById(R.id.store_name);

        cbVat = (CheckBox) findViewById(R.id.cbVat);
        cbA4 = (CheckBox) findViewById(R.id.cbA4);
        cbCopy = (CheckBox) findViewById(R.id.cbCopy);

        customerNameText = (TextView) findViewById(R.id.textView2);

        // An id of -1 marks that no customer is chosen; deleteStore returns to this state.
        customer = new Customer();
        customer.id = -1L;

        editTextDiscount = (EditText) findViewById(R.id.editTextDiscount);
        editTextTip = (EditText) findViewById(R.id.editTextTip);

        editTextDiscount.addTextChangedListener(textWatcherDiscount);
        editTextTip.addTextChangedListener(textWatcherTip);

        systemFacade = new SystemFacade();
        String sharedPref = "sharedPref";
        sharedpreferences = getSharedPreferences(sharedPref, Context.MODE_PRIVATE);

        trialVersion = sharedpreferences.getString("trialVersion", "");

        try {

            // Every extra is read through getExtras(); an intent without extras throws here, and
            // the catch below then skips the rest of this block, including the load task, so no
            // total is shown.
            Intent intent = getIntent();
            tableStatus = intent.getExtras().getString("tableStatus");
            userName = intent.getExtras().getString("user");
            tableNameStr = intent.getExtras().getString("tableName");
            tableId = intent.getExtras().getString("tableId");
            // getInt gives 0 when an int extra is missing.
            party = intent.getExtras().getInt("party");
            hostName = intent.getExtras().getString("hostName");
            langCode = intent.getExtras().getString("langCode");
            tableLayoutPosition = intent.getExtras().getInt("tableLayout");


            con = new Configuration(this);

            // The first total reads the currency from con, while editTotalSum reads it straight
            // from systemService; both start from the same value here.
            con.SetCurrencyCode(systemService.getCurrencyCode());

            CustomerFacade customerFacade = new CustomerFacade();
            customerFacade.GetCustomer();

            // The position of each entry in this array matters: createBill maps positions 1 to 3
            // to card, debit and credit-unpaid settlement and every other position to cash.
            String[] paymentModes = getResources().getStringArray(R.array.mode);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_new, R.id.textViewSpinnerNew1, paymentModes);
            adapter.setDropDownViewResource(R.layout.spinner_new);
            payment_mode.setAdapter(adapter);
            tableName.setText(String.valueOf(tableNameStr));

            if (con.GetVATBillDefault()) {
                cbVat.setChecked(true);
            }

            // These run in this order, so a copy box disabled by configuration can still start
            // checked by the copy default and then be sent as printCopy.
            if (!con.GetCopyBillEnabled()) {
                cbCopy.setEnabled(false);
            }

            if (con.GetCopyBillDefault()) {
                cbCopy.setChecked(true);
            }

            // Loads the orders on a worker thread; the total appears only in onPostExecute, and
            // the discount and tip watchers need the order set before they can redraw it.
            new BackgroundTask(TASK_LOAD_ORDER, BillPropertiesActivity.this, null, getString(R.string.loading), false).execute();
        } catch (Exception e2) {
            e2.printStackTrace();

            if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
                StringUtils.appendErrorToFile(e2);
            }
        }

        BON.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // BON re-parses the discount with the same no-digit rule as the watcher, but
                    // shows a blocking alert instead of a toast and does not start the bill while
                    // the value is outside 0 to 100.
                    if (!bonClicked) {

                        String strDisPer = editTextDiscount.getText().toString().trim();
                        if(!strDisPer.matches(".*\\d.*")) {
                            strDisPer = "0";
                        }

                        discount_per = Double.parseDouble(strDisPer.toString());
                        if(discount_per < 0 || discount_per > 100) {
                            DeviceDetails.showAlert(BillPropertiesActivity.this, String.format(getString(R.string.invalid_discount_per)));
                        } else {
                        	bonClicked = true;
                            BON.setEnabled(false);
                            // Unlike OK, BON does not go ahead in trial mode: it needs the
                            // serverReachability preference, which counts as false when absent.
                            if (sharedpreferences.getBoolean("serverReachability", false)) {
                                print = true;
                                new BackgroundTask(TASK_BILL, BillPropertiesActivity.this, null, getString(R.string.signing_bill), false).execute();
                            } else {
                                bonClicked = false;
                                Resources res = getResources();
                                DeviceDetails.showAlert(BillPropertiesActivity.this, String.format(res.getString(R.string.SERVER_NOT_REACHABLE)));
                                BON.setEnabled(true);
                            }
                        }
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();

                    if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
                        StringUtils.appendErrorToFile(e2);
                    }
                }
            }
        });

        // With a forced VAT receipt the VAT box is checked and hidden and OK is disabled, so BON
        // is the only way to bill from this screen.
        if (con.GetForceVatReceipt()) {
            cbVat.setChecked(true);
            cbVat.setVisibility(View.GONE);
            ok.setEnabled(false);
        }

        // Cancel leaves to BillActivity with the order's table name and the intent's party when a
        // partial order is billed, otherwise to OrderPage with the order's party; both read
        // order.table, so an exception before the order is loaded ends in the catch with
        // cancelClicked left set.
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {

                    if (cancelClicked) {

                    } else {
                        cancelClicked = true;

                        if (_partialOrder != null) {
                            // finish runs before the next screen starts; with
                            // FLAG_ACTIVITY_CLEAR_TOP an existing instance of the target is
                            // brought forward and the activities above it are cleared.
                            finish();
                            Intent intent = new Intent(BillPropertiesActivity.this, BillActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // The user passed on comes from the application, not from the intent's
                            // user.
                            intent.putExtra("user", ((IQDroidApplication) getApplicationContext()).getCurrentUser());
                            intent.putExtra("tableStatus", tableStatus);
                            intent.putExtra("party", party);
                            intent.putExtra("tableName", order.table.name);
                            intent.putExtra("tableId", String.valueOf(order.table.id));
                            intent.putExtra("hostName", hostName);
                            intent.putExtra("langCode", langCode);
                            startActivity(intent);
                        } else {
                            finish();

                            Intent intent = new Intent(BillPropertiesActivity.this, OrderPage.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("user", ((IQDroidApplication) getApplicationContext()).getCurrentUser());
                            intent.putExtra("hostName", hostName);
                            intent.putExtra("totalParty", order.party);
                            intent.putExtra("tableLayout", tableLayoutPosition);
                            intent.putExtra("tableId", String.valueOf(order.table.id));
                            intent.putExtra("tableStatus", tableStatus);
                            intent.putExtra("langCode", langCode);
                            startActivity(intent);
                        }
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();

                    if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
                        StringUtils.appendErrorToFile(e2);
                    }
                }
            }
        });

        // Opens a full-screen popup listing every row of the local Customer table; tapping a name
        // shows it, loads that customer through systemService and closes the popup.
        addCustomer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Cursor cursor = null;
                // The database is opened before the try, so the finally block closes the cursor
                // and the database whether the list builds or fails.
                dbManager.openDb();
                try {
                    List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
                    LayoutInflater inflater = (LayoutInflater) BillPropertiesActivity.this
                            .getSystemService(LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.customer_page, (ViewGroup) findViewById(R.id.cust_popup));

                    DeviceDetails deviceDetails = new DeviceDetails(BillPropertiesActivity.this);

                    // The focusable popup takes the whole screen, so taps reach only its rows and
                    // its cancel button.
                    final PopupWindow pwindo = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                    pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);

                    TableLayout t = (TableLayout) layout.findViewById(R.id.main_table);
                    t.removeAllViewsInLayout();

                    Button ok = (Button) layout.findViewById(R.id.ok);
                    Button cancel = (Button) layout.findViewById(R.id.cancel);

                    // The popup's OK stays disabled; a customer is picked by tapping its name.
                    ok.setEnabled(false);

                    cursor = dbManager.query("Customer", new String[] {
                            "name1", "name2", "company", "address", "postalcode", "city", "country", "id"
                    }, null, null, null, null, null);

                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {

                        String name1 = cursor.getString(cursor.getColumnIndex("name1"));
                        String name2 = cursor.getString(cursor.getColumnIndex("name2"));
                        String company = cursor.getString(cursor.getColumnIndex("company"));
                        String address = cursor.getString(cursor.getColumnIndex("address"));
                        String postalcode = cursor.getString(cursor.getColumnIndex("postalcode"));
                        String city = cursor.getString(cursor.getColumnIndex("city"));
                        String country = cursor.getString(cursor.getColumnIndex("country"));
                        String id = cursor.getString(cursor.getColumnIndex("id"));

                        // The display name joins company, name1 and name2: company "K", name1 "A"
                        // and name2 "B" give "K, A B", and only name1 "A" gives "A " before
                        // trimming. Null columns are skipped.
                        String customerName = "";
                        if (company != null) {
                            customerName += company;
                        }
                        if (name1 != null) {
                            if (customerName != null && !customerName.isEmpty()) {
                                customerName = customerName + ", ";
                            }
                            customerName += name1 + " ";
                        }
                        if (name2 != null) {
                            customerName += name2;
                        }

                        TableRow tables = new TableRow(BillPropertiesActivity.this);
                        tables.setId(10);

                        tables.setLayoutParams(new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        tables.setGravity(Gravity.CENTER);

                        TextView custName = new TextView(BillPropertiesActivity.this);
                        // The customer id is carried in the view id; a null or non-numeric id
                        // throws into the catch below, and the rows built so far stay in the
                        // popup.
                        custName.setId(Integer.parseInt(id));

                        if (deviceDetails.getScreenSize().equalsIgnoreCase(
                                "Large screen")) {
                            custName.setTextSize(22);
                        }
                        custName.setPadding(20, 20, 0, 0);
                        custName.setText(customerName.trim());
                        custName.setTextColor(Color.WHITE);
                        custName.setTypeface(null, Typeface.BOLD);
                        // The tag keeps the untrimmed name, and that is the text the screen shows
                        // after a pick.
                        custName.setTag(customerName);

                        custName.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String tag = (String) v.getTag();
                                customerNameText.setText(tag);
                                // Replaces the customer object as a whole, so the -1 marker set in
                                // onCreate or by deleteStore is overwritten by whatever
                                // systemService returns for this id.
                                customer = systemService.setCustomer(String.valueOf(v.getId()));
                                pwindo.dismiss();
                            }
                        });

                        tables.addView(custName);
                        t.addView(tables, new TableLayout.LayoutParams(
                                TableLayout.LayoutParams.MATCH_PARENT,
                                TableLayout.LayoutParams.MATCH_PARENT));

                        cursor.moveToNext();

                    }

                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pwindo.dismiss();
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    if (systemService.getDebugProperty().trim()
                            .equalsIgnoreCase("on")) {
                        StringUtils.appendErrorToFile(e);
                    }
                } finally {
                    dbManager.closeCursor(cursor);
                    dbManager.closeDb();
                }
            }
        });

        deleteStore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Only the id is reset; the other fields of the picked customer stay in the
                // object, which is still passed as the bill's customer.
                customer.id = -1L;
                customerNameText.setText("");

            }
        });

        // OK goes ahead in trial mode or while the server is reachable. Otherwise it shows the
        // server-not-reachable alert and re-enables itself. OK never sets print, so printSlip
        // stays at its default unless BON set it earlier.
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {

                    if (!okClicked) {
                        okClicked = true;

                        ok.setEnabled(false);
                        // In trial mode the bill task starts without the reachability check.
                        if (trialVersion.equals("1") || sharedpreferences.getBoolean("serverReachability", false)) {
                            new BackgroundTask(TASK_BILL, BillPropertiesActivity.this, null, getString(R.string.signing_bill), false).execute();

                        } else {
                            // The flag is cleared and OK enabled again so the user can retry; the
                            // inner check always holds here, since trial mode never reaches this
                            // branch.
                            okClicked = false;
                            Resources res = getResources();
                            if (!trialVersion.equals("1")) {

                                DeviceDetails.showAlert(BillPropertiesActivity.this, String.format(res.getString(R.string.SERVER_NOT_REACHABLE)));
                                ok.setEnabled(true);
                            }
                        }
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();

                    if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
                        StringUtils.appendErrorToFile(e2);
                    }
                }
            }
        });
    }

    /**
     * Sends the order to the server and returns the copy to bill. An order with an id above 0 is
     * updated with the server time; any other order is created with discount, tip and voucher
     * zeroed, not concluded, this screen's user and a party one above the table's highest, and
     * order is replaced by the server's reply. It returns null only after an alert when the create
     * is refused; parse errors and other exceptions are logged and the current order is returned.
     * createBill calls it only for ids of 0 or below, so from there the create branch runs.
     */
    public Order SaveOrder() {
        try {
            _orderFacade = new OrderFacade();

            ErrorObj errObj = systemFacade.GetServertime();
            // The server time arrives as a millisecond count in resultString; a value that is not
            // a number throws into the outer catch, which returns order unchanged.
            Date serverTime = new Date(Long.parseLong(errObj.resultString));

            if (order.id > 0) {
                order.SetTime(serverTime);
                try {
                    _orderFacade.Update(order, DeviceDetails.getIPAddress());
                } catch (JsonParseException e) {
                    if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
                        StringUtils.appendErrorToFile(e);
                    }
                } catch (JsonMappingException e) {
                    if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
                        StringUtils.appendErrorToFile(e);
                    }
                } catch (IOException e) {
                    e.printStackTrace();

                    if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
                        StringUtils.appendErrorToFile(e);
                    }
                }
            } else {
                order.concluded = false;
                order.discount = 0.0;
                order.tip = 0.0;
                order.voucher = 0.0;

                try {

                    TableFacade tableFacade = new TableFacade();
                    // For example a highest party of 3 gives this order party 4; if the reply
                    // cannot be read, party keeps its previous value.
                    ErrorObj errorObj = tableFacade.GetMaxParty(order.table.id);

                    int maxParty = MapperFactory.mapper.readValue(errorObj.resultString, int.class);
                    maxParty = MapperFactory.mapper.readValue(errorObj.resultString, int.class);
                    order.party = maxParty + 1;
                } catch (JsonParseException e) {
                    if (systemService.getDebugProperty().trim()
                            .equalsIgnoreCase("on")) {
                        StringUtils.appendErrorToFile(e);
                    }
                } catch (JsonMappingException e) {
                    if (systemService.getDebugProperty().trim()
                            .equalsIgnoreCase("on")) {
                        StringUtils.appendErrorToFile(e);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (systemService.getDebugProperty().trim()
                            .equalsIgnoreCase("on")) {
                        StringUtils.appendErrorToFile(e);
                    }
                }

                order.user = userName;
                order.SetTime(serverTime);
                ErrorObj errorObj = _orderFacade.Create(order, DeviceDetails.getIPAddress());

                // A reply counts only when its status is success and its body is valid JSON;
                // anything else shows the server's description and returns null.
                if (errorObj.status.equalsIgnoreCase("success")
                        && errorObj.validJson == true) {

                    try {
                        // The reply replaces order and carries the id the server gave it; the slip
                        // print in createBill reads order.id from this copy.
                        order = MapperFactory.mapper.readValue(errorObj.resultString, Order.class);
                    } catch (JsonParseException e) {
                        if (systemService.getDebugProperty().trim()
                                .equalsIgnoreCase("on")) {
                            StringUtils.appendErrorToFile(e);
                        }
                    } catch (JsonMappingException e) {
                        if (systemService.getDebugProperty().trim()
                                .equalsIgnoreCase("on")) {
                            StringUtils.appendErrorToFile(e);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (systemService.getDebugProperty().trim()
                                .equalsIgnoreCase("on")) {
                            StringUtils.appendErrorToFile(e);
                        }
                    }

                } else {
                    DeviceDetails.showAlert(BillPropertiesActivity.this,
                            errorObj.description);
                    return null;
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();

            if (systemService.getDebugProperty().trim()
                    .equalsIgnoreCase("on")) {
                StringUtils.appendErrorToFile(e2);
            }
        }
        return order;
    }

    /**
     * Walks orderList and returns the first order with the given party, or null if none matches.
     */
    public Order GetOrderByParty(int party) {
        Order result = null;
        Iterator<Order> iterator = orderList.iterator();
        while (iterator.hasNext()) {
            result = iterator.next();
            if (party == result.party) {
                return result;
            }
        }
        return null;
    }


    /**
     * Local counterpart of StoreOrder for trial mode, working on the order_head, order_pos and
     * table_names tables. When _partialOrder and order both have positions, both are written again
     * as new local orders and _partialOrder is returned; when order has no positions, its rows are
     * removed, the table is marked LEAVING and _partialOrder is returned. Without a partial order,
     * an order with any position lacking an id is re-saved, the table is marked LEAVING and order
     * is returned. Any exception gives null.
     */
    public Order trialVersionStoreOrder() {
        Order result;

        dbManager.openDb();

        try {
            if (_partialOrder != null && _partialOrder.positions.size() > 0) {

                if (order != null && order.positions.size() > 0) {

                    // Each pass runs the same delete by order id, so all positions go in the first
                    // pass and the later passes delete nothing.
                    for (OrderPosition orderPosition : order.positions) {
                        dbManager.delete("order_pos",
                                "orderId = ?", new String[]{
                                        String.valueOf(order.id)
                                });
                    }

                    dbManager.delete("order_head", "id = ?", new String[]{
                            String.valueOf(order.id)
                    });

                    // After NullifyIds, LocalsaveOrder inserts the order as new rows and sets its
                    // id to the new head row.
                    order.NullifyIds();
                    LocalsaveOrder(order);
                    // get updated order with id and reassign.
                    order = tvf.getOrder(Integer.parseInt(tableId)).get(0);
                    LocalsaveOrder(_partialOrder);
                    List<Order> orders = tvf.getOrder(Integer.parseInt(tableId));
                    // The partial order was inserted last, so it is taken as the last order listed
                    // for the table.
                    _partialOrder = orders.get(orders.size() - 1);

                } else {

                    for (OrderPosition orderPosition : order.positions) {
                        dbManager.delete("order_pos",
                                "orderId = ?", new String[]{
                                        String.valueOf(order.id)
                                });
                    }

                    dbManager.delete("order_head", "id = ?", new String[]{
                            String.valueOf(order.id)
                    });

                    ContentValues values = new ContentValues();
                    // Both the offline and the online status column of the table get LEAVING.
                    values.put("offline_status", "LEAVING");
                    values.put("status", "LEAVING");
                    dbManager.update("table_names",
                            values, "table_id = ?", new String[]{
                                    String.valueOf(order.table.id)
                            });

                }

                result = _partialOrder;
            } else {
                if (order != null) {
                    for (OrderPosition p : order.positions) {

                        // A position without an id triggers one re-save of the whole order; the
                        // break ends the scan after the first such position.
                        if (p.id == null) {

                            for (OrderPosition orderPosition : order.positions) {
                                dbManager.delete("order_pos",
                                        "orderId = ?", new String[]{
                                                String.valueOf(order.id)
                                        });
                            }
                            dbManager.delete("order_head", "id = ?", new String[]{
                                    String.valueOf(order.id)
                            });

                            ContentValues values = new ContentValues();
                            values.put("offline_status", "LEAVING");
                            values.put("status", "LEAVING");
                            dbManager.update("table_names",
                                    values, "table_id = ?", new String[]{
                                            String.valueOf(order.table.id)
                                    });

                            order.NullifyIds();
                            LocalsaveOrder(order);
                            order = tvf.getOrder(Integer.parseInt(tableId)).get(0);
                            break;
                        }
                    }
                    result = order;
                } else
                    result = null;
            }
        } catch (Exception e2) {
            e2.printStackTrace();

            if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
                StringUtils.appendErrorToFile(e2);
            }

            result = null;
        } finally {
            dbManager.closeDb();
        }

        return result;
    }

    /**
     * Server counterpart of trialVersionStoreOrder. With a partial order that has positions, the
     * stored order is deleted on the server; if order itself has positions it is created again
     * after NullifyIds, then _partialOrder is created, and each is replaced by the server's reply.
     * _partialOrder is returned even when a create was refused after an alert. Without a partial
     * order, order is deleted and created again once if any position lacks an id, and order is
     * returned. Any exception gives null.
     */
    public Order StoreOrder() {
        try {
            _orderFacade = new OrderFacade();
            if (_partialOrder != null && _partialOrder.positions.size() > 0) {

                if (order != null && order.positions.size() > 0) {
                    // The result of Delete is not read, so the create below runs whatever the
                    // delete did.
                    _orderFacade.Delete(order.id);
                    order.NullifyIds();

                    errorObj = _orderFacade.Create(order, DeviceDetails.getIPAddress());
                    if (errorObj.status.equalsIgnoreCase("success")
                            && errorObj.validJson == true) {
                        try {
                            order = MapperFactory.mapper.readValue(errorObj.resultString, Order.class);
                        } catch (JsonParseException e) {
                            if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
                                StringUtils.appendErrorToFile(e);
                            }
                        } catch (JsonMappingException e) {
                            if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
                                StringUtils.appendErrorToFile(e);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
                                StringUtils.appendErrorToFile(e);
                            }
                        }

                    } else
                        DeviceDetails.showAlert(BillPropertiesActivity.this, errorObj.description);

                    errorObj = _orderFacade.Create(_partialOrder, DeviceDetails.getIPAddress());
                    if (errorObj.status.equalsIgnoreCase("success")
                            && errorObj.validJson == true) {
                        try {
                            _partialOrder = MapperFactory.mapper.readValue(errorObj.resultString, Order.class);
                        } catch (JsonParseException e) {
                            if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
                                StringUtils.appendErrorToFile(e);
                            }
                        } catch (JsonMappingException e) {
                            if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
                                StringUtils.appendErrorToFile(e);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
                                StringUtils.appendErrorToFile(e);
                            }
                        }
                    } else
                        DeviceDetails.showAlert(BillPropertiesActivity.this, errorObj.description);
                } else {
                    // A null order also reaches this line and throws, which the outer catch turns
                    // into null.
                    _orderFacade.Delete(order.id);
                }

                return _partialOrder;

            } else {
                if (order != null) {
                    for (OrderPosition p : order.positions) {
                        // Only the first position without an id matters; the break ends the scan
                        // after the order is re-created.
                        if (p.id == null) {
                            _orderFacade.Delete(order.id);
                            order.NullifyIds();

                            errorObj = _orderFacade.Create(order, DeviceDetails.getIPAddress());
                            if (errorObj.status.equalsIgnoreCase("success")
                                    && errorObj.validJson == true) {
                                try {
                                    order = MapperFactory.mapper.readValue(errorObj.resultString, Order.class);
                                } catch (JsonParseException e) {
                                    if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
                                        StringUtils.appendErrorToFile(e);
                                    }
                                } catch (JsonMappingException e) {
                                    if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
                                        StringUtils.appendErrorToFile(e);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
                                        StringUtils.appendErrorToFile(e);
                                    }
                                }

                            } else
                                DeviceDetails.showAlert(BillPropertiesActivity.this, errorObj.description);
                            break;
                        }
                    }
                    return order;
                } else
                    return null;
            }
        } catch (Exception e2) {
            e2.printStackTrace();

            if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
                StringUtils.appendErrorToFile(e2);
            }

            return null;
        }
    }

    /**
     * Runs on the BackgroundTask worker thread. It returns 1 when the server took the bill and 0,
     * after an alert, when it did not, or when saving the order failed or an unexpected exception
     * occurred. JSON and IO errors from reading the returned bills are only logged, and 1 is still
     * returned, so postCreateBill runs.
     */
    public int createBill() {

        dbManager.openDb();
        try {

            // The tip is read again from the field instead of relying only on the watcher, so a
            // field without a digit counts as 0.
            String strTip = editTextTip.getText().toString().trim();
            if(!strTip.matches(".*\\d.*")) {
                strTip = "0";
            }

            tip = Double.parseDouble(strTip.toString());

            Order _order = null;

            // An id of 0 or below means the order has not been stored on the server yet, so it is
            // created first; otherwise it is re-stored through the trial or the server path, which
            // returns _partialOrder instead when one is billed.
            if (order.id <= 0) {
                _order = SaveOrder();

                // Only a create refused by the server gives null here, so this alert follows the
                // one SaveOrder already showed.
                if (_order == null) {
                    DeviceDetails.showAlert(BillPropertiesActivity.this, "Unable to save order. Server not reachable.");
                    return 0;
                }

                // _orderFacade and order.id are the ones SaveOrder just set, so the slip is
                // printed for the newly created order.
                if(con.GetDirectBillingPrintOrderSlip()) {
                    _orderFacade.Print(order.id, DeviceDetails.getIPAddress());
                }

            } else {
                if (trialVersion.equals("1")) {
                    _order = trialVersionStoreOrder();
                } else {
                    _order = StoreOrder();
                }
            }
            BillFacade _billFacade = null;

            BillProperties billProperties = new BillProperties();
            billProperties.order = _order;
            billProperties.customer = customer;
            billProperties.vatBill = cbVat.isChecked();
            // A4 and copy are sent as true or null, never false.
            if (cbA4.isChecked()) {
                billProperties.printA4 = true;
            } else {
                billProperties.printA4 = null;
            }

            if (cbCopy.isChecked()) {
                billProperties.printCopy = true;
            } else {
                billProperties.printCopy = null;
            }

            IQDroidApplication app = ((IQDroidApplication) getApplicationContext());

            billProperties.user = app.getCurrentUser();

            BillSettlement billSettlement = new BillSettlement();
            // Spinner positions map to fixed terms and settlement types: 1 is CREDITCARD, 2
            // DEBITCARD, 3 CREDITUNPAID, and 0 or any other position is CASH with an empty payment
            // term.
            if (payment_mode.getSelectedItemPosition() == 1) {
                billProperties.paymentTerms = "Kreditkarte";
                billSettlement.settlementType = "CREDITCARD";
            } else if (payment_mode.getSelectedItemPosition() == 2) {
                billProperties.paymentTerms = "Bankomat";
                billSettlement.settlementType = "DEBITCARD";
            } else if (payment_mode.getSelectedItemPosition() == 3) {
                billProperties.paymentTerms = "Kredit";
                billSettlement.settlementType = "CREDITUNPAID";
            } else {
                Resources res = getResources();

                SystemFacade systemFacade = new SystemFacade();
                if (!trialVersion.equals("1")) {
                    ErrorObj prop = systemFacade.GetProperty("bill_text");
                    // The property value has its first and last character cut off, so the JSON
                    // string "\"on\"" becomes on, and is then compared without case; a reply
                    // shorter than two characters throws into the outer catch and the bill is not
                    // sent.
                    if ((prop.resultString.substring(1, prop.resultString.length() - 1)).equalsIgnoreCase("on")) {

                        billProperties.footer = String.format(res.getString(R.string.amountReceivedWithThanks));
                    }
                } else {
                    billProperties.footer = "";
                }

                billProperties.paymentTerms = "";
                billSettlement.settlementType = "CASH";
            }

            billProperties.billSettlement = billSettlement;
            // VAT included, bill type 0 and no voucher are fixed for every bill from this screen;
            // discountPercent is whatever discount_per holds, which the OK path does not check
            // again.
            billProperties.vatIncluded = true;
            billProperties.billType = 0;
            billProperties.discountPercent = discount_per;
            billProperties.service = tip;
            billProperties.voucher = null;

            // The trial version has no server, so it bills at the device time.
            Date serverTime = new Date();
            if (!trialVersion.equals("1")) {
                ErrorObj errObj = systemFacade.GetServertime();
                serverTime = new Date(Long.parseLong(errObj.resultString));
            }
            billProperties.billingDate = serverTime;
            // print is only switched on, never back off, so once BON has started a bill, every
            // later bill from this screen asks for the slip.
            if (print) {
                billProperties.printSlip = true;
            }

            _billFacade = new BillFacade();
            ErrorObj errObj1 = null;
            try {
                if (!trialVersion.equals("1")) {
                    // With the Bluetooth printer constant set, the server is asked not to print
                    // and returns the created bills, which are printed on the device; otherwise
                    // the server creates the bill and only its status is checked.
                    if (Constants.USE_BLUETOOTH_PRINTER) {
                        billProperties.printSlip = false;
                        errObj1 = _billFacade.CreateAndGet(billProperties, DeviceDetails.getIPAddress());
                        if (errObj1.status.equalsIgnoreCase("success")
                                && errObj1.validJson == true) {
                            // Print the returned bills on the device printer.
                            List<BillHq> bills = MapperFactory.mapper.readValue(errObj1.resultString,
                                    new TypeReference<List<BillHq>>() {
                                    });
                            // If the reply cannot be read as a list of BillHq, this print is
                            // skipped and the catch below still leads to a return of 1.
                            printFacade.printBills(bills);
                        } else {
                            DeviceDetails.showAlert(BillPropertiesActivity.this, errObj1.description);
                            return 0;
                        }
                    } else {
                        errObj1 = _billFacade.Create(billProperties, DeviceDetails.getIPAddress());
                        if (!errObj1.status.equalsIgnoreCase("success")) {
                            DeviceDetails.showAlert(BillPropertiesActivity.this, errObj1.description);
                            return 0;
                        }
                    }
                } else {
                    // In trial mode the bill is stored locally and the billed order's rows are
                    // then removed from order_head and order_pos; a null _order throws into the
                    // outer catch and gives 0.
                    tvf.createBill(billProperties);
                    dbManager.delete("order_pos", "orderId = ?", new String[]{String.valueOf(_order.id)});
                    dbManager.delete("order_head", "id = ?", new String[]{String.valueOf(_order.id)});
                }
            } catch (JsonParseException e) {
                // Parse and IO errors from this block are logged and fall through to the return of
                // 1.
                e.printStackTrace();

                if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
                    StringUtils.appendErrorToFile(e);
                }
            } catch (JsonMappingException e) {
                if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
                    StringUtils.appendErrorToFile(e);
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
                    StringUtils.appendErrorToFile(e);
                }
            }

        } catch (Exception e2) {
            e2.printStackTrace();

            if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
                StringUtils.appendErrorToFile(e2);
            }

            return 0;

        } finally {
            // The database opened at the start is closed on every return, including the early
            // returns of 0.
            dbManager.closeDb();
        }
        return 1;
    }

    /**
     * Writes the order into the local tables and returns it with the new head id, opening and
     * closing the database itself. The head row gets party 1, this screen's user and the device
     * time; the id is then read back from the table_id query for tableId, and every position is
     * inserted under that id. Exceptions are only printed, and the order is returned as it stands,
     * possibly with only some rows written.
     */
    public Order LocalsaveOrder(Order order) {

        Order result;

        dbManager.openDb();
        Cursor dataset = null;
        try {
            order.concluded = false;
            order.user = userName;
            // The local order is stamped with the device time, not the server time.
            order.SetTime(Calendar.getInstance().getTime());
            ContentValues values = new ContentValues();

            values.put("user", order.user);
            values.put("table_id", order.table.id);
            values.put("time", String.valueOf(order.time));
            values.put("party", "1");
            values.put("concluded", order.concluded);
            values.put("discount", order.discount);
            values.put("voucher", order.voucher);
            values.put("tip", order.tip);
            dbManager.insert("order_head", null, values);

            // The lookup uses the tableId extra, not order.table.id, so the two must name the same
            // table for the new head id to be found.
            String theQuery = "SELECT * FROM order_head WHERE " + "table_id" + "=?";
            dataset = dbManager.rawQuery(theQuery,
                    new String[]{String.valueOf(tableId)});
            // Each row overwrites order.id, so the id of the last row returned is kept; with rows
            // 5 and 8 for the table returned in that order, the id becomes 8.
            while (dataset.moveToNext()) {
                order.id = Long.parseLong(dataset.getString(dataset.getColumnIndex("id")));
            }

            ContentValues values1 = new ContentValues();
            // here order id is updated to new record id which is created in order_head table.
            for (OrderPosition pos : order.positions) {

                // values1 is reused for every position; each put replaces the same keys, so each
                // insert carries only the current position's values.
                values1.put("orderId", order.id);
                values1.put("itemName", pos.itemName);
                values1.put("count", pos.count);
                values1.put("itemSize", pos.itemSize);
                values1.put("itemAdd", pos.itemAdd);
                values1.put("print", pos.print);
                values1.put("bonCount", pos.bonCount);
                values1.put("price", pos.price);
                values1.put("time", String.valueOf(pos.time));
                values1.put("unit", pos.unit);
                values1.put("multiplier", pos.multiplier);
                values1.put("viewed", pos.viewed);
                values1.put("connected", pos.connected);
                values1.put("user", pos.user);
                values1.put("printer", pos.printer);
                // pos.item and pos.group must be set, or this throws and the remaining positions
                // are not written.
                values1.put("itemId", pos.item.id);
                values1.put("buyPrice", pos.buyPrice);
                values1.put("vat", pos.vat);
                values1.put("vatMultiplier", pos.vatMultiplier);
                values1.put("groupName", pos.groupName);
                values1.put("groupOrder", pos.groupOrder);
                values1.put("groupId", pos.group.id);
                values1.put("itemAddtionText", pos.itemAdditionText);
                values1.put("specialConfigurationText", pos.specialConfigurationText);
                values1.put("faxData", pos.faxData);
                values1.put("tax1", pos.tax1);
                values1.put("itemType", pos.itemType);
                dbManager.insert("order_pos", null, values1);
            }

            result = order;

        } catch (Exception e2) {
            e2.printStackTrace();
            result = order;
        } finally {
            dbManager.closeCursor(dataset);
            dbManager.closeDb();
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every return to the screen, not only on creation.
        DeviceDetails.checkNullUser(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs on the UI thread after a bill task returned 1 and decides where to go next.
     */
    private void postCreateBill() {
        dbManager.openDb();
        try {
            IQDroidApplication app = ((IQDroidApplication) getApplicationContext());

            // Both orders still having positions means part of the table remains, so the user goes
            // back to BillActivity with the remaining order's party.
            if (_partialOrder != null && _partialOrder.positions.size() != 0 && order != null && order.positions.size() != 0) {
                finish();

                Intent intent = new Intent(BillPropertiesActivity.this, BillActivity.class);
                intent.putExtra("user", app.getCurrentUser());
                intent.putExtra("tableStatus", tableStatus);
                intent.putExtra("party", order.party);
                intent.putExtra("tableName", order.table.name);
                intent.putExtra("tableId", String.valueOf(order.table.id));
                intent.putExtra("hostName", hostName);
                intent.putExtra("langCode", langCode);
                startActivity(intent);

            } else {

                // Otherwise the table is marked LEAVING in the local table_names before the table
                // layouts open.
                ContentValues values = new ContentValues();
                values.put("offline_status", "LEAVING");
                values.put("status", "LEAVING");
                dbManager.update("table_names",
                        values, "table_id = ?", new String[]{
                                String.valueOf(order.table.id)
                        });

                finish();

                Intent intent = new Intent(BillPropertiesActivity.this, TableLayoutsActivity.class);
                intent.putExtra("user", userName);
                intent.putExtra("hostName", hostName);
                intent.putExtra("langCode", langCode);
                intent.putExtra("tableLayout", tableLayoutPosition);
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("BillPropertiesActivity", "postCreateBill() - " + e.toString());
        } finally {
            dbManager.closeDb();
        }
    }

    /**
     * The shown total is the base total less discount_per percent plus tip, using _partialOrder
     * when set: a base of 40, 10% and a tip of 2 give 40 - 4 + 2 = 38.
     */
    private void editTotalSum() {

        double disPerAmt = 0;

        if (_partialOrder != null) {
            disPerAmt = _partialOrder.GetTotal() * discount_per / 100;
            total.setText(systemService.getCurrencyCode() + " " + StringUtils.formatNumber(_partialOrder.GetTotal() - disPerAmt + tip, BillPropertiesActivity.this, systemService.getCurrencyCode()));
        } else {
            disPerAmt = order.GetTotal() * discount_per / 100;
            total.setText(systemService.getCurrencyCode() + " " + StringUtils.formatNumber(order.GetTotal() - disPerAmt + tip, BillPropertiesActivity.this, systemService.getCurrencyCode()));
        }
    }

    /**
     * Runs one of the two jobs on a worker thread and handles its result on the UI thread;
     * BaseTask receives the progress message and the show flag.
     */
    class BackgroundTask extends BaseTask {
        // 1: Bill, 2: Load order
        int taskType;

        public BackgroundTask(int taskType, Activity activity, String title,
                              String message, boolean show) {
            super(activity, title, message, show);
            this.taskType = taskType;
        }

        @Override
        protected Object doInBackground(Object... params) {
            if (taskType == TASK_BILL) {
                return createBill(); // @return 1: Success, 0 : Failed call
            } else if (taskType == TASK_LOAD_ORDER) {
                // Both orders come from systemService's temporary current order, the flag choosing
                // which one; _partialOrder may be null when no partial bill is running.
                _partialOrder = systemService.getTempCurrentOrder(true);
                order = systemService.getTempCurrentOrder(false);
            }
            // The load task returns whatever BaseTask returns; only the bill task's result is read
            // in onPostExecute.
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (taskType == TASK_BILL) {
                // For the bill task the result is the Integer returned by createBill; on 0 nothing
                // happens here, and the buttons disabled by OK or BON stay disabled.
                Integer res = (Integer) result;
                if (res == 1) {
						/* Navigate to next screen*/
                    postCreateBill();
                }
            } else if (taskType == TASK_LOAD_ORDER) {
                // The first total is the plain order total, without discount or tip, formatted
                // with con's currency code.
                if (_partialOrder != null) {
                    total.setText(con.GetCurrencyCode() + " "
                            + StringUtils.formatNumber(_partialOrder.GetTotal(), BillPropertiesActivity.this, con.GetCurrencyCode()));
                } else {

                    total.setText(con.GetCurrencyCode() + " "
                            + StringUtils.formatNumber(order.GetTotal(), BillPropertiesActivity.this, con.GetCurrencyCode()));
                }
            }
        }
    }

}
