package at.talbeno.iqdroid;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.talbeno.db.DatabaseManager;
import at.talbeno.dto.Configuration;
import at.talbeno.dto.Group;
import at.talbeno.dto.Item;
import at.talbeno.dto.Order;
import at.talbeno.dto.OrderPosition;
import at.talbeno.dto.Price;
import at.talbeno.dto.Table;
import at.talbeno.facades.BillFacade;
import at.talbeno.facades.ItemFacade;
import at.talbeno.facades.OrderFacade;
import at.talbeno.facades.PrintFacade;
import at.talbeno.facades.SystemFacade;
import at.talbeno.facades.TableFacade;
import at.talbeno.facades.TrialVersionFacade;
import at.talbeno.services.MasterSyncService;
import at.talbeno.services.SystemService;
import at.talbeno.util.DeviceDetails;
import at.talbeno.util.ErrorObj;
import at.talbeno.util.StringUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderPage extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

	public int itemId;
	public Order _currentOrder;
 	private Order _previousOrder;
	private Order _aggregateOrder;	
	private Order _prevOrder;
	public Table _table;
	public Table table;
	
	
	private BillFacade _billFacade;
	private TableFacade _tableFacade;
	private OrderFacade _orderFacade;
	
	public OrderPosition orderPosition;
	public Item itemClass;
	private MasterSyncService masterSyncService;
	
	private SystemFacade _systemFacade;
	
	int _btCount = 1;
	private ItemFacade _itemFacade;
	public String selectedItem;
	public List<String> itemNameList;
	private DatabaseManager dbManager;
	public int flag1 = 0;
	public int a = 0;
	Button fax;
	Button orderCancel;
	Price price;
	Button reset;
	Button state;
Boolean faxFlg=false;
Boolean kitchenFlg=false;
private List<String> groupName;
public Button quantity_butt;
public Button plus;
public Button minus;
public  ListView listView;
public int plusFlag;
public int minusFlag;
public Button immidiateBill;
public Button billDetails;
public int pHeight;

      public int height;
      public int width;
      Button ok;
      private PrintFacade printFacade;
      public PopupWindow mergePopup;
      private SharedPreferences sp;
      ListView partyListview;
    private ArrayAdapter<String> mergePartyAdapter;

    private TrialVersionFacade tvf;
	SharedPreferences sharedpreferences;
	private int _party;
	private int _newPositions;
	private List<Order> _orders;
	public int tableLayoutPosition;
	public ArrayAdapter<String> adapter2;
	public List<String> color1;
	
	public TextView table_name1;
	public TextView table_name2;
	private int bonCount;
	
	Resources res;
	public int swipeFlag;
	 LinearLayout strip; 
	 public String name;
	 GestureDetector detector;
	 boolean happyHour;
	 Button special;
	 SensorManager mSensorManager;
	 public String userName;
	 private Sensor mAccelerometer;
	 private Paint currentPaint;
		private ArrayAdapter<String> specialAdapter;
	ScrollView scroll;
	int length;
	Button cancel; 
	TextView tableNo;	
	TextView selectedType;
	TextView partyName;
	public String tableId;
	public String tableStatus;
	String langCode;
	public String itemSize;
	ListView specialListView;
	Configuration configuration;
	 ArrayList<String> listItems = new ArrayList<String>();
   	ArrayList<String> scList = new ArrayList<String>();
	public ArrayList<String> additionList =new ArrayList<String>();
	
	String[] users;
	String[] popUpContents;
	ArrayList<String> itemAdditionMap=new ArrayList<String>();
	public List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
	public static Boolean reachability;
	public List<String> parties = new ArrayList<String>();
	public SimpleAdapter adapter = null;
	int q = 1;
	Spinner Groups;
	Spinner Party;
	Long groupId;
	String groups1;
	public PopupWindow pwindo;
	public  PopupWindow popupWindowSize;
	public  String addition1= "";
	private static final String OrderPosition = null;
	
	public List<String> orderItemName;
	int total_parties;
	Boolean multiparty;
	
	String TAG = "OrderPage.java";
	public String trialVersion = "0";
	public boolean isItemSwipe = false;
	public static Boolean moveParty=false;
	int flag = 0;
	String grouporder;
	DeviceDetails deviceDetails;
	Button euro;
	ErrorObj errorObj;
	public String jsonOrder;
	public String orderJson;
	public String itemName;
	String itemIds;
	public Map<String, String> itemWithId;
	long connected;
	Double freePrice;
	String hostName;
	String screen;
	Runnable r;
	TableLayout t2;
	private Order orderForMTScale;
public String TABLE="Order_items";
	private SystemService systemService;
	
    Boolean cancelClicked=false;
    Boolean buttonIsclicked=false;
    Boolean immidiateButtonClicked=false;
    Boolean billDetailsClicked=false;
    Boolean cancelationClicked=false;
    Boolean specialConfigClicked=false;
    Boolean faxClicked=false;
   
String enableOfflineMode;
protected void onDestroy() {  	
super.onDestroy();	
// Drawables in the root view tree are unbound so the views can be collected after the activity
// ends.
unbindDrawables(findViewById(R.id.RootView));
}

// Releases drawable callbacks and child views of the given view tree
private void unbindDrawables(View view) {
	// Any exception silently ends the rest of the walk.
	try {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			// Children are unbound before removeAllViews detaches them; reversing the order would
			// leave them unvisited.
			for (int i = 0; i <((ViewGroup)view).getChildCount(); i++) {
			unbindDrawables(((ViewGroup)view).getChildAt(i));
			}
			((ViewGroup)view).removeAllViews();
		}
	} catch (Exception e) {
	}
}

private final int TASK_OUT_OF_STOCK = 1;
private final int TASK_MT_SCALE = 2;
private final int TASK_IMMEDIATE_BILL = 3;

private HashMap<Long, Boolean> outOfStockItemIds = new HashMap<Long, Boolean>();

public void onBackPressed() {
	// Back button is disabled on this page
}	
	
	/**
	 * Arrow button: loads the item and opens the size/addition popup instead of adding an order
	 * position directly.
	 */
	View.OnClickListener arrowClickLIstener = new View.OnClickListener() {
		 public void onClick(View v) {
			 Cursor c=null;
			 try { 
				 // The database stays open for both queries and is closed in the finally block,
				 // even when parsing throws.
				 dbManager.openDb();
				 flag = 1;

				 itemId = v.getId();
				 ok.setEnabled(true);
				 special.setEnabled(true);
				 fax.setEnabled(true);
				 
				 plus.setEnabled(true);
				 minus.setEnabled(true);
				 _btCount = 1;
				 String taxGrpId = null;
					String taxGrpName = null;
					
					
					String itemsId =null;
					String enableModifiers = null;
					Double vat = 0.0;
					
					
					// Button ids are the item ids, so v.getId() keys the lookup; the id is
					// compared as a quoted string.
					String theQuery = "SELECT * FROM Item_list WHERE item_id=" + "'"+v.getId()+"'";
					 c = dbManager.rawQuery(theQuery, null);
					// With several rows the last one wins; with none, taxGrpId stays null and
					// Long.parseLong throws, so no popup opens.
					while (c.moveToNext()) {
						taxGrpId = c.getString(c.getColumnIndex("taxGroupId")); 
						taxGrpName = c.getString(c.getColumnIndex("taxGroupName")); 
						itemsId = c.getString(c.getColumnIndex("item_id"));
						enableModifiers = c.getString(c.getColumnIndex("enableModifiers"));
						vat = c.getDouble(c.getColumnIndex("vat"));
						
						itemName = c.getString(c.getColumnIndex("item_name"));
						grouporder= c.getString(c.getColumnIndex("taxGroupOrder"));
					}
					
					Group group1 = new Group();
					group1.id = Long.parseLong(taxGrpId);
					group1.name = taxGrpName;
					group1.hidden = false;
					group1.foodType = "FOOD";
					group1.enableModifiers = Boolean.parseBoolean(enableModifiers);
					
					
					itemClass = new Item();
					itemClass.group= group1;
					itemClass.vat = vat;
					itemClass.id = Long.parseLong(itemsId);
					itemClass.name = itemName;
					itemClass.type="REGULAR";
					
					price = new Price();
					price.setTypes(configuration.getTypes());
					
					// Here happy hour forces price1 without checking the item's available types,
					// unlike a plain item click.
					if(happyHour){
						price.type="price1";
					}else{
						// Any configured price level other than "price1" falls back to price2.
						price.type = configuration.getPriceLevel().equals("price1") ? "price1" : "price2";
					}
					
					itemClass.prices = new ArrayList<Price>();
					itemClass.prices.add(getPrice(itemClass.id,price));
				
					itemAdditionMap.clear();
					
					List<String> typesList = price.GetTypesAvailable(configuration);
					// Empty and null type names are dropped so the popup shows no blank size
					// choices.
					typesList.removeAll(Collections.singleton(""));
					typesList.removeAll(Collections.singleton(null));
					
					
					
					String theQuery2 = "SELECT * FROM Item_addition WHERE item_id="+"'"+String.valueOf(itemClass.id)+"'";
					 c = dbManager.rawQuery(theQuery2, null);
					while (c.moveToNext()) {
	
						// Additions with a null or empty name are skipped.
						if(c.getString(c.getColumnIndex("name"))!=null && !c.getString(c.getColumnIndex("name")).isEmpty())
							{
							itemAdditionMap.add(c.getString(c.getColumnIndex("name")));
							}
						
					}
					
					
					 popupWindowSize(v,itemAdditionMap,typesList, itemName);
				 
				 }
				 catch(Exception e){
						e.printStackTrace();
						   // Errors are appended to a file only when the debug property is "on",
						   // ignoring case and surrounding spaces.
						   if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
							   StringUtils.appendErrorToFile(e);
						   }
					}finally{
	        			dbManager.closeCursor(c);
	        			dbManager.closeDb();
	        		}
		}
	};
	
	public int swipeItemId;
	// Remembers the touched item and passes the touch on to the swipe detector
	View.OnTouchListener ItemSwipeLIstener = new View.OnTouchListener () {
		 public boolean onTouch(View v, MotionEvent event) {
			 swipeItemId = v.getId();
			 // onFling returns super.onFling (false), so the touch is not consumed and the click
			 // listener still fires afterwards.
			 return gestureDetector.onTouchEvent(event);
		 }
	};
	
	 GestureDetector.SimpleOnGestureListener simpleOnGestureListener
	       = new GestureDetector.SimpleOnGestureListener() {

	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        String swipe = "";
	        float sensitvity = 30;

	        // Horizontal moves over 30 px count as swipes: left opens size/price details for the
	        // touched item, right opens the free-price dialog.
	        if((e1.getX() - e2.getX()) > sensitvity){
	            swipe += "Swipe Left\n";
	            isItemSwipe = true;
                   
                PriceSizeDetialsDialog dialog =  new PriceSizeDetialsDialog(OrderPage.this,swipeItemId);
				dialog.show();
	        }
	        else if((e2.getX() - e1.getX()) > sensitvity){
	            swipe += "Swipe Right\n";
	            isItemSwipe = true;
	            showFreePriceDialog(OrderPage.this);
	        }
	        else{
	            swipe += "\n";
	        }

	        // Vertical swipes are only logged.
	        if((e1.getY() - e2.getY()) > sensitvity){
	            swipe += "Swipe Up\n";
	            
	        }
	        else if((e2.getY() - e1.getY()) > sensitvity){
	            swipe += "Swipe Down\n";
	            
	        }
	        else{
	            swipe += "\n";
	        }

	        Log.i(TAG, "onFling() - " + swipe);
	        return super.onFling(e1, e2, velocityX, velocityY);
	    }
	 };

	 GestureDetector gestureDetector
	     = new GestureDetector(simpleOnGestureListener);
	
	
	
	// Adds the clicked item as a new order position, unless the click ended a swipe
  View.OnClickListener  itemClickLIstener = new View.OnClickListener() {
	 public void onClick(View v) {
		 // A fling sets this flag, so the click that ends the swipe is swallowed once and the flag
		 // cleared.
		 if(isItemSwipe){
			 isItemSwipe = false;
			 return;
		 }
		 Cursor c=null;
		 Log.i(TAG, "onClick() item");
		 try { 
			 dbManager.openDb();
			 // The inner catch handles failures while adding the item; the outer one guards
			 // opening the database. Both log the same way.
			 try { 
			 flag = 1;
			
			 itemId = v.getId();
			 
			 // Standard price is checked before stock; if either fails, only a toast is shown and
			 // no buttons are enabled.
			 if(!isStandardPriceAvailable(itemId)) {
				 Toast.makeText(OrderPage.this, "Standard price not available for "+((TextView) v).getText().toString(), Toast.LENGTH_SHORT).show();
			 } else {
				 
				 if(isItemOutOfStock(itemId)) {
					Toast.makeText(OrderPage.this, ((TextView) v).getText().toString()+" is out of stock.", Toast.LENGTH_SHORT).show();
				 } else {
				
			 immidiateBill.setEnabled(true); 
			 billDetails.setEnabled(true);
			 ok.setEnabled(true);
			 special.setEnabled(true);
			 fax.setEnabled(true);
			 plus.setEnabled(true);
			 minus.setEnabled(true);
			 _btCount = 1;
			 String taxGrpId = null;
				String taxGrpName = null;
				String itemsname = null;
				
				
				
				String itemsId =null;
				String enableModifiers = null;
				Double vat = 0.0;
				
				
				String theQuery = "SELECT * FROM Item_list WHERE item_id=" + "'"+v.getId()+"'";
				 c = dbManager.rawQuery(theQuery, null);
				while (c.moveToNext()) {
					taxGrpId = c.getString(c.getColumnIndex("taxGroupId")); 
					taxGrpName = c.getString(c.getColumnIndex("taxGroupName")); 
					itemsId = c.getString(c.getColumnIndex("item_id"));
					itemsname = c.getString(c.getColumnIndex("item_name"));
					// Modifier setting is read from the taxGroupEnableModifier column in this
					// path.
					enableModifiers = c.getString(c.getColumnIndex("taxGroupEnableModifier"));
					vat = c.getDouble(c.getColumnIndex("vat"));
					
					grouporder= c.getString(c.getColumnIndex("taxGroupOrder"));
				}
				Group group = new Group();
				group.id = Long.parseLong(taxGrpId);
				group.name = taxGrpName;
				group.hidden = false;
				group.foodType = "FOOD";
				group.enableModifiers = Boolean.parseBoolean(enableModifiers);
				itemClass = new Item();
				itemClass.group= group;
				itemClass.id = Long.parseLong(itemsId);
				itemClass.name = itemsname;
				itemClass.vat = vat;
				itemClass.type="REGULAR";
				
				Price price = new Price();
				price.setTypes(configuration.getTypes());
				configuration.getPriceLevel();
				
				if(happyHour){
					// Happy hour: price1 only when the standard type is among the available types
					price.type="price1";
					// Price is replaced by the item's looked-up price, so the type list below
					// reflects this item.
					price = getPrice(itemClass.id, price);
					List<String> typesList = price.GetTypesAvailable(configuration);
					String typed = price.GetStandardType(configuration);
					price.type = "price2";
					for (String string : typesList) {
						if(string.equals(typed)){
							price.type = "price1";
						}
					}
				}else{
					price.type = configuration.getPriceLevel().equals("price1") ? "price1":"price2";
				}
			
				itemClass.prices = new ArrayList<Price>();
				itemClass.prices.add(getPrice(itemClass.id,price));
			
				List<String> typesList = price.GetTypesAvailable(configuration);
			
				HashMap<String, String> temp = new HashMap<String, String>();
					// The row label omits the type when it is "St."; an empty type list throws
					// here and the inner catch ends the add.
					if(typesList.get(0).equalsIgnoreCase("St.") || price.GetStandardType(configuration).equalsIgnoreCase("St.")){
						temp.put("item",itemsname);
					}else{
						// Otherwise the standard type is prefixed, e.g. type "0.5l" and item
						// "Beer" give "0.5l Beer".
						temp.put("item",price.GetStandardType(configuration)+" "+itemsname);
					}
				// Plus or minus mode records a fixed "+1x" or "-1x"; otherwise the quantity button
				// text is used and both mode buttons get their normal backgrounds.
				if(plusFlag==1)
				    temp.put("quantity", "+1x");
				else if(minusFlag==1)
		            temp.put("quantity", "-1x");
				else
				{	
					temp.put("quantity",quantity_butt.getText().toString());
					plus.setBackgroundDrawable(getResources().getDrawable(R.drawable.plus1));
					minus.setBackgroundDrawable(getResources().getDrawable(R.drawable.minus));
				}
				temp.put("itemId", String.valueOf(itemClass.id));
				
				// The timestamp ties this list row to the order position added below.
				String uniqueId=String.valueOf(System.currentTimeMillis());
				temp.put("uniqueId", uniqueId);
				
				aList.add(temp);
				adapter.notifyDataSetChanged();
				// orderPosition is read right after this call, so the row's connected values
				// depend on it running first.
				addOrderPosition(itemClass, configuration.GetType(configuration.getTypes()[price.standard]),null,null,uniqueId);
				if(plusFlag==1||minusFlag==1)
				{
					// In plus/minus mode the previous row gets the connected count; with only one
					// row, index -1 throws and the inner catch ends the add.
					HashMap<String, String> temp1 = aList.get(aList.size()-2);
					temp1.put("connectedCount", String.valueOf(orderPosition.connected));
					aList.set(aList.size()-2, temp1);
					adapter.notifyDataSetChanged();
				}
				temp.put("connected", String.valueOf(orderPosition.connected));
				temp.put("connectedCount", String.valueOf(orderPosition.connected));
				
				// Quantity and plus/minus mode reset after every add, so the next item starts at
				// 1x.
				q = 1;
				quantity_butt.setText(String.valueOf(q) + "x");
				plusFlag=0;
				minusFlag=0;
				// Scroll to the newly added row.
				listView.setSelection(adapter.getCount()-1);
				}}
			 
			 }	   
			 catch(Exception e){
					e.printStackTrace();
					   if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
						   StringUtils.appendErrorToFile(e);
					   }
				}
			 	}catch(Exception e){
			 		e.printStackTrace();
					   if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
						   StringUtils.appendErrorToFile(e);
					   }
			 		
			 	}finally{
        			dbManager.closeCursor(c);
        			dbManager.closeDb();
        		}	
			}
		};
		// Selects the group whose button was clicked
		 View.OnClickListener  buttonClickLIstener = new View.OnClickListener() {
			 public void onClick(View v) {
				
					 try { 
					 // The group button id is used as the spinner position, so ids must stay
					 // within the spinner's item count.
					 Groups.setSelection(v.getId());
				 	
				 }
				 catch(Exception e){
						e.printStackTrace();
						   if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
							   StringUtils.appendErrorToFile(e);
						   }
					}
			}
		};
	}
