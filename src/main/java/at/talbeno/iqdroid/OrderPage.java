package at.talbeno.iqdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import at.talbeno.db.DatabaseManager;
import at.talbeno.dto.BillHq;
import at.talbeno.dto.BillProperties;
import at.talbeno.dto.Configuration;
import at.talbeno.dto.Customer;
import at.talbeno.dto.Group;
import at.talbeno.dto.Item;
import at.talbeno.dto.KitchenMessage;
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
import at.talbeno.util.BaseTask;
import at.talbeno.util.Constants;
import at.talbeno.util.DeviceDetails;
import at.talbeno.util.ErrorObj;
import at.talbeno.util.MapperFactory;
import at.talbeno.util.OrderUtils;
import at.talbeno.util.ReachabilityTest;
import at.talbeno.util.StringUtils;
import at.talbeno.util.TypesOnClickListener;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/*Order page for create and modify order for take order*/
/*
 * Order screen of a table: setup in onCreate and the click, selection and spinner
 * handlers that drive ordering, saving, billing and cancelation.
 * Order activity: handles the quantity button clicks, the removal of order items
 * from the list, and the loading of prices from the database.
 * Order-entry screen. The item grid, the type/addition popup and the order list are built on this
 * activity. Items are looked up by group from the local database.
 */
public class OrderPage extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Id of the last tapped item or arrow view. itemList gives each item view and arrow its
	 * Item_list item_id as view id, so after a tap this holds an item id.
	 */
	public int itemId;
	/**
	 * The order being edited. Init sets it to an order from the loaded list, or to a fresh unsaved
	 * Order when the table has none. SaveOrder replaces it with the server's copy after a create,
	 * and the new-party and clone menu entries swap in a new one. Adds, removals and saves all
	 * work on it.
	 */
	public Order _currentOrder;
 	private Order _previousOrder;
	/**
	 * Aggregated copy of the current order made by OrderUtils.Aggregate in Init; its positions,
	 * not the raw ones, become the grey already-ordered rows of the list. It is set to null
	 * whenever a new empty order is started.
	 */
	private Order _aggregateOrder;	
	private Order _prevOrder;
	/**
	 * Table handed to Init; showFaxWindow also copies table into it, and the clone entry passes
	 * this one back to Init.
	 */
	public Table _table;
	/**
	 * Table built in onCreate from the local table_names row for the tableId extra. Its status is
	 * then overwritten with the tableStatus extra, and SaveOrder sets it to TAKEN before creating
	 * a new order; menus and intents read id, name and status from it.
	 */
	public Table table;
	
	
	/**
	 * Created in onCreate and used by createBill and immediateBillClick to create bills on the
	 * server.
	 */
	private BillFacade _billFacade;
	private TableFacade _tableFacade;
	/**
	 * Created in onCreate; locks the loaded order in Init, unlocks it on cancel and ok, and
	 * updates, creates and prints orders.
	 */
	private OrderFacade _orderFacade;
	
	/* Collecting Order Position */
	public OrderPosition orderPosition;
	/**
	 * Item built from Item_list and Price on the last item tap, arrow tap or free price confirm.
	 * The addition popup's click handler reads it later, so an arrow tap must come before choosing
	 * an addition.
	 */
	public Item itemClass;
	/**
	 * Supplies the group names for the group spinner and the group buttons in onCreate.
	 */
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
/**
 * Set by the fax button before showFaxWindow. While true, the pad's header shows the last
 * position's item and a save stores the drawing as that position's fax data; the save clears it
 * again.
 */
Boolean faxFlg=false;
/**
 * Set by the kitchen message menu entry. While true, the pad's header shows the table name and
 * kitchen message label; a save while faxFlg is false sends the drawing as a KitchenMessage and
 * clears this flag.
 */
Boolean kitchenFlg=false;
/**
 * Group display names from the master sync service. The group spinner's adapter and the group
 * buttons share this list, so a button id, which is its index, is also a spinner position.
 */
private List<String> groupName;
/**
 * Shows the quantity for the next item as "<n>x"; addOrderPosition parses the count back out of
 * this text.
 */
public Button quantity_butt;
public Button plus;
public Button minus;
public  ListView listView;
/**
 * 1 while the plus button is armed. The next added position then gets itemAdd 5, joins the
 * previous position's connected group and its row shows a "+" quantity. The plus and minus
 * handlers never leave both flags at 1, and every add resets both to 0.
 */
public int plusFlag;
/**
 * 1 while the minus button is armed. The next position gets itemAdd 6, a negated price and a "-"
 * quantity, and joins the previous position's connected group as plus does.
 */
public int minusFlag;
/**
 * Immediate bill button; disabled in onCreate until the table is taken, a party is restored or a
 * row is added, and disabled again when the last row is removed.
 */
public Button immidiateBill;
/**
 * Opens BillDetails; enabled and disabled together with immidiateBill.
 */
public Button billDetails;
/**
 * Summed measured height, in pixels, of the rows placed in the type/addition popup.
 * popupWindowSize resets it to 0 and addToPopupHeight grows it; the total decides the popup's
 * height cap and whether it opens above the arrow.
 */
public int pHeight;

      public int height;
      public int width;
      Button ok;
      private PrintFacade printFacade;
      public PopupWindow mergePopup;
      /**
       * Preferences under Constants.CONSTANT_PREF; they hold the next MT scale bill number for
       * auto tables.
       */
      private SharedPreferences sp;
      ListView partyListview;
    private ArrayAdapter<String> mergePartyAdapter;

    /**
     * Local order store used in trial mode: it rereads orders after an offline save and creates
     * bills without the server.
     */
    private TrialVersionFacade tvf;
	/*Connection Checking*/
	SharedPreferences sharedpreferences;
	/**
	 * Party number Init was last called with. 0 means take the first loaded order; any other value
	 * is looked up with GetOrderByParty. The clone entry sets it to the clone's party before
	 * calling Init.
	 */
	private int _party;
	private int _newPositions;
	/**
	 * Orders of the table as last passed to Init. GetOrderByParty and GetMaxParty search it, the
	 * new-party and clone entries append to it, and the online party spinner is built from it in
	 * onCreate.
	 */
	private List<Order> _orders;
	public int tableLayoutPosition;
	/**
	 * Adapter of the party spinner when the new-party menu entry rebuilds it.
	 */
	public ArrayAdapter<String> partyAdapter;
	/**
	 * Colour strings of the items in the selected group, at the same indexes as itemNameList;
	 * itemList parses each with Color.parseColor.
	 */
	public List<String> itemColors;
	
	/**
	 * Last item view created by itemList for the left column of a row.
	 */
	public TextView itemNameView1;
	public TextView itemNameView2;
	/**
	 * Value stamped on every position added on this page. Init and the new-party entry set it to
	 * one more than GetMaxBonCount of the current order.
	 */
	private int bonCount;
	
	Resources res;
	/**
	 * 0 while the dialog from showDialog is open and 1 after it is closed with OK.
	 */
	public int swipeFlag;
	 LinearLayout strip; 
	 public String partyText;
	 GestureDetector detector;
	 /**
	  * True while the system service reports happy hour. It is read in onCreate and again on each
	  * out-of-stock task run; item taps then prefer the price1 row, and addOrderPosition falls
	  * back to price2 when price1 has no amount for the size.
	  */
	 boolean happyHour;
	 Button special;
	 SensorManager mSensorManager;
	 public String userName;
	 private Sensor mAccelerometer;
	 private Paint currentPaint;
		private ArrayAdapter<String> specialAdapter;
	/**
	 * Scroll area holding the item grid; its height caps the type popup, and it is scrolled near
	 * the top whenever the grid is rebuilt.
	 */
	ScrollView scroll;
	int length;
	/**
	 * Leaves the page without saving.
	 */
	Button cancel; 
	/**
	 * Shows the table name, cut to 7 characters on normal screens.
	 */
	TextView tableNo;	
	/**
	 * Last type label view created in the type popup.
	 */
	TextView selectedType;
	/**
	 * Shows the party label; the party spinner writes its selected label here.
	 */
	TextView partyName;
	public String tableId;
	/**
	 * Table status from the intent. "TAKEN" enables billing at start, and "offlineTaken" makes
	 * refresh read the local tables even when the server is reachable.
	 */
	public String tableStatus;
	/**
	 * Language code received and passed on unchanged to the next activity.
	 */
	String langCode;
	public String itemSize;
	/**
	 * List of the special configuration popup, showing listItems.
	 */
	ListView specialListView;
	/**
	 * Configuration created and initialised in onCreate; price level, type labels, units,
	 * multipliers and billing switches all come from it.
	 */
	Configuration configuration;
	 /**
	  * Display texts of the special configurations in the open popup, at the same index as their
	  * stored names in scList.
	  */
	 ArrayList<String> listItems = new ArrayList<String>();
   	/**
   	 * Stored Special_configuration names for the entries of listItems; the popup's ok writes them,
   	 * newline-joined, into the position's specialConfigurationText.
   	 */
   	ArrayList<String> scList = new ArrayList<String>();
	/**
	 * Additions ticked in the open type popup; cleared each time popupWindowSize starts and passed
	 * to addOrderPosition when an addition's text is tapped.
	 */
	public ArrayList<String> additionList =new ArrayList<String>();
	
	String[] users;
	String[] popUpContents;
	/**
	 * Non-empty addition names of the item whose arrow was tapped; cleared before each arrow
	 * query.
	 */
	ArrayList<String> itemAdditionMap=new ArrayList<String>();
	/**
	 * Rows behind the order list. Each row is a map with keys item, quantity and connectedCount,
	 * plus itemId, uniqueId and connected for rows added on this page, or orderedFlag "true" for
	 * rows of the saved order. A new row and its OrderPosition share a uniqueId taken from
	 * System.currentTimeMillis(), which onClick and onItemClick use to pair them.
	 */
	public List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
	public static Boolean reachability;
	/**
	 * Labels of the party spinner, each partyText followed by a party number.
	 */
	public List<String> parties = new ArrayList<String>();
	/**
	 * Adapter of the order list over aList; created in onCreate with the rules for saved rows.
	 */
	public SimpleAdapter adapter = null;
    /**
     * Quantity multiplier shown on the quantity button as "<quantityCount>x"; it starts at 1.
     */
	int quantityCount = 1;
	Spinner Groups;
	/**
	 * Party spinner; enabled only when more than one order is loaded online or a new party is
	 * started.
	 */
	Spinner Party;
	/**
	 * Id of the group whose items are shown, set by itemList; the special configuration popup
	 * lists the choices for this group.
	 */
	Long groupId;
	/**
	 * Display name of the selected group, read from the group spinner.
	 */
	String selectedGroup;
	/**
	 * Popup currently shown: the type/addition popup, the special configuration popup or the
	 * drawing pad. Each dismiss handler closes whatever this field holds at that moment.
	 */
	public PopupWindow pwindo;
	public  PopupWindow popupWindowSize;
	public  String addition1= "";
	private static final String OrderPosition = null;
	
	/**
	 * Item names (the item_name column) of the selected group, at the same indexes as
	 * itemNameList.
	 */
	public List<String> orderItemName;
	/**
	 * Party count from the intent; shown in the party label for taken tables and passed on when
	 * the page restarts after an MT scale booking.
	 */
	int total_parties;
	Boolean multiparty;
	
	String TAG = "OrderPage.java";
	/**
	 * Read from shared preferences in onCreate. "1" sends saves, order reloads and billing to the
	 * local tables and tvf instead of the server.
	 */
	public String trialVersion = "0";
	/**
	 * Set by onFling when a swipe opens a dialog; itemClickLIstener clears it and skips adding the
	 * item on the next click.
	 */
	public boolean isItemSwipe = false;
	/**
	 * Set true by the move party entry and passed to the table layouts as the moveParty extra.
	 */
	public static Boolean moveParty=false;
	int flag = 0;//Flag is Used to check whether any product is selected or not
	// list item position in the selected group
	String grouporder;
	/**
	 * Screen size class and dimensions; screen picks text sizes and column counts throughout.
	 */
	DeviceDetails deviceDetails;
	Button euro;
	/**
	 * Reply of the last order or table request, with status, validJson, resultString and
	 * description.
	 */
	ErrorObj errorObj;
	public String jsonOrder;
	public String orderJson;
	public String itemName;
	String itemIds;
	/**
	 * Maps an item's display text to its item_id for the selected group; itemList turns each name
	 * back into a view id through it.
	 */
	public Map<String, String> itemWithId;
	/**
	 * Connected number of the tapped row's group, found by onItemClick and then used to remove
	 * every row and position of that group.
	 */
	long connected;
	/**
	 * Price typed in the free price dialog. It is set just before addOrderPosition and reset to
	 * null right after, so only that one position gets it in place of the looked-up price.
	 */
	Double freePrice;
	/**
	 * Server host from the intent; passed on to every activity this page starts.
	 */
	String hostName;
	/**
	 * Screen size label from DeviceDetails, compared against "Large screen", "Xlarge screen" and
	 * "Normal screen".
	 */
	String screen;
	Runnable r;
	/**
	 * Table of item names and arrows built by itemList.
	 */
	TableLayout itemTable;
	/**
	 * Order the MT scale task books into, set by Init to the same order as _currentOrder;
	 * BackgroundTask copies it when created.
	 */
	private Order orderForMTScale;
public String TABLE="Order_items";
	private SystemService systemService;
	
    //Flags
    Boolean cancelClicked=false;
    /**
     * Double-tap guards: a handler acts only while its flag is false and sets it first; where a
     * flag is reset is stated at each handler.
     */
    Boolean buttonIsclicked=false;
    Boolean immidiateButtonClicked=false;
    Boolean billDetailsClicked=false;
    Boolean cancelationClicked=false;
    Boolean specialConfigClicked=false;
    Boolean faxClicked=false;
   
/**
 * Offline mode switch from the system service; "1" lets ok and refresh use the local tables when
 * the server is unreachable.
 */
String enableOfflineMode;
/**
 * After the base teardown, the view tree under RootView is unbound so its drawables and child
 * views are let go.
 */
protected void onDestroy() {  	
super.onDestroy();	
unbindDrawables(findViewById(R.id.RootView));
}

// Releases drawable callbacks and child views of the given view tree
private void unbindDrawables(View view) {
	// Clearing a background's callback drops the drawable's reference back to its view. Children
	// are unbound depth-first before removeAllViews empties the group; an exception, for instance
	// from a view group that refuses removeAllViews, ends the walk silently.
	try {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i <((ViewGroup)view).getChildCount(); i++) {
			unbindDrawables(((ViewGroup)view).getChildAt(i));
			}
			((ViewGroup)view).removeAllViews();
		}
	} catch (Exception e) {
	}
}

/**
 * Task type codes for BackgroundTask; doInBackground and onPostExecute branch on them.
 */
private final int TASK_OUT_OF_STOCK = 1;
private final int TASK_MT_SCALE = 2;
private final int TASK_IMMEDIATE_BILL = 3;

/**
 * Item ids reported out of stock by the last out-of-stock task. Only true entries are stored; an
 * id not in the map counts as in stock. setOutofStock replaces the whole map.
 */
private HashMap<Long, Boolean> outOfStockItemIds = new HashMap<Long, Boolean>();

/**
 * Leaving the page happens only through the cancel, ok, billing and menu handlers, each of which
 * starts the next activity itself.
 */
public void onBackPressed() {
	// Back button is disabled on this page
}	
	
	/**
	 * Click handler for the ">" arrow shown beside items that have types or additions. It builds
	 * itemClass and the price field from Item_list and Price, gathers the item's additions and
	 * opens popupWindowSize at the arrow. Unlike an item tap it adds no row itself; the row is
	 * added when an addition is picked in the popup.
	 */
	View.OnClickListener arrowClickLIstener = new View.OnClickListener() {
		 public void onClick(View v) {
			 Cursor c=null;
			 try { 
				 // The database stays open for the whole handler and is closed in the finally
				 // block.
				 dbManager.openDb();
				 flag = 1;

				 // The arrow's view id was set to the item id in itemList.
				 itemId = v.getId();
				 // Choosing a type or addition will add a position, so the actions that need one
				 // are enabled here.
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
					
					
					// The loop keeps the last matching row; item_id is used as a single-row key of
					// Item_list.
					String theQuery = "SELECT * FROM Item_list WHERE item_id=" + "'"+v.getId()+"'";
					 c = dbManager.rawQuery(theQuery, null);
					while (c.moveToNext()) {
						taxGrpId = c.getString(c.getColumnIndex("taxGroupId")); 
						taxGrpName = c.getString(c.getColumnIndex("taxGroupName")); 
						itemsId = c.getString(c.getColumnIndex("item_id"));
						enableModifiers = c.getString(c.getColumnIndex("enableModifiers"));
						vat = c.getDouble(c.getColumnIndex("vat"));
						
						itemName = c.getString(c.getColumnIndex("item_name"));
						grouporder= c.getString(c.getColumnIndex("taxGroupOrder"));
					}
					
					// If no row matched, taxGrpId is null, parseLong throws and the catch ends the
					// handler before any popup opens.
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
					
					// Kept in the field rather than a local because the addition click inside
					// popupWindowSize reads price.GetStandardType when it builds the row.
					price = new Price();
					price.setTypes(configuration.getTypes());
					
					// Happy hour always asks for the price1 row here; otherwise the configured
					// level picks price1 or price2, and any level other than "price1" means
					// price2.
					if(happyHour){
						price.type="price1";
					}else{
						price.type = configuration.getPriceLevel().equals("price1") ? "price1" : "price2";
					}
					
					itemClass.prices = new ArrayList<Price>();
					// getPrice fills the given Price in place and returns it, so the price field
					// and itemClass.prices[0] are the same object.
					itemClass.prices.add(getPrice(itemClass.id,price));
				
					itemAdditionMap.clear();
					
					// Empty and null labels are removed before the types become rows of the popup;
					// an item with no labelled types shows only its additions.
					List<String> typesList = price.GetTypesAvailable(configuration);
					typesList.removeAll(Collections.singleton(""));
					typesList.removeAll(Collections.singleton(null));
					
					
					
					// Additions come from Item_addition by item id; names that are null or empty
					// are skipped.
					String theQuery2 = "SELECT * FROM Item_addition WHERE item_id="+"'"+String.valueOf(itemClass.id)+"'";
					 c = dbManager.rawQuery(theQuery2, null);
					while (c.moveToNext()) {
	
						if(c.getString(c.getColumnIndex("name"))!=null && !c.getString(c.getColumnIndex("name")).isEmpty())
							{
							itemAdditionMap.add(c.getString(c.getColumnIndex("name")));
							}
						
					}
					
					
					 // The popup is anchored at the arrow view and receives the additions, types
					 // and item name collected above.
					 popupWindowSize(v,itemAdditionMap,typesList, itemName);
				 
				 }
				 catch(Exception e){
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
	
	public int swipeItemId;
	// Remembers the touched item and passes the touch on to the swipe detector
	View.OnTouchListener ItemSwipeLIstener = new View.OnTouchListener () {
		 // Records the touched item view's id so the fling handler and the swipe dialogs know
		 // which item was swiped, then feeds the event to the gesture detector.
		 public boolean onTouch(View v, MotionEvent event) {
			 swipeItemId = v.getId();
			 return gestureDetector.onTouchEvent(event);
		 }
	};
	
	 GestureDetector.SimpleOnGestureListener simpleOnGestureListener
	       = new GestureDetector.SimpleOnGestureListener() {

	    // Treats a horizontal movement of more than 30 pixels between the down and up events as a
	    // swipe. Example: down at x 200 and up at x 150 is 50 to the left and opens
	    // PriceSizeDetialsDialog for swipeItemId; down at 150 and up at 200 opens the free price
	    // dialog. Both set isItemSwipe so the next item click adds nothing. Vertical movement is
	    // only written to the log, and the base class's result is returned.
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        String swipe = "";
	        float sensitvity = 30;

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

	 /**
	  * Detector fed by ItemSwipeLIstener, reporting to the gesture listener above.
	  */
	 GestureDetector gestureDetector
	     = new GestureDetector(simpleOnGestureListener);
	
	
	
	// Adds the clicked item as a new order position, unless the click ended a swipe
  View.OnClickListener  itemClickLIstener = new View.OnClickListener() {
	 // Adds the tapped item as a new row and position at its standard size. The item must have a
	 // standard price at the configured level and must not be out of stock; otherwise only a toast
	 // appears.
	 public void onClick(View v) {
		 // A fling sets isItemSwipe; this click clears it and returns, so the swipe only opens its
		 // dialog.
		 if(isItemSwipe){
			 isItemSwipe = false;
			 return;
		 }
		 Cursor c=null;
		 Log.i(TAG, "onClick() item");
		 try { 
			 dbManager.openDb();
			 try { 
			 flag = 1;
			
			 // The item view's id is its Item_list item_id, set in itemList.
			 itemId = v.getId();
			 
			 // Greyed items keep this click listener, so the two checks here repeat the ones
			 // itemList used for colouring and refuse the item with a toast.
			 if(!isStandardPriceAvailable(itemId)) {
				 Toast.makeText(OrderPage.this, "Standard price not available for "+((TextView) v).getText().toString(), Toast.LENGTH_SHORT).show();
			 } else {
				 
				 if(isItemOutOfStock(itemId)) {
					Toast.makeText(OrderPage.this, ((TextView) v).getText().toString()+" is out of stock.", Toast.LENGTH_SHORT).show();
				 } else {
				
			 // At least one row is about to exist, so billing and the item actions are enabled.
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
				
				
				// The loop keeps the last matching row; taxGroupOrder is also copied into the
				// grouporder field for addOrderPosition.
				String theQuery = "SELECT * FROM Item_list WHERE item_id=" + "'"+v.getId()+"'";
				 c = dbManager.rawQuery(theQuery, null);
				while (c.moveToNext()) {
					taxGrpId = c.getString(c.getColumnIndex("taxGroupId")); 
					taxGrpName = c.getString(c.getColumnIndex("taxGroupName")); 
					itemsId = c.getString(c.getColumnIndex("item_id"));
					itemsname = c.getString(c.getColumnIndex("item_name"));
					enableModifiers = c.getString(c.getColumnIndex("taxGroupEnableModifier"));
					vat = c.getDouble(c.getColumnIndex("vat"));
					
					grouporder= c.getString(c.getColumnIndex("taxGroupOrder"));
				}
				// Group and Item are assembled from the Item_list row; parseLong throws when no
				// row matched, which ends the handler through the catch.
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
				
				// A local Price, so the price field that the addition popup reads keeps its value
				// from the last arrow tap.
				Price price = new Price();
				price.setTypes(configuration.getTypes());
				configuration.getPriceLevel();
				
				if(happyHour){
					// Happy hour: price1 only when the standard type is among the available types
					price.type="price1";
					// The price1 row is loaded first so GetTypesAvailable can report which types
					// it has. If the standard type is among them price1 stays; otherwise the type
					// switches to price2 before the second getPrice below. Example: during happy
					// hour a price1 row with no amount for the standard type leaves this item
					// priced from price2.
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
			
				// Only one Price is kept on the item: the row chosen above.
				itemClass.prices = new ArrayList<Price>();
				itemClass.prices.add(getPrice(itemClass.id,price));
			
				List<String> typesList = price.GetTypesAvailable(configuration);
			
				HashMap<String, String> temp = new HashMap<String, String>();
					// A first type or standard type of "St." shows the bare name; otherwise the
					// standard type label goes in front, e.g. standard type T and item Cola give
					// "T Cola". Init builds saved rows in a similar way, so new and saved rows
					// look alike.
					if(typesList.get(0).equalsIgnoreCase("St.") || price.GetStandardType(configuration).equalsIgnoreCase("St.")){
						temp.put("item",itemsname);
					}else{
						temp.put("item",price.GetStandardType(configuration)+" "+itemsname);
					}
				// Plus or minus shows a fixed "+1x" or "-1x"; otherwise the quantity button's
				// text, such as "3x", is copied and the plus and minus buttons get their idle
				// images back.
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
				// itemId, together with uniqueId, lets onClick and onItemClick find the position
				// that belongs to this row.
				temp.put("itemId", String.valueOf(itemClass.id));
				
				// The time in milliseconds becomes the pairing key shared by this row and the
				// position added next.
				String uniqueId=String.valueOf(System.currentTimeMillis());
				temp.put("uniqueId", uniqueId);
				
				// The row is added before the position, so aList.size()-2 below is the row before
				// this one.
				aList.add(temp);
				adapter.notifyDataSetChanged();
				// getTypes()[price.standard] is the standard type's label, and GetType turns that
				// label back into the size number stored on the position; addOrderPosition also
				// reads the quantity button and the plus and minus flags.
				addOrderPosition(itemClass, configuration.GetType(configuration.getTypes()[price.standard]),null,null,uniqueId);
				// addOrderPosition gives a plus or minus position the connected number of the
				// previous position, giving that one a new number if it had none. The previous
				// row's connectedCount is updated to match, so onItemClick can later find the
				// whole group from the base row.
				if(plusFlag==1||minusFlag==1)
				{
					HashMap<String, String> previousRow = aList.get(aList.size()-2);
					previousRow.put("connectedCount", String.valueOf(orderPosition.connected));
					aList.set(aList.size()-2, previousRow);
					adapter.notifyDataSetChanged();
				}
				// Written after addOrderPosition because the connected number is only known then;
				// a plain item has 0 here.
				temp.put("connected", String.valueOf(orderPosition.connected));
				temp.put("connectedCount", String.valueOf(orderPosition.connected));
				
				// Every add returns the quantity to 1x and disarms plus and minus.
				quantityCount = 1;
				quantity_butt.setText(String.valueOf(quantityCount) + "x");
				plusFlag=0;
				minusFlag=0;
				// Scrolls the list to the row just added.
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
			 // Group button ids are their index in groupName, which is also the order of the group
			 // spinner's adapter, so selecting that position fires the spinner listener that
			 // rebuilds the item grid.
			 public void onClick(View v) {
				
					 try { 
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

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title has to be removed before setContentView; the window is also made fullscreen
        // and is kept awake while this page is open.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order);
        // Services and facades used by the handlers; dbManager is one shared instance that helpers
        // open and close around their own queries.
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
        // partyName shows the party label for taken tables and the spinner's choice after a party
        // is selected.
        partyName = (TextView)findViewById(R.id.t12);
        ok = (Button)findViewById(R.id.ok);
        cancel = (Button)findViewById(R.id.cancel);
        special = (Button)findViewById(R.id.special);
        fax = (Button)findViewById(R.id.paint);
        immidiateBill = (Button)findViewById(R.id.immidiate_bill);
        // Billing stays disabled until the table status is TAKEN, a party is restored, or a row is
        // added.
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
        // Enabled only after refresh when the user's credentials contain CANCEL and rows exist;
        // addOrderPosition disables it again.
        orderCancel = (Button)findViewById(R.id.order_cancel);
        state = (Button)findViewById(R.id.state);
        strip=(LinearLayout)findViewById(R.id.strip);
        scroll = (ScrollView)findViewById(R.id.scroll);
        // "1" lets the ok handler and refresh work against the local tables when the server is
        // unreachable.
        enableOfflineMode = systemService.getEnableOfflineMode();
        //Preference manager
        final String sharedPref = "sharedPref";
        // Private preferences hold trialVersion and serverReachability; serverReachability is read
        // again at each decision rather than kept in a field.
        sharedpreferences = getSharedPreferences(sharedPref,Context.MODE_PRIVATE);
        trialVersion = sharedpreferences.getString("trialVersion", "");
        // The four lists of the selected group's items are created once and cleared before each
        // rebuild, since getItems only appends.
        itemWithId = new HashMap<String,String>();
        itemNameList= new ArrayList<String>();
        orderItemName = new ArrayList<String>();
        itemColors = new ArrayList<String>();
        _billFacade= new BillFacade();
        _systemFacade= new SystemFacade();
        this.sp = getSharedPreferences(Constants.CONSTANT_PREF,
                Context.MODE_PRIVATE);
        Cursor dataset = null;


        try {
            // Happy hour is read here for the first grid and refreshed on every out-of-stock task
            // run.
            happyHour = systemService.isHappyHour();
            dbManager.openDb();
            //Define Device details
            deviceDetails = new DeviceDetails(this);
            screen = deviceDetails.getScreenSize();
            res = getResources();
            partyText = String.format(res.getString(R.string.party));

            width = deviceDetails.getWidth();
            height = deviceDetails.getHeight();

            // Item actions stay off until an item is added; Party stays off until more than one
            // order is loaded or a party is added.
            Party.setEnabled(false);
            special.setEnabled(false);
            plus.setEnabled(false);
            minus.setEnabled(false);
            ok.setEnabled(false);
            fax.setEnabled(false);

            // Order facade shared by Init, the save path and the menu entries.
            _orderFacade = new OrderFacade();
            // Columns for quantity and items
            String[] from = {"quantity", "item"};
            // Each row shows the quantity and item values of its aList map in R.id.quantity and
            // R.id.item.
            int[] to = {R.id.quantity, R.id.item};

            // Configuration is initialised before the adapter and refresh, which read types, price
            // levels and labels from it.
            configuration = new Configuration(this);
            configuration.initializeConfig(this);
            configuration.SetCurrencyCode(systemService.getCurrencyCode());

            // Rupee currency gets a different image on the immediate bill button.
            if(configuration.GetCurrencyCode().equals("INR")){
                immidiateBill.setBackgroundDrawable(getResources().getDrawable(R.drawable.order_rupee));
            }
            // Rows with orderedFlag "true" come from the saved order: they are grey, their
            // quantity view is disabled and isEnabled reports false, so only rows added on this
            // page can have their quantity raised or be removed.
            adapter = new SimpleAdapter(getBaseContext(),aList, R.layout.row2, from, to){

                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {

                    View row = super.getView(position, convertView, parent);
                    View returnedView =row.findViewById(R.id.quantity);
                    // The row's position goes into the quantity view's tag; the activity's onClick
                    // reads it back to find the aList row.
                    returnedView.setTag(position);
                    final TextView tv1 = (TextView)row.findViewById(R.id.item);
                    if(aList.get(position)!=null  && aList.get(position).get("orderedFlag")!=null && aList.get(position).get("orderedFlag").equalsIgnoreCase("true")){
                        if(aList.get(position)!=null){

                            tv1.setTextColor(Color.GRAY);

                        }

                    }else{
                        tv1.setTextColor(Color.WHITE);
                    }
                    // All quantity taps go to this activity's onClick.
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
            // Tapping an enabled row removes it through onItemClick.
            listView.setOnItemClickListener(this);
            // Read the extras passed with the intent
            Intent intent=getIntent();
            // Extras from the calling activity, passed on unchanged when this page starts the next
            // one. A missing extras bundle throws here and the catch skips the rest of this setup
            // block.
            userName=intent.getExtras().getString("user");
            hostName=intent.getExtras().getString("hostName");
            total_parties=intent.getExtras().getInt("totalParty");
            tableStatus=intent.getExtras().getString("tableStatus");
            langCode=intent.getExtras().getString("langCode");
            tableLayoutPosition=intent.getExtras().getInt("tableLayout");

            // A taken table already has orders, so billing is enabled at once and the party label
            // shows the party count.
            if(tableStatus.equalsIgnoreCase("TAKEN")){

                immidiateBill.setEnabled(true);
                billDetails.setEnabled(true);

                partyName.setText(String.format(res.getString(R.string.party))+" "+total_parties);
            }

            // A restored party also opens with billing enabled.
            if(intent.getExtras().getBoolean("restoreParty", false))	{
                immidiateBill.setEnabled(true);
                billDetails.setEnabled(true);
            }

            // Show online or offline state
            if(sharedpreferences.getBoolean("serverReachability", false) == false){
                // The image shows the last reachability stored in preferences, not a new check.
                state.setBackgroundDrawable(getResources().getDrawable(R.drawable.offline));
            }else{
                state.setBackgroundDrawable(getResources().getDrawable(R.drawable.online));
            }
            //  getting table name
            Configuration.baseRestUrl = hostName;
            new TableFacade();
            // Table id from the intent; the table_names lookup below binds it as a parameter.
            final String tableId =  intent.getExtras().getString("tableId");

            //Query to get table details
            final String theQuery1 = "SELECT * FROM table_names WHERE table_id=?";
            dataset = dbManager.rawQuery(theQuery1,new String[]{String.valueOf(tableId)});
            this.table = new Table();
            while (dataset.moveToNext()) {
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
            // The status from the intent overrides the stored row.
            this.table.status=tableStatus;
            String tableNameText=this.table.name;
            // On normal screens a name longer than 7 characters is cut to its first 7, e.g.
            // "Terrace 12" shows "Terrace".
            if (screen.equalsIgnoreCase("Normal screen")) {
                if (this.table.name.length() > 7) {
                    tableNameText=resizeText(this.table.name);
                }
            }

            tableNo.setText(" "+ tableNameText +" - " );
        } catch (Exception e1) {
            e1.printStackTrace();
            if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
                StringUtils.appendErrorToFile(e1);
            }
        }finally{

            dbManager.closeCursor(dataset);
            dbManager.closeDb();
        }

        try {
            // A second database session: refresh, the credentials check and the group list run
            // together.
            dbManager.openDb();
            // refresh loads the orders and fills aList through Init; it runs before the
            // credentials check so aList.size() counts the saved rows.
            refresh();
            final String theQuery = "SELECT credentials FROM Users WHERE User_name=?";
            dataset = dbManager.rawQuery(theQuery,new String[]{String.valueOf(userName)});
            while (dataset.moveToNext()) {
                String credentials = dataset.getString(dataset.getColumnIndex("credentials"));
                // The user's credentials string must contain CANCEL and the table must have saved
                // rows for cancelling to be offered; with several Users rows for the name, the
                // last one decides.
                if(credentials.contains("CANCEL") && aList.size()>0){
                    orderCancel.setEnabled(true);
                }else{
                    orderCancel.setEnabled(false);
                }
            }
            // Offline the party spinner stays disabled; offline orders are stored as party 1.
            if(sharedpreferences.getBoolean("serverReachability", false) == false) {

            } else {
                // Example: online with orders for parties 1, 2 and 4, the spinner gets three
                // labels, partyText followed by 1, 2 and 4, in the order _orders holds them. A
                // single order leaves the spinner disabled.
                length=0;
                length = _orders.size();

                if (length>1) {
                    Party.setEnabled(true);
                    for(int i=0;i<length;i++) {
                        parties.add(partyText+" "+ _orders.get(i).party);
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                            this, android.R.layout.simple_spinner_item, parties);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    Party.setAdapter(adapter);

                }
            }
            // Group names feed both the spinner and the group buttons, so their indexes match.
            groupName = masterSyncService.getGroups();

            final ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(this,
                    R.layout.textview,groupName);
            dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // The group spinner's listener, set further down, rebuilds the item grid for whichever
            // group is selected.
            Groups.setAdapter(dataAdapter1);
            // One button per group, following the row rules in displayGroupButton.
            displayGroupButton();

            // Tables listed in the server's mtScaleTables property open the MT scale dialog at
            // once, as an auto table with the bill number prefilled.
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

        // Selecting a group empties the four item lists and rebuilds the grid with itemList.
        Groups.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                       long id) {

                try  {

                    // Load the items of the selected group
                    scroll.scrollTo(0, 5);

                    // getItems appends to these lists and they must stay index-aligned, so all
                    // four are cleared together.
                    itemWithId.clear();
                    itemNameList.clear();
                    orderItemName.clear();
                    itemColors.clear();
                    _btCount = 1;
                    selectedGroup = Groups.getSelectedItem().toString();
                    itemList(selectedGroup);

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

        // Opens BillDetails for the current order and the party chosen in the spinner, or party 1
        // when the spinner is disabled.
        billDetails.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    if(!billDetailsClicked){
                        billDetailsClicked = true;
                        String partyNo;
                        if(Party.isEnabled())
                        {
                            String partyLabel = Party.getSelectedItem().toString();
                // The party number is the second piece of the label split on runs of letters and
                // spaces: "Party 3" splits into "" and "3", so index 1 is "3".
                partyNo = partyLabel.trim().split("[a-zA-Z ]+")[1];
                        }
                        else
                        {

            partyNo="1";
                        }
                        try {
                            // BillDetails receives the order, party, host and language and takes
                            // over from here.
                            new BillDetails(OrderPage.this, _currentOrder,partyNo, hostName, langCode);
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
                    // Reset by the pad's cancel and save buttons.
                    if(!faxClicked){
                        faxClicked=true;

                        // faxFlg makes the pad attach its drawing to the last position.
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
                    // Passes the table, status, user, host, language, layout position and party to
                    // the cancelation screen and closes this page.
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

                // Online, the lock Init took on the saved order is released before returning to
                // the table layouts; offline Init takes no lock.
                if(!cancelClicked){
                    cancelClicked= true;


                    if(sharedpreferences.getBoolean("serverReachability", false) == false){

                    }else{
                        _orderFacade.Unlock();
                    }
                    // The page is closed without saving; rows added here are dropped.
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
                    // Set before saving and reset whenever the page stays open, so a second tap
                    // cannot save twice.
                    if(!buttonIsclicked){
                        buttonIsclicked = true;
                        // Offline, the order is written to the local tables only when trial or
                        // offline mode is on; otherwise the guard is reset and an alert says the
                        // server is unreachable.
                        if(sharedpreferences.getBoolean("serverReachability", false) == false)
                        {
                            if(trialVersion.equals("1") || enableOfflineMode.equals("1")) {
                                // OfflineSaveOrder inserts a head and all positions for a new
                                // order, or only the recent positions for a saved one.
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
        	        	  // the current order's id. A failed save keeps the page open, like the
        	        	  // offline alert above.
        	        	  if (SaveOrder() == null) {
        	        		  buttonIsclicked = false;
        	        		  DeviceDetails.showAlert(OrderPage.this, String.format(res.getString(R.string.description)));
        	        		  return;
        	        	  }
				           // The lock from Init is released, then the print call uses the id that
				           // SaveOrder just set for a new order.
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

                // The label "1x" restarts the count from 1 even if quantityCount was left higher, so this tap
                // gives "2x". Any other label just increments, "2x" to "3x". There is no upper
                // bound.
                if(quantity_butt.getText().toString().equals("1x")){
                    quantityCount=0;
                    quantityCount++;
                }
                quantityCount++;
                quantity_butt.setText(String.valueOf(quantityCount)+"x");
            }
        });

        // Plus toggles: arming it disarms minus, and a second tap disarms it.
        plus.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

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

        // Minus mirrors plus: arming it disarms plus, and a second tap disarms it.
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


        // Reset restores 1x and disarms both flags without touching rows already added.
        reset.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                quantityCount=1;
                plusFlag=0;
                minusFlag=0;
                plus.setBackgroundDrawable(getResources().getDrawable(R.drawable.plus1));
                minusFlag=0;
                minus.setBackgroundDrawable(getResources().getDrawable(R.drawable.minus));
                quantity_butt.setText(String.valueOf(quantityCount)+"x");
            }
        });

//       SPECIAL BUTTON

        special.setOnClickListener(new OnClickListener() {

            // Opens the special configuration popup for the last position; the popup's ok and
            // cancel reset the guard.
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

            // Switching parties empties the list and loads that party's order.
            @Override
            public void onItemSelected(final AdapterView<?> parent, android.view.View view,
                                       final int pos, final long id) {

                try {
                    List<Order> orders  = null;
                    new OrderFacade();
                    // Cancelation is allowed again after switching party.
                    cancelationClicked=false;
                    // Init appends rows, so the list is emptied before any reload.
                    aList.clear();
                    adapter.notifyDataSetChanged();
                    listView.setAdapter(adapter);
                    // The party label copies the chosen spinner label.
                    partyName.setText(Party .getSelectedItem().toString());
                    // Every position but 0 loads orders from the server. Position 0 reloads
                    // through refresh.
                    if(pos!=0){

                        aList.clear();
                        adapter.notifyDataSetChanged();
                        listView.setAdapter(adapter);
                        errorObj=null;

                        //Call rest api to get  order list.
                        try {
                            // Orders are fetched fresh from the server for the chosen party.
                            errorObj = OrderFacade.GetTableOrders(table.id);

                            //Check for valid json
                            if(errorObj.status.equalsIgnoreCase("success") && errorObj.validJson){
                                // A reply that is not success or not valid JSON leaves orders
                                // null; the alert shows the server's description.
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

                            // The spinner position indexes the fetched list, and that order's
                            // party number goes to Init, which looks the order up again with
                            // GetOrderByParty. A null list makes this throw, and the catch leaves
                            // the list empty.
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
                        // The first position reloads everything through refresh, which calls Init
                        // with party 0.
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

        // Immediate bill needs a reachable server or trial mode. A never-saved order is saved and
        // billed in the background; a fully saved one opens BillActivity; one with unsaved
        // positions is saved, optionally printed and handed to BillPropertiesActivity.
        immidiateBill.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    // The database stays open for the handler and is closed in finally.
                    dbManager.openDb();
                    if (!immidiateButtonClicked){
                        // Proceed only if the server is reachable or in trial version
                        if (ReachabilityTest.isURLReachable(OrderPage.this,
                                Configuration.baseRestUrl)
                                || trialVersion.equals("1"))
                        {
                            // The guard is set only once the reachability check passes.
                            immidiateButtonClicked = true;
                            new BillFacade();

                            boolean immediateBilling = false;
                            // An order without an id has never been saved. BackgroundTask saves
                            // and bills it through immediateBillClick and returns to the table
                            // layouts, or resets the guard and shows an alert when that fails.
                            if (_currentOrder.id == null) {
                                immediateBilling = true;
                            }

                            if (immediateBilling) {
                                BackgroundTask bt = new BackgroundTask(TASK_IMMEDIATE_BILL, OrderPage.this, null,
                                        getString(R.string.signing_bill), true, null, false);
                                bt.execute();

                            }else if(!_currentOrder.HasUnsavedPositions() && (!immediateBilling || !configuration.GetDirectBilling()) )
                            {

                                // Here immediateBilling is false, so the condition comes down to
                                // HasUnsavedPositions: an order whose positions are all saved
                                // opens BillActivity with the table and party.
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

                                // In trial mode the order is written locally and then reread from
                                // tvf so it carries its local id.
                                if(trialVersion.equals("1")) {
                                    OfflineSaveOrder();
                                    List<Order> currentOrderList = tvf.getOrder(Integer.parseInt(String.valueOf(table.id)));
                                    _currentOrder = currentOrderList.get(0);
                                } else if (SaveOrder() == null) {
                                    // A failed server save keeps the page open and allows another
                                    // try.
                                    immidiateButtonClicked = false;
                                    DeviceDetails.showAlert(OrderPage.this, String.format(res.getString(R.string.description)));
                                    return;
                                }
                                // Print when order slip is on in direct billing
                                if (configuration.GetDirectBillingPrintOrderSlip() && _currentOrder.HasUnprintedPositions())
                                {
                                    // Positions not yet printed are printed first when order slips
                                    // are on for direct billing.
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
                                // The order is kept in the system service rather than passed as an
                                // extra.
                                systemService.saveTempCurrentOrder(_currentOrder, false);
                                startActivity(intent);
                            }
                        }else{ //server non reachable
                            // Reached when the server does not answer and trial mode is off; the
                            // guard stays false.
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

	/**
	 * Returns the first order in _orders whose party matches, or null; Init turns a null into its
	 * "party" exception. _orders must already be set.
	 */
	public Order GetOrderByParty(int party)
	{
		Order result = null;
		for(Order order:_orders)
		{
			if(party == order.party)
			{
				result = order;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Points the page at one order of the table and shows its saved positions. Party 0 takes the
	 * first order; other parties are found with GetOrderByParty. The order is aggregated and each
	 * aggregated position appended to aList as a grey saved row. With no orders a new unsaved
	 * Order with one guest is started. Then bonCount is set and, online, a saved order is locked.
	 * All exceptions, including the table and party checks, are logged and not rethrown, so
	 * callers' catch blocks never see them.
	 */
	public void Init(Table table,List<Order> orders,int party)throws Exception
	{
		try{
			if(table == null)
			{
				throw new Exception("table");
			}
			
			// These three fields are set first, so GetOrderByParty below searches the list just
			// passed.
			this._party = party;
			this._orders = orders;
			this._table = table;
			
			//order already exists
			if(_orders != null && _orders.size() >0)
			{
				flag = 3;
				if(_party == 0)
				{
					// orderForMTScale always follows the current order, so the MT scale task books
					// into the order on screen.
					this._currentOrder = _orders.get(0);
					this.orderForMTScale = _orders.get(0);
					// Aggregate merges the order's positions for display; the unaggregated order
					// stays in _currentOrder for saving.
					_aggregateOrder =   OrderUtils.Aggregate(_orders.get(0), false);
					// adding already ordered items to list
					int count = 0;

					for (OrderPosition orderpos : _aggregateOrder.positions) {
						int count1 = 0;
						count1 = (int) orderpos.count;
						String oldCount = String.valueOf(count1);
						count++;
						HashMap<String, String> order = new HashMap<String, String>();
						// A star marks positions with additions, special configuration text or fax
						// data. A size other than 7 has its type label in front: with type T, "T
						// *Cola"; size 7 gives "*Cola". Without the extras the star is left out.
						if ((orderpos.itemAdditionText != null && !orderpos.itemAdditionText.isEmpty()) ||(orderpos.specialConfigurationText != null && !orderpos.specialConfigurationText.isEmpty()) || (orderpos.faxData != null && !orderpos.faxData.isEmpty())) {
							if (orderpos.itemSize != 7) {
								String itemType = configuration.GetType(orderpos.itemSize);
								order.put("item", itemType + " " + "*"
										+ orderpos.item.name);
								
							} else {
								order.put("item", ("*" + orderpos.item.name));
							}
						} else {
							if (orderpos.itemSize != 7) {
								String itemType = configuration.GetType(orderpos.itemSize);
								order.put("item", itemType + " "
										+ orderpos.item.name);
								
							} else {
								order.put("item", (orderpos.item.name));
							}
						}
						// Connected positions show the sign of their itemAdd: count 2 with itemAdd
						// 5 reads "+2x", with itemAdd 6 "-2x"; unconnected ones read "2x". The
						// count is cut to an int, so 1.5 shows as "1x".
						if (orderpos.connected > 0) {

							oldCount = String.valueOf((int) orderpos.count);

							if (orderpos.itemAdd == 5) {
								oldCount = "+" + oldCount;
							}

							else if (orderpos.itemAdd == 6) {
								oldCount = "-" + oldCount;
							}

						}
						order.put("quantity", oldCount + "" + "x");
						// orderedFlag marks the row as saved: grey, not selectable, quantity
						// locked. These rows carry no uniqueId, so no new position is paired with
						// them.
						order.put("orderedFlag", "true");
						order.put("connectedCount", String.valueOf(orderpos.connected));
						aList.add(order);
						adapter.notifyDataSetChanged();
					}
					// end of adding list for existing order
				}else{
					// Other parties use the same row building as party 0, including the count cut
					// to an int.
					this._currentOrder = GetOrderByParty( this._party);
					this.orderForMTScale = GetOrderByParty( this._party);
					_aggregateOrder =   OrderUtils.Aggregate(this._currentOrder, false);
					// adding already ordered items to list
					for (OrderPosition orderpos : _aggregateOrder.positions) {
						int count = 0;
						count=(int) orderpos.count;
						String oldQuantity = String.valueOf(count);							
						HashMap<String, String> order = new HashMap<String, String>();
						
						if ((orderpos.itemAdditionText != null && !orderpos.itemAdditionText.isEmpty()) ||(orderpos.specialConfigurationText != null && !orderpos.specialConfigurationText.isEmpty()) || (orderpos.faxData != null && !orderpos.faxData.isEmpty())) {
							if (orderpos.itemSize != 7) {
								String itemType = configuration.GetType(orderpos.itemSize);
								order.put("item", itemType + " " + "*"
										+ orderpos.item.name);
								
							} else {
								order.put("item", ("*" + orderpos.item.name));
							}
						} else {
							if (orderpos.itemSize != 7) {
								String itemType = configuration.GetType(orderpos.itemSize);
								order.put("item", itemType + " "
										+ orderpos.item.name);
								
							} else {
								order.put("item", (orderpos.item.name));
							}
						}
						if (orderpos.connected > 0) {

							oldQuantity = String.valueOf((int) orderpos.count);

							if (orderpos.itemAdd == 5) {
								oldQuantity = "+" + oldQuantity;
							}

							else if (orderpos.itemAdd == 6) {
								oldQuantity = "-" + oldQuantity;
							}

						}
						order.put("quantity", oldQuantity + "" + "x");
						order.put("orderedFlag", "true");
						order.put("connectedCount", String.valueOf(orderpos.connected));
						aList.add(order);
						adapter.notifyDataSetChanged();
					}
				}
				
				// A party with no matching order throws here, and the catch below swallows it,
				// leaving _currentOrder null.
				if (this._currentOrder == null)
				{
					throw new Exception("party");
				}
			}
			else{
				// With no orders the page starts a new order for the table; it has no id until
				// SaveOrder or OfflineSaveOrder gives it one.
				this._currentOrder = new Order();
				this._currentOrder.positions = new ArrayList<OrderPosition>();
				this._currentOrder.table = table;
				this._currentOrder.numberOfGuests=1;
				this._currentOrder.newOrder=true;
				_aggregateOrder = null;
				
			}
			
			// Every position added from now on carries this number, one above GetMaxBonCount of
			// the order.
			bonCount = this._currentOrder.GetMaxBonCount() + 1;
			
			// Only a saved order is locked, and only online; the cancel and ok handlers unlock it.
			if(this._currentOrder.id != null && sharedpreferences.getBoolean("serverReachability", false))
			{
				this._orderFacade.Lock(this._currentOrder.id);
			}
		}catch(Exception ex){
			ex.printStackTrace();
			if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
		      {
				  StringUtils.appendErrorToFile(ex);
		      }
		}
	}


	/**
	 * Highest party number in _orders, or 0 when there are no orders. Example: parties 1, 3 and 2
	 * give 3, so the new-party and clone entries create party 4. Errors are logged and the value
	 * reached so far is returned.
	 */
	public int GetMaxParty()
	{
		int result = 0;
		try{
			if(_orders == null || _orders.size() == 0)
			{
				return result;
			}
			
			for(Order order:_orders)
			{
				if(order.party > result)
				{
					result = order.party;
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
			if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
		      {
				  StringUtils.appendErrorToFile(ex);
		      }
		}
		return result;
	}

	
	/**
	 * Creates the OrderPosition for one added item and appends it to _currentOrder.positions,
	 * leaving it in the orderPosition field, which callers read right after for its connected
	 * number. The count comes from the quantity button's text, itemAdd and the connected group
	 * from the plus and minus flags, the price from the item's prices and the happy hour rules,
	 * and size, unit, vat and multiplier from the configuration. Errors are logged and no position
	 * is appended.
	 */
	public void addOrderPosition(Item item,  int  itemSize,List<String> additionText,List<String> specConfigText, String uniqueID)
	{
		try {			
			
			
			// A new unsaved position turns cancelling off and minus on.
			orderCancel.setEnabled(false);
			minus.setEnabled(true);
			
			orderPosition  = new OrderPosition();
			
			// Same value as the row's uniqueId, which is how rows and positions are paired later.
			orderPosition.uniqueId = uniqueID;
			
			orderPosition.recentlyOrdered = true;
				
			// "3x" becomes 3; the button text never carries a sign, since its handlers only write
			// digits followed by "x".
			String quantity = quantity_butt.getText().toString();
			quantity = quantity.replace("x", "");
			orderPosition.count = Integer.parseInt(quantity);
			
			orderPosition.itemAdd=0;
			// grouporder was stored by the last Item_list read in the item, arrow or free price
			// handler.
			orderPosition.groupOrder = Integer.parseInt(grouporder);
			orderPosition.recentlyOrdered=true;
			orderPosition.connected = 0;
			
			// A default itemAdd on the item applies unless plus or minus is armed, which set 5 or
			// 6.
			if (item.defaultItemAdd > 0) {
				orderPosition.itemAdd = item.defaultItemAdd;
			}
			if (plusFlag == 1) {
				orderPosition.itemAdd = 5;
			} else if (minusFlag == 1) {
				orderPosition.itemAdd = 6;
			}
			orderPosition.printer="";

			/* Writing last ordered item printer to next time ordered printer */
			if((orderPosition.itemAdd == 5 || orderPosition.itemAdd == 6) && (_currentOrder.positions != null && _currentOrder.positions.size()>0)){
				// A plus or minus position joins the last position of the order: if that one has
				// no connected number yet it gets GetMaxConnected()+1, and the new one copies the
				// number and the printer. Example: GetMaxConnected returns 4 and the last position
				// is unconnected, so both end up with 5. Plain positions keep connected 0 and an
				// empty printer.
				OrderPosition orderItem = _currentOrder.positions.get(_currentOrder.positions.size()-1);
	            long maxConnected = _currentOrder.GetMaxConnected() + 1;
	            if(orderItem.connected == 0){
	            	orderItem.connected = maxConnected;
	            }
	            orderPosition.connected = orderItem.connected;
	            orderPosition.printer= orderItem.printer;
	        }

			// Item details are copied onto the position so the save paths and the offline tables
			// can read them from the position itself.
			orderPosition.item = item;
			orderPosition.itemName = item.name;
			orderPosition.itemSize = itemSize;
			orderPosition.itemType = item.type;
			orderPosition.group = item.group;
			orderPosition.groupName=item.group.name;
			
			// During happy hour the price1 amount for this size is used when the item has a price1
			// with an amount; otherwise the price2 amount. Outside happy hour the configured level
			// decides between price1 and price2.
			if(happyHour){		
				Price pr1 = item.getPrice1();
				if(pr1==null){
					item.getPrice2().setTypes(configuration.getTypes());
					orderPosition.price = item.getPrice2().GetAmount(configuration.GetType(itemSize));
				}
				else{
					Double pr=item.getPrice1().GetAmountDouble(configuration.GetType(itemSize));
					if(pr == null){
						item.getPrice2().setTypes(configuration.getTypes());
						orderPosition.price = item.getPrice2().GetAmount(configuration.GetType(itemSize));
					}
					else{
						orderPosition.price = item.getPrice1().GetAmount(configuration.GetType(itemSize));
					}
					
				}
				}
				else{
					if(configuration.getPriceLevel().equals("price1")){	
						item.getPrice1().setTypes(configuration.getTypes());
						orderPosition.price = item.getPrice1().GetAmount(configuration.GetType(itemSize));
					}
					else{			
						
						item.getPrice2().setTypes(configuration.getTypes());
						orderPosition.price = item.getPrice2().GetAmount(configuration.GetType(itemSize));
					}
				}			
			
			// The free price dialog sets freePrice only around this call, so its amount replaces
			// the looked-up price for this position alone.
			if(freePrice!=null)
				orderPosition.price = freePrice;
			
			// Minus positions store the negated price, a free price included: 3.50 becomes -3.50.
			if(orderPosition.itemAdd == 6){
				orderPosition.price = 0 - orderPosition.price;
			}

			// Unit and type label both come from the size number.
			orderPosition.unit = configuration.GetUnit(itemSize);

			// A size whose type label is "GV" gets vat 12 instead of the item's vat.
			if("GV".equals(configuration.GetType(itemSize)))
				orderPosition.vat = 12;
			else
				orderPosition.vat = item.vat;
			orderPosition.tax1 = item.tax1;
			orderPosition.vatMultiplier = 1;
			orderPosition.viewed = false;
			orderPosition.buyPrice = 0;

			// New positions are marked to print and carry this page's bonCount.
			orderPosition.print = true;
			orderPosition.bonCount = bonCount;
			// GetMultiplier is looked up per item and size, with this activity passed as context.
			orderPosition.multiplier = configuration.GetMultiplier(item, itemSize, this);

			
			orderPosition.user = userName;
			orderPosition.itemAdditionText = null;
			// Additions are joined with a newline after each: ["no ice", "lemon"] becomes "no
			// ice\nlemon\n". A null or empty list leaves itemAdditionText null.
			if (additionText != null && additionText.size() > 0) {
				String text = "";
				for (String additionObj : additionText) {
					text += additionObj;
					text += "\n";
				}
				text.trim();
				orderPosition.itemAdditionText = text;
			}

			orderPosition.specialConfigurationText = null;
			// Special configuration texts are joined the same way; every caller here passes null,
			// and the special popup writes the text onto the position later.
			if (specConfigText != null && specConfigText.size() > 0) {
				String text = "";
				for (String specialConfigObj : specConfigText) {
					text += specialConfigObj;
					text += "\n";
				}
				text.trim();
				orderPosition.specialConfigurationText = text;
			}

			orderPosition.id = null;
			// The position joins the order only after all its fields are set.
			this._currentOrder.positions.add(orderPosition);					
		} catch (Exception e) {
			e.printStackTrace();
			if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
		      {
				  StringUtils.appendErrorToFile(e);
		      }
		}
	}

	/**
	 * Stamps the order with server time, then updates an order that has a positive id or creates a
	 * new one. Returns null when the order was not saved: the server time cannot be read, or the
	 * server does not take the update or the new order.
	 */
	public Order SaveOrder(){

		SystemFacade systemFacade;
		ErrorObj errObj;
		try {
					
					// The order's time comes from the server clock, not the device clock.
					systemFacade= new SystemFacade();
					errObj = systemFacade.GetServertime();
					// resultString is parsed as epoch milliseconds; a failed call or a non-numeric
					// reply reaches the outer catch and the method returns null before anything is
					// sent.
					Date date =new Date(Long.parseLong(errObj.resultString));
					
				// An id above zero means the order exists on the server and is updated in place;
				// otherwise a new order is created.
				if(this._currentOrder.id != null && this._currentOrder.id > 0)
				{
					this._currentOrder.SetTime(date);
					
					try {
						// Update sends the whole order with the device IP; a non-success status or
						// a parse failure returns null.
						errorObj =  this._orderFacade.Update(this._currentOrder,DeviceDetails.getIPAddress());
						if (!errorObj.status.equalsIgnoreCase("success")) {
							return null;
						}
					} catch (JsonParseException e) {
						e.printStackTrace();
						if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
					      {
							  StringUtils.appendErrorToFile(e);
					      }
						return null;
					} catch (JsonMappingException e) {
						if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
					      {
							  StringUtils.appendErrorToFile(e);
					      }
						return null;
					} catch (IOException e) {
						e.printStackTrace();
						if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
					      {
							  StringUtils.appendErrorToFile(e);
					      }
						return null;
					}

				}
				else{
					// A new order is marked open and the table TAKEN locally before the create
					// request.
					this._currentOrder.concluded=false;
					this.table.status = "TAKEN";
					
					try {
						// The party is the server's highest party for the table plus one, e.g. 2
						// gives 3. If that read fails the party keeps its earlier value and the
						// create still goes ahead.
						errorObj = TableFacade.GetMaxParty(this._currentOrder.table.id);
						MapperFactory.mapper.readValue(errorObj.resultString, int.class);
						this._currentOrder.party= MapperFactory.mapper.readValue(errorObj.resultString, int.class)+1;
						
					} catch (JsonParseException e) {
						e.printStackTrace();
						if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
					      {
							  StringUtils.appendErrorToFile(e);
					      }
					} catch (JsonMappingException e) {
						e.printStackTrace();
						if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
					      {
							  StringUtils.appendErrorToFile(e);
					      }
					} catch (IOException e) {
						e.printStackTrace();
						if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
					      {
							  StringUtils.appendErrorToFile(e);
					      }
					}
					
					// The creating user and the server time are set just before the create.
					this._currentOrder.user= userName;
					this._currentOrder.SetTime(date);
				    errorObj =   _orderFacade.Create(this._currentOrder,DeviceDetails.getIPAddress());
				    // A non-success create returns null so the caller keeps the page open.
				    if (!errorObj.status.equalsIgnoreCase("success")) {
				    	return null;
				    }
					try {
						// The created order, now carrying its server id, replaces the local one;
						// printing and billing read that id. If the reply cannot be parsed, the
						// local order without an id is kept and returned.
						_currentOrder = MapperFactory.mapper.readValue(errorObj.resultString, Order.class);
					} catch (JsonParseException e) {
						e.printStackTrace();
						if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
					      {
							  StringUtils.appendErrorToFile(e);
					      }
					} catch (JsonMappingException e) {
						if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
					      {
							  StringUtils.appendErrorToFile(e);
					      }
					} catch (IOException e) {
						e.printStackTrace();
						if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
					      {
							  StringUtils.appendErrorToFile(e);
					      }
					}
				}
		}catch(Exception ex){
			ex.printStackTrace();
			if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
		      {
				  StringUtils.appendErrorToFile(ex);
		      }
			return null;
		}

		
		// Returns the current order, which after a successful create is the server's copy.
		return this._currentOrder;
		
	}
	// OFFLINE PACKAGE
	public Order OfflineSaveOrder(){
		// Writes the current order to the local order_head and order_pos tables. A saved order
		// only gets its positions marked recentlyOrdered inserted; a new order gets a head row for
		// party 1, takes the id of the last head row stored for the table, has every position
		// inserted and its table marked TAKEN offline. Returns the same order object; errors are
		// logged and it is returned as it stands.
		Cursor cursor = null;
		try {
			dbManager.openDb();
			if(this._currentOrder.id != null && this._currentOrder.id > 0)
			{
				// One ContentValues is reused, and every key is put again for each position, so no
				// value carries over between rows.
				ContentValues values = new ContentValues();
				for (OrderPosition pos : _currentOrder.positions) {
					// Only positions marked recentlyOrdered are inserted; addOrderPosition marks
					// each position it creates.
					if (pos.recentlyOrdered) {

						values.put("orderId", _currentOrder.id);
						values.put("itemName", pos.itemName);
						values.put("count", pos.count);
						values.put("itemSize", pos.itemSize);
						values.put("itemAdd", pos.itemAdd);
						values.put("print", pos.print);
						values.put("bonCount", pos.bonCount);
						values.put("price", pos.price);
						values.put("time", String.valueOf(pos.time));
						values.put("unit", pos.unit);
						values.put("multiplier", pos.multiplier);
						values.put("viewed", pos.viewed);
						values.put("connected", pos.connected);
						values.put("user", pos.user);
						values.put("printer", pos.printer);
						values.put("itemId", pos.item.id);
						values.put("buyPrice", pos.buyPrice);
						values.put("vat", pos.vat);
						values.put("vatMultiplier", pos.vatMultiplier);
						values.put("groupName", pos.groupName);
						values.put("groupOrder", pos.groupOrder);
						values.put("groupId", pos.group.id);
						values.put("itemAddtionText", pos.itemAdditionText);
						values.put("specialConfigurationText", pos.specialConfigurationText);
						values.put("faxData", pos.faxData);
						values.put("tax1", pos.tax1);
						values.put("itemType", pos.itemType);

						dbManager.insert("order_pos", null, values);
					}
				}
				
				
			}
			else{
				this._currentOrder.concluded=false;
									
					this._currentOrder.user= userName;
					// An offline order is stamped with the device clock.
					this._currentOrder.SetTime(Calendar.getInstance().getTime());

					// Offline orders are always stored as party 1.
					String party = "1"; 
					

					ContentValues values = new ContentValues();

					values.put("user", _currentOrder.user);
					values.put("table_id", _currentOrder.table.id);
					values.put("time", String.valueOf(_currentOrder.time));
					values.put("party", party);
					values.put("concluded", _currentOrder.concluded);
					values.put("discount", _currentOrder.discount);
					values.put("voucher", _currentOrder.voucher);
					values.put("tip", _currentOrder.tip);

					dbManager.insert("order_head", null, values);
					
					String theQuery = "SELECT * FROM order_head WHERE table_id='"
							+ table.id + "'";

					// After the insert the table's head rows are read back; the loop keeps the
					// last row's id as the new order's id.
					cursor = dbManager.rawQuery(theQuery, null);

					while (cursor.moveToNext()) {
						_currentOrder.id = Long.parseLong(cursor.getString(cursor.getColumnIndex("id")));
					}					
						values = new ContentValues();
						// For a new order every position is inserted, recent or not.
						for (OrderPosition pos : _currentOrder.positions) {

							values.put("orderId", _currentOrder.id);
							values.put("itemName", pos.itemName);
							values.put("count", pos.count);
							values.put("itemSize", pos.itemSize);
							values.put("itemAdd", pos.itemAdd);
							values.put("print", pos.print);
							values.put("bonCount", pos.bonCount);
							values.put("price", pos.price);
							values.put("time", String.valueOf(pos.time));
							values.put("unit", pos.unit);
							values.put("multiplier", pos.multiplier);
							values.put("viewed", pos.viewed);
							values.put("connected", pos.connected);
							values.put("user", pos.user);
							values.put("printer", pos.printer);
							values.put("itemId", pos.item.id);
							values.put("buyPrice", pos.buyPrice);
							values.put("vat", pos.vat);
							values.put("vatMultiplier", pos.vatMultiplier);
							values.put("groupName", pos.groupName);
							values.put("groupOrder", pos.groupOrder);
							values.put("groupId", pos.group.id);
							values.put("itemAddtionText", pos.itemAdditionText);
							values.put("specialConfigurationText",
									pos.specialConfigurationText);
							values.put("faxData", pos.faxData);
							values.put("tax1", pos.tax1);
							values.put("itemType", pos.itemType);

							dbManager.insert("order_pos", null, values);
							
							
							// table_names is updated once per inserted position; with no positions
							// the table is not marked TAKEN.
							String strFilter = "table_id=?";
							String[] argsFilter = new String[] { String.valueOf(_currentOrder.table.id ) };

							ContentValues args = new ContentValues();
							args.put("offline_Status", "TAKEN");
							dbManager.update("table_names", args, strFilter, argsFilter);

						}
			}

}catch (Exception ex) {
	ex.printStackTrace();
	if (systemService.getDebugProperty().trim()
			.equalsIgnoreCase("on")) {
		StringUtils.appendErrorToFile(ex);
	}
	}
	finally{
		dbManager.closeCursor(cursor);
		dbManager.closeDb();
	}


	return this._currentOrder;
	
}

    /**
     * Handles taps on a row's quantity view. An unsigned row has its count raised by one, e.g.
     * "2x" becomes "3x", and the position added on this page with the same item name and uniqueId
     * gets the new count. Rows showing "+" or "-" are left alone. Saved rows never get here
     * because their quantity view is disabled.
     */
    @Override
    public void onClick(View v) {

        try {
            switch (v.getId()) {
                case R.id.quantity:

                    HashMap<String, String> temp;
                    // The tag holds the row position set by the adapter's getView.
                    temp = aList.get((Integer) v.getTag());

                    if (temp.get("quantity").contains("+") || temp.get("quantity").contains("-")) {
                        break;
                    } else {

                        quantityCount++;
                        // "2x" gives 2, and the new text "3x" is written back into the same map.
                        String tempResult = temp.get("quantity").replace("x", "");

                        int newCount = 1 + Integer.parseInt(tempResult);
                        temp.put("quantity", String.valueOf(newCount) + "x");
                        aList.set((Integer) v.getTag(), temp);
                        adapter.notifyDataSetChanged();

                        for (OrderPosition orderPos : _currentOrder.positions) {

                            // The type label of each position's size and the star are stripped
                            // from the row text before comparing names: "T *Cola" with type T
                            // becomes " Cola", which trimmed matches "Cola".
                            String type = configuration.GetType(orderPos.itemSize);
                            String currentValue = temp.get("item");
                            String currentValue1 = currentValue.replaceFirst(type, "");
                            String currentValue2 = currentValue1.replace("*", "");
                            currentValue2.trim();
                            String uniqueIdFromLIst = temp.get("uniqueId");

                            // The uniqueId check narrows the match to this row's own position even
                            // when the same item was added several times.
                            if ((orderPos.item.name.trim().equalsIgnoreCase(currentValue2.trim())) && orderPos.recentlyOrdered && orderPos.uniqueId != null && orderPos.uniqueId.equals(uniqueIdFromLIst)) {
                                String quantityText = temp.get("quantity").replace("x", "");
                                // The count is parsed from the updated text, so row and position
                                // agree.
                                orderPos.count = Double.parseDouble(quantityText);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
                StringUtils.appendErrorToFile(e);}
        }
    }

    /**
     * Removes a tapped row added on this page together with its position or positions. If the row
     * is the base of a connected group (itemAdd 0 and connected above 0), every row and position
     * with that connected number from the base on are removed. Otherwise the single position
     * matching the row's item id, name, connected value and uniqueId goes with the row. Afterwards
     * buttons are enabled or disabled by what is left.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,long id) {
        Order ord = null;
        try {
            try {
                // The searches loop over a clone of the order, while removals are made on
                // _currentOrder.
                ord = (Order) _currentOrder.Clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
                    StringUtils.appendErrorToFile(e);}
            }
            // connectedFlag stays false unless the tapped row is the base position of a connected
            // group.
            boolean connectedFlag = false;
            for (OrderPosition orderPositionForConnected : ord.positions) {
                String type2 = configuration.GetType(orderPositionForConnected.itemSize);
                String currentValue = aList.get(position).get("item");
                String currentItemId= aList.get(position).get("itemId");
                String currentUniqueId = aList.get(position).get("uniqueId");
                // Every row carries connectedCount, saved rows from Init and new rows after their
                // add, so this parse has a value.
                long currentConnectedCount = Long.parseLong(aList.get(position).get("connectedCount"));
                String currentValue1 = currentValue.replaceFirst(type2, "");
                String currentValue2 = currentValue1.replace("*", "");
                currentValue2.trim();

                // Only a base position, itemAdd 0 with connected above 0, starts a group removal;
                // a tapped "+1x" or "-1x" row takes the single-row path below.
                if ((currentItemId.trim().equalsIgnoreCase(String.valueOf(orderPositionForConnected.item.id))) && (currentValue2.trim().equalsIgnoreCase(orderPositionForConnected.item.name)) && orderPositionForConnected.connected == currentConnectedCount && orderPositionForConnected.uniqueId != null && orderPositionForConnected.uniqueId.equals(currentUniqueId) &&
                        orderPositionForConnected.itemAdd==0 && orderPositionForConnected.connected>0) {
                    connected = orderPositionForConnected.connected;
                    connectedFlag = true;
                }
            }

            List<OrderPosition> connectedPos = new ArrayList<>();
            int check2 = 0;
            if (connectedFlag) {
                for (OrderPosition orderPos2 : ord.positions) {
                    check2++;
                    String type1 = configuration.GetType(orderPos2.itemSize);
                    if (position < aList.size()) {
                        if (connected == orderPos2.connected) {
                            String currentValue = aList.get(position).get("item");
                            String itemId = aList.get(position).get("itemId");
                            String currentValue1 = currentValue.replaceFirst(type1, "");
                            String currentValue2 = currentValue1.replace("*", "");
                            currentValue2.trim();
                            String uniqueIdFromLIst = aList.get(position).get("uniqueId");

                            if ((itemId.trim().equalsIgnoreCase(String.valueOf(orderPos2.item.id))) && (currentValue2.trim().equalsIgnoreCase(orderPos2.item.name)) && orderPos2.recentlyOrdered && orderPos2.uniqueId != null && orderPos2.uniqueId.equals(uniqueIdFromLIst)) {
                                // From the matched index on, every position with the group's
                                // connected number is gathered; index i is used on both the clone
                                // and _currentOrder, so both lists are read in the same order.
                                for (int i = check2 - 1; i < _currentOrder.positions.size(); i++) {

                                    if (connected == ord.positions.get(i).connected) {
                                        connectedPos.add(_currentOrder.positions.get(i));
                                    }
                                }
                            }
                        }
                    }
                }

                // One aList row at the tapped index is removed per position carrying the group's
                // number. Rows joined by plus or minus are added right after the row they join, so
                // this removes the tapped row and the ones that follow it. Example: a base row at
                // index 4 with two "+1x" rows removes the rows at 4, 5 and 6.
                for (OrderPosition orderPos : ord.positions) {
                    if (position < aList.size()) {
                        if (connected == orderPos.connected) {

                            aList.remove(position);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                // The gathered positions leave the order in one step after the loops.
                _currentOrder.positions.removeAll(connectedPos);

            } else {
                int check = 0;
                for (OrderPosition orderPos : ord.positions) {
                    check++;
                    String type = configuration.GetType(orderPos.itemSize);
                    if (position < aList.size()) {
                        String currentValue = aList.get(position).get("item");
                        String itemId = aList.get(position).get("itemId");
                        String currentValue1 = currentValue.replaceFirst(type, "");
                        String currentValue2 = currentValue1.replace("*", "");
                        currentValue2.trim();
                        String uniqueIdFromLIst = aList.get(position).get("uniqueId");

                        // The single-row path also needs the row's connected value, which only
                        // rows added here carry.
                        if ((itemId.trim().equalsIgnoreCase(String.valueOf(orderPos.item.id))) && (currentValue2.trim().equalsIgnoreCase(orderPos.item.name)) && orderPos.recentlyOrdered && aList.get(position).get("connected").equalsIgnoreCase(String.valueOf(orderPos.connected)) && orderPos.uniqueId != null && orderPos.uniqueId.equals(uniqueIdFromLIst)) {
                            // check counts loop passes, so check-1 is the matched position's index
                            // in _currentOrder.
                            _currentOrder.positions.remove(check - 1);
                            break;
                        }
                    }

                }
                // The row is removed even when no position matched.
                aList.remove(position);
                adapter.notifyDataSetChanged();
            }

            // Rows without orderedFlag are editable; with none left, special, fax, plus and minus
            // are disabled again.
            int editableRows = 0;
            length=0;
            length = aList.size();

            for (int i = 0; i < length; i++) {

                if (aList.get(i).get("orderedFlag") == null) {
                    editableRows++;
                }
            }

            if (editableRows == 0) {
                special.setEnabled(false);
                fax.setEnabled(false);
                plus.setEnabled(false);
                minus.setEnabled(false);
            }

            // Billing remains possible while any row, saved or new, is listed.
            if(listView.getCount()>0){

                immidiateBill.setEnabled(true);
                billDetails.setEnabled(true);
            }
            else{
                immidiateBill.setEnabled(false);
                billDetails.setEnabled(false);
            }

        } catch (Exception e) {
            e.printStackTrace();
            if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
                StringUtils.appendErrorToFile(e);}
        }
    }


    /**
     * Fills the given Price from the Price row for the item and price.type. standard is copied as
     * it is; each of pr1 to pr20 is set only when its column holds a non-negative number, so
     * empty, null or negative columns leave the field as it was. Returns the same object,
     * unchanged when no row matches. Opens and closes the database itself.
     */
    Price getPrice(long itemId , Price price){

        Cursor dataSet = null;
        try {
            dbManager.openDb();
            String theQuery1 = "SELECT * FROM Price" +
                    " WHERE item_id=?" +
                    " AND type=?";

            // Both values are bound as parameters; every caller sets price.type to "price1" or
            // "price2".
            dataSet = dbManager.rawQuery(theQuery1, new String[]{String.valueOf(itemId), String.valueOf(price.type)});
            while (dataSet.moveToNext()) {
                // standard indexes configuration.getTypes(); the item handlers turn it into the
                // standard type label.
                int standard = dataSet.getInt(dataSet.getColumnIndex("standard"));
                price.standard = standard;

                // Example: pr1 "2.50" sets pr1 to 2.5, while pr2 "" and pr3 "-1" leave pr2 and pr3
                // untouched. A column that is not a number throws and ends the fill at that
                // column.
                if(dataSet.getString(dataSet.getColumnIndex("pr1")) !=null && !dataSet.getString(dataSet.getColumnIndex("pr1")).isEmpty()
                        && (Double.parseDouble(dataSet.getString(dataSet.getColumnIndex("pr1"))) >= 0))
                    price.pr1 = Double.parseDouble(dataSet.getString(dataSet.getColumnIndex("pr1")));

                if(dataSet.getString(dataSet.getColumnIndex("pr2")) !=null && !dataSet.getString(dataSet.getColumnIndex("pr2")).isEmpty()
                        && (Double.parseDouble(dataSet.getString(dataSet.getColumnIndex("pr2"))) >= 0))
                    price.pr2 = Double.parseDouble(dataSet.getString(dataSet.getColumnIndex("pr2")));

                if(dataSet.getString(dataSet.getColumnIndex("pr3")) !=null && !dataSet.getString(dataSet.getColumnIndex("pr3")).isEmpty()
                        && (Double.parseDouble(dataSet.getString(dataSet.getColumnIndex("pr3"))) >= 0))
                    price.pr3 = Double.parseDouble(dataSet.getString(dataSet.getColumnIndex("pr3")));

                if(dataSet.getString(dataSet.getColumnIndex("pr4")) !=null && !dataSet.getString(dataSet.getColumnIndex("pr4")).isEmpty()
                        && (Double.parseDouble(dataSet.getString(dataSet.getColumnIndex("pr4"))) >= 0))
                    price.pr4 = Double.parseDouble(dataSet.getString(dataSet.getColumnIndex("pr4")));

                if(dataSet.getString(dataSet.getColumnIndex("pr5")) !=null && !dataSet.getString(dataSet.getColumnIndex("pr5")).isEmpty()
                        && (Double.parseDouble(dataSet.getString(dataSet.getColumnIndex("pr5"))) >= 0))
                    price.pr5 = Double.parseDouble(dataSet.getString(dataSet.getColumnIndex("pr5")));

                if(dataSet.getString(dataSet.getColumnIndex("pr6")) !=null && !dataSet.getString(dataSet.getColumnIndex("pr6")).isEmpty()
                        && (Double.parseDouble(dataSet.getString(dataSet.getColumnIndex("pr6"))) >= 0))
                    price.pr6 = Double.parseDouble(dataSet.getString(dataSet.getColumnIndex("pr6")));

                if(dataSet.getString(dataSet.getColumnIndex("pr7")) !=null && !dataSet.getString(dataSet.getColumnIndex("pr7")).isEmpty()
                        && (Double.parseDouble(dataSet.getString(dataSet.getColumnIndex("pr7"))) >= 0))
                    price.pr7 = Double.parseDouble(dataSet.getString(dataSet.getColumnIndex("pr7")));

                if(dataSet.getString(dataSet.getColumnIndex("pr8")) !=null && !dataSet.getString(dataSet.getColumnIndex("pr8")).isEmpty()
                        && (Double.parseDouble(dataSet.getString(dataSet.getColumnIndex("pr8"))) >= 0))
                    price.pr8 = Double.parseDouble(dataSet.getString(dataSet.getColumnIndex("pr8")));

                if(dataSet.getString(dataSet.getColumnIndex("pr9")) !=null && !dataSet.getString(dataSet.getColumnIndex("pr9")).isEmpty()
                        && (Double.parseDouble(dataSet.getString(dataSet.getColumnIndex("pr9"))) >= 0))
                    price.pr9 = Double.parseDouble(dataSet.getString(dataSet.getColumnIndex("pr9")));

                if(dataSet.getString(dataSet.getColumnIndex("pr10")) !=null && !dataSet.getString(dataSet.getColumnIndex("pr10")).isEmpty()
                        && (Double.parseDouble(dataSet.getString(dataSet.getColumnIndex("pr10"))) >= 0))
                    price.pr10 = Double.parseDouble(dataSet.getString(dataSet.getColumnIndex("pr10")));

                if(dataSet.getString(dataSet.getColumnIndex("pr11")) !=null && !dataSet.getString(dataSet.getColumnIndex("pr11")).isEmpty()
                        && (Double.parseDouble(dataSet.getString(dataSet.getColumnIndex("pr11"))) >= 0))
                    price.pr11 = Double.parseDouble(dataSet.getString(dataSet.getColumnIndex("pr11")));

                if(dataSet.getString(dataSet.getColumnIndex("pr12")) !=null && !dataSet.getString(dataSet.getColumnIndex("pr12")).isEmpty()
                        && (Double.parseDouble(dataSet.getString(dataSet.getColumnIndex("pr12"))) >= 0))
                    price.pr12 = Double.parseDouble(dataSet.getString(dataSet.getColumnIndex("pr12")));

                if(dataSet.getString(dataSet.getColumnIndex("pr13")) !=null && !dataSet.getString(dataSet.getColumnIndex("pr13")).isEmpty()
                        && (Double.parseDouble(dataSet.getString(dataSet.getColumnIndex("pr13"))) >= 0))
                    price.pr13 = Double.parseDouble(dataSet.getString(dataSet.getColumnIndex("pr13")));

                if(dataSet.getString(dataSet.getColumnIndex("pr14")) !=null && !dataSet.getString(dataSet.getColumnIndex("pr14")).isEmpty()
                        && (Double.parseDouble(dataSet.getString(dataSet.getColumnIndex("pr14"))) >= 0))
                    price.pr14 = Double.parseDouble(dataSet.getString(dataSet.getColumnIndex("pr14")));

                if(dataSet.getString(dataSet.getColumnIndex("pr15")) !=null && !dataSet.getString(dataSet.getColumnIndex("pr15")).isEmpty()
                        && (Double.parseDouble(dataSet.getString(dataSet.getColumnIndex("pr15"))) >= 0))
                    price.pr15 = Double.parseDouble(dataSet.getString(dataSet.getColumnIndex("pr15")));

                if(dataSet.getString(dataSet.getColumnIndex("pr16")) !=null && !dataSet.getString(dataSet.getColumnIndex("pr16")).isEmpty()
                        && (Double.parseDouble(dataSet.getString(dataSet.getColumnIndex("pr16"))) >= 0))
                    price.pr16 = Double.parseDouble(dataSet.getString(dataSet.getColumnIndex("pr16")));

                if(dataSet.getString(dataSet.getColumnIndex("pr17")) !=null && !dataSet.getString(dataSet.getColumnIndex("pr17")).isEmpty()
                        && (Double.parseDouble(dataSet.getString(dataSet.getColumnIndex("pr17"))) >= 0))
                    price.pr17 = Double.parseDouble(dataSet.getString(dataSet.getColumnIndex("pr17")));

                if(dataSet.getString(dataSet.getColumnIndex("pr18")) !=null && !dataSet.getString(dataSet.getColumnIndex("pr18")).isEmpty()
                        && (Double.parseDouble(dataSet.getString(dataSet.getColumnIndex("pr18"))) >= 0))
                    price.pr18 = Double.parseDouble(dataSet.getString(dataSet.getColumnIndex("pr18")));

                if(dataSet.getString(dataSet.getColumnIndex("pr19")) !=null && !dataSet.getString(dataSet.getColumnIndex("pr19")).isEmpty()
                        && (Double.parseDouble(dataSet.getString(dataSet.getColumnIndex("pr19"))) >= 0))
                    price.pr19 = Double.parseDouble(dataSet.getString(dataSet.getColumnIndex("pr19")));

                if(dataSet.getString(dataSet.getColumnIndex("pr20")) !=null && !dataSet.getString(dataSet.getColumnIndex("pr20")).isEmpty()
                        && (Double.parseDouble(dataSet.getString(dataSet.getColumnIndex("pr20"))) >= 0))
                    price.pr20 = Double.parseDouble(dataSet.getString(dataSet.getColumnIndex("pr20")));

            }
        } catch (Exception e) {
            e.printStackTrace();
            if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
                StringUtils.appendErrorToFile(e);}
        }
        finally {
            dbManager.closeCursor(dataSet);
            dbManager.closeDb();
        }

        return price;

    }

    /**
     * Touches not taken by a child view are left unhandled; swipes on items go through
     * ItemSwipeLIstener instead.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }


    /**
     * True when the item's row for the configured price level lists its standard type among the
     * types it has. Happy hour is not consulted. Any error counts as unavailable, which greys the
     * item in itemList and makes a tap show a toast.
     */
    private boolean isStandardPriceAvailable(long itemId) {

        Price _priceObj;
        try {
            _priceObj = new Price();
            _priceObj.setTypes(configuration.getTypes());
            _priceObj.type =  (configuration.getPriceLevel().equals("price1")? "price1" : "price2");
            _priceObj = getPrice(itemId, _priceObj);
            List<String> Types = _priceObj.GetTypesAvailable(configuration);
            for (int i = 0; i < Types.size(); i++) {
                if (Types.get(i).equals(_priceObj.GetStandardType(configuration))) {
                    return true;
                }
            }
        } catch(Exception e){
            Log.e(TAG, "isStandardPriceAvailable() - " + e.toString());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Shows a popup at the tapped arrow listing the item's types, then its additions with tick
     * buttons. Ticks only collect names in additionList; tapping an addition's text adds a starred
     * row and a position with all ticked additions, then closes the popup. The popup's height is
     * the sum of the measured row heights, limited to half the item scroll area plus 100 pixels.
     */
    public void popupWindowSize(final View v, ArrayList<String> itemAdditionMap, List<String> typesList, final String itemName) {
        // Height and ticked additions start fresh for every popup.
        pHeight=0;
        additionList.clear();
        try
        {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            //  Inflate the view
            View popupView=inflater.inflate(R.layout.type_popup,null,false);

            pwindo = new PopupWindow(getApplicationContext());
            pwindo.setTouchable(true);
            pwindo.setFocusable(true);
            pwindo.setOutsideTouchable(true);

            // A touch outside the popup closes it.
            pwindo.setTouchInterceptor(new View.OnTouchListener() {


                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {

                        pwindo.dismiss();
                        return true;
                    }
                    return false;
                }
            });

            final TableLayout additionsTable = (TableLayout) popupView.findViewById(R.id.additions);
            additionsTable.removeAllViewsInLayout();
            length=0;

            // Each type gets a row; its view id is the type's index in typesList.
            length=typesList.size();

            for(int i=0;i<length;i++)
            {
                TableRow tablerow = new TableRow(this);
                tablerow.setPadding(10, 0, 10, 0);
                tablerow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                tablerow.setGravity(Gravity.CENTER);

                selectedType = new TextView(this);
                selectedType.setId(i);


                // Large and extra large screens get text size 30, others 25.
                if (screen.equalsIgnoreCase("Large screen") || screen.equalsIgnoreCase("Xlarge screen")) {
                    selectedType.setTextSize(30);
                } else {
                    selectedType.setTextSize(25);
                }
                selectedType.setText(typesList.get(i));
                selectedType.setTextColor(Color.WHITE);

                selectedType.setTypeface(null, Typeface.BOLD);

                selectedType.measure(0,0);
                // Each measured row height is added to pHeight.
                addToPopupHeight(selectedType.getMeasuredHeight());

                // Tapping a type is handled by TypesOnClickListener.
                selectedType.setOnClickListener(new TypesOnClickListener());

                tablerow.addView(selectedType);
                additionsTable.addView(tablerow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            }



            length=0;

            length=itemAdditionMap.size();

            // One row per addition: a tick button in its own layout, then the addition's name.
            for(int i=0;i<length;i++)
            {

                TableRow tablerow = new TableRow(this);

                LinearLayout layoutCheck=new LinearLayout(getApplicationContext());
                final Button checkButton = new Button(getApplicationContext());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // Tick buttons are 60 pixels square on large screens and 40 on others.
                if (screen.equalsIgnoreCase("Large screen")
                        || screen.equalsIgnoreCase("Xlarge screen")) {
                    lp.height = 60;
                    lp.width = 60;
                } else {
                    lp.height = 40;
                    lp.width = 40;
                }
                layoutCheck.measure(0,0);

                addToPopupHeight(layoutCheck.getMeasuredHeight());

                layoutCheck.addView(checkButton, lp);
                // The tick button's tag, "check1" or "check2", records whether it is ticked.
                checkButton.setId(i);

                //check2.png is for tick
                //check1.png is for untick

                checkButton.setTag("check1");

                checkButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.check1));

                tablerow.addView(layoutCheck);

                final TextView addition=new TextView(getApplicationContext());
                addition.setId(i);

                addition.setTypeface(null, Typeface.BOLD);
                addition.setTextColor(Color.WHITE);
                addition.setPadding(2, 0, 0, 0);

                if (screen.equalsIgnoreCase("Large screen") || screen.equalsIgnoreCase("Xlarge screen")) {
                    addition.setTextSize(30);
                } else {
                    addition.setTextSize(25);
                }

                addition.setText(itemAdditionMap.get(i));
                tablerow.addView(addition);

                addition.measure(0, 0);
                addToPopupHeight(addition.getMeasuredHeight());

                additionsTable.addView(tablerow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

                // Ticking adds the addition's name to additionList and unticking removes it;
                // nothing is added to the order yet.
                checkButton.setOnClickListener(new View.OnClickListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onClick(View v) {
                        //check2.png is for tick
                        //check1.png is for untick
                        if(checkButton.getTag().equals("check1"))
                        {

                            checkButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.check2));
                            checkButton.setTag("check2");
                            additionList.add(addition.getText().toString());
                        }
                        else  {

                            checkButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.check1));
                            checkButton.setTag("check1");

                            addition1=addition1.replace(addition.getText().toString(), "");
                            additionList.remove(addition.getText().toString());
                        }
                    }
                });

                // Tapping an addition's name adds the item with every ticked addition as one
                // position.
                addition.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        immidiateBill.setEnabled(true);
                        billDetails.setEnabled(true);

                        int itemId=OrderPage.this.itemId;

                        HashMap<String, String> hm=new HashMap<String, String>();

                        // The row always gets a star and the standard type label from the price
                        // field set by the arrow tap, e.g. "*T Cola", even when no addition is
                        // ticked.
                        hm.put("item", "*"+price.GetStandardType(configuration) + " " + itemName);

                        // The quantity text gets a sign when plus or minus is armed. For example,
                        // quantityCount = 2 with plusFlag set shows "+2x".
                        String items_quantity=String.valueOf(quantityCount);

                        if(plusFlag==1)
                            items_quantity="+"+items_quantity;

                        if(minusFlag==1)
                            items_quantity="-"+items_quantity;
                        // An idle plus or minus button gets its idle image back.
                        if(plusFlag ==0){

                            plus.setBackgroundDrawable(getResources().getDrawable(R.drawable.plus1));
                        }
                        if(minusFlag==0){
                            minus.setBackgroundDrawable(getResources().getDrawable(R.drawable.minus));
                        }
                        hm.put("quantity", items_quantity+"x");

                        // itemClass was built by the same arrow tap that opened this popup.
                        hm.put("itemId", String.valueOf(itemClass.id));

                        quantityCount = 1;
                        quantity_butt.setText(String.valueOf(quantityCount)+"x");
                        // The time in milliseconds pairs this row with the position added below.
                        final String unique=String.valueOf(System.currentTimeMillis());
                        hm.put("uniqueId", unique);

                        aList.add(hm);

                        adapter.notifyDataSetChanged();

                        listView.setSelection(adapter.getCount() - 1);

                        // The standard type label is turned into its size number; addOrderPosition
                        // joins the ticked additions into itemAdditionText.
                        addOrderPosition(itemClass,configuration.GetType(price.GetStandardType(configuration)), additionList, null, unique);


                        // As with an item tap, a plus or minus position updates the previous row's
                        // connectedCount so the group can be found later.
                        if(plusFlag == 1 || minusFlag == 1)
                        {

                            HashMap<String, String> previousRow=aList.get(aList.size() - 2);
                            previousRow.put("connectedCount", String.valueOf(orderPosition.connected));
                            aList.set(aList.size() - 2, previousRow);
                            adapter.notifyDataSetChanged();
                        }

                        // connected is known only after addOrderPosition.
                        hm.put("connected", String.valueOf(orderPosition.connected));
                        hm.put("connectedCount", String.valueOf(orderPosition.connected));

                        plusFlag = 0;
                        minusFlag = 0;

                        // The popup closes after one addition is added; additionList keeps its
                        // names until the next popup starts.
                        pwindo.dismiss();
                    }
                });
            }

            // Without a cap the popup takes its content's size.
            pwindo.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            pwindo.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

            // Example: rows summing to 900 pixels in a scroll area 1200 high are capped to 600,
            // and the popup is given a height of 700. Rows summing to 400 keep the content height.
            int popupHeight = pHeight;
            if(popupHeight>scroll.getHeight()/2){
                popupHeight=scroll.getHeight()/2;

                pwindo.setHeight(popupHeight+100);
            }

            pwindo.setOutsideTouchable(false);

            pwindo.setContentView(popupView);

            int[] location = new int[2];

            // The arrow's position on screen anchors the popup.
            v.getLocationOnScreen(location);
            int y = location[1]+5;
            int top = location[1];
            int bottom=location[1]+popupHeight;

            // When the popup would reach below the top of the bottom strip it opens above the
            // arrow, otherwise 5 pixels below the arrow's top edge. The check uses the capped
            // height.
            if(bottom > strip.getTop())
                pwindo.showAtLocation(v, Gravity.NO_GRAVITY, location[0], y-popupHeight);
            else
                pwindo.showAtLocation(v, Gravity.NO_GRAVITY, location[0], y);

        }

        catch(Exception e)
        {
            e.printStackTrace();
            if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
            {
                StringUtils.appendErrorToFile(e);
            }
        }
    }

    /**
     * Appends every item of one group to the item lists. The table is read in full and filtered by
     * group here. itemNameList, orderItemName and itemColors get one entry per matching row, so an
     * index in one lines up with the others.
     */
    public void getItems(final long group_id)
    {
        // The whole Item_list table is read and filtered here; each row's group_id is compared as
        // a number.
        Cursor c1 = null;
        try
        {
            dbManager.openDb();
            c1 = dbManager.query("Item_list", new String[]{"group_id", "group_name", "item_id", "item_name", "item_color", "display"}, null, null, null, null, null);
            c1.moveToFirst();
            while (!c1.isAfterLast())
            {

                // A group_id that is not a number throws and ends the scan, leaving the lists with
                // the rows read so far.
                if (group_id == Long.parseLong(c1.getString(c1.getColumnIndex("group_id"))))
                {
                    // itemWithId maps display text to item id, so two items with the same display
                    // text in one group keep only the later id while the lists hold both names.
                    itemWithId.put(c1.getString(c1.getColumnIndex("display")), c1.getString(c1.getColumnIndex("item_id")));

                    itemNameList.add(c1.getString(c1.getColumnIndex("display")));

                    orderItemName.add(c1.getString(c1.getColumnIndex("item_name")));

                    itemColors.add(c1.getString(c1.getColumnIndex("item_color")));

                }

                c1.moveToNext();
            }

        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }
        finally
        {
            dbManager.closeCursor(c1);
            dbManager.closeDb();
        }
    }

    /**
     * Builds the item grid for a group: two items per row, each followed by an arrow cell or a
     * blank cell. Item views and arrows take the item id as view id, which the click handlers read
     * back. Items without a standard price or marked out of stock are grey, lose the swipe
     * listener and their arrow click; their item click stays and refuses them with a toast.
     */
    public void itemList(String groupName)
    {
        try
        {
            // getItems appends, so the caller must have cleared the four lists first, as the group
            // listener and setOutofStock do.
            groupId = getGroupId(groupName);
            getItems(groupId);

            itemTable = (TableLayout) findViewById(R.id.itemList);
            // Old item views are dropped before the new ones are added.
            itemTable.removeAllViewsInLayout();
            int limit = itemNameList.size();
            // Each name cell is a quarter of the strip's current width.
            int stripWidth=strip.getWidth();


            for (int i = 0; i <= limit - 1; i++)
            {
                boolean itemOutOfStock1 = false;
                boolean itemOutOfStock2 = false;

                TableRow tablerow = new TableRow(this);
                tablerow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                if (i >= limit)
                    break;

                // The display text is turned back into the item id through itemWithId.
                final int itemId1=Integer.parseInt(itemWithId.get(itemNameList.get(i)));

                itemNameView1 = new TextView(this);

                itemNameView1.setId(itemId1);

                itemNameView1.setSingleLine();
                itemNameView1.setWidth(stripWidth/4);
                itemNameView1.setText(itemNameList.get(i));

                if (screen.equalsIgnoreCase("Large screen") || screen.equalsIgnoreCase("Xlarge screen")) {
                    itemNameView1.setTextSize(27);
                } else {
                    itemNameView1.setTextSize(20);
                }

                itemNameView1.setOnClickListener(itemClickLIstener);

                itemNameView1.setOnTouchListener(ItemSwipeLIstener);

                // Both checks run for every item as the grid is built, one against the Price table
                // and one against the out-of-stock map.
                if (isStandardPriceAvailable(itemId1) && !isItemOutOfStock(itemId1))
                {
                    // itemColors is indexed the same as itemNameList, so itemColors.get(i) is this item's
                    // colour.
                    itemNameView1.setTextColor(Color.parseColor(itemColors.get(i)));
                }
                else
                {
                    itemOutOfStock1 = true;

                    itemNameView1.setTextColor(Color.parseColor("gray"));
                    Log.i(TAG, "itemList() disabled - " + itemNameList.get(i));
                    itemNameView1.setOnTouchListener(null);

                }

                itemNameView1.setPadding(20, 5, 0, 0);

                tablerow.addView(itemNameView1);

                // itemTypeCheck needs at least two usable prices, itemAdditionCheck at least one
                // addition.
                Boolean typeflag=itemTypeCheck(String.valueOf(itemId1));

                Boolean addition_flag=itemAdditionCheck(String.valueOf(itemId1));

                TextView table_arrow1=new TextView(this);

                table_arrow1.setTextSize(25);
                // Items with neither get a blank cell so the columns stay aligned; the others get
                // a ">" arrow.
                if(!typeflag && !addition_flag)
                {
                    table_arrow1.setText(" ");
                    table_arrow1.setPadding(10,5,0,0);
                    tablerow.addView(table_arrow1);
                }
                else
                {

                    if (screen.equalsIgnoreCase("Large screen") || screen.equalsIgnoreCase("Xlarge screen")) {
                        table_arrow1.setTextSize(35);
                    }

                    table_arrow1.setText(">");
                    table_arrow1.setPadding(10,5,0,0);

                    table_arrow1.setId(itemId1);

                    // An out-of-stock or price-less item keeps its arrow, but the arrow does
                    // nothing.
                    table_arrow1.setOnClickListener(itemOutOfStock1? null:arrowClickLIstener);
                    tablerow.addView(table_arrow1);
                }

                // With an odd count the last row holds one item: 5 items give rows of 2, 2 and 1.
                if(i+1>=limit)
                {
                    itemTable.addView(tablerow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                    break;

                }
                // The second item of the row uses the next index; the loop's own i++ then moves to
                // the next row.
                i++;

                final int itemId2=Integer.parseInt(itemWithId.get(itemNameList.get(i)));

                itemNameView2 = new TextView(this);

                itemNameView2.setId(itemId2);
                itemNameView2.setSingleLine();
                itemNameView2.setWidth(stripWidth/4);
                itemNameView2.setText(itemNameList.get(i));

                if (screen.equalsIgnoreCase("Large screen") || screen.equalsIgnoreCase("Xlarge screen")) {
                    itemNameView2.setTextSize(27);
                } else {
                    itemNameView2.setTextSize(20);
                }
                itemNameView2.setOnClickListener(itemClickLIstener);

                itemNameView2.setOnTouchListener(ItemSwipeLIstener);

                if (isStandardPriceAvailable(itemId2) && !isItemOutOfStock(itemId2))
                {
                    itemNameView2.setTextColor(Color.parseColor(itemColors.get(i)));
                }
                else
                {
                    itemOutOfStock2 = true;
                    itemNameView2.setTextColor(Color.parseColor("gray"));
                    Log.i(TAG, "itemList() disabled - " + itemNameList.get(i));
                    itemNameView2.setOnTouchListener(null);

                }

                itemNameView2.setPadding(10, 5, 0, 0);

                tablerow.addView(itemNameView2);

                typeflag=itemTypeCheck(String.valueOf(itemId2));

                addition_flag=itemAdditionCheck(String.valueOf(itemId2));

                TextView table_arrow2=new TextView(this);

                table_arrow2.setTextSize(25);

                if(!typeflag && !addition_flag)
                {
                    table_arrow2.setText(" ");
                    table_arrow2.setPadding(10,5,0,0);

                    tablerow.addView(table_arrow2);
                }
                else
                {
                    if (screen.equalsIgnoreCase("Large screen") || screen.equalsIgnoreCase("Xlarge screen")) {
                        table_arrow2.setTextSize(35);
                    }
                    table_arrow2.setText(">");
                    table_arrow2.setPadding(10, 5, 0, 0);
                    table_arrow2.setId(itemId2);
                    table_arrow2.setOnClickListener(itemOutOfStock2? null:arrowClickLIstener);
                    tablerow.addView(table_arrow2);
                }

                // The finished two-item row is added.
                itemTable.addView(tablerow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
            {
                StringUtils.appendErrorToFile(e);
            }
        }

    }

    /**
     * Returns the id of the Item_groups row whose display text equals the name, the last one if
     * several match. With no match parseLong throws on the null id, and itemList's catch leaves
     * the previous grid in place.
     */
    public Long getGroupId(String groupName)
    {
        Cursor cursor = null;
        String id = null;

        try
        {
            dbManager.openDb();
            String theQuery = "SELECT * FROM Item_groups WHERE display=?";
            cursor = dbManager.rawQuery(theQuery, new String[]{groupName});

            while (cursor.moveToNext())
                id = cursor.getString(cursor.getColumnIndex("id"));
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
            if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
            {
                StringUtils.appendErrorToFile(e1);
            }
        }
        finally
        {
            dbManager.closeCursor(cursor);
            dbManager.closeDb();
        }

        return Long.parseLong(id);
    }

		/**
		 * Lays out one button per group, five per row and seven on extra large screens; each label
		 * is cut to three characters and each button's id is its index in groupName. Before each
		 * further button the code checks whether the list is used up and, if so, adds the partial
		 * row and stops. Example: 7 groups on a normal screen give a row of five and a row of two.
		 */
		public void displayGroupButton(){
			
			int i;
		    	try{
			        TableLayout groupTable=(TableLayout)findViewById(R.id.groupList);
	
					
					length=0;
					
				      // groupName's size, limited to 10, bounds the index at which a new row may
				      // start.
				      length=groupName.size();
					  // at most 10 groups are shown
					  if(length>10)
						 length=10;
						  
					  for ( i = 0; i < length; i++) {
						  
					      TableRow tablesRow = new TableRow(this);
					      tablesRow.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT,  ViewGroup.LayoutParams.WRAP_CONTENT) );					        
					      LinearLayout layout1 = new LinearLayout(this);
					      Button btnGroupName=new Button(this);
					      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
					       btnGroupName.setTextSize(25);
					       params.weight=1;
					       params.setMargins(12, 0, 0, 2);
					       layout1.addView(btnGroupName,params);					       				       
					       btnGroupName.setPadding(0, 1, 0, 0);
					       // The id is the groupName index, which buttonClickLIstener passes to
					       // the group spinner.
					       btnGroupName.setId(i);
					       // Labels longer than three characters are cut: "Desserts" shows "Des".
					       if(groupName.get(i).length()>3){
					    	   btnGroupName.setText(groupName.get(i).substring(0,3));
					       }
					       else{
					    	   btnGroupName.setText(groupName.get(i));
					       }
					       
					       btnGroupName.setTextColor(Color.WHITE);
					       btnGroupName.setBackgroundColor(Color.GRAY);
					       btnGroupName.setOnClickListener( buttonClickLIstener );
					       tablesRow.addView(layout1);
					       // Stops after the last group, adding the row built so far.
					       if((i+1)>=(groupName.size())){
					  		 groupTable.addView( tablesRow, new TableLayout.LayoutParams( TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT) );
							 break;
						  }
					       
				    	
					       //second button for group name
					       LinearLayout layout2 = new LinearLayout(this);
						      Button groupNamebtn2=new Button(this);
						      LinearLayout.LayoutParams paramse2 = new LinearLayout.LayoutParams(
						    		  LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
						      paramse2.weight=1;				       
						       groupNamebtn2.setTextSize(25);
						       paramse2.setMargins(12, 0, 0,2);
							   layout2.addView(groupNamebtn2,paramse2);
							   // ++i gives this button the next group index.
							   groupNamebtn2.setId(++i);
							   groupNamebtn2.setPadding(0, 1, 0, 0);
							   if(groupName.get(i).length()>3){
							    	   groupNamebtn2.setText(groupName.get(i).substring(0,3));
							       }
							       else{
							    	   groupNamebtn2.setText(groupName.get(i));
							       }
							   
							   groupNamebtn2.setTextColor(Color.WHITE);
							   groupNamebtn2.setBackgroundColor(Color.GRAY);
							   groupNamebtn2.setOnClickListener( buttonClickLIstener );
							   tablesRow.addView(layout2);
							   if((i+1)>=(groupName.size())){
						  		 groupTable.addView( tablesRow, new TableLayout.LayoutParams( TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT) );
								 break;
							  }
						//Third button for group name
							   LinearLayout layout3 = new LinearLayout(this);
							      Button groupNamebtn3=new Button(this);
							       LinearLayout.LayoutParams paramse3 = new LinearLayout.LayoutParams(
							              LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
							       paramse3.weight=1;
							       groupNamebtn3.setTextSize(25);
							       paramse3.setMargins(12, 0, 0,  2);
								   layout3.addView(groupNamebtn3,paramse3); 
								   groupNamebtn3.setId(++i);
								   groupNamebtn3.setPadding(0, 1, 0, 0);
								   if(groupName.get(i).length()>3){
								    	   groupNamebtn3.setText(groupName.get(i).substring(0,3));
								       }
								       else{
								    	   groupNamebtn3.setText(groupName.get(i));
								       }
								   
								   groupNamebtn3.setTextColor(Color.WHITE);
								   groupNamebtn3.setBackgroundColor(Color.GRAY);
								   groupNamebtn3.setOnClickListener( buttonClickLIstener );
								   tablesRow.addView(layout3);
								   if((i+1)>=(groupName.size())){
							  		 groupTable.addView( tablesRow, new TableLayout.LayoutParams( TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT) );
									 break;
								  }
								   
									   
						//Fourth button for group name
									   LinearLayout layout4 = new LinearLayout(this);
										      Button groupNamebtn4=new Button(this);
										       LinearLayout.LayoutParams paramse4 = new LinearLayout.LayoutParams(
										              LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
										       groupNamebtn4.setTextSize(25);
										       paramse4.weight=1;
										       paramse4.setMargins(12, 0, 0, 2);

											   layout4.addView(groupNamebtn4,paramse4); 
											   groupNamebtn4.setId(++i);
											   groupNamebtn4.setPadding(0, 1, 0, 0);
											   if(groupName.get(i).length()>3){
											    	   groupNamebtn4.setText(groupName.get(i).substring(0,3));
											       }
											       else{
											    	   groupNamebtn4.setText(groupName.get(i));
											       }
											   groupNamebtn4.setTextColor(Color.WHITE);
											   groupNamebtn4.setBackgroundColor(Color.GRAY);
											   groupNamebtn4.setOnClickListener( buttonClickLIstener );
											   tablesRow.addView(layout4);
											   if((i+1)>=(groupName.size())){
										  		 groupTable.addView( tablesRow, new TableLayout.LayoutParams( TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT) );
												 break;
											  }
											   
			//5th button
											   
											   LinearLayout layout5 = new LinearLayout(this);
												      Button groupNamebtn5=new Button(this);
												       LinearLayout.LayoutParams paramse5 = new LinearLayout.LayoutParams(
												              LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
												       groupNamebtn5.setTextSize(25);
												       paramse5.weight=1;
												       paramse5.setMargins(12, 0, 0, 2);
												   
														   layout5.addView(groupNamebtn5,paramse5);
														   groupNamebtn5.setId(++i);
														   groupNamebtn5.setPadding(0, 1, 0, 0);
														   if(groupName.get(i).length()>3){
														    	   groupNamebtn5.setText(groupName.get(i).substring(0,3));
														       }
														       else{
														    	   groupNamebtn5.setText(groupName.get(i));
														       }
														   
														   groupNamebtn5.setTextColor(Color.WHITE);
														   groupNamebtn5.setBackgroundColor(Color.GRAY);
														   groupNamebtn5.setOnClickListener( buttonClickLIstener );
														   tablesRow.addView(layout5);
														   
														   // extra large screens get two more buttons per row
														   if(screen.equalsIgnoreCase("Xlarge screen")){
															   if((i+1)>=(groupName.size())){
														  		 groupTable.addView( tablesRow, new TableLayout.LayoutParams( TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT) );
																 break;
															  }
															  // On extra large screens the sixth and seventh
															  // buttons advance i with separate increments before
															  // taking their ids.
															  i++;
														  
															  //6th button
											   
															  LinearLayout layout6 = new LinearLayout(this);
																      Button groupNamebtn6=new Button(this);
																       LinearLayout.LayoutParams paramse6 = new LinearLayout.LayoutParams(
																              LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
																       paramse6.weight=1;
																       groupNamebtn6.setTextSize(25);
																       paramse6.setMargins(12, 0, 0, 2);
																   
																		   layout6.addView(groupNamebtn6,paramse6);
																		   groupNamebtn6.setId(i);
																		   groupNamebtn6.setPadding(0, 1, 0, 0);
																		   if(groupName.get(i).length()>3){
																			   groupNamebtn6.setText(groupName.get(i).substring(0,3));
																		       }
																		       else{
																		    	   groupNamebtn6.setText(groupName.get(i));
																		       }
																		   
																		   groupNamebtn6.setTextColor(Color.WHITE);
																		   groupNamebtn6.setBackgroundColor(Color.GRAY);
																		   groupNamebtn6.setOnClickListener( buttonClickLIstener );
																		   tablesRow.addView(layout6);
																		   
																		   if((i+1)>=(groupName.size())){
																	  		 groupTable.addView( tablesRow, new TableLayout.LayoutParams( TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT) );
																			 break;
																		  }
																		   i++;
																	   
																		  //7th button
														   
																		  LinearLayout layout7 = new LinearLayout(this);
																			      Button groupNamebtn7=new Button(this);
																			       LinearLayout.LayoutParams paramse7 = new LinearLayout.LayoutParams(
																			              LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
																			       paramse7.weight=1;
																			       groupNamebtn7.setTextSize(25);
																			       paramse7.setMargins(12, 0, 0, 2);
																			   
																					   layout7.addView(groupNamebtn7,paramse7);
																					   groupNamebtn7.setId(i);
																					   groupNamebtn7.setPadding(0, 1, 0, 0);
																					   if(groupName.get(i).length()>3){
																						   groupNamebtn7.setText(groupName.get(i).substring(0,3));
																					       }
																					       else{
																					    	   groupNamebtn7.setText(groupName.get(i));
																					       }
																					   
																					   groupNamebtn7.setTextColor(Color.WHITE);
																					   groupNamebtn7.setBackgroundColor(Color.GRAY);
																					   groupNamebtn7.setOnClickListener( buttonClickLIstener );
																					   tablesRow.addView(layout7);
														   }
														   
														   // A full row is added; the loop's i++ starts the
														   // next row at the following group.
														   groupTable.addView( tablesRow, new TableLayout.LayoutParams( TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT) );
					  }
					  
			
		    	}
		    	catch(Exception e)
		    	{
		    		e.printStackTrace();
		    		if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
					StringUtils.appendErrorToFile(e);
		    	}
		}
		
		/**
		 * Shows the context menu at v with entries enabled by createOptionsMenu; a pick is handled
		 * by onOptionsItemSelected.
		 */
		public void showPopupMenu(View v) {
	        PopupMenu popup = new PopupMenu(this, v);
	        MenuInflater inflater = popup.getMenuInflater();
	        inflater.inflate(R.menu.context_menu, popup.getMenu());
	        createOptionsMenu(popup.getMenu());
	        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	            @Override
	            public boolean onMenuItemClick(MenuItem item) {
	            	onOptionsItemSelected(item);
	            	return true;
	                
	            }
	        });
	        popup.show();
	    }
		/**
		 * New party starts disabled. For a TAKEN table the party entries and kitchen message are
		 * turned on; move party is then turned off again when the configuration disallows party
		 * moves. MT scale is always enabled; entries not set here keep the state from the menu
		 * resource.
		 */
		public boolean createOptionsMenu(Menu menu){
		    MenuItem newPartyItem = menu.findItem(R.id.menu_context);
		    MenuItem orderSumItem = menu.findItem(R.id.menu_order_sum);
		    MenuItem joinPartyItem = menu.findItem(R.id.join_party);
		    MenuItem separatePartyItem = menu.findItem(R.id.seperate_Party);
		    MenuItem movePartyItem = menu.findItem(R.id.move_Party);
		    menu.findItem(R.id.restore_party);
		    MenuItem clonePartyItem = menu.findItem(R.id.clone_party);
		    MenuItem kitchenMessageItem = menu.findItem(R.id.kitchen_message);
		    MenuItem mtScaleItem = menu.findItem(R.id.mt_scale_menu);
		    menu.findItem(R.id.printer_setting);
		    
		    newPartyItem.setEnabled(false);
		    if(table.status.equalsIgnoreCase("TAKEN")){
		    	newPartyItem.setEnabled(true);
			    orderSumItem.setEnabled(true);
			    joinPartyItem.setEnabled(true);
			    separatePartyItem.setEnabled(true);			    
			    movePartyItem.setEnabled(true);
			    clonePartyItem.setEnabled(true);
			    kitchenMessageItem.setEnabled(true);
		    }
		    if(configuration.GetDisallowPartyMove()){
		    	movePartyItem.setEnabled(false);
		    }

		    mtScaleItem.setEnabled(true);
		    
		    return true; 
		} 


public boolean onOptionsItemSelected(MenuItem item) {// Handle item selection 
		// Handled entries return true; any other id goes to the base class.
		switch (item.getItemId()) { 
		 	// The MT scale dialog from the menu is not for an auto table, so the bill number is
		 	// not prefilled.
		 	case R.id.mt_scale_menu : 
		 		showMTScaleInputDialog(this, false);
		 		return true;
		 
	        // Printer setup through a dialog of bluetooth devices.
	        case  R.id.printer_setting : 
	                new BluetoothDevicesDialog(this).show();
	                return true;
	        
	        // Starts an empty order as a new party of the table. It gets GetMaxParty()+1, is
	        // appended to _orders, and the party spinner is rebuilt and set to it. Example:
	        // parties 1 and 2 give party 3, the spinner's third entry, at index 2. The order has
	        // no id until it is saved.
	        case  R.id.menu_context : 
	        	aList.clear();
	        	adapter.notifyDataSetChanged();
	        	immidiateBill.setEnabled(false);
		        billDetails.setEnabled(false);
	                
				_currentOrder = new Order();
				_currentOrder.newOrder = true;
				_currentOrder.positions = new ArrayList<OrderPosition>();
				_currentOrder.table = table;
				_aggregateOrder = null;
				// The party number is computed before the new order is appended, so it is one
				// above every existing party.
				_currentOrder.party = this.GetMaxParty() + 1;
				
				_currentOrder.user=userName;
				_orders.add(_currentOrder);
				// The new order has no positions yet, so bonCount is GetMaxBonCount of an empty
				// order plus one.
				this.bonCount = _currentOrder.GetMaxBonCount() + 1;
				
				Party.setEnabled(true);				
				
			    // The spinner is rebuilt from every order, each label being partyText followed by the
			    // party number. The last entry, which is the order just added, is then selected.
			    parties.clear();
			    length=0;
			    length=_orders.size();
			   
			    
			    for ( int i = 0; i < length; i++)
			        { 
			            parties.add(partyText+" "+_orders.get(i).party); 
			        }
			     
			    partyAdapter = new ArrayAdapter<String>(this,
			            android.R.layout.simple_spinner_item,
			            
			        parties);
			    partyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			    Party.setAdapter(partyAdapter);
			    // Selecting the new entry fires the party spinner listener.
			    Party.setSelection(_orders.size()-1);
	                
	                return true; 
	        
	        case R.id.menu_order_sum: 
	        	// Order sum, join, separate, move and clone need a saved order, for which
	        	// isOrderSaved shows a message otherwise, and a reachable server.
	        	if(isOrderSaved()){
	        		if(sharedpreferences.getBoolean("serverReachability", false)){
	        			// The server prints the sum for the order id, passing this device's IP.
	        			_orderFacade.PrintOrderSum(_currentOrder.id, DeviceDetails.getIPAddress());
	       		 	}
	                  else{
	                 	    res=getResources();
	                 		String msg=res.getString(R.string.SERVER_NOT_REACHABLE);
	             			DeviceDetails.showAlert(OrderPage.this, String.format(msg));
	                  }       
	        	}
	              	          	                      
	                return true; 
	        case R.id.join_party: 
	        	if(isOrderSaved()){ 
	        		if(sharedpreferences.getBoolean("serverReachability", false)){
		        		_currentOrder.user=userName;
		                // MergeParty gets the order with the current user set.
		                new MergeParty(this,_currentOrder);
		        	}
		        	else{
		        	    res=getResources();
		        		String msg=res.getString(R.string.SERVER_NOT_REACHABLE);
		    			DeviceDetails.showAlert(OrderPage.this, String.format(msg));
		        	}  
	        	}
	        	
	                return true; 
	        case R.id.seperate_Party: 
	        	if(isOrderSaved()){
	        		if(sharedpreferences.getBoolean("serverReachability", false)){
					if(Party.isEnabled()){
					   String partyNo = Party.getSelectedItem().toString().trim().split("[a-zA-Z ]+")[1];
					}
					// The page closes and SeparatePartyActivity receives the table, user and
					// current party.
					finish();
	        		Intent intent = new Intent(OrderPage.this, SeparatePartyActivity.class);		 
					intent.putExtra("tableId", String.valueOf(table.id)); 
					intent.putExtra("tableStatus", table.status);
					intent.putExtra("userName", userName);
					intent.putExtra("hostName",hostName);
					intent.putExtra("langCode",langCode);
					intent.putExtra("party",_currentOrder.party);
					
					startActivity(intent);
	        		}
	            	else{
	            	    res=getResources();
	            		String msg=res.getString(R.string.SERVER_NOT_REACHABLE);
	    	    		DeviceDetails.showAlert(OrderPage.this, String.format(msg));
	            	}
	        	}
	                
	                return true; 
	        case R.id.move_Party: 
	        	if(isOrderSaved()){
	        		// moveParty is set before the reachability check and passed as an extra along
	        		// with the table object.
	        		moveParty=true;
	                if(sharedpreferences.getBoolean("serverReachability", false)){
	        		finish();
	        		Intent intent = new Intent(OrderPage.this, TableLayoutsActivity.class);			
	        		Bundle bundle = new Bundle();						
					bundle.putSerializable("table", table);					
					intent.putExtras(bundle);
					intent.putExtra("user", userName);
					intent.putExtra("moveParty",moveParty);
					intent.putExtra("hostName",hostName);
					intent.putExtra("tableLayout",tableLayoutPosition);
					intent.putExtra("party",_currentOrder.party);
					
					startActivity(intent);
	        		}
	        		else{
	        		    res=getResources();
	            		String msg=res.getString(R.string.SERVER_NOT_REACHABLE);
	    	    		DeviceDetails.showAlert(OrderPage.this, String.format(msg));
	            	}  
	        	}
	                                
	                return true; 
	        case R.id.restore_party: 
	                
	                // Restoring a party does not need a saved order, only a reachable server.
	                if(sharedpreferences.getBoolean("serverReachability", false)){
					if(Party.isEnabled()){
					   String partyNo = Party.getSelectedItem().toString().trim().split("[a-zA-Z ]+")[1];
					}
					finish();
	        		Intent intent = new Intent(OrderPage.this, RestorePartyActivity.class);		 
					Bundle bundle = new Bundle();						
					bundle.putSerializable("table", table);					
					intent.putExtras(bundle);
					intent.putExtra("userName", userName);
					intent.putExtra("langCode", langCode);
					intent.putExtra("hostName",hostName);
					intent.putExtra("party",_currentOrder.party);
					
					startActivity(intent);
	        		}
	            	else{
	            	    res=getResources();
	            		String msg=res.getString(R.string.SERVER_NOT_REACHABLE);
	    	    		DeviceDetails.showAlert(OrderPage.this, String.format(msg));
	            	}
	                
	                return true; 
	        case R.id.clone_party: 
	        	
	        	if(isOrderSaved()){
	        		if(sharedpreferences.getBoolean("serverReachability", false)){
	        		Order _clonedOrder= null;
	        		try {
	        			// The clone gets cleared ids, the next party number, the current user and
	        			// print set on every position, then becomes the current order and is
	        			// appended to _orders.
	        			_clonedOrder = (Order)_currentOrder.Clone();
						_clonedOrder.NullifyIds();
						_clonedOrder.party=GetMaxParty() + 1;
		                _party = _clonedOrder.party;
						_clonedOrder.user=userName;
		    			
						for (OrderPosition op : _clonedOrder.positions) {
							op.print = true;
						}
						_currentOrder = _clonedOrder;
		    			_orders.add( _currentOrder );
		    			ok.setEnabled(true);
					} catch (CloneNotSupportedException e1) {
						if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
						StringUtils.appendErrorToFile(e1);
					}
					
					// Init runs even when cloning failed. In that case the current order is still
					// the original and _party keeps its earlier value. Init appends rows, so the
					// list is emptied first.
					aList.clear();
					adapter.notifyDataSetChanged();
					try {
						// Init reloads the list from _orders for the clone's party.
						this.Init(_table, _orders, _party);
					} catch (Exception e) {
						e.printStackTrace();
						if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
						StringUtils.appendErrorToFile(e);
					}
					
					// _newPositions records how many positions the cloned order carries.
					_newPositions = _currentOrder.positions.size();
	        		}
 			else{
        		    res=getResources();
            		String msg=res.getString(R.string.SERVER_NOT_REACHABLE);
    	    		DeviceDetails.showAlert(OrderPage.this, String.format(msg));
            	}
	        	}
	                
	                return true; 
	                
	        case R.id.kitchen_message:
	        	if(sharedpreferences.getBoolean("serverReachability", false)){
	        		// kitchenFlg makes the pad send its drawing as a kitchen message for the
	        		// table.
	        		kitchenFlg=true;
	                showFaxWindow() ;
	               }
	           else{
        		    res=getResources();
            		String msg=res.getString(R.string.SERVER_NOT_REACHABLE);
    	    		DeviceDetails.showAlert(OrderPage.this, String.format(msg));
            	}
	                return true;
	    		
		        default: 
		                return super.onOptionsItemSelected(item); 
		        } 
} 

/**
 * False, with a message, while the current order has no id, which is until its first save.
 */
private boolean isOrderSaved() {
	boolean result = false;
	
	if(_currentOrder.id==null){
		DeviceDetails.showAlert(this, "", String.format(res.getString(R.string.msg_save_order)));
	}
	else{
		result = true;
	}
	return result;
}
		
		/**
		 * Loads the table's orders and hands them to Init with party 0. Online, unless the table
		 * status is offlineTaken, they come from the server; otherwise they come from the local
		 * tables through offlineInit when trial or offline mode is on, and an alert is shown if
		 * neither is. A reply that is not success or not valid JSON leaves orders null, so Init
		 * starts a new order.
		 */
		public void refresh() {
			List<Order> orders=null;
			int party=0;
			try {	
				if(sharedpreferences.getBoolean("serverReachability", false) && !tableStatus.equalsIgnoreCase("offlineTaken")){
				errorObj = null;			
					
				try {
					errorObj = OrderFacade.GetTableOrders(table.id);
				} catch (JsonParseException e) {
	
					e.printStackTrace();
					if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
					StringUtils.appendErrorToFile(e);
				} catch (JsonMappingException e) {
					if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
					StringUtils.appendErrorToFile(e);
				} catch (IOException e) {
					e.printStackTrace();
					if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
					StringUtils.appendErrorToFile(e);
				}
					if(errorObj.status.equalsIgnoreCase("success") && errorObj.validJson){
					try {
						orders=MapperFactory.mapper.readValue(errorObj.resultString, new TypeReference<List<Order>>(){});
					} catch (JsonParseException e) {
						e.printStackTrace();
						if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
						StringUtils.appendErrorToFile(e);
					} catch (JsonMappingException e) {
						if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
						StringUtils.appendErrorToFile(e);
					} catch (IOException e) {
						e.printStackTrace();
						if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
						StringUtils.appendErrorToFile(e);
					}

					}
				
						try {
							// Party 0 makes Init show the first order.
							this.Init(table, orders, party);
						} catch (Exception e) {
							e.printStackTrace();
							if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
							StringUtils.appendErrorToFile(e);
						}
				}
					else if (!sharedpreferences.getBoolean("serverReachability", false) || tableStatus.equalsIgnoreCase("offlineTaken")){
						if(trialVersion.equals("1") || enableOfflineMode.equals("1")){
							// offlineInit builds the orders from order_head and order_pos and
							// calls Init itself.
							offlineInit();
						}
						else{
							String msg=res.getString(R.string.SERVER_NOT_REACHABLE);
							DeviceDetails.showAlert(this, String.format(msg));
						}
					}
			} catch (Exception e) {
				e.printStackTrace();
				if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
				StringUtils.appendErrorToFile(e);
			}
		}

	/**
	 * Opens a full-screen popup to edit the special configuration of the last position. Its
	 * current texts fill a list, and the choices for the selected group are laid out as tappable
	 * cells. Tapping a choice appends it, tapping a list entry removes it, ok writes the texts
	 * back and sets or clears the star on the last row, and cancel only closes.
	 */
	private void initiatePopupWindow() 
	{
		try 
		{
			dbManager.openDb();
			// The last position and the last aList row are edited together; with no positions
			// get(-1) throws and the catch ends the method.
			OrderPosition pos = _currentOrder.positions.get(_currentOrder.positions.size()-1);

			if (pos == null) {
				throw new Exception("position");
			}
			Item item = pos.item;		
			// We need to get the instance of the LayoutInflater, use the
			// context of this activity
			final OrderPosition _orderPosition=pos;
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

			//Inflate the view from a predefined XML layout
			View layout = inflater.inflate(R.layout.screen_popup, (ViewGroup) findViewById(R.id.popup_element));
			// Focusable full-screen popup shown at once; it is kept in pwindo so ok and cancel can
			// dismiss it.
			pwindo = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
			pwindo.showAtLocation(layout,Gravity.CENTER, 0, 0);


			specialListView = (ListView) layout
					.findViewById(R.id.listviewItem);
			Button ok = (Button) layout.findViewById(R.id.ok);
			Button cancel = (Button) layout.findViewById(R.id.cancel);
			TextView item_name = (TextView)layout.findViewById(R.id.item_name);

			item_name.setText(pos.item.name);

			// Both lists are shared fields, so they are cleared before each popup.
			listItems.clear();
			scList.clear();
			if(_orderPosition.specialConfigurationText==null)
			{


			}
			else
			{
				// The stored and display texts are split on newlines into two lists at matching
				// indexes: "a\nb\n" gives "a" and "b".
				listItems.addAll(Arrays.asList(pos.specialConfigurationDisplayText.split("\n")));
				scList.addAll(Arrays.asList(pos.specialConfigurationText.split("\n")));

				specialAdapter = new ArrayAdapter<String>(
						OrderPage.this,
						R.layout.row1, listItems);

				specialListView.setAdapter(specialAdapter);
			}


			ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) 
				{
					specialConfigClicked=false;
					// ok joins the stored names with a newline after each and writes them back; an
					// empty list leaves the stored text as it was at this step.
					if(scList!=null && scList.size()>0)
					{	String extraString = "";
					for(String singleExtra:scList)
					{
						extraString+=singleExtra;
						extraString+="\n";
					}
					extraString.trim();
					_orderPosition.specialConfigurationText=extraString;
					}


					// Display texts are joined the same way into specialConfigurationDisplayText.
					if(listItems!=null && listItems.size()>0)
					{	String extraString = "";
					for(String singleExtra:listItems)
					{
						extraString+=singleExtra;
						extraString+="\n";
					}
					extraString.trim();
					_orderPosition.specialConfigurationDisplayText=extraString;
					}


					// A position with special texts gets a star on the last row; removing all of
					// them takes the star off, when the row has one, and clears the stored text.
					if(listItems.size()>0)
					{
						HashMap<String, String> hm = aList.get(aList.size() - 1);
						String val= hm.get("item");
						if(!val.contains("*"))
						{
							val="*"+ val;
							hm.put("item", val);
							aList.set(aList.size() - 1, hm);
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						HashMap<String, String> hm = aList.get(aList.size() - 1);
						String val= hm.get("item");
						if(val.contains("*"))
						{
							val=val.replace("*", "");
							hm.put("item", val);
							_orderPosition.specialConfigurationText=null;
							aList.set(aList.size() - 1, hm);
							adapter.notifyDataSetChanged();
						}
					}

					pwindo.dismiss();
				}
			});   

			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) 
				{
					specialConfigClicked=false;
					pwindo.dismiss();
				}
			});  
			// The adapter is always attached, so a position with no texts gets an empty list that
			// choices can be added to.
			specialAdapter = new ArrayAdapter<String>(
					OrderPage.this, R.layout.row1,
					listItems);

			specialListView.setAdapter(specialAdapter);
			specialListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					try
					{
						// Removing a list entry removes the same index from both lists.
						listItems.remove(position);
						scList.remove(position);

						specialAdapter.notifyDataSetChanged();
					}
					catch(Exception e) 
					{
						e.printStackTrace();
						if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
							StringUtils.appendErrorToFile(e);
					}


				}
			});


			View.OnClickListener specialItemClickLIstener=new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// A choice view's id is its Special_configuration id: the stored name comes
					// from the table, the display text from the view.
					dbManager.openDb();
					Cursor cursor2= null;
					try
					{
						String  theQuery,specialText=null;

						int  itemId = v.getId();
						theQuery = "SELECT name FROM Special_configuration WHERE id='" + itemId + "'";
						cursor2= dbManager.rawQuery(theQuery, null);
						while (cursor2.moveToNext()) 
						{
							specialText = cursor2.getString(cursor2
									.getColumnIndex("name"));
						}

						TextView textViewName=(TextView) layout.findViewById(itemId);

						// A choice with empty text is not added.
						if(!textViewName.getText().toString().equals(null) && !textViewName.getText().toString().equals(""))
						{	listItems.add(textViewName.getText().toString());
						scList.add(specialText);
						specialAdapter.notifyDataSetChanged();
						specialListView.setSelection(specialAdapter.getCount()-1);
						}
					}catch(Exception e) 
					{
						e.printStackTrace();
						if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
							StringUtils.appendErrorToFile(e);
					}
					finally 
					{
						dbManager.closeCursor(cursor2);
						dbManager.closeDb();
					}
				}
			};

			Cursor cursor= null;
			try
			{
				String  theQuery;
				String device=null;
				
				final LinearLayout popUpLayout = (LinearLayout)layout.findViewById(R.id.popup_element); 
				// A tag on the popup's layout, when present, names the device type; "mobile"
				// limits the columns on extra large screens.
				if(popUpLayout.getTag()!=null)
					device=(String)popUpLayout.getTag();

				// Choices come from the group selected in the spinner, not from the position's own
				// group.
				theQuery = "SELECT * FROM Special_configuration WHERE group_id='"+groupId+"'";
				cursor=dbManager.rawQuery(theQuery, null);
				TableLayout choicesTable=(TableLayout)layout.findViewById(R.id.itemList);
				choicesTable.removeAllViewsInLayout();
				

				// outer for loop
				while(cursor.moveToNext())
				{
					// Each pass of the while loop builds one row: its moveToNext gives the first
					// cell, and every further cell advances the cursor itself after checking
					// isLast.
					TableRow row = new TableRow(OrderPage.this);
					row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));


					// first column of each row
					if(cursor.isAfterLast())
					{

						choicesTable.addView(row, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
						break;
					}

					TextView tv = new TextView(OrderPage.this);
					tv.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("id"))));

					tv.setText(cursor.getString(cursor.getColumnIndex("display")));
					if(screen.equalsIgnoreCase("Large screen")||screen.equalsIgnoreCase("Xlarge screen"))
					{
						tv.setTextSize(25);
					}
					else
					{
						tv.setTextSize(18);
					}
					tv.setTextColor(Color.WHITE);
					tv. setTypeface(null, Typeface.BOLD);

					tv.setPadding(20, 8, 0, 0);
					tv.setOnClickListener(specialItemClickLIstener);
					row.addView(tv);

					// second column of each row
					if(cursor.isLast())
					{
						choicesTable.addView(row, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
						break;
					}

					cursor.moveToNext(); 

					TextView tv1 = new TextView(OrderPage.this);

					tv1.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("id"))));

					tv1.setText(cursor.getString(cursor.getColumnIndex("display")));
					tv1.setTextColor(Color.WHITE);
					tv1. setTypeface(null, Typeface.BOLD);

					tv1.setPadding(30, 8, 0, 0);

					if(screen.equalsIgnoreCase("Large screen")||screen.equalsIgnoreCase("Xlarge screen"))
					{
						tv1.setTextSize(25);
					}
					else
					{
						tv1.setTextSize(18);
					}

					tv1.setOnClickListener(specialItemClickLIstener);
					row.addView(tv1);


					// third column

					if(cursor.isLast())
					{
						choicesTable.addView(row, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
						break;
					}

					cursor.moveToNext(); 
					TextView tv2 = new TextView(OrderPage.this);
					tv2.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("id"))));
					tv2.setText(cursor.getString(cursor.getColumnIndex("display")));
					tv2.setTextColor(Color.WHITE);
					tv2. setTypeface(null, Typeface.BOLD);
					tv2.setPadding(30, 8, 0, 0);

					if(screen.equalsIgnoreCase("Large screen")||screen.equalsIgnoreCase("Xlarge screen"))
					{
						tv2.setTextSize(25);
					}
					else
					{
						tv2.setTextSize(18);
					}
					tv2.setOnClickListener(specialItemClickLIstener);
					row.addView(tv2);


					// fourth column

					if(screen.equalsIgnoreCase("Large screen")||screen.equalsIgnoreCase("Xlarge screen") && !device.equalsIgnoreCase("mobile"))
					{
						// && binds tighter than ||, so large screens always get the fourth and
						// fifth columns, while extra large screens get them only when the tag is
						// not "mobile". Example: 8 choices on a large screen give rows of five and
						// three.
						if(cursor.isLast())
						{
							choicesTable.addView(row, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
							break;
						}
						cursor.moveToNext(); 

						TextView tv3 = new TextView(OrderPage.this);
						tv3.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("id"))));
						tv3.setText(cursor.getString(cursor.getColumnIndex("display")));
						tv3.setTextColor(Color.WHITE);
						tv3. setTypeface(null, Typeface.BOLD);
						tv3.setPadding(30, 8, 0, 0);
						if(screen.equalsIgnoreCase("Large screen")||screen.equalsIgnoreCase("Xlarge screen"))
						{
							tv3.setTextSize(25);
						}
						else
						{
							tv3.setTextSize(18);
						}
						tv3.setOnClickListener(specialItemClickLIstener);
						row.addView(tv3);
					}



					// fifth cloumn

					if(screen.equalsIgnoreCase("Large screen")||screen.equalsIgnoreCase("Xlarge screen") && !device.equalsIgnoreCase("mobile"))
					{
						if(cursor.isLast())
						{
							choicesTable.addView(row, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
							break;
						}
						cursor.moveToNext(); 

						TextView tv3 = new TextView(OrderPage.this);
						tv3.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("id"))));
						tv3.setText(cursor.getString(cursor.getColumnIndex("display")));
						tv3.setTextColor(Color.WHITE);
						tv3. setTypeface(null, Typeface.BOLD);
						tv3.setPadding(30, 8, 0, 0);
						tv3.setTextSize(25);
						tv3.setOnClickListener(specialItemClickLIstener);
						row.addView(tv3);
					}

					// sixth cloumn

					if( screen.equalsIgnoreCase("Xlarge screen") && !device.equalsIgnoreCase("mobile"))
					{
						// Extra large screens not tagged mobile get two more cells, seven per row.
						if(cursor.isLast())
						{
							choicesTable.addView(row, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
							break;
						}

						cursor.moveToNext(); 

						TextView tv4 = new TextView(OrderPage.this);
						tv4.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("id"))));
						tv4.setText(cursor.getString(cursor.getColumnIndex("display")));
						tv4.setTextColor(Color.WHITE);
						tv4. setTypeface(null, Typeface.BOLD);
						tv4.setPadding(30, 8, 0, 0);
						tv4.setTextSize(25);
						tv4.setOnClickListener(specialItemClickLIstener);
						row.addView(tv4);

						if(cursor.isLast())
						{
							choicesTable.addView(row, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
							break;
						}
						cursor.moveToNext(); 

						TextView tv5 = new TextView(OrderPage.this);
						tv5.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("id"))));
						tv5.setText(cursor.getString(cursor.getColumnIndex("display")));
						tv5.setTextColor(Color.WHITE);
						tv5. setTypeface(null, Typeface.BOLD);
						tv5.setPadding(30, 8, 0, 0);
						tv5.setTextSize(25);
						tv5.setOnClickListener(specialItemClickLIstener);
						row.addView(tv5);
					}

					// add the row to the TableLayout
					choicesTable.addView(row, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
			}catch (Exception ex1) 
			{
				ex1.printStackTrace();
				if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
					StringUtils.appendErrorToFile(ex1);
			}
			finally 
			{
				dbManager.closeCursor(cursor);
			}

		}catch (Exception ex1) 
		{
			ex1.printStackTrace();
			if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
				StringUtils.appendErrorToFile(ex1);
		}
		finally {
			dbManager.closeDb();
		}
	}

	/**to check whether that particular item has at least two non-negative prices
	 * for the configured price level
	 **/

	private Boolean itemTypeCheck(String id)
	{
		Cursor cursor= null;
		try 
		{
			String  theQuery;
			String priceType;
			// The price row of the configured level decides; happy hour is not consulted.
			if(configuration.getPriceLevel().equals("price1"))
			{
				priceType="price1";
			}
			else
			{
				priceType="price2";
			}
			dbManager.openDb();
			theQuery = "SELECT * FROM Price WHERE  item_id=? AND type=?";
			cursor=dbManager.rawQuery(theQuery, new String[] { id, priceType });

			int count=0;
			ArrayList<String> itemPrices=new ArrayList<String>();
			itemPrices.clear();
			while (cursor.moveToNext())
			{
				// Every pr column of each matching row is collected, and counting stops at two
				// usable values. Example: pr1 "2.50", pr2 empty and pr3 "0" count 2 and return
				// true; a single price returns false. Errors return false.
				for(int i=1;i<=20;i++)
				{
					itemPrices.add(cursor.getString(cursor.getColumnIndex("pr"+i)));
				}

			}
			length=0;
			length=itemPrices.size();

			for(int i=0; i<length; i++) 
			{
				if(itemPrices.get(i)!=null && !itemPrices.get(i).isEmpty() && Double.parseDouble(itemPrices.get(i))>=0)
				{
					count++;
				}
				if(count==2)
				{
					break;
				}
			} 
			if(count==2)
			{
				return true;
			}
			else
			{
				return false;
			}

		}
		catch (Exception ex1) {
			ex1.printStackTrace();
		}
		finally {
			dbManager.closeCursor(cursor);
			dbManager.closeDb();

		}
		return false;
	}   

	/**to check whether that particular item has additions 
	 * in Item_addition table of database if true then items has additions
	 **/

	private Boolean itemAdditionCheck(String id)
	{
		Cursor cursor= null; 
		try 
		{
			dbManager.openDb();
			String  theQuery2;
			int rows = 0;
			theQuery2 = "SELECT * FROM Item_addition WHERE  item_id=?";
			cursor=dbManager.rawQuery(theQuery2, new String[] { id });
			while (cursor.moveToNext()) 
			{
				rows++;
				// The scan stops at the first row; only whether one exists matters.
				if (rows == 1) 
				{
					break;
				}
			}

			if (rows != 0) 
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (Exception ex1) 
		{
			ex1.printStackTrace();
		}
		finally 
		{
			dbManager.closeCursor(cursor);
			dbManager.closeDb();
		}
		return false;
	}

	/**
	 * Opens a full-screen drawing pad. In fax mode the saved drawing becomes the last position's
	 * fax data; in kitchen mode it is printed as a kitchen message for the table. On save the
	 * drawing is cropped to its inked area, scaled down when wider than 255 pixels, compressed to
	 * PNG and Base64-encoded.
	 */
	public void showFaxWindow() 
	{
		try
		{
			// We need to get the instance of the LayoutInflater, use the
			// context of this activity
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

			//Inflate the view from a predefined XML layout
			View layout = inflater.inflate(R.layout.fax,(ViewGroup) findViewById(R.id.layout12));

			final GestureOverlayView  gesture = (GestureOverlayView)layout.findViewById(R.id.gestures);   
			Button  button_save=(Button)layout.findViewById(R.id.save_button); 
			Button  cancel=(Button)layout.findViewById(R.id.cancel);
			Button  clear=(Button)layout.findViewById(R.id.clear);
			cancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					faxClicked = false;
					pwindo.dismiss();
				}
			});

			// Clear stops any running fade and wipes the drawing.
			clear.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					gesture.cancelClearAnimation();
					gesture.clear(true);
				}   
			});

			final TextView header = (TextView)layout.findViewById(R.id.header);
			String text;
			_table=table;
			if(_currentOrder!=null)	
			{
				// The last position of the current order is the fax target; its item name becomes
				// the header.
				orderPosition=_currentOrder.positions.get(_currentOrder.positions.size()-1);
			}
			if(faxFlg)
			{
				header.setText(orderPosition.item.name);
			}
			if ( kitchenFlg)
			{
				res = getResources();
				text = String.format(res.getString(R.string.party));
				text = String.format(res.getString(R.string.kitchen_msg));
				header.setText(table.name+" - "+text);
			}

			pwindo = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
			pwindo.showAtLocation(layout,Gravity.CENTER, 0, 0);

			button_save.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					try
					{

						faxClicked = false;
						int bottom_pixel, top_pixel,left_pixel,right_pixel;

						// The drawing cache gives a bitmap of what is on the pad.
						gesture.setDrawingCacheEnabled(true);
						// The four scans find the inked bounds. A blank pad gives the whole
						// bitmap, since the scans fall back to 0 and to the full width and height.
						bottom_pixel = GetBottomYCoordinate(gesture.getDrawingCache());
						top_pixel = GetTopYCoordinate(gesture.getDrawingCache());
						left_pixel = GetLeftXCoordinate(gesture.getDrawingCache());
						right_pixel = GetRightXCoordinate(gesture.getDrawingCache());

						// Example: ink from x 40 to 300 and y 20 to 120 crops a 260 by 100 bitmap
						// starting at (40, 20).
						Bitmap bitmapOriginal = Bitmap.createBitmap(gesture.getDrawingCache(),left_pixel,top_pixel,right_pixel-left_pixel,bottom_pixel-top_pixel);
						Bitmap scaledBitmap=null;	
						scaledBitmap = scaleBitmapImg(bitmapOriginal);

						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						// PNG at quality 100, then Base64 with default flags, which break the
						// output into lines.
						scaledBitmap.compress(Bitmap.CompressFormat.PNG,100, bos);
						String encodedData = Base64.encodeToString( bos.toByteArray(), Base64.DEFAULT);

						if(faxFlg)
						{
							header.setText(orderPosition.item.name);
							orderPosition.faxData = encodedData;
							// A position without a connected number gets GetMaxConnected()+1 and
							// the last row a star; one that already has a number keeps both
							// unchanged.
							if (orderPosition.connected == 0)
							{
								orderPosition.connected = _currentOrder.GetMaxConnected() + 1;
								HashMap<String, String> hm = aList.get(aList.size() - 1);
								String val= hm.get("item");
								if(!val.contains("*"))
								{
									val="*"+ val;
									hm.put("item", val);
									aList.set(aList.size() - 1, hm);
									adapter.notifyDataSetChanged();
								} 
							}
							faxFlg=false;
						}

						else
						{ 
							res = getResources();
							String text = String.format(res.getString(R.string.party));
							text = String.format(res.getString(R.string.kitchen_msg));
							header.setText(table.name+" - "+ text);
							KitchenMessage faxMsg = new KitchenMessage();
							faxMsg.table = table;
							faxMsg.faxData = encodedData;
							faxMsg.user = userName;
							// The kitchen message carries the table, the drawing and the user.
							_orderFacade.PrintKitchenMessage(faxMsg);
							kitchenFlg=false;
						}
						// The pad closes after a successful save; on an error it stays open.
						pwindo.dismiss();
					} catch (Exception ex)
					{
						ex.printStackTrace();
						if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
							StringUtils.appendErrorToFile(ex);
					}

				}   
			});
		}
		catch (Exception ex1) 
		{
			ex1.printStackTrace();
			if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
				StringUtils.appendErrorToFile(ex1);
		}
	}

	/**
	 * Shows an error dialog with the message and a single OK button.
	 */
	public void showDialog(String message)
	{
	try
	{
		
		swipeFlag=0;
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Error");
		TextView msg = new TextView(this);
		msg.setText(message);
		alert.setView(msg);
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
		   {
				public void onClick(DialogInterface dialog, int whichButton) {					
					dialog.dismiss();
					swipeFlag=1;
				}
		});
		AlertDialog alertDialog = alert.create();
		alertDialog.show();	
	}
	catch (Exception e) {

		e.printStackTrace();
		if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
		{
		StringUtils.appendErrorToFile(e);
		}
	
	}
	}
	
	// Bounds of the non-white area of a bitmap
	private int GetBottomYCoordinate(Bitmap bitmap)
	{
		// Scans rows upward from the bottom and returns the first row holding a pixel that is not
		// exactly opaque white; an all-white bitmap returns the height. Only the value Color.WHITE
		// counts as empty, so a transparent pixel counts as ink.
		for (int y = bitmap.getHeight() - 1; y >= 0; y--)
		{
			for (int x = 0; x < bitmap.getWidth(); x++)
			{
				if (bitmap.getPixel(x, y) != Color.WHITE)
					return y;
			}
		}
		return bitmap.getHeight();
	}

	/**
	 * First row from the top with a non-white pixel, or 0 when all are white.
	 */
	private int GetTopYCoordinate(Bitmap bitmap)
	{
		for (int y = 0; y <= bitmap.getHeight() - 1; y++)
		{
			for (int x = 0; x < bitmap.getWidth(); x++)
			{
				if (bitmap.getPixel(x, y) != Color.WHITE)
					return y;
			}
		}
		return 0;
	}

	/**
	 * Returns a column: the rightmost one with a non-white pixel, or the
	 * width if the bitmap is all white.
	 */
	private int GetRightXCoordinate(Bitmap bitmap)
	{
		// Columns are scanned from the right, top to bottom within each.
		for (int x = bitmap.getWidth() - 1; x >= 0; x--)
		{
			for (int y = 0; y < bitmap.getHeight(); y++)
			{
				if (bitmap.getPixel(x, y) != Color.WHITE)
					return x;
			}
		}
		return bitmap.getWidth();
	}

	/**
	 * First column from the left with a non-white pixel, or 0 when all are white.
	 */
	private int GetLeftXCoordinate(Bitmap bitmap)
	{
		for (int x = 0; x <= bitmap.getWidth() - 1; x++)
		{
			for (int y = 0; y < bitmap.getHeight(); y++)
			{
				if (bitmap.getPixel(x, y) != Color.WHITE)
					return x;
			}
		}
		return 0;
	}

	/**
	 * Clones each position into a new list; a position whose clone fails is left out.
	 */
	List<OrderPosition> CloneOrderPositions(List<OrderPosition> positions)
	{
		
		List<OrderPosition> clones=new ArrayList<OrderPosition>();
		try
		{		
		for(OrderPosition pos:positions)
		{try {
			clones.add((OrderPosition) pos.Clone());
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		}
		return clones;
		}
		catch (Exception e) {

			e.printStackTrace();
			if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
			{
			StringUtils.appendErrorToFile(e);
			}
		}
		return clones;
	}
    /**
     * Rebuilds the table's orders from order_head and order_pos when the table is TAKEN or
     * offlineTaken and passes them to Init with party 0; otherwise starts a new empty order
     * without going through Init. Each position gets an Item and a Group holding only id and name,
     * and takes its order's time.
     */
    public void offlineInit()
	{	
    	Cursor cur=null;
    	
		 try {
				
			 dbManager.openDb();
		
		 List<Order> orders=null;
		 if(table.status.equals("TAKEN") || tableStatus.equalsIgnoreCase("offlineTaken"))
		 {
		 // One Order per head row of the table, each with its own positions.
		 orders = new ArrayList<Order>();
		 
		 //select data from order_head
		
		
		 String theQuery="SELECT * FROM order_head WHERE table_id='"+table.id+"'";
		 cur=dbManager.rawQuery(theQuery, null);
			while(cur.moveToNext())
		   	 {
				 Order orderObj = new Order();
				 orderObj.id=Long.parseLong(cur.getString(cur.getColumnIndex("id")));
				 orderObj.user=cur.getString(cur.getColumnIndex("user"));
				 orderObj.table = table;
				 // The time column holds Date.toString() text, which is parsed back in its own format.
				 Calendar calendar = Calendar.getInstance();
				 calendar.setTime(StringUtils.parseStoredTime(cur.getString(cur.getColumnIndex("time"))));
				 orderObj.time = calendar.getTime();
				 orderObj.party=cur.getInt(cur.getColumnIndex("party"));
				 // concluded is stored as text and read back with Boolean.valueOf, so only "true"
				 // in any case gives true.
				 orderObj.concluded=Boolean.valueOf(cur.getString(cur.getColumnIndex("concluded")));
				 orderObj.discount=cur.getDouble(cur.getColumnIndex("discount"));
				 orderObj.voucher=cur.getDouble(cur.getColumnIndex("voucher")); 
				 orderObj.tip=cur.getDouble(cur.getColumnIndex("tip"));
                 orderObj.bookingName=cur.getString(cur.getColumnIndex("bookingName"));
                 orderObj.bookingConnected = cur.getString(cur.getColumnIndex("bookingConnected"));
				 orderObj.lockedBy=cur.getString(cur.getColumnIndex("lockedBy"));
                 orderObj.numberOfGuests=cur.getInt(cur.getColumnIndex("numberOfGuests"));
				 
			// select data from order_positions related to order
				theQuery="SELECT * FROM order_pos WHERE orderId='"+orderObj.id+"'";
				// Positions are read with their own cursor, closed after each order.
				Cursor posCur=dbManager.rawQuery(theQuery, null);
			    List<OrderPosition> orderPositionsArr=new ArrayList<OrderPosition>();
				while(posCur.moveToNext())
			   	 {
					 OrderPosition positionObj=new OrderPosition();
					 positionObj.id=posCur.getLong(posCur.getColumnIndex("id"));
					 positionObj.itemName=posCur.getString(posCur.getColumnIndex("itemName"));
					 // count is read as an int, so a fractional count is cut.
					 positionObj.count=posCur.getInt(posCur.getColumnIndex("count"));
					 positionObj.itemSize=posCur.getInt(posCur.getColumnIndex("itemSize"));
					 positionObj.itemAdd=posCur.getInt(posCur.getColumnIndex("itemAdd"));
					 positionObj.print=Boolean.valueOf(posCur.getString(posCur.getColumnIndex("print")));
					 positionObj.bonCount=posCur.getInt(posCur.getColumnIndex("bonCount"));
					 positionObj.price=posCur.getDouble(posCur.getColumnIndex("price"));
					
					 // Positions take the head's time; the position time column is not read back.
					 positionObj.time = calendar.getTime();
					
					 positionObj.unit=posCur.getString(posCur.getColumnIndex("unit"));
					 positionObj.multiplier=posCur.getDouble(posCur.getColumnIndex("multiplier")); 
					 positionObj.viewed=Boolean.valueOf(posCur.getString(posCur.getColumnIndex("viewed")));
                     positionObj.connected=posCur.getLong(posCur.getColumnIndex("connected"));
                     
					 positionObj.user=posCur.getString(posCur.getColumnIndex("user"));
					 positionObj.printer=posCur.getString(posCur.getColumnIndex("printer"));
                     positionObj.buyPrice=posCur.getDouble(posCur.getColumnIndex("buyPrice"));
                     positionObj.vat=posCur.getDouble(posCur.getColumnIndex("vat"));
                     positionObj.vatMultiplier=posCur.getDouble(posCur.getColumnIndex("vatMultiplier"));
                     positionObj.groupName = posCur.getString(posCur.getColumnIndex("groupName"));
                     positionObj.groupOrder = posCur.getInt(posCur.getColumnIndex("groupOrder"));
                     positionObj.itemAdditionText = posCur.getString(posCur.getColumnIndex("itemAddtionText"));
                     positionObj.specialConfigurationText = posCur.getString(posCur.getColumnIndex("specialConfigurationText"));
                     positionObj.faxData = posCur.getString(posCur.getColumnIndex("faxData"));
                     positionObj.tax1 = posCur.getDouble(posCur.getColumnIndex("tax1"));
                     positionObj.itemType = posCur.getString(posCur.getColumnIndex("itemType"));

					//Adding Item to OrderPosition
                     String itemId = posCur.getString(posCur.getColumnIndex("itemId"));
                     // The Item holds only id and name; prices and group details are not restored.
                     Item item = new Item();
                     item.id = Long.parseLong(itemId);
                     item.name = positionObj.itemName; 
                     positionObj.item = item;
                     
                     // Adding Group to order Position
                     String groupId = posCur.getString(posCur.getColumnIndex("groupId"));
                     Group group = new Group();
                     group.id = Long.parseLong(groupId );
                     group.name = positionObj.groupName;
                     positionObj.group = group;
                     
                     orderPositionsArr.add(positionObj); 
				 }
				 dbManager.closeCursor(posCur);
				 orderObj.setPositions(orderPositionsArr);
				 orders.add(orderObj);
		   	}
		    cur.close();
		 
		    try {
				
				// Init shows the first of these orders.
				this.Init(table,orders,0);
			} catch (Exception e) {
				e.printStackTrace();
				if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
				{
				StringUtils.appendErrorToFile(e);
				}
			}
			
		   }
		 	
		 else
		   {
		        // A table with no local orders starts a new order with one guest; bonCount and
		        // _orders are left as they were.
		        _currentOrder = new Order();
		    	_currentOrder.positions = new ArrayList<OrderPosition>();
				_currentOrder.table=table;
				_currentOrder.numberOfGuests = 1;
				_aggregateOrder=null;
				
		   }	
		}
		 catch (Exception e) {

				e.printStackTrace();
				if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
				{
				StringUtils.appendErrorToFile(e);
				}
			}
		 
		 finally {
				dbManager.closeCursor(cur);
				dbManager.closeDb();
			}
		}
    
	// first 7 chars of the string
    public  String resizeText(String str)
    {
		return str.substring(0,7);  
    }

/**
 * Screen rectangle of a view, or null for a null view or when the location lookup throws a
 * NullPointerException.
 */
public static Rect locateView(View v)
{

    Rect location = null;
    int[] loc_int = new int[2];
    if (v == null)
        return location;
    try
    {
        v.getLocationOnScreen(loc_int);
    } catch (NullPointerException npe)
    {
        return location;   }

    location = new Rect();
    location.left = loc_int[0];
    location.top = loc_int[1];
    location.right = location.left + v.getWidth();
    location.bottom = location.top + v.getHeight();
    return location;
}
	 /**
	  * Images wider than 255 pixels are scaled to exactly 255 by 255, ignoring the aspect ratio:
	  * 510 by 100 becomes 255 by 255. Images 255 pixels wide or less are returned unchanged,
	  * however tall.
	  */
	 public Bitmap scaleBitmapImg(Bitmap image)
	 {
	  Bitmap bitmapOrig=image;
	
	  int newWidth = 255;
	  int newHeight = 255;
	 
	  if(bitmapOrig.getWidth() > newWidth)
	  {
		  float scaleWidth = ((float) newWidth) / bitmapOrig.getWidth();
		  float scaleHeight = ((float) newHeight) / bitmapOrig.getHeight();
		  // create a matrix for the manipulation
		  Matrix matrix = new Matrix();
		  // resize the bit map
		  matrix.postScale(scaleWidth, scaleHeight);
		  // recreate the new Bitmap
		  bitmapOrig = Bitmap.createBitmap(bitmapOrig, 0, 0,
		bitmapOrig.getWidth(), bitmapOrig.getHeight(), matrix,true);
	  }
	  
	  return bitmapOrig;
	 
	  }

	 /**
	  * Adds one measured row height to the popup total and returns the new total.
	  */
	 public int addToPopupHeight(int rowheight){
		 pHeight += rowheight;
		 return pHeight;
		 
	 }
	 
	/**
	 * Every resume reloads the out-of-stock list in the background; its result rebuilds the item
	 * grid through setOutofStock.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		DeviceDetails.checkNullUser(this);
	    new BackgroundTask(TASK_OUT_OF_STOCK, this, "", "loading...", true, null, false).execute();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
	}

	/**
	 * Label of the swiped item as an item tap would show it, with the standard type in front
	 * unless "St." is the first or the standard type; the configured level is used, not happy
	 * hour. Returns the empty string on any error.
	 */
	private String getItemNameWithSize(OrderPage context, int swipeItemId) {

		Cursor cur = null;
		dbManager.openDb();
		 try {
				
			 
			 String theQuery="SELECT * FROM Item_list WHERE item_id='"+swipeItemId+"'";
			 cur=dbManager.rawQuery(theQuery, null);
			 String itemName = null;
			while(cur.moveToNext())
			   	 {	
				 itemName = cur.getString(cur.getColumnIndex("item_name"));

			   	 }
			
			Price price = new Price();
			price.setTypes(context.configuration.getTypes());
			price.type = configuration.getPriceLevel().equals("price1") ? "price1" : "price2";
			price = getPrice(swipeItemId, price);
			// prefix the standard size unless it is the plain unit "St."
			if(price.GetTypesAvailable(context.configuration).get(0).equalsIgnoreCase("St.")|| price.GetStandardType(context.configuration).equalsIgnoreCase("St."))
			{
					itemName= itemName;
			}
			
			else
			{
				itemName=price.GetStandardType(context.configuration)+" "+itemName;
			}
			 

			return itemName;
		 
		 }
		 catch (Exception e) {

				Log.e(TAG, "getItemNameWithSize() - "+e.toString());
				e.printStackTrace();
			}
		 finally {
				dbManager.closeCursor(cur);
				dbManager.closeDb();
			}
		return "";
			
	}
	
	/**
	 * Asks for a price for the swiped item. On ok it adds the item as a new row and position like
	 * an item tap, with freePrice set only around addOrderPosition, so that position alone gets
	 * the typed amount. Cancel only closes.
	 */
	public void showFreePriceDialog(final OrderPage context)
	{


		final Dialog dialogbox = new Dialog(context);

		dialogbox.setContentView(R.layout.free_price_dialog);

		dialogbox.setTitle(R.string.free_price);

		dialogbox.setCancelable(true);

		Button ok = (Button) dialogbox.findViewById(R.id.ok);
		Button cancel = (Button) dialogbox.findViewById(R.id.cancel);
		final EditText freePriceEditText = (EditText) dialogbox.findViewById(R.id.free_price);
		
		TextView textViewItemName = (TextView) dialogbox.findViewById(R.id.freePrice_textViewItemName);
		textViewItemName.setText(getItemNameWithSize(context, swipeItemId));
					ok.setOnClickListener(new View.OnClickListener()
							{
							public void onClick(View v)

							{

								// The dialog closes first; the row is built afterwards.
								dialogbox.dismiss();
								Cursor cur = null;
								
								//free price items
								try
						         {
		                          dbManager.openDb();
       
		                           try
		                            {
		                               
		                                  context.flag=1;
		                                  context.itemId=v.getId();
		                                  context.immidiateBill.setEnabled(true);
		                                  context.billDetails.setEnabled(true);
		                                  context.ok.setEnabled(true);
		                                  
		                                  context.special.setEnabled(true);
		          
		                                  context.fax.setEnabled(true);
		                                  context.plus.setEnabled(true);
		                                  context.minus.setEnabled(true);
		                                  context._btCount=1;
		                                  String groupId = null, groupName1 = null, itemId1 = null, itemName1 = null, taxGroupEnableModifiers = null;
		                        		  Double vat = 0.0;
		                        		  
		                      			// The swiped item's id, recorded by ItemSwipeLIstener,
		                      			// picks the Item_list row.
		                      			String theQuery="SELECT * FROM Item_list WHERE item_id='"+context.swipeItemId+"'";
		                      		    cur=dbManager.rawQuery(theQuery, null);
		                      		   while(cur.moveToNext())
		                      		   {		                    			  
		                    				   groupId = cur.getString(cur.getColumnIndex("taxGroupId"));
		                    				   groupName1 = cur.getString(cur.getColumnIndex("taxGroupName"));
		                    				   itemId1 = cur.getString(cur.getColumnIndex("item_id"));
		                    				   itemName1 = cur.getString(cur.getColumnIndex("item_name"));
		                    				   taxGroupEnableModifiers = cur.getString(cur.getColumnIndex("taxGroupEnableModifier"));
		                    		   		   vat = cur.getDouble(cur.getColumnIndex("vat"));
		                    		   		  context.grouporder=cur.getString(cur.getColumnIndex("taxGroupOrder"));
		                    		   }
		                      	  
		                    		//itemClass
		                    		  Group group = new Group();
		                  			  group.id = Long.parseLong(groupId);
		                  			  group.name = groupName1;
		                  			  group.hidden = false;
		                  			  group.foodType = "FOOD";
		                  			  group.enableModifiers = Boolean.parseBoolean(taxGroupEnableModifiers);
		                    		  
		                    		  
		                   			  context.itemClass =  new Item();
		                   			  context.itemClass.group = group;
		                   			  context.itemClass.id = Long.parseLong(itemId1);
		                			  context.itemClass.name = itemName1;
		                			  context.itemClass.vat = vat;
		                			  context.itemClass.type = "REGULAR";
		                			  Price price = new Price();
		                			  price.setTypes(context.configuration.getTypes());
		                			  // The configured level is used here; happy hour does not
		                			  // change it.
		                			  price.type = configuration.getPriceLevel().equals("price1") ? "price1" : "price2";
		                			  //fetch price
		                			  context.itemClass.prices = new ArrayList<Price>();
		                			  context.itemClass.prices.add(context.getPrice(context.itemClass.id, price));
		                			  List<String> types=price.GetTypesAvailable(context.configuration);


		                			  
		                			  HashMap<String,String> hm=new HashMap<String,String>();
		                				
		                	          if(types.get(0).equalsIgnoreCase("St.")|| price.GetStandardType(context.configuration).equalsIgnoreCase("St."))
		                	          {
		                					 hm.put("item", itemName1);
		                				}
		                				
		                				else
		                				{
		                					hm.put("item", price.GetStandardType(context.configuration)+" "+itemName1);
		                				}
		                 			
		                  			  
		                  			  
		                  			  
		                  			 // Plus or minus shows "+1x" or "-1x", otherwise the quantity
		                  			 // button's text.
		                  			 if(context.plusFlag==1 || context.minusFlag==1)
		     						 {	
		     							if(context.plusFlag==1)
		     							{
		     							hm.put("quantity","+1x");
		     					
		     							}
		     							else if(context.minusFlag==1)
		     							{
		     								hm.put("quantity","-1x");
		     							}
		     						}
		     						else
		     						{
		     							hm.put("quantity",context.quantity_butt.getText().toString());
		     						}
		     				
		     						
		     						
		                  			 
		                  			// A text that is not a number throws here, after the row map
		                  			// is built but before it is added, so nothing is added.
		                  			context.freePrice=Double.parseDouble(freePriceEditText.getText().toString());
		                  			 //insert record into ArrayList
		                  			hm.put("itemId", context.itemClass.id+"");
		                  			// The time in milliseconds pairs this row with the position
		                  			// added next.
		                  			String uniqueId = System.currentTimeMillis()+"";
		                  			hm.put("uniqueId", uniqueId);
		                  			context.aList.add(hm);
		                  			
		                  			context.adapter.notifyDataSetChanged();
		                  			// add current new item to the list
		                  			context.addOrderPosition(context.itemClass, context.configuration.GetType(context.configuration.getTypes()[price.standard]),null, null,uniqueId);
		                  			// Cleared right after the add so later positions use their
		                  			// looked-up price.
		                  			context.freePrice=null;
		                  			hm.put("connected", String.valueOf(context.orderPosition.connected));
		                  			//adding connectedCount in hashMap and list for Modification
		                  			hm.put("connectedCount",String.valueOf(context.orderPosition.connected));
		                  			// As after an item tap, the quantity returns to 1x and plus
		                  			// and minus are disarmed.
		                  			context.quantityCount=1;
		                  			context.quantity_butt.setText(String.valueOf(context.quantityCount)+"x");
		                  			
		                  			context.plusFlag=0;
		     						context.minusFlag=0;
		                  			
		                  			context.listView.setSelection(context.adapter.getCount()-1);
		         				
		                            }
		                          catch (Exception e) {
		                        	  e.printStackTrace();
		                          }
									
								}

								catch (Exception e) {
									e.printStackTrace();
								}
								finally {
									dbManager.closeCursor(cur);
									dbManager.closeDb();
								}
							}

						});
					cancel.setOnClickListener(new View.OnClickListener()
							{

								public void onClick(View v)

								{

									dialogbox.dismiss();
								}

							});

			dialogbox.show(); 	

			
	}

	 /**
	  * True only for ids the map holds with true; ids not in the map, a null map and errors count
	  * as in stock.
	  */
	 private boolean isItemOutOfStock(long itemID) {
		 
		 try
		 
        {
			 if(outOfStockItemIds != null)
			 {
				 Boolean isOutOfStock = outOfStockItemIds.get(itemID) ; 
				 if(isOutOfStock != null)
				 {
					 return isOutOfStock.booleanValue();
				 }

			 }
       
        }
        catch (Exception e) {
        	Log.e(TAG, "isItemOutOfStock() - "+e.toString());
        	e.printStackTrace();
		}
		return false;
	}


	/**
	 * Stores the map and rebuilds the grid for the selected group so greyed items follow it; the
	 * four item lists are cleared first since getItems appends.
	 */
	public void setOutofStock(HashMap<Long, Boolean> outOfStockItemIds)
	{
		
		try {
			this.outOfStockItemIds = outOfStockItemIds;
       
			scroll.scrollTo(0,5);
			//global list names created
			itemWithId.clear();
			itemNameList.clear();
			orderItemName.clear();
			itemColors.clear();
	        _btCount=1;
	        selectedGroup = Groups.getSelectedItem().toString();
	        itemList(selectedGroup);
			
		}
		catch (Exception e) {
			Log.e(TAG, "setOutofStock() - "+e.toString());
			e.printStackTrace();
		}	
		
	}

	 /**
	  * Task types: 1 loads out-of-stock items, 2 books an MT scale bill into the order, 3 bills
	  * the table at once and returns to the table layouts, or shows an alert if that failed.
	  */
	 class BackgroundTask extends BaseTask {
        /**
         * Task code, input data, target order and flags for one run.
         */
        int taskType;
        JSONObject jsonData;
        Order order;
        boolean isNewOrder;
        boolean isAutoTable;

        public BackgroundTask(int taskType, Activity activity, String taskName, String message, boolean loadingDialog, JSONObject data, boolean isAutoTable) {
            super(activity, taskName, message, loadingDialog);
            this.taskType = taskType;
            this.jsonData = data;
            // The MT scale target is the order Init picked, captured when the task is created.
            this.order = orderForMTScale;
            this.isAutoTable = isAutoTable;
        }

        @Override
        protected Object doInBackground(Object... params) {
            try {
                if (taskType == TASK_OUT_OF_STOCK) {
                    // Happy hour is refreshed on each run of the out-of-stock task.
                    happyHour = systemService.isHappyHour();
                    HashMap<Long, Boolean> isOutOfStockHashMap = new HashMap<Long, Boolean>();
                    SystemFacade sf=new SystemFacade();
                	ErrorObj errorObj=sf.GetProperty("oman_outofstock");
                	
                	// The property's first and last character are dropped, e.g. "\"on\"" becomes
                	// "on"; the check ignores case.
                	String flag = errorObj.resultString.substring(1,errorObj.resultString.length() - 1);
									if(flag.equalsIgnoreCase("on"))
									{
										
                    			errorObj = new ItemFacade().getOutOfStock();
                    			
	                            // The reply is an object of objects; each inner key is an item id
	                            // and its boolean tells whether the item is out of stock. Only
	                            // true entries are stored: {"a":{"12":true,"13":false}} stores 12
	                            // only. A reply that is not success or not valid JSON falls
	                            // through to null, and onPostExecute shows a failure toast.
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
	                                        Long key2 = Long.parseLong(subKeys.next());
	                                        boolean value2 = subJson.getBoolean("" + key2);
	                                        
	                                        Log.e("TAG","doInBackground() "+key2 +" isOutOfStock : "+value2);
	                                        
	                                        if (value2) {
	                                            isOutOfStockHashMap.put(key2, true);
	                                        }
	                                    }
	                                }
	                        		return isOutOfStockHashMap;
	                            }
	                        } else
	                        {
	                        	Log.i(TAG, "doInBackground() - OutOfStock : OFF");
	                        	return isOutOfStockHashMap;
	                        }
                } else if (taskType == TASK_MT_SCALE) {
                    // The bill number and date come from the MT scale dialog.
                    int billId = jsonData.getInt("billId");
                    long date = jsonData.getLong("date");
                    ErrorObj errorObj;
                    // An existing order is booked into directly.
                    if (order != null) {
                        isNewOrder = false;

                    } else {
                        isNewOrder = true;
                        // Without an order, a table that is not an auto table gets a new order for
                        // party 1 with customer id -1; an auto table skips this and the booking is
                        // sent without an order id.
                        if (!isAutoTable) {
                            order = new Order();
                            order.user = userName;
                            order.table = table;
                            order.party = 1;
                            order.time = new Date();
                            Customer walkInCustomer = new Customer();
                            walkInCustomer.id = Long.valueOf(-1);
                            order.customer = walkInCustomer;
                            ErrorObj errorObjNewOrder = _orderFacade.Create(order, DeviceDetails.getIPAddress());
                            // When the create reply is not success or not valid JSON, the unsaved
                            // local order is kept.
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
                    // Only a new order on an auto table is booked without an order id.
                    if (isNewOrder && isAutoTable) {
                        errorObj = new ItemFacade().processMTScale(billId, date);
                    } else {
                        errorObj = new ItemFacade().processMTScale(billId, date, order.id);
                    }
                    if (errorObj.status.equalsIgnoreCase("success") && errorObj.validJson) {
                        JSONObject responseJson = new JSONObject(errorObj.resultString);
                        // When the server reports isSuccess the page restarts itself with the same
                        // extras, which reloads the orders; any other reply ends with null and a
                        // failure toast.
                        if (responseJson.getBoolean("isSuccess")) {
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
                            return "success";
                        }
                    }
                } else if (taskType == TASK_IMMEDIATE_BILL) {
                    // A non-null result tells onPostExecute that the table was billed.
                    if (immediateBillClick()) {
                        return "success";
                    }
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
                // The out-of-stock map rebuilds the grid; null means the list could not be read.
                if (taskType == TASK_OUT_OF_STOCK) {
                    if (object != null) {
                        setOutofStock((HashMap<Long, Boolean>) object);
                    } else {
                        Toast.makeText(OrderPage.this, "Failed to get OutOfStock item list.", Toast.LENGTH_SHORT).show();
                    }
                } else if (taskType == TASK_MT_SCALE) {
                    // A successful booking has already restarted the page, so only failure is
                    // handled here.
                    if (object == null) {
                        Toast.makeText(OrderPage.this, R.string.MT_scale_failed, Toast.LENGTH_LONG).show();
                    }
                } else if (taskType == TASK_IMMEDIATE_BILL) {
                    // A failed bill keeps the page open so the order can be billed again.
                    if (object == null) {
                        immidiateButtonClicked = false;
                        DeviceDetails.showAlert(OrderPage.this, String.format(res.getString(R.string.description)));
                    } else {
                        // A billed table returns to the table layouts.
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
	
	/**
	 * Asks for an MT scale bill number and date and starts the booking task. For an auto table the
	 * number is prefilled from preferences, starting at 1, and on ok the stored number becomes the
	 * entered one plus one, e.g. 41 stores 42. An empty or zero number only shows a toast.
	 */
	public void showMTScaleInputDialog(final OrderPage context, final boolean isAutoTable) {
        final Dialog dialogbox = new Dialog(context);
        dialogbox.setContentView(R.layout.mt_scale_dialog);
        dialogbox.setTitle(R.string.mt_scale);
        dialogbox.setCancelable(true);
        final Button ok = (Button) dialogbox.findViewById(R.id.ok);
        final Button cancel = (Button) dialogbox.findViewById(R.id.cancel);
        final EditText editTextBonNum = (EditText) dialogbox.findViewById(R.id.mtScale_editTextBonNo);
        // Only digits can be typed.
        editTextBonNum.setInputType(InputType.TYPE_CLASS_NUMBER);
        if (isAutoTable) {
        	editTextBonNum.setText("" + sp.getInt(Constants.KEY_MTSCALE_BILL_NO, 1));
        }
        editTextBonNum.requestFocus();
        final DatePicker datePicker = (DatePicker) dialogbox.findViewById(R.id.mtScale_datePicker);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (editTextBonNum.getText().toString().isEmpty()) {
                    Toast.makeText(context, R.string.enter_bon_no, Toast.LENGTH_SHORT).show();
                } else {
                    int bonno = Integer.parseInt(editTextBonNum.getText().toString());
                    if (bonno == 0) {
                        Toast.makeText(context, R.string.invalid_bon_no, Toast.LENGTH_SHORT).show();
                    } else {
                    	if (isAutoTable) {
                    		int billIdIncr = Integer.parseInt(editTextBonNum.getText().toString()) + 1;
                    		SharedPreferences.Editor editor = sp.edit();
                    		editor.putInt(Constants.KEY_MTSCALE_BILL_NO, billIdIncr);
                    		editor.commit();
                    	}
                        Calendar calSelected = Calendar.getInstance();
                        // The picked date replaces the calendar's day while the current time of
                        // day is kept; DatePicker months start at 0, as Calendar's do.
                        calSelected.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                        dialogbox.dismiss();
                        JSONObject jsonData = new JSONObject();
                        try {
                            jsonData.put("billId", Integer.parseInt(editTextBonNum.getText().toString()));
                            jsonData.put("date", calSelected.getTimeInMillis());
                            // The task runs with a loading dialog and the auto-table flag.
                            new BackgroundTask(TASK_MT_SCALE, OrderPage.this, "", "loading...", true, jsonData, isAutoTable).execute();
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

    /**
     * Bills the order on the server with the walk-in customer. Returns false when the server did
     * not create the bill.
     */
    boolean createBill(Order order) {
        try {
            BillProperties billProperties = new BillProperties();
            billProperties.order = order;
            // The bill is a VAT bill with VAT included, printing a slip only.
            billProperties.vatBill = true;
            billProperties.vatIncluded = true;
            billProperties.printSlip = true;
            billProperties.printA4 = false;
            billProperties.printCopy = false;

            IQDroidApplication app = (IQDroidApplication) getApplicationContext();
            // The user comes from the application object.
            billProperties.user = app.getCurrentUser();

            Customer dummyCustomer = new Customer();
            // Customer id -1, the same id new MT scale orders get.
            dummyCustomer.id = Long.valueOf(-1);
            billProperties.customer = dummyCustomer;

            billProperties.billType = 0;

            Calendar cal = Calendar.getInstance();
            billProperties.billingDate = cal.getTime();

            // With the bluetooth printer the server prints no slip, and the bills it returns are
            // printed through printFacade instead. A success reply that is not valid JSON returns
            // true without printing.
            if (Constants.USE_BLUETOOTH_PRINTER) {
                billProperties.printSlip = false;
                ErrorObj errObj = _billFacade.CreateAndGet(billProperties, DeviceDetails.getIPAddress());
                if (errObj.status.equalsIgnoreCase("success") && errObj.validJson) {
                    List<BillHq> bills = MapperFactory.mapper.readValue(errObj.resultString, new TypeReference<List<BillHq>>() {
                    });
                    printFacade.printBills(bills);
                } else if (!errObj.status.equalsIgnoreCase("success")) {
                    return false;
                }
            } else {
                // Without the bluetooth printer the result is whether the server reports success.
                return _billFacade.Create(billProperties, DeviceDetails.getIPAddress()).status.equalsIgnoreCase("success");
            }
        } catch (Exception e) {
            Log.e(TAG, "createBill() - " + e.toString());
            e.printStackTrace();
            return false;
        }
        return true;
    }

  
    /**
     * Reads the mtScaleTables property, drops its first and last character and splits on commas;
     * "[3,7]" gives "3" and "7", so table 7 matches. Ids are compared as exact strings. A failed
     * request or any error gives false.
     */
    private boolean isTableMTScale(long tableId) {
        try {
        	boolean flag=false;
            ErrorObj errorObj = _systemFacade.GetProperty("mtScaleTables");
            if (errorObj.status.equalsIgnoreCase("success") && errorObj.validJson) {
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

    /**
     * Saves and bills the order at once. Returns false when saving or billing failed.
     */
    private boolean immediateBillClick() {
        // In trial mode the order is stored locally and reread from tvf to get its id; otherwise a
        // failed server save returns false before anything is printed or billed.
        try {
            if (trialVersion.equals("1")) {
                OfflineSaveOrder();
                _currentOrder = (Order) tvf.getOrder(Integer.parseInt(table.id + "")).get(0);
            } else if (SaveOrder() == null) {
                return false;
            }
            // Unprinted positions are printed first when order slips are on for direct billing.
            if (configuration.GetDirectBillingPrintOrderSlip() && _currentOrder.HasUnprintedPositions()) {
                _orderFacade.Print(_currentOrder.id, DeviceDetails.getIPAddress());
            }
            BillProperties billProperties = new BillProperties();

            if (trialVersion.equals("1")) {
                // Trial mode rereads the order so the bill gets the stored positions.
                _currentOrder = (Order) tvf.getOrder(Integer.parseInt(table.id + "")).get(0);
            }
            billProperties.order = _currentOrder;
            billProperties.vatBill = true;
            billProperties.vatIncluded = true;
            // The slip is printed only when the configuration forces direct billing prints.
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

            // In trial mode the bill is created through tvf, the order's head and position rows
            // are deleted and the table is marked LEAVING in both status columns.
            if (trialVersion.equals("1")) {
                tvf.createBill(billProperties);
                dbManager.openDb();
                for (OrderPosition order : billProperties.order.positions) {
                    dbManager.delete("order_pos", "orderId = ?", new String[]{String.valueOf(_currentOrder.id)});
                }
                dbManager.delete("order_head", "id = ?", new String[]{String.valueOf(_currentOrder.id)});
                ContentValues val1 = new ContentValues();
                val1.put("offline_status", "LEAVING");
                val1.put("status", "LEAVING");
                dbManager.update("table_names", val1, "table_id = ?", new String[]{String.valueOf(_currentOrder.table.id)});
                dbManager.closeDb();
            } else if (Constants.USE_BLUETOOTH_PRINTER) {
                // The bluetooth path builds its own bill properties in createBill, with its own
                // print settings.
                return createBill(_currentOrder);
            } else {
                try {
                    // A non-success reply reports failure so the page stays open.
                    if (!_billFacade.Create(billProperties, DeviceDetails.getIPAddress()).status.equalsIgnoreCase("success")) {
                        return false;
                    }
                } catch (Exception e) {
                    // A failed server bill is written to the error file only when the debug
                    // property is "on", and is reported as a failure.
                    if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
                        StringUtils.appendErrorToFile(e);
                    }
                    return false;
                }
            }
            // Reached once the order is saved and billed on the chosen path.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

	}
