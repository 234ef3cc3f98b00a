package at.talbeno.iqdroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import at.talbeno.db.DatabaseManager;
import at.talbeno.dto.Configuration;
import at.talbeno.dto.Order;
import at.talbeno.dto.Table;
import at.talbeno.facades.BillFacade;
import at.talbeno.facades.OrderFacade;
import at.talbeno.facades.PrintFacade;
import at.talbeno.facades.SystemFacade;
import at.talbeno.facades.TableFacade;
import at.talbeno.facades.TrialVersionFacade;
import at.talbeno.services.MasterSyncService;
import at.talbeno.services.SystemService;
import at.talbeno.util.DeviceDetails;
import at.talbeno.util.ErrorObj;
import at.talbeno.util.MapperFactory;
import at.talbeno.util.ReachabilityTest;
import at.talbeno.util.StringUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Order screen of a table: setup in onCreate and the click, selection and spinner
 * handlers that drive ordering, saving, billing and cancelation.
 */
public class OrderPage extends Activity implements OnItemClickListener,OnClickListener{
    private SystemService systemService;
    private Sensor mAccelerometer;
    SensorManager mSensorManager;
    public ListView listView;
    /**
     * Each row holds "quantity" and "item" for display and may hold "orderedFlag". The value
     * "true" marks an already ordered row, which is shown grey and locked.
     */
    public List<HashMap<String,String>> aList = new  ArrayList<HashMap<String,String>>();
    public List<String> parties=new ArrayList<String>();
    ScrollView scroll;
    private DatabaseManager dbManager;
    LinearLayout strip;
    Configuration configuration;
    public ArrayAdapter<String> adapter2;
    boolean happyHour;
    public String userName;
    String langCode;
    public int tableLayoutPosition;
    public String tableStatus;
    public String name;
    public int width;
    public int height;
    String hostName;
    String screen;
    private SharedPreferences sp;
    private PrintFacade printFacade;
    Resources res;
    Spinner Groups;
    Spinner Party;
    public Button billDetails;
    Button fax;
    Button ok;
    Button cancel;
    public List<String> color1;
    public List<String> itemNameList;
    public SimpleAdapter adapter = null;
    /**
     * Quantity multiplier shown on the quantity button as "<q>x"; it starts at 1.
     */
    int q = 1;
    /**
     * Set to 1 only while plus mode is on; turning plus on clears minusFlag.
     */
    public int plusFlag;
    public int minusFlag;
    ErrorObj errorObj;
    public Button immidiateBill;
    public Table table;
    public String tableId;
    Button special;
    SharedPreferences sharedpreferences;
    Button euro;
    Button reset;
    public Button quantity_butt;
    Button orderCancel, state;
    public Button plus;
    public Button minus;
    private MasterSyncService masterSyncService;
    private List<String> groupName;
    private SystemFacade _systemFacade;
    String enableOfflineMode;
    private BillFacade _billFacade;
    private TrialVersionFacade tvf;
    public String trialVersion = "0";
    public List<String> orderItemName;
    DeviceDetails deviceDetails =null;

    //Flags
    Boolean faxFlg= false;
    /**
     * Each flag is set on the first tap of its button, so further taps before the screen changes
     * do nothing.
     */
    Boolean buttonIsclicked=false;
    Boolean cancelClicked=false;
    Boolean immidiateButtonClicked=false;
    Boolean billDetailsClicked=false;
    Boolean cancelationClicked=false;
    Boolean specialConfigClicked=false;
    Boolean faxClicked=false;
    TextView tableNo,partyName;
    String groups1;
    public Map<String,String> itemWithId;

    public Order _currentOrder;
    private OrderFacade _orderFacade;
    private List<Order> _orders;
    /**
     * Reset to 1 whenever a new group is chosen.
     */
    int _btCount = 1;

	int length;
	int total_parties ;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView. The fullscreen flags are also set
        // before the layout is inflated.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order);
        systemService = SystemService.getInstance(this);
        dbManager = DatabaseManager.getInstance(this);
        masterSyncService = new MasterSyncService(this);
        tvf = new TrialVersionFacade(this);
        printFacade = new PrintFacade(this);
        // Get an instance of the SensorManager
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);


        mAccelerometer = mSensorManager.getDefaultSensor(
                Sensor.TYPE_ACCELEROMETER);
        //TO avoid sleep mode
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //Initialize Buttons
        tableNo = (TextView)findViewById(R.id.t1);
        partyName = (TextView)findViewById(R.id.t12);
        ok = (Button)findViewById(R.id.ok);
        cancel = (Button)findViewById(R.id.cancel);
        special = (Button)findViewById(R.id.special);
        fax = (Button)findViewById(R.id.paint);
        immidiateBill = (Button)findViewById(R.id.immidiate_bill);
        // Billing stays off until the table is TAKEN or a party is restored, as checked after the
        // extras are read.
        immidiateBill.setEnabled(false);
        euro = (Button)findViewById(R.id.euro);
        billDetails = (Button) findViewById(R.id.bill_details);
        billDetails.setEnabled(false);

        listView = (ListView)findViewById(R.id.listviewItem);
        Groups = (Spinner)findViewById(R.id.groups);
        Party = (Spinner)findViewById(R.id.party);
        quantity_butt = (Button)findViewById(R.id.quantity_butt);
        plus = (Button)findViewById(R.id.plus);
        minus = (Button)findViewById(R.id.minus);
        reset = (Button)findViewById(R.id.reset);
        orderCancel = (Button)findViewById(R.id.order_cancel);
        state = (Button)findViewById(R.id.state);
        strip=(LinearLayout)findViewById(R.id.strip);
        scroll = (ScrollView)findViewById(R.id.scroll);
        enableOfflineMode = systemService.getEnableOfflineMode();
        //Preference manager
        final String sharedPref = "sharedPref";
        sharedpreferences = getSharedPreferences(sharedPref,Context.MODE_PRIVATE);
        // The empty default means not the trial version; only "1" enables the trial paths.
        trialVersion = sharedpreferences.getString("trialVersion", "");
        itemWithId = new HashMap<String,String>();
        itemNameList= new ArrayList<String>();
        orderItemName = new ArrayList<String>();
        color1 = new ArrayList<String>();
        _billFacade= new BillFacade();
        _systemFacade= new SystemFacade();
        this.sp = getSharedPreferences("at.talbeno.util.constants.prefs",
                Context.MODE_PRIVATE);
        Cursor dataset = null;


        try {
            happyHour = systemService.isHappyHour();
            dbManager.openDb();
            //Define Device details
            deviceDetails = new DeviceDetails((Activity) this);
            screen = deviceDetails.getScreenSize();
            res = getResources();
            name = String.format(res.getString(R.string.party));

            width = deviceDetails.getWidth();
            height = deviceDetails.getHeight();

            Party.setEnabled(false);
            special.setEnabled(false);
            plus.setEnabled(false);
            minus.setEnabled(false);
            ok.setEnabled(false);
            fax.setEnabled(false);

            _orderFacade = new OrderFacade();
            // Columns for quantity and items
            String[] from = {"quantity", "item"};
            int[] to = {R.id.quantity, R.id.item};

            configuration = new Configuration(this);
            configuration.initializeConfig(this);
            configuration.SetCurrencyCode(systemService.getCurrencyCode());

            // Only the INR currency code swaps the immediate bill icon; every other code keeps the
            // layout drawable.
            if(configuration.GetCurrencyCode().equals("INR")){
                immidiateBill.setBackgroundDrawable(getResources().getDrawable(R.drawable.order_rupee));
            }
            adapter = new SimpleAdapter(getBaseContext(),aList, R.layout.row2, from, to){

                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {

                    View row = super.getView(position, convertView, parent);
                    View returnedView =row.findViewById(R.id.quantity);
                    // The row index is kept on the quantity view because one listener, this
                    // activity, serves the quantity view of every row.
                    returnedView.setTag(position);
                    final TextView tv1 = (TextView)row.findViewById(R.id.item);
                    // Rows are recycled, so both branches must set the colour and the enabled
                    // state. Otherwise a recycled view of an ordered row would stay grey and
                    // locked when it is reused for an open row. A null row or a missing
                    // orderedFlag counts as not ordered, the same rule isEnabled uses.
                    if(aList.get(position)!=null  && aList.get(position).get("orderedFlag")!=null && aList.get(position).get("orderedFlag").equalsIgnoreCase("true")){
                        if(aList.get(position)!=null){

                            tv1.setTextColor(Color.GRAY);

                        }

                    }else{
                        tv1.setTextColor(Color.WHITE);
                    }
                    returnedView.setOnClickListener(OrderPage.this);
                    // The quantity button of an already ordered item is disabled
                    if(aList.get(position)!=null  && aList.get(position).get("orderedFlag")!=null && aList.get(position).get("orderedFlag").equalsIgnoreCase("true")){
                        returnedView.setEnabled(false);
                    }else{
                        returnedView.setEnabled(true);
                    }
                    return row;
                }

                @Override
                public boolean isEnabled(int position) {

                    // Already ordered items cannot be selected
                    if(aList.get(position)==null  || aList.get(position).get("orderedFlag")==null ||!aList.get(position).get("orderedFlag").equalsIgnoreCase("true")){
                        return true;
                    }else{
                        return false;
                    }
                }
            };

            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            // Read the extras passed with the intent
            Intent intent=getIntent();
            userName=intent.getExtras().getString("user");
            hostName=intent.getExtras().getString("hostName");
            total_parties=intent.getExtras().getInt("totalParty");
            tableStatus=intent.getExtras().getString("tableStatus");
            langCode=intent.getExtras().getString("langCode");
            tableLayoutPosition=intent.getExtras().getInt("tableLayout");

            // A missing tableStatus throws here, and the catch skips the rest of this block,
            // including the table name.
            if(tableStatus.equalsIgnoreCase("TAKEN")){

                immidiateBill.setEnabled(true);
                billDetails.setEnabled(true);

                partyName.setText(String.format(res.getString(R.string.party))+" "+total_parties);
            }

            if(intent.getExtras().getBoolean("restoreParty", false))	{
                immidiateBill.setEnabled(true);
                billDetails.setEnabled(true);
            }

            // Show online or offline state
            if(sharedpreferences.getBoolean("serverReachability", false) == false){
                state.setBackgroundDrawable(getResources().getDrawable(R.drawable.offline));
            }else{
                state.setBackgroundDrawable(getResources().getDrawable(R.drawable.online));
            }
            //  getting table name
            Configuration.baseRestUrl = hostName;
            new TableFacade();
            final String tableId =  intent.getExtras().getString("tableId");

            //Query to get table details
            final String theQuery1 = "SELECT * FROM table_names WHERE table_id=?";
            // Only the last matching row is kept. With no match the table keeps its defaults and
            // its id is not set.
            dataset = dbManager.rawQuery(theQuery1,new String[]{String.valueOf(tableId)});
            this.table = new Table();
            while (dataset.moveToNext()) {
                // The id is set only inside the loop, so it is taken from the extras only when a
                // row exists.
                this.table.id = Long.parseLong(tableId);
                this.table.name = dataset.getString(dataset.getColumnIndex("name"));
                this.table.personsMax = dataset.getInt(dataset.getColumnIndex("person_max"));
                this.table.priority = dataset.getInt(dataset.getColumnIndex("priority"));
                this.table.active = Boolean.parseBoolean(dataset.getString(dataset.getColumnIndex("active")));
                this.table.smoking = Boolean.parseBoolean(dataset.getString(dataset.getColumnIndex("smoking")));
                this.table.remain = Boolean.parseBoolean(dataset.getString(dataset.getColumnIndex("remain")));
                this.table.stock = dataset.getInt(dataset.getColumnIndex("stock"));
                this.table.promotion=Boolean.parseBoolean(dataset.getString(dataset.getColumnIndex("promotion")));
                this.table.type = dataset.getString(dataset.getColumnIndex("type"));
                this.table.deleted = Boolean.parseBoolean (dataset.getString(dataset.getColumnIndex("deleted")));

            }
            this.table.status=tableStatus;
            String tableNameText=this.table.name;
            // On normal size screens, names longer than 7 characters are shortened by resizeText
            // before display.
            if (screen.equalsIgnoreCase("Normal screen")) {
                if (this.table.name.length() > 7) {
                    tableNameText=resizeText(this.table.name);
                }
            }

            tableNo.setText(" "+ tableNameText +" - " );
        } catch (Exception e1) {
            e1.printStackTrace();
            // Errors are appended to a file only when the debug property is "on"; otherwise they
            // are only printed.
            if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
                StringUtils.appendErrorToFile(e1);
            }
        }finally{

            // Both setup blocks open the database and close the cursor and database in finally, so
            // the second block reopens it.
            dbManager.closeCursor(dataset);
            dbManager.closeDb();
        }

        try {
            dbManager.openDb();
            // Runs before the credentials check, which reads aList.size().
            refresh();
            final String theQuery = "SELECT credentials FROM Users WHERE User_name=?";
            dataset = dbManager.rawQuery(theQuery,new String[]{String.valueOf(userName)});
            while (dataset.moveToNext()) {
                String credentials = dataset.getString(dataset.getColumnIndex("credentials"));
                // This is a substring test on the credentials. With several matching user rows the
                // last one decides, and with none the button keeps its layout state. Cancelation
                // is enabled only when the list already has rows.
                if(credentials.contains("CANCEL") && aList.size()>0){
                    orderCancel.setEnabled(true);
                }else{
                    orderCancel.setEnabled(false);
                }
            }
            if(sharedpreferences.getBoolean("serverReachability", false) == false) {

            } else {
                length=0;
                length = _orders.size();

                // The party spinner is enabled only for two or more orders. With one order it
                // stays disabled, and bill details then uses party "1".
                if (length>1) {
                    Party.setEnabled(true);
                    for(int i=0;i<length;i++) {
                        // Each entry is the localized party label, a space and the party number.
                        // The bill details split depends on this format.
                        parties.add(name+" "+ _orders.get(i).party);
                    }
                    // This local adapter hides the list adapter field inside this block, so the
                    // list keeps its own adapter.
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                            this, android.R.layout.simple_spinner_item, parties);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    Party.setAdapter(adapter);

                }
            }
            groupName = masterSyncService.getGroups();

            final ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(this,
                    R.layout.textview,groupName);
            dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Groups.setAdapter(dataAdapter1);
            displayGroupButton();

            if(isTableMTScale(this.table.id)) {
                showMTScaleInputDialog(OrderPage.this, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
                StringUtils.appendErrorToFile(e);
            }
        }finally{
            dbManager.closeCursor(dataset);
            dbManager.closeDb();
        }

        Groups.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                       long id) {

                try  {

                    // Load the items of the selected group
                    scroll.scrollTo(0, 5);

                    // The per-group lists and the counter are cleared before itemList so items of
                    // the previous group do not carry over into the new one.
                    itemWithId.clear();
                    itemNameList.clear();
                    orderItemName.clear();
                    color1.clear();
                    _btCount = 1;
                    groups1 = Groups.getSelectedItem().toString();
                    itemList(groups1);

                } catch (Exception e) {

                    e.printStackTrace();
                    if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
                        StringUtils.appendErrorToFile(e);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        billDetails.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    // Set on the first tap so repeated taps do not open more bill details windows.
                    if(!billDetailsClicked){
                        billDetailsClicked = true;
                        String s;
                        if(Party.isEnabled())
                        {
                            String p = Party.getSelectedItem().toString();
                // Entries read like "<party label> <number>", so for "Party 2" the split on runs
                // of letters and spaces gives ["", "2"], and index 1 is the party number "2".
                s = p.trim().split("[a-zA-Z ]+")[1];
                        }
                        else
                        {

            // Without the party spinner the table has a single party, numbered 1.
            s="1";
                        }
                        try {
                            new BillDetails(OrderPage.this, _currentOrder,s, hostName, langCode);
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                            if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
                                StringUtils.appendErrorToFile(e);
                            }
                        }
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                    if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
                        StringUtils.appendErrorToFile(e);
                    }
                }
            }

        });
        // Open the fax window
        fax.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    if(!faxClicked){
                        faxClicked=true;

                        faxFlg= true;
                        showFaxWindow();

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
                        StringUtils.appendErrorToFile(e);
                    }
                }

            }
        });
        //CANCEL BUTTON
        orderCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    if(!cancelationClicked){
                        cancelationClicked=true;
                        cancelationClicked= false;
                        finish();
                        Intent intent = new Intent(OrderPage.this, OrderCancelationActivity.class);
                        intent.putExtra("tableId",   String.valueOf(table.id));
                        intent.putExtra("tableStatus", table.status);
                        intent.putExtra("userName", userName);
                        intent.putExtra("hostName", hostName);
                        intent.putExtra("langCode", langCode);
                        intent.putExtra("tableLayout",tableLayoutPosition);
                        intent.putExtra("party", _currentOrder.party);
                        startActivity(intent);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
                        StringUtils.appendErrorToFile(e);
                    }
                }

            }

        });
        //TO Cancel order
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!cancelClicked){
                    cancelClicked= true;


                    if(sharedpreferences.getBoolean("serverReachability", false) == false){

                    }else{
                        // Unlocking is a server call, so it is skipped while offline.
                        _orderFacade.Unlock();
                    }
                    finish();
                    Intent intent=new Intent( OrderPage.this,TableLayoutsActivity.class);
                    intent.putExtra("user",  userName);
                    intent.putExtra("langCode", langCode);
                    intent.putExtra("hostName",hostName);

                    //Passing Table layout position
                    intent.putExtra("tableLayout",tableLayoutPosition);
                    startActivity(intent);

                }

            }

        });

        ok.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    if(!buttonIsclicked){
                        buttonIsclicked = true;
                        if(sharedpreferences.getBoolean("serverReachability", false) == false)
                        {
                            // Offline saving is allowed only in the trial version or with offline
                            // mode enabled. Otherwise the guard is cleared so the user can tap
                            // again after the alert.
                            if(trialVersion.equals("1") || enableOfflineMode.equals("1")) {
                                OfflineSaveOrder();
                                finish();
                                Intent intent=new Intent(OrderPage.this,TableLayoutsActivity.class);
                                intent.putExtra("user", userName);
                                intent.putExtra("langCode", langCode);
                                intent.putExtra("hostName",hostName);
                                intent.putExtra("tableLayout",tableLayoutPosition);
                                startActivity(intent);
                            } else {
                                buttonIsclicked = false;
                                DeviceDetails.showAlert(OrderPage.this, String.format(res.getString(R.string.SERVER_NOT_REACHABLE)));
                            }

                        }
                        else{
        	        	  // The order is saved before unlocking and printing, and printing takes
        	        	  // the current order's id.
        	        	  SaveOrder();
				           _orderFacade.Unlock();
				           _orderFacade.Print(_currentOrder.id,DeviceDetails.getIPAddress());
				           finish();
				           Intent intent=new Intent(OrderPage.this,TableLayoutsActivity.class);
				           intent.putExtra("user", userName);
				           intent.putExtra("langCode", langCode);
				           intent.putExtra("hostName",hostName);

				           //Passing Table layout position
				           intent.putExtra("tableLayout",tableLayoutPosition);
				           startActivity(intent);

        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
                        StringUtils.appendErrorToFile(e);
                    }
                }
            }});

//      QUANTITY

        quantity_butt.setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View v) {

                // The label "1x" restarts the count from 1 even if q was left higher, so this tap
                // gives "2x". Any other label just increments, "2x" to "3x". There is no upper
                // bound.
                if(quantity_butt.getText().toString().equals("1x")){
                    q=0;
                    q++;
                }
                q++;
                quantity_butt.setText(String.valueOf(q)+"x");
            }
        });

        plus.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Plus and minus are exclusive: turning one on turns the other off, so both flags
                // are never 1 after a tap.
                if(plusFlag==0){
                    plus.setBackgroundDrawable(getResources().getDrawable(R.drawable.plus_over));
                    plusFlag=1;
                    minus.setBackgroundDrawable(getResources().getDrawable(R.drawable.minus));
                    minusFlag=0;
                }else{
                    plus.setBackgroundDrawable(getResources().getDrawable(R.drawable.plus1));
                    plusFlag=0;

                }
            }
        });

        minus.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if(minusFlag==0){
                    minus.setBackgroundDrawable(getResources().getDrawable(R.drawable.minus_over));
                    minusFlag=1;
                    plus.setBackgroundDrawable(getResources().getDrawable(R.drawable.plus1));
                    plusFlag=0;

                }else{
                    minusFlag=0;
                    minus.setBackgroundDrawable(getResources().getDrawable(R.drawable.minus));
                }
            }
        });


        reset.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Returns the multiplier to "1x" and clears both modes.
                q=1;
                plusFlag=0;
                minusFlag=0;
                plus.setBackgroundDrawable(getResources().getDrawable(R.drawable.plus1));
                minusFlag=0;
                quantity_butt.setText(String.valueOf(q)+"x");
            }
        });

//       SPECIAL BUTTON

        special.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    if(!specialConfigClicked){
                        specialConfigClicked=true;
                        initiatePopupWindow();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
                        StringUtils.appendErrorToFile(e);
                    }
                }
            }
        });

        Party.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(final AdapterView<?> parent, android.view.View view,
                                       final int pos, final long id) {

                try {
                    List<Order> orders  = null;
                    new OrderFacade();
                    cancelationClicked=false;
                    // The list is emptied and rebound before any load, so rows of the previously
                    // selected party never show beside the new ones.
                    aList.clear();
                    adapter.notifyDataSetChanged();
                    listView.setAdapter(adapter);
                    partyName.setText(Party .getSelectedItem().toString());
                    // Only positions 1 and 2 load orders from the server. Position 0 reloads
                    // through refresh, and later positions leave the list cleared.
                    if(pos<3 && pos!=0){

                        aList.clear();
                        adapter.notifyDataSetChanged();
                        listView.setAdapter(adapter);
                        errorObj=null;

                        //Call rest api to get  order list.
                        try {
                            // On a failed call or invalid JSON the description is shown and orders
                            // stays null.
                            errorObj = OrderFacade.GetTableOrders1(table.id);

                            //Check for valid json
                            if(errorObj.status.equalsIgnoreCase("success") && errorObj.validJson){
                                orders = MapperFactory.mapper.readValue(errorObj.resultString, new TypeReference<List<Order>>(){});

                            }else{

                                DeviceDetails.showAlert(OrderPage.this, errorObj.description);
                            }
                        } catch (JsonParseException e1) {
                            if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
                                StringUtils.appendErrorToFile(e1);
                            }
                        } catch (JsonMappingException e1) {
                            if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
                                StringUtils.appendErrorToFile(e1);
                            }
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
                                StringUtils.appendErrorToFile(e1);
                            }
                        }

                        try {

                            // The server list is indexed with the spinner position, so it must
                            // come back in the same order as the parties built from _orders. If
                            // the call above failed, orders is still null; this throws into the
                            // catch below and the list stays empty.
                            int party = orders.get(pos).party;

                            Init(table, orders, party);
                        } catch (Exception e) {
                            e.printStackTrace();
                            if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
                                StringUtils.appendErrorToFile(e);
                            }
                        }
                    }
                    if(pos==0){

                        aList.clear();
                        adapter.notifyDataSetChanged();
                        listView.setAdapter(adapter);
                        refresh();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
                        StringUtils.appendErrorToFile(e);
                    }
                }

            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> arg0) {

            }

        });

        immidiateBill.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    // The database stays open for the whole handler and is closed in finally on
                    // every path, including the guarded and unreachable ones.
                    dbManager.openDb();
                    // The guard is set only after the reachability check passes, so a tap while
                    // unreachable can be retried.
                    if (!immidiateButtonClicked){
                        // Proceed only if the server is reachable or in trial version
                        if (ReachabilityTest.isURLReachable(OrderPage.this,
                                Configuration.baseRestUrl)
                                || trialVersion.equals("1"))
                        {
                            immidiateButtonClicked = true;
                            new BillFacade();

                            boolean immediateBilling = false;
                            // An order with no id has not been saved yet, so billing goes through
                            // the background task instead of the bill screens.
                            if (_currentOrder.id == null) {
                                immediateBilling = true;
                            }

                            if (immediateBilling) {
                                BackgroundTask bt = new BackgroundTask(3, OrderPage.this, null,
                                        getString(R.string.signing_bill), true, null, false);
                                bt.execute();

                            }else if(!_currentOrder.HasUnsavedPositions() && (!immediateBilling || !configuration.GetDirectBilling()) )
                            {

                                finish();
                                Intent intent = new Intent(OrderPage.this, BillActivity.class);
                                intent.putExtra("user", userName);
                                intent.putExtra("tableStatus", tableStatus);
                                intent.putExtra("party", _currentOrder.party);
                                intent.putExtra("tableName", _currentOrder.table.name);
                                intent.putExtra("tableId", String.valueOf(_currentOrder.table.id));
                                intent.putExtra("hostName", hostName);
                                intent.putExtra("langCode", langCode);
                                intent.putExtra("tableLayout", tableLayoutPosition);
                                startActivity(intent);
                            }else {

                                if(trialVersion.equals("1")) {
                                    // table.id is a long. An id above Integer.MAX_VALUE, say
                                    // 3000000000, makes parseInt throw and the tap ends in the
                                    // catch. Only the first order of the table is used.
                                    List<Order> currentOrderList = tvf.getOrder(Integer.parseInt(String.valueOf(table.id)));
                                    _currentOrder = currentOrderList.get(0);
                                } else {
                                    _currentOrder = SaveOrder();
                                }
                                // Print when order slip is on in direct billing
                                if (configuration.GetDirectBillingPrintOrderSlip() && _currentOrder.HasUnprintedPositions())
                                {
                                    _orderFacade.Print(_currentOrder.id, DeviceDetails.getIPAddress());
                                }

                                finish();
                                Intent intent = new Intent(OrderPage.this, BillPropertiesActivity.class);
                                intent.putExtra("user", userName);
                                intent.putExtra("tableStatus", tableStatus);
                                intent.putExtra("party", _currentOrder.party);
                                intent.putExtra("tableName", _currentOrder.table.name);
                                intent.putExtra("tableId", String.valueOf(_currentOrder.table.id));
                                intent.putExtra("hostName", hostName);
                                intent.putExtra("langCode", langCode);
                                //position saved for backbutton
                                intent.putExtra("tableLayout", tableLayoutPosition);
                                systemService.saveTempCurrentOrder(_currentOrder, false);
                                startActivity(intent);
                            }
                        }else{ //server non reachable
                            DeviceDetails.showAlert(OrderPage.this, "Server not Reachable");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
                        StringUtils.appendErrorToFile(e);
                    }
                }finally{

                    dbManager.closeDb();
                }
            }
        });


    }

}
