package at.talbeno.iqdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import at.talbeno.db.DatabaseManager;
import at.talbeno.dto.Configuration;
import at.talbeno.dto.Group;
import at.talbeno.dto.Item;
import at.talbeno.dto.Order;
import at.talbeno.dto.OrderPosition;
import at.talbeno.dto.Price;
import at.talbeno.dto.Table;
import at.talbeno.services.SystemService;
import at.talbeno.util.DeviceDetails;
import at.talbeno.util.StringUtils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class OrderPage extends Activity implements AdapterView.OnItemClickListener,View.OnClickListener{
	private static final String OrderPosition = null;
	private DatabaseManager dbManager;
	private SystemService systemService;
	public Map<String,String> itemWithId;
	public List<String> itemNameList;
	public List<String> orderItemName;
	public List<String> color1;
	long connected;
	Configuration configuration;
	// list item position in the selected group
	String grouporder;
	String groups1;
	public String name;
	public String itemName;
	int _btCount = 1;
	private Order _aggregateOrder;
	private HashMap<Long, Boolean> outOfStockItemIds = new HashMap<Long, Boolean>();
	String TAG = "OrderPage.java";
	Spinner Groups;
	Price price;

	/**
	 * swipeFlag stays 0 while the dialog is shown and returns to 1 only when OK is pressed.
	 */
	public void showDialog(String Message)
	{
	try
	{
		
		swipeFlag=0;
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Error");
		TextView msg = new TextView(this);
		msg.setText(Message);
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
	public List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
	public Table table;
	public ListView listView ;
	public int itemId,pHeight;
	Long groupId;
	public Button billDetails,immidiateBill,minus,plus,quantity_butt;
	Button ok;
	Button cancel;
	Button fax;
	public SimpleAdapter adapter=null;
	int q = 1;
	ScrollView scroll;
	public Item itemClass;
	int flag = 0;//Flag is Used to check whether any product is selected or not
	public int swipeFlag;
	public int swipeItemId;
	Button special;
	public OrderPosition orderPosition;
	public int plusFlag;
	public int minusFlag;
	Double freePrice;
	public String tableStatus;
	
	// Bounds of the non-white area of a bitmap
	private int GetBottomYCoordinate(Bitmap bitmap)
	{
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
	 * Returns the first row from the top with a non-white pixel, or 0 if the bitmap is all white.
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
	 * Despite the name, this returns a column: the rightmost one with a non-white pixel, or the
	 * width if the bitmap is all white.
	 */
	private int GetRightYCoordinate(Bitmap bitmap)
	{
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
	 * Returns the leftmost column with a non-white pixel, or 0 if the bitmap is all white. Every
	 * scan costs up to width times height getPixel calls.
	 */
	private int GetLeftYCoordinate(Bitmap bitmap)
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
	 * Positions that throw CloneNotSupportedException are skipped, so the result can be shorter
	 * than the input. A null list ends in the outer catch and gives an empty list.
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

	public Order _currentOrder; 
    public void offlineInit()
	{	
    	Cursor cur=null;
    	
		 try {
				
			 dbManager.openDb();
		
		 List<Order> oderArr=null;
		 // Existing orders are loaded from the local tables only for a taken table. Any other
		 // status starts an empty order with one guest and no aggregate order.
		 if(table.status.equals("TAKEN") || tableStatus.equalsIgnoreCase("offlineTaken"))
		 {
		 oderArr = new ArrayList<Order>();
		 
		 //select data from order_head
		
		
		 String theQuery="SELECT * FROM order_head WHERE table_id='"+table.id+"'";
		 cur=dbManager.rawQuery(theQuery, null);
			while(cur.moveToNext())
		   	 {
				 Order orderObj = new Order();
				 // parseLong throws on a null or non-numeric id. That abandons the whole load,
				 // which then falls through to the outer catch.
				 orderObj.id=Long.parseLong(cur.getString(cur.getColumnIndex("id")));
				 orderObj.user=cur.getString(cur.getColumnIndex("user"));
				 orderObj.table = table;
				 Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(cur.getString(cur.getColumnIndex("time"))));
				 orderObj.time = calendar.getTime();
				 orderObj.party=cur.getInt(cur.getColumnIndex("party"));
				 // Boolean.valueOf is true only for "true", ignoring case. Null or any other text
				 // gives false.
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
				Cursor posCur=dbManager.rawQuery(theQuery, null);
			    List<OrderPosition> orderPositionsArr=new ArrayList<OrderPosition>();
				while(posCur.moveToNext())
			   	 {
					 OrderPosition positionObj=new OrderPosition();
					 positionObj.id=posCur.getLong(posCur.getColumnIndex("id"));
					 positionObj.itemName=posCur.getString(posCur.getColumnIndex("itemName"));
					 positionObj.count=posCur.getInt(posCur.getColumnIndex("count"));
					 positionObj.itemSize=posCur.getInt(posCur.getColumnIndex("itemSize"));
					 positionObj.itemAdd=posCur.getInt(posCur.getColumnIndex("itemAdd"));
					 positionObj.print=Boolean.valueOf(posCur.getString(posCur.getColumnIndex("print")));
					 positionObj.bonCount=posCur.getInt(posCur.getColumnIndex("bonCount"));
					 positionObj.price=posCur.getDouble(posCur.getColumnIndex("price"));
					
					 // Every position takes the same instant as its order head.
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
				 oderArr.add(orderObj);
		   	}
		    cur.close();
		 
		    // A failure inside Init is logged here and does not abort offlineInit. The finally
		    // block still closes the cursor and database.
		    try {
				
				this.Init(table,oderArr,0);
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
				// Runs on every path, including the no-orders branch where cur is still null.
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
 * Returns null for a null view, or if reading the screen position throws. For example, a 100x40
 * view at (10,20) gives the rect (10,20)-(110,60).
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
	  * Only images wider than 255 pixels are resized, and then both axes go to exactly 255, so the
	  * aspect ratio is not kept. For example, 510x300 scales by 0.5 and 0.85. A tall image that is
	  * 255 or less wide is returned unchanged.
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
	  * Adds to the running total and never resets it. Two rows of 40 starting from 0 give 80.
	  */
	 public int getPopupSize(int rowheight){
		 pHeight += rowheight;
		 return pHeight;
		 
	 }
	 
	@Override
	protected void onResume() {
		super.onResume();
		DeviceDetails.checkNullUser(this);
	    // The null-user check runs before the loading task starts.
	    new BackgroundTask(1, this, "", "loading...", true, null, false).execute();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
	}

	/**
	 * Looks up the item's name and, unless the size is the plain unit "St.", prefixes the standard
	 * size. If several rows match, the last one's name is used. Any exception returns an empty
	 * string.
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
			// Any price level other than "price1" is treated as "price2".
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

								// The dialog closes before the database work starts. The cursor
								// and database are released in the finally block, whatever
								// happens.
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
		                        		  
		                      			// Reads the item's tax group, name and VAT from Item_list.
		                      			// If several rows match, the last row's values win.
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
		                  			  // If no row matched, groupId is still null and parseLong
		                  			  // throws here. The inner catch logs it, and no row or order
		                  			  // position is added.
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
		                 			
		                  			  
		                  			  
		                  			  
		                  			 // plusFlag takes precedence over minusFlag. Without either
		                  			 // flag, the quantity is the button's current text, for
		                  			 // example "3x".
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
		     				
		     						
		     						
		                  			 
		                  			 //insert record into ArrayList
		                  			hm.put("itemId", context.itemClass.id+"");
		                  			// The same uniqueId goes into the list row and into
		                  			// addOrderPosition, which ties the two together.
		                  			String uniqueId = System.currentTimeMillis()+"";
		                  			hm.put("uniqueId", uniqueId);
		                  			context.aList.add(hm);
		                  			
		                  			context.adapter.notifyDataSetChanged();
		                  			// freePrice is set from the dialog before addOrderPosition
		                  			// runs.
		                  			context.freePrice=Double.parseDouble(freePriceEditText.getText().toString());
		                  			// add current new item to the list
		                  			context.addOrderPosition(context.itemClass, context.configuration.GetType(context.configuration.getTypes()[price.standard]),null, null,uniqueId);
		                  			// aList holds this same map, so entries put after the row was
		                  			// added still reach the adapter.
		                  			hm.put("connected", String.valueOf(context.orderPosition.connected));
		                  			//adding connectedCount in hashMap and list for Modification
		                  			hm.put("connectedCount",String.valueOf(context.orderPosition.connected));
		                  			context.q=1;
		                  			context.quantity_butt.setText(String.valueOf(context.q)+"x");
		                  			
		                  			// Both flags are cleared so that the next item falls back to
		                  			// the quantity button.
		                  			context.plusFlag=0;
		     						context.minusFlag=0;
		                  			
		                  			// Scrolls to the row that was just appended.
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
	  * Ids missing from the map count as in stock.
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
	 * Keeps the given map by reference, then clears the four display lists and rebuilds the items
	 * of the group selected in the spinner. If no group is selected, getSelectedItem returns null
	 * and the exception is only logged.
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
			color1.clear();
	        _btCount=1;
	        groups1 = Groups.getSelectedItem().toString();
	        itemList(groups1);
			
		}
		catch (Exception e) {
			Log.e(TAG, "setOutofStock() - "+e.toString());
			e.printStackTrace();
		}	
		
	}
}
