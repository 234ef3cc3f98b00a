/*
 * A background task walks the pending local orders, rebuilds each with its table row and
 * positions, and sends it through OrderFacade.Create, collecting the ids that come back in
 * orderIdList. Once the background work returns, onPostExecute runs on the main thread and prints
 * each collected id. The list is a service field shared by both steps and is cleared at the start
 * of each run. The service cannot be bound and stops itself as soon as the task is queued.
 */
package at.talbeno.iqdroid;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.IBinder;

import at.talbeno.db.DatabaseManager;
import at.talbeno.dto.Group;
import at.talbeno.dto.Item;
import at.talbeno.dto.Order;
import at.talbeno.dto.OrderPosition;
import at.talbeno.dto.Table;
import at.talbeno.facades.OrderFacade;
import at.talbeno.util.DeviceDetails;
import at.talbeno.util.ErrorObj;
import at.talbeno.util.MapperFactory;
import at.talbeno.util.StringUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Started service that uploads orders held in the local order_head and order_pos tables. Each
 * order's local rows are deleted once the server returns it created, and the created orders are
 * printed.
 */
public class OrderSynchService extends Service{
	
	private DatabaseManager dbManager;
	/**
	 * Filled on the background thread and read in onPostExecute after doInBackground returns; it
	 * holds the ids returned by the server, not the local ids.
	 */
	ArrayList<Long> orderIdList = new ArrayList<Long>();
	
	@Override
	public void onCreate()
	{	
		super.onCreate();	
		dbManager= DatabaseManager.getInstance(this);	
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		DoBackgroundTask task = new DoBackgroundTask();
		task.execute();
		// stopSelf is called right after the task is queued; the task runs on its own thread, so
		// the service does not wait for the upload to finish.
		this.stopSelf();
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private class DoBackgroundTask extends AsyncTask<String, Void, String>{
				
		String KEY [];
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(String result){				
				OrderFacade orderFacade = new OrderFacade();
				for (int boncount = 0; boncount < orderIdList.size(); boncount++) {
					orderFacade.Print(orderIdList.get(boncount), DeviceDetails.getIPAddress());
				}
		}
		@Override
		protected String doInBackground(String... params) {

			// Declared outside the try so that finally can close them.
			Cursor order_head = null,order_head_table = null, table_order_head=null, order_pos_head =null;
			
			try {
				
				dbManager.openDb();	
				
				// Cleared first so that a run prints only the orders created during that run.
				orderIdList.clear();
				
				 // One row per pending order, so a table with several orders is looked up once per
				 // order; orders deleted in an earlier pass are no longer found by the inner
				 // query.
				 String Query = "SELECT table_id FROM order_head ";
				 order_head = dbManager.rawQuery(Query, null);		
				
				while (order_head.moveToNext()) {
					
					String theQuery2 = "SELECT * FROM table_names WHERE table_id=?";	
	            	order_head_table = dbManager.rawQuery(theQuery2,new String[]{String.valueOf(order_head.getString(order_head.getColumnIndex("table_id")))});
	           
	            	Table table = new Table();
	            	// Copies the table_names row; the text flags go through Boolean.parseBoolean,
	            	// so only "true" in any case gives true, and null or any other text gives
	            	// false. Status is always sent as TAKEN.
	            	while (order_head_table.moveToNext()) {
	            		table.id = Long.parseLong(order_head_table.getString(order_head_table.getColumnIndex("table_id")));
	            		table.name = order_head_table.getString(order_head_table.getColumnIndex("name"));
	            		table.personsMax = order_head_table.getInt(order_head_table.getColumnIndex("person_max"));
	            		table.priority = order_head_table.getInt(order_head_table.getColumnIndex("priority"));
	            		table.active = Boolean.parseBoolean(order_head_table.getString(order_head_table.getColumnIndex("active")));
	            		table.smoking = Boolean.parseBoolean(order_head_table.getString(order_head_table.getColumnIndex("smoking")));
	            		table.remain = Boolean.parseBoolean(order_head_table.getString(order_head_table.getColumnIndex("remain")));
	            		table.stock = order_head_table.getInt(order_head_table.getColumnIndex("stock"));
	            		table.promotion = Boolean.parseBoolean(order_head_table.getString(order_head_table.getColumnIndex("promotion")));
	            		table.type = order_head_table.getString(order_head_table.getColumnIndex("type"));
	            		table.status = "TAKEN";
	            		
	            	// Every order of this table is uploaded here, not only the one the outer row
	            	// came from.
	            	String theQuery3 = "SELECT * FROM order_head WHERE table_id=?";	
		            table_order_head = dbManager.rawQuery(theQuery3,new String[]{String.valueOf(table.id)});
		           
		           Long id = null;
		            while (table_order_head.moveToNext()) {
		            
		           Order order = new Order();
		            
		             // The local id is used to read the positions and to delete the local rows; it
		             // is not set on the order.
		             id = Long.parseLong(table_order_head.getString(table_order_head.getColumnIndex("id")));
		            order.user = table_order_head.getString(table_order_head.getColumnIndex("user"));
		            
					order.table = table;
		            
					// The time column holds Date.toString() text, parsed back in that format. The
					// order and every position are sent with the time the order was taken.
					Calendar calendar =Calendar.getInstance();
					calendar.setTime(StringUtils.parseStoredTime(table_order_head.getString(table_order_head.getColumnIndex("time"))));
					order.time = calendar.getTime();
				
					order.party = table_order_head.getInt(table_order_head.getColumnIndex("party"));
		        
					order.concluded = Boolean.valueOf(table_order_head.getString(table_order_head.getColumnIndex("concluded")));
					
					// Discount, voucher and tip are sent empty, and the guest count is fixed at 1.
					order.discount = null;
					
					order.voucher = null;
				
					order.tip = null;
				
					order.bookingName = table_order_head.getString(table_order_head.getColumnIndex("bookingName"));
		            
					order.bookingConnected = table_order_head.getString(table_order_head.getColumnIndex("bookingConnected"));
		           
		            order.lockedBy = table_order_head.getString(table_order_head.getColumnIndex("lockedBy"));
		            
		            order.numberOfGuests = 1;
		            
		            String pos_head = "SELECT * FROM order_pos WHERE orderId=?";	
		            order_pos_head = dbManager.rawQuery(pos_head,new String[]{String.valueOf(id)});
		           
		            List<OrderPosition> positions= new ArrayList<OrderPosition>();
	            
		            while (order_pos_head.moveToNext()) {
		            	
		            	OrderPosition orderPosition = new OrderPosition();
		                
		                orderPosition.itemName = order_pos_head.getString(order_pos_head.getColumnIndex("itemName"));
		             
		                orderPosition.count = order_pos_head.getInt(order_pos_head.getColumnIndex("count"));
			                
				        orderPosition.itemSize = order_pos_head.getInt(order_pos_head.getColumnIndex("itemSize"));
				        
				        orderPosition.itemAdd = order_pos_head.getInt(order_pos_head.getColumnIndex("itemAdd"));
				        
				        // Every position is marked for printing, with bonCount 0 and the order's
				        // time instead of a time of its own.
				        orderPosition.print = true;
				        
				        orderPosition.bonCount = 0;
				        
				        orderPosition.price = order_pos_head.getDouble(order_pos_head.getColumnIndex("price"));
				        
				        orderPosition.time = calendar.getTime();
				        
				        orderPosition.unit = order_pos_head.getString(order_pos_head.getColumnIndex("unit"));
				        
				        orderPosition.multiplier = order_pos_head.getDouble(order_pos_head.getColumnIndex("multiplier"));
				        
				        orderPosition.viewed = Boolean.valueOf(order_pos_head.getString(order_pos_head.getColumnIndex("viewed")));
				        
				        orderPosition.connected = order_pos_head.getLong(order_pos_head.getColumnIndex("connected"));
				        
				        orderPosition.user = order_pos_head.getString(order_pos_head.getColumnIndex("user"));
				        
				        orderPosition.printer = order_pos_head.getString(order_pos_head.getColumnIndex("printer"));
				        
				        orderPosition.buyPrice = order_pos_head.getDouble(order_pos_head.getColumnIndex("buyPrice"));
				        
				        orderPosition.vat = order_pos_head.getDouble(order_pos_head.getColumnIndex("vat"));
				        
				        orderPosition.vatMultiplier = order_pos_head.getDouble(order_pos_head.getColumnIndex("vatMultiplier"));
				        
				        orderPosition.groupName = order_pos_head.getString(order_pos_head.getColumnIndex("groupName"));
				        
				        orderPosition.groupOrder = order_pos_head.getInt(order_pos_head.getColumnIndex("groupOrder"));
				        
				        orderPosition.itemAdditionText = order_pos_head.getString(order_pos_head.getColumnIndex("itemAddtionText"));
				        
				        orderPosition.specialConfigurationText = order_pos_head.getString(order_pos_head.getColumnIndex("specialConfigurationText"));
				        
				        orderPosition.faxData = order_pos_head.getString(order_pos_head.getColumnIndex("faxData"));
				        
				        orderPosition.tax1 = order_pos_head.getDouble(order_pos_head.getColumnIndex("tax1"));
				 
						orderPosition.itemType = order_pos_head.getString(order_pos_head.getColumnIndex("itemType"));
						
				        // Item and group carry only the id from this row and the name from the
				        // position. A null or non-numeric id makes parseLong throw, and the outer
				        // catch then ends the whole run, so this order and any later ones wait for
				        // the next start.
				        String itemid = order_pos_head.getString(order_pos_head.getColumnIndex("itemId"));
				        Item item = new Item();		
				        item.id = Long.parseLong(itemid);
				        item.name = orderPosition.itemName;
				        orderPosition.item = item;
				        
				        String groupid = order_pos_head.getString(order_pos_head.getColumnIndex("groupId"));
				        Group group = new Group();
				        group.id = Long.parseLong(groupid);
				        group.name = orderPosition.groupName;
				        orderPosition.group = group;
				        
				    	positions.add(orderPosition);
		     }
		            order.setPositions(positions);
		            
		         OrderFacade _orderFacade=new OrderFacade();
		        
		         
		        ErrorObj errorobj=_orderFacade.Create(order,DeviceDetails.getIPAddress());
		        
		        try 
					{
		        	  // The response body in resultString is read as an Order with the shared
		        	  // Jackson mapper.
		        	  Order newOrder = MapperFactory.mapper.readValue(errorobj.resultString, Order.class);
		        	 // The local rows are deleted once the server returned the created order with its
		        	 // id, so a failed or rejected upload leaves them for the next run.
		        	 if (newOrder == null || newOrder.id == null)
		        		 continue;
		        	 orderIdList.add(newOrder.id);
		        	 dbManager.delete("order_head","id = ?",new String[]{String.valueOf(id)});
		        	 dbManager.delete("order_pos", "orderId = ?",new String[]{String.valueOf(id)});
					
					} catch (JsonParseException e) {
					e.printStackTrace();
					} catch (JsonMappingException e) {
					e.printStackTrace();
					} catch (IOException e) {
					e.printStackTrace();
					}
		        
		            }		          
        
				}
	            
				}
			
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			finally {
				dbManager.closeCursor(order_head);
				dbManager.closeCursor(order_head_table);
				dbManager.closeCursor(table_order_head);
				dbManager.closeCursor(order_pos_head);
				dbManager.closeDb();
			}
			// The result is unused; onPostExecute works from orderIdList.
			return null;
		}
 }
}
