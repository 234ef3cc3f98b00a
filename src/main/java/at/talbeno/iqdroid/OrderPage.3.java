package at.talbeno.iqdroid;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleAdapter;

import at.talbeno.db.DatabaseManager;
import at.talbeno.dto.Configuration;
import at.talbeno.dto.Item;
import at.talbeno.dto.Order;
import at.talbeno.dto.OrderPosition;
import at.talbeno.dto.Price;
import at.talbeno.dto.Table;
import at.talbeno.facades.OrderFacade;
import at.talbeno.facades.SystemFacade;
import at.talbeno.facades.TableFacade;
import at.talbeno.services.SystemService;
import at.talbeno.util.DeviceDetails;
import at.talbeno.util.ErrorObj;
import at.talbeno.util.MapperFactory;
import at.talbeno.util.OrderUtils;
import at.talbeno.util.StringUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class OrderPage extends Activity implements AdapterView.OnItemClickListener,View.OnClickListener{
	
	private static final String OrderPosition = null;
	public Order _currentOrder;
	private Order _aggregateOrder;
	private List<Order> _orders;
	public Table _table;
	private int _party;
	private OrderFacade _orderFacade;
	private int bonCount;
	public Button quantity_butt,minus;
	public Table table;
	public String userName;
	
	private SystemService systemService;
	
	public int minusFlag;
	public int plusFlag;
	Configuration configuration;
	/* Collecting Order Position */
	public OrderPosition orderPosition;	
	/*Connection Checking*/

	SharedPreferences sharedpreferences;
	ErrorObj errorObj;

	Button orderCancel;	
	public int a = 0;
	
	int flag = 0;
	String grouporder;
	boolean happyHour;
	Double freePrice;

	private DatabaseManager dbManager;
	private Order orderForMTScale;
	public List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();	
	public SimpleAdapter adapter = null;
	long connected;
	/**
	 * Returns the first order with this party, or null if none matches. The orders list must be
	 * set first.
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
	 * Fills the list with the aggregated positions of the chosen order, or prepares an empty new
	 * order. Exceptions are caught and only logged when the debug property is "on", so callers
	 * never see them.
	 */
	public void Init(Table table,List<Order> orders,int party)throws Exception
	{
		try{
			if(table == null)
			{
				throw new Exception("table");
			}
			
			this._party = party;
			this._orders = orders;
			this._table = table;
			
			//order already exists
			if(_orders != null && _orders.size() >0)
			{
				flag = 3;
				// Party 0 takes the first order in the list instead of looking one up.
				if(_party == 0)
				{
					this._currentOrder = _orders.get(0);
					this.orderForMTScale = _orders.get(0);
					_aggregateOrder =   OrderUtils.Aggregate(_orders.get(0), false);
					// adding already ordered items to list
					int count = 0;

					for (OrderPosition orderpos : _aggregateOrder.positions) {
						int count1 = 0;
						count1 = (int) orderpos.count;
						String oldCount = String.valueOf(count1);
						count++;
						HashMap<String, String> order = new HashMap<String, String>();
						// An asterisk marks a position that has addition text, special
						// configuration text or fax data.
						if ((orderpos.itemAdditionText != null && !orderpos.itemAdditionText.isEmpty()) ||(orderpos.specialConfigurationText != null && !orderpos.specialConfigurationText.isEmpty()) || (orderpos.faxData != null && !orderpos.faxData.isEmpty())) {
							// Size 7 is shown without a type label.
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
						// Connected positions show their sign: count 2 with addition 5 gives
						// "+2x", with 6 gives "-2x".
						if (orderpos.connected > 0) {

							oldCount = String.valueOf((int) orderpos.count);

							if (orderpos.itemAdd == 5) {
								oldCount = "+" + oldCount;
							}

							else if (orderpos.itemAdd == 6) {
								oldCount = "-" + oldCount;
							}

						}
						// The count is cut to an int for display, so 1.5 shows as "1x".
						order.put("quantity", oldCount + "" + "x");
						order.put("orderedFlag", "true");
						order.put("connectedCount", String.valueOf(orderpos.connected));
						aList.add(order);
						adapter.notifyDataSetChanged();
					}
					// end of adding list for existing order
				}else{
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
				
				// A party with no matching order leaves the current order null, so this throws;
				// the catch below only logs it, and the caller is not told.
				if (this._currentOrder == null)
				{
					throw new Exception("party");
				}
			}
			else{
				// A new order starts with no positions, one guest and the new flag set. There is
				// no aggregate to show.
				this._currentOrder = new Order();
				this._currentOrder.positions = new ArrayList<OrderPosition>();
				this._currentOrder.table = table;
				this._currentOrder.numberOfGuests=1;
				this._currentOrder.newOrder=true;
				_aggregateOrder = null;
				
			}
			
			// All positions added on this page share one bon count, one above the order's highest.
			// Example: max 2 gives 3.
			bonCount = this._currentOrder.GetMaxBonCount() + 1;
			
			// The lock is requested only for an order that already has an id, and only when the
			// stored reachability flag is true. A missing key counts as unreachable.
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
	 * Returns 0 for a null or empty list; otherwise the highest party, e.g. parties 1, 3, 2 give
	 * 3.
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
	 * Builds one position from the item and the current page state (quantity, plus/minus flags,
	 * group order, happy hour, free price) and appends it to the current order.
	 */
	public void addOrderPosition(Item item,  int  itemSize,List<String> additionText,List<String> specConfigText, String uniqueID)
	{
		try {			
			
			
			orderCancel.setEnabled(false);
			minus.setEnabled(true);
			
			orderPosition  = new OrderPosition();
			
			orderPosition.uniqueId = uniqueID;
			
			orderPosition.recentlyOrdered = true;
				
			// The quantity button reads like "3x", so stripping "x" leaves 3. Non-numeric text
			// throws, and the position is not added.
			String quantity = quantity_butt.getText().toString();
			quantity = quantity.replace("x", "");
			orderPosition.count = Integer.parseInt(quantity);
			
			orderPosition.itemAdd=0;
			orderPosition.groupOrder = Integer.parseInt(grouporder);
			orderPosition.recentlyOrdered=true;
			orderPosition.connected = 0;
			
			if (item.defaultItemAdd > 0) {
				orderPosition.itemAdd = item.defaultItemAdd;
			}
			// The plus flag wins over the minus flag, and either one overrides the item's default
			// addition.
			if (plusFlag == 1) {
				orderPosition.itemAdd = 5;
			} else if (minusFlag == 1) {
				orderPosition.itemAdd = 6;
			}
			orderPosition.printer="";

			/* Writing last ordered item printer to next time ordered printer */
			if((orderPosition.itemAdd == 5 || orderPosition.itemAdd == 6) && (_currentOrder.positions != null && _currentOrder.positions.size()>0)){
				OrderPosition orderItem = _currentOrder.positions.get(_currentOrder.positions.size()-1);
	            long maxConnected = _currentOrder.GetMaxConnected() + 1;
	            if(orderItem.connected == 0){
	            	orderItem.connected = maxConnected;
	            }
	            orderPosition.connected = orderItem.connected;
	            orderPosition.printer= orderItem.printer;
	        }

			orderPosition.item = item;
			orderPosition.itemName = item.name;
			orderPosition.itemSize = itemSize;
			orderPosition.itemType = item.type;
			orderPosition.group = item.group;
			orderPosition.groupName=item.group.name;
			
			// In happy hour, price1 is used only when it exists and has an amount for this size's
			// type; otherwise price2 is used. Outside happy hour, the configured level "price1"
			// picks price1 and any other level picks price2.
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
			
			// A free price replaces the looked-up price. It is set before the minus sign is
			// applied, so a "-" position with free price 2.0 still ends at -2.0.
			if(freePrice!=null)
				orderPosition.price = freePrice;
			
			// Minus positions carry a negative price, e.g. 3.50 becomes -3.50.
			if(orderPosition.itemAdd == 6){
				orderPosition.price = 0 - orderPosition.price;
			}

			orderPosition.unit = configuration.GetUnit(itemSize);

			// Type "GV" always gets VAT 12, whatever the item's own VAT is.
			if("GV".equals(configuration.GetType(itemSize)))
				orderPosition.vat = 12;
			else
				orderPosition.vat = item.vat;
			orderPosition.tax1 = item.tax1;
			orderPosition.vatMultiplier = 1;
			orderPosition.viewed = false;
			orderPosition.buyPrice = 0;

			orderPosition.print = true;
			orderPosition.bonCount = bonCount;
			orderPosition.multiplier = configuration.GetMultiplier(item, itemSize, this);

			
			orderPosition.user = userName;
			orderPosition.itemAdditionText = null;
			if (additionText != null && additionText.size() > 0) {
				String ixs = "";
				// Every entry, including the last, is followed by a newline: ["a","b"] gives
				// "a\nb\n".
				for (String additionObj : additionText) {
					ixs += additionObj;
					ixs += "\n";
				}
				ixs.trim();
				orderPosition.itemAdditionText = ixs;
			}

			orderPosition.specialConfigurationText = null;
			if (specConfigText != null && specConfigText.size() > 0) {
				String ixs = "";
				for (String specialConfigObj : specConfigText) {
					ixs += specialConfigObj;
					ixs += "\n";
				}
				ixs.trim();
				orderPosition.specialConfigurationText = ixs;
			}

			orderPosition.id = null;
			// The position is added only after every step above succeeded. Any exception leaves
			// the order unchanged.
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
	 * new one. If the server time cannot be read, nothing is sent and the order is returned as it
	 * was.
	 */
	public Order SaveOrder(){

		SystemFacade systemFacade;
		ErrorObj errObj;
		try {
					
					systemFacade= new SystemFacade();
					errObj = systemFacade.GetServertime();
					Date date =new Date(Long.parseLong(errObj.resultString));
					
				if(this._currentOrder.id != null && this._currentOrder.id > 0)
				{
					this._currentOrder.SetTime(date);
					
					try {
						errorObj =  this._orderFacade.Update(this._currentOrder,DeviceDetails.getIPAddress());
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
				else{
					this._currentOrder.concluded=false;
					this.table.status = "TAKEN";
					
					try {
						// A new order's party is one above the highest party the server reports
						// for this table.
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
					
					this._currentOrder.user= userName;
					this._currentOrder.SetTime(date);
				    errorObj =   _orderFacade.Create(this._currentOrder,DeviceDetails.getIPAddress());
				    
					try {
						// The created order from the server replaces the local one. If the reply
						// cannot be parsed, the local order is kept.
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
		}

		
		return this._currentOrder;
		
	}
	// OFFLINE PACKAGE
	public Order OfflineSaveOrder(){
		Cursor cursor = null;
		try {
			dbManager.openDb();
			if(this._currentOrder.id != null && this._currentOrder.id > 0)
			{
				// One ContentValues is reused for every row. Each row sets every key again, so no
				// value from the previous row is left behind.
				ContentValues values = new ContentValues();
				for (OrderPosition pos : _currentOrder.positions) {
					// Only positions added on this page are inserted; earlier ones are already
					// stored.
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
						values.put("vatMultiplier", pos.multiplier);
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
					this._currentOrder.SetTime(Calendar.getInstance().getTime());

					// Orders saved offline always get party 1.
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

					cursor = dbManager.rawQuery(theQuery, null);

					// The id is taken from the last row the query returns for this table.
					while (cursor.moveToNext()) {
						_currentOrder.id = Long.parseLong(cursor.getString(cursor.getColumnIndex("id")));
					}					
						values = new ContentValues();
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
							values.put("vatMultiplier", pos.multiplier);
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
}
