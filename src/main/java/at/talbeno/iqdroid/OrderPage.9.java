package at.talbeno.iqdroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import at.talbeno.db.DatabaseManager;
import at.talbeno.dto.BillHq;
import at.talbeno.dto.BillProperties;
import at.talbeno.dto.Configuration;
import at.talbeno.dto.Customer;
import at.talbeno.dto.Order;
import at.talbeno.dto.OrderPosition;
import at.talbeno.dto.Table;
import at.talbeno.facades.BillFacade;
import at.talbeno.facades.ItemFacade;
import at.talbeno.facades.OrderFacade;
import at.talbeno.facades.PrintFacade;
import at.talbeno.facades.SystemFacade;
import at.talbeno.facades.TrialVersionFacade;
import at.talbeno.services.SystemService;
import at.talbeno.util.BaseTask;
import at.talbeno.util.Constants;
import at.talbeno.util.DeviceDetails;
import at.talbeno.util.ErrorObj;
import at.talbeno.util.MapperFactory;
import at.talbeno.util.StringUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderPage extends Activity implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	int length;
	String langCode;
	public Table table;
	public int itemId;
	public String tableStatus;
	public int tableLayoutPosition;
	
	private static final String OrderPosition = null;
	String hostName;
	public String userName;
	public String trialVersion="0";
	public Order _currentOrder;

	private OrderFacade _orderFacade;
	private BillFacade _billFacade;
	private PrintFacade printFacade;

	int total_parties = 0;

	ErrorObj errorObj;

	Configuration configuration;

	private SystemFacade _systemFacade;

	String TAG = "OrderPage.java";

	private DatabaseManager dbManager;

	private TrialVersionFacade tvf;

	private SystemService systemService;
	boolean happyHour;

	private SharedPreferences sp;

	private Order orderForMTScale;

	Button ok, cancel;

	
	 /**
	  * Task types: 1 loads out-of-stock items, 2 books an MT scale bill into the order, 3 bills
	  * the table at once and returns to the table layouts.
	  */
	 class BackgroundTask extends BaseTask {
        int taskType;
        JSONObject jsonData;
        Order order;
        boolean isNewOrder;
        boolean isAutoTable;

        public BackgroundTask(int taskType, Activity activity, String taskName, String message, boolean loadingDialog, JSONObject data, boolean isAutoTable) {
            super(activity, taskName, message, loadingDialog);
            this.taskType = taskType;
            this.jsonData = data;
            // The order is taken from orderForMTScale when the task is built, not when it runs. A
            // null order makes the MT scale run treat this as a new order.
            this.order = orderForMTScale;
            this.isAutoTable = isAutoTable;
        }

        @Override
        protected Object doInBackground(Object... params) {
            try {
                if (taskType == 1) {
                    happyHour = systemService.isHappyHour();
                    HashMap<Long, Boolean> isOutOfStockHashMap = new HashMap<Long, Boolean>();
                    SystemFacade sf=new SystemFacade();
                	ErrorObj errorObj=sf.GetProperty("oman_outofstock");
                	
                	// The property value arrives with one wrapping character at each end, so the
                	// first and last characters are stripped before comparing; a result shorter
                	// than two characters throws, the task returns null and the failure toast is
                	// shown.
                	String flag = errorObj.resultString.substring(1,errorObj.resultString.length() - 1);
									if(flag.equalsIgnoreCase("on"))
									{
										
                    			errorObj = new ItemFacade().getOutOfStock();
                    			
	                            if (errorObj.status.equalsIgnoreCase("success") && errorObj.validJson) {
	                                Log.i(TAG, "doInBackground() - OutOfStock : " + errorObj.resultString);
	                                JSONObject mainJson = new JSONObject(errorObj.resultString);
	                                Iterator<String> mainKeys = mainJson.keys();
	                                while (mainKeys.hasNext()) {
	                                    String key = mainKeys.next();
	
	                                    String value = mainJson.getString(key);
	                                    JSONObject subJson = new JSONObject(value);
	                                    Iterator<String> subKeys = subJson.keys();
	                                    while (subKeys.hasNext()) {
	                                        // Inner keys must be numeric item ids; a non-numeric
	                                        // key throws and the whole lookup yields null.
	                                        Long key2 = Long.parseLong(subKeys.next());
	                                        boolean value2 = subJson.getBoolean("" + key2);
	                                        
	                                        Log.e("TAG","doInBackground() "+key2 +" isOutOfStock : "+value2);
	                                        
	                                        // Only true entries are stored, so a missing id means
	                                        // the item is in stock.
	                                        if (value2) {
	                                            isOutOfStockHashMap.put(key2, true);
	                                        }
	                                    }
	                                }
	                        		// Only this branch and the "off" branch return the map. A call
	                        		// that is not a success with valid JSON falls through to null,
	                        		// which shows the failure toast.
	                        		return isOutOfStockHashMap;
	                            }
	                        } else
	                        {
	                        	Log.i(TAG, "doInBackground() - OutOfStock : OFF");
	                        	return isOutOfStockHashMap;
	                        }
                } else if (taskType == 2) {
                    int billId = jsonData.getInt("billId");
                    long date = jsonData.getLong("date");
                    ErrorObj errorObj;
                    if (order != null) {
                        isNewOrder = false;

                    } else {
                        isNewOrder = true;
                        // An auto table never gets an order created here; the scale call below is
                        // then made without an order id.
                        if (!isAutoTable) {
                            order = new Order();
                            order.user = userName;
                            order.table = table;
                            order.party = 1;
                            order.time = new Date();
                            Customer adCusWalkIn = new Customer();
                            adCusWalkIn.id = Long.valueOf(-1);
                            order.customer = adCusWalkIn;
                            ErrorObj errorObjNewOrder = _orderFacade.Create(order, DeviceDetails.getIPAddress());
                            if (errorObjNewOrder.status.equalsIgnoreCase("success") && errorObjNewOrder.validJson) {
                                try {
                                    order = MapperFactory.mapper.readValue(errorObjNewOrder.resultString, Order.class);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return null;
                                }
                            }
                        }
                    }
                    if (isNewOrder && isAutoTable) {
                        errorObj = new ItemFacade().processMTScale(billId, date);
                    } else {
                        errorObj = new ItemFacade().processMTScale(billId, date, order.id);
                    }
                    if (errorObj.status.equalsIgnoreCase("success") && errorObj.validJson) {
                        JSONObject responseJson = new JSONObject(errorObj.resultString);
                        if (responseJson.getBoolean("isSuccess")) {
                            // On success this page closes and a fresh copy is opened with the same
                            // extras, so the reloaded order shows the scale positions.
                            finish();
                            Intent i = new Intent(OrderPage.this, OrderPage.class);
                            i.putExtra("user", userName);
                            i.putExtra("hostName", hostName);
                            i.putExtra("totalParty", total_parties);
                            i.putExtra("tableId", table.id + "");
                            i.putExtra("tableStatus", tableStatus);
                            i.putExtra("langCode", langCode);
                            i.putExtra("tableLayout", tableLayoutPosition);
                            startActivity(i);
                            // Any non-null result suppresses the failure toast in onPostExecute.
                            // Every other path, including "isSuccess" being false, returns null
                            // and shows it.
                            return "success";
                        }
                    }
                } else if (taskType == 3) {
                    immediateBillClick();
                }

            } catch (Exception e) {
                Log.e(TAG, "doInBackground() - " + e.toString());
                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected void onPostExecute(Object object) {
            try {
                if (taskType == 1) {
                    if (object != null) {
                        setOutofStock((HashMap<Long, Boolean>) object);
                    } else {
                        Toast.makeText(OrderPage.this, "Failed to get OutOfStock item list.", Toast.LENGTH_SHORT).show();
                    }
                } else if (taskType == 2) {
                    if (object == null) {
                        Toast.makeText(OrderPage.this, R.string.MT_scale_failed, Toast.LENGTH_LONG).show();
                    }
                } else if (taskType == 3) {
                    {
                        finish();
                        Intent i = new Intent(OrderPage.this, TableLayoutsActivity.class);
                        i.putExtra("user", userName);
                        i.putExtra("langCode", langCode);
                        i.putExtra("hostName", hostName);
                        i.putExtra("tableLayout", tableLayoutPosition);
                        startActivity(i);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "onPostExecute() - " + e.toString());
                e.printStackTrace();
            }
            super.onPostExecute(object);
        }
    }
	
	public void showMTScaleInputDialog(final OrderPage context, final boolean isAutoTable) {
        final Dialog dialogbox = new Dialog(context);
        dialogbox.setContentView(R.layout.mt_scale_dialog);
        dialogbox.setTitle(R.string.mt_scale);
        dialogbox.setCancelable(true);
        final Button ok = (Button) dialogbox.findViewById(R.id.ok);
        final Button cancel = (Button) dialogbox.findViewById(R.id.cancel);
        final EditText editTextBonNum = (EditText) dialogbox.findViewById(R.id.mtScale_editTextBonNo);
        editTextBonNum.setInputType(InputType.TYPE_CLASS_NUMBER);
        if (isAutoTable) {
        	// Auto tables suggest the next stored bill number, starting at 1 when none is saved.
        	editTextBonNum.setText("" + sp.getInt("MTSCALE_BILL_NO", 1));
        }
        editTextBonNum.requestFocus();
        final DatePicker datePicker = (DatePicker) dialogbox.findViewById(R.id.mtScale_datePicker);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (editTextBonNum.getText().toString().isEmpty()) {
                    Toast.makeText(context, R.string.enter_bon_no, Toast.LENGTH_SHORT).show();
                } else {
                    int bonno = Integer.parseInt(editTextBonNum.getText().toString());
                    // Zero is rejected. The number-only input type keeps out a minus sign, so the
                    // value cannot be negative.
                    if (bonno == 0) {
                        Toast.makeText(context, R.string.invalid_bon_no, Toast.LENGTH_SHORT).show();
                    } else {
                    	if (isAutoTable) {
                    		// The next suggestion is the entered number plus one, so entering 57
                    		// stores 58. It is saved before the task runs, so a failed scale call
                    		// still advances it.
                    		int billIdIncr = Integer.parseInt(editTextBonNum.getText().toString()) + 1;
                    		SharedPreferences.Editor editor = sp.edit();
                    		editor.putInt("MTSCALE_BILL_NO", billIdIncr);
                    		editor.commit();
                    	}
                        Calendar calSelected = Calendar.getInstance();
                        // Only the date is replaced; the time of day stays at the current time,
                        // and getTimeInMillis carries it. DatePicker months are zero-based like
                        // Calendar's.
                        calSelected.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                        dialogbox.dismiss();
                        JSONObject jsonData = new JSONObject();
                        try {
                            jsonData.put("billId", Integer.parseInt(editTextBonNum.getText().toString()));
                            jsonData.put("date", calSelected.getTimeInMillis());
                            new BackgroundTask(2, OrderPage.this, "", "loading...", true, jsonData, isAutoTable).execute();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialogbox.dismiss();
            }
        });
        dialogbox.show();
    }

    private void createBill(Order order) {
        try {
            BillProperties billProperties = new BillProperties();
            billProperties.order = order;
            billProperties.vatBill = true;
            billProperties.vatIncluded = true;
            billProperties.printSlip = true;
            billProperties.printA4 = false;
            billProperties.printCopy = false;

            IQDroidApplication app = (IQDroidApplication) getApplicationContext();
            billProperties.user = app.getCurrentUser();

            Customer dummyCustomer = new Customer();
            // Id -1 marks the walk-in customer with no customer record.
            dummyCustomer.id = Long.valueOf(-1);
            billProperties.customer = dummyCustomer;

            billProperties.billType = 0;

            Calendar cal = Calendar.getInstance();
            billProperties.billingDate = cal.getTime();

            // With a Bluetooth printer the server does not print the slip; the created bills are
            // fetched and printed on the device instead.
            if (Constants.USE_BLUETOOTH_PRINTER) {
                billProperties.printSlip = false;
                ErrorObj errObj = _billFacade.CreateAndGet(billProperties, DeviceDetails.getIPAddress());
                if (errObj.status.equalsIgnoreCase("success") && errObj.validJson) {
                    List<BillHq> bills = MapperFactory.mapper.readValue(errObj.resultString, new TypeReference<List<BillHq>>() {
                    });
                    printFacade.printBills(bills);
                }
            } else {
                _billFacade.Create(billProperties, DeviceDetails.getIPAddress());
            }
        } catch (Exception e) {
            Log.e(TAG, "createBill() - " + e.toString());
            e.printStackTrace();
        }
    }

  
    /**
     * Returns false when the property cannot be read or any exception occurs.
     */
    private boolean isTableMTScale(long tableId) {
        try {
        	boolean flag=false;
            ErrorObj errorObj = _systemFacade.GetProperty("mtScaleTables");
            if (errorObj.status.equalsIgnoreCase("success") && errorObj.validJson) {
                // The first and last characters are dropped and the rest split on commas, so a
                // result of "[3,7]" gives "3" and "7". Matching is exact, so an id written with a
                // space after the comma never matches.
                String[] mtTableIds = errorObj.resultString.substring(1, errorObj.resultString.length() - 1).split(",");
                for (String id : mtTableIds) {
                    if (id.equals("" + tableId)) {
                        flag = true;
                        break;
                    }
                }
            }
            return flag;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void immediateBillClick() {
        try {
            if (trialVersion.equals("1")) {
                OfflineSaveOrder();
                // In trial mode the order is saved locally and read back, so the first stored
                // order for this table becomes the current one; an empty result throws and billing
                // is skipped.
                _currentOrder = (Order) tvf.getOrder(Integer.parseInt(table.id + "")).get(0);
            } else {
                SaveOrder();
            }
            // Unprinted positions are sent to the order printer before billing when the
            // configuration asks for it.
            if (configuration.GetDirectBillingPrintOrderSlip() && _currentOrder.HasUnprintedPositions()) {
                _orderFacade.Print(_currentOrder.id, DeviceDetails.getIPAddress());
            }
            BillProperties billProperties = new BillProperties();

            if (trialVersion.equals("1")) {
                // The order is read back again so the bill uses the stored state of the local
                // order.
                _currentOrder = (Order) tvf.getOrder(Integer.parseInt(table.id + "")).get(0);
            }
            billProperties.order = _currentOrder;
            billProperties.vatBill = true;
            billProperties.vatIncluded = true;
            // Whether a bill slip prints follows the force-direct-billing setting.
            if (configuration.GetForceDirectBillingPrint()) {
                billProperties.printSlip = true;
            } else {
                billProperties.printSlip = false;
            }
            billProperties.printA4 = false;
            billProperties.printCopy = false;

            IQDroidApplication app = (IQDroidApplication) getApplicationContext();
            billProperties.user = app.getCurrentUser();


            Customer dummyCustomer = new Customer();
            dummyCustomer.id = Long.valueOf(-1);
            billProperties.customer = dummyCustomer;

            billProperties.billType = 0;


            Calendar cal = Calendar.getInstance();
            billProperties.billingDate = cal.getTime();

            // Trial mode bills locally, removes the order's positions and head, and marks the
            // table as leaving in both status columns.
            if (trialVersion.equals("1")) {
                tvf.createBill(billProperties);
                for (OrderPosition order : billProperties.order.positions) {
                    dbManager.delete("order_pos", "orderId = ?", new String[]{String.valueOf(_currentOrder.id)});
                }
                dbManager.delete("order_head", "id = ?", new String[]{String.valueOf(_currentOrder.id)});
                ContentValues val1 = new ContentValues();
                val1.put("offline_status", "LEAVING");
                val1.put("status", "LEAVING");
                dbManager.update("table_names", val1, "table_id = ?", new String[]{String.valueOf(_currentOrder.table.id)});
            } else {
                try {
                    _billFacade.Create(billProperties, DeviceDetails.getIPAddress());
                } catch (Exception ds) {
                    // A failed server bill is written to the error file only when the debug
                    // property is "on"; otherwise it is dropped silently.
                    if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
                        StringUtils.appendErrorToFile(ds);
                    }
                }
            }
        } catch (Exception s) {
            s.printStackTrace();
        }
    }

	
}
