/*
 * Splits one party's order at a table into two orders. It loads the table's orders from the
 * server, takes the one for the party passed in the intent, and lists its aggregated positions on
 * the left. Tapping a row moves one unit, the whole row, or a main item with its plus/minus extras
 * between the working order `_order` and a new `_partialOrder`. After each move both orders are
 * re-aggregated and both lists and totals are rebuilt. OK creates the result on the server and
 * deletes the old order, while cancel returns to OrderPage unchanged. Both list listeners rely on
 * `InIt` having set the working orders and aggregates in `onCreate`.
 */
package at.talbeno.iqdroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import at.talbeno.dto.Configuration;
import at.talbeno.dto.Order;
import at.talbeno.dto.OrderPosition;
import at.talbeno.facades.OrderFacade;
import at.talbeno.services.SystemService;
import at.talbeno.util.DeviceDetails;
import at.talbeno.util.ErrorObj;
import at.talbeno.util.MapperFactory;
import at.talbeno.util.OrderUtils;
import at.talbeno.util.StringUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SeparatePartyActivity extends Activity {

	/**
	 * Rows of the right list, one map per aggregated position of `_partialOrder`, keyed
	 * count/items/price/itemId, plus "connected" for plus/minus rows.
	 */
	List<HashMap<String, String>> partialList= new ArrayList<HashMap<String,String>>();
	Button immidiateBill,billDetails,ok,cancel,partialTotal;
	TextView total;
	ListView listView,listView2;
	String userName,hostName,langCode,tableId,tableStatus;
	int party;
	List<Order> orderList ;
	/**
	 * `order` is the party's order as loaded, and `_order` is the working remainder.
	 * `_partialOrder` is the split-off part. The `*Aggregate` fields hold `OrderUtils.Aggregate`
	 * results, used for display and for `GetPositionWithExtras` lookups.
	 */
	Order  order,_order,_orderAggregate,_partialOrder,_partialOrderAggregate,_aggregateOrder;
	private OrderFacade _orderFacade;
	private SystemService systemService;
	SimpleAdapter adapter,adapter2;
	/**
	 * Rows of the left list, built with the same keys as `partialList`.
	 */
	List<HashMap<String, String>> aList= new ArrayList<HashMap<String,String>>();
	Configuration configuration;
	ErrorObj errorObj;
	/**
	 * Tap latches, set on the first tap and not cleared anywhere in this class.
	 */
	Boolean okClicked=false,cancelClicked=false;

	/**
	 * Left empty so the back key does nothing, and the screen is left only through OK or cancel.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		 // Window features must be requested before `setContentView`, which is why this comes
		 // first.
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.separate_party);
		systemService =  SystemService.getInstance(this);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		immidiateBill=(Button)findViewById(R.id.immidiate_bill);
		billDetails=(Button)findViewById(R.id.bill_details);
		ok=(Button)findViewById(R.id.ok);
		cancel=(Button)findViewById(R.id.cancel);
		partialTotal=(Button)findViewById(R.id.partial_total);
		total=(TextView)findViewById(R.id.total);
		listView=(ListView)findViewById(R.id.listviewItem);
		listView2=(ListView)findViewById(R.id.listview2);

		configuration = new Configuration(this);
		configuration.initializeConfig(this);
		// The currency code from `SystemService` replaces the configured one. It drives the INR
		// drawable below and every `formatNumber` call in this class.
		configuration.SetCurrencyCode(systemService.getCurrencyCode());
		
		try {
			if (configuration.GetCurrencyCode().equals("INR"))
				immidiateBill.setBackgroundDrawable(getResources().getDrawable(R.drawable.order_rupee));

			// Nothing in this class enables these two buttons again.
			immidiateBill.setEnabled(false);
			billDetails.setEnabled(false);
			
			Intent intent = getIntent();
			// The intent must carry extras. A missing bundle throws here, and the outer catch logs
			// it, leaving both lists empty.
			tableId = intent.getExtras().getString("tableId");
			tableStatus = intent.getExtras().getString("tableStatus");
			userName = intent.getExtras().getString("userName");
			hostName= intent.getExtras().getString("hostName");
			party = intent.getExtras().getInt("party");
			langCode = intent.getExtras().getString("langCode");

			// Static base URL, set before the facade call below so it goes to the host passed in.
			Configuration.baseRestUrl = hostName;

			orderList=null;
			try {
				// A non-numeric `tableId` throws `NumberFormatException`. The inner catches don't
				// handle it, so the outer catch does.
				errorObj = OrderFacade.GetTableOrders(Long.parseLong(String.valueOf(tableId)));
				// `orderList` is filled only on status "success" with valid JSON. Otherwise it
				// stays null, `GetOrderByParty` then throws, and the outer catch skips the rest of
				// the setup.
				if(errorObj.status.equalsIgnoreCase("success")&& errorObj.validJson)
				{
					//In order to get previous order details 
					orderList = MapperFactory.mapper.readValue(errorObj.resultString,  new TypeReference<List<Order>>(){});
				}
				else
					DeviceDetails.showAlert(SeparatePartyActivity.this, errorObj.description);

			} catch (JsonParseException e) {
				e.printStackTrace();
				if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
					StringUtils.appendErrorToFile(e);
			} catch (JsonMappingException e) {
				if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
					StringUtils.appendErrorToFile(e);
			} catch (IOException e) {
				e.printStackTrace();
				if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
					StringUtils.appendErrorToFile(e);
			}

			// `GetOrderByParty` returns null when no loaded order has this party. `GetTotal` then
			// throws, and `InIt` is never reached.
			order = GetOrderByParty(party);

			total.setText(StringUtils
					.formatNumber(order.GetTotal(),
							this, configuration.GetCurrencyCode()));

			try {
				// If aggregation fails, `_aggregateOrder` stays null and the loop below throws
				// into the outer catch.
				_aggregateOrder = OrderUtils.Aggregate(order, false);
			} catch (Exception e1) {
				e1.printStackTrace();
				if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
					StringUtils.appendErrorToFile(e1);
			}

			for (OrderPosition pos : _aggregateOrder.positions) {

				MapperFactory.mapper.writeValueAsString(pos);

				// The cast truncates the count to a whole number, so a count of 2.0 shows as "2x".
				String count = String.valueOf((int) pos.count) + "x";
				String items = pos.item.name;
				Double price=pos.price;

				HashMap<String, String> hm = new HashMap<String, String>();

				// Extras get a sign in front of the count, so two plus units read "+2x".
				if (pos.itemAdd==5) //if plus item
				{
					count="+"+count;
				}
				else if (pos.itemAdd==6) //if minus item
				{
					count="-"+count;
				}
				
				// With type T and name Cola, the label becomes "T *Cola" when extra text is set
				// and "T Cola" otherwise. Positions with `itemSize` 7 get no type, giving "*Cola"
				// or "Cola".
				String type = configuration.GetType(pos.itemSize);

				if( (pos.itemAdditionText!=null && pos.itemAdditionText!="" && pos.itemSize!=7) || (pos.specialConfigurationText!=null && pos.specialConfigurationText!="") || (pos.faxData!=null && pos.faxData!=""))
				{
					if(pos.itemSize!=7)
						items= type + " *"+items;
					else
						items="*"+items;
				}
				else
				{
					if(pos.itemSize!=7)
						items=type+" "+items; //appending item type in name
				}

				// The row shows the line total, so 3 units at 2.50 show 7.50.
				if(pos.count>1)
					price=pos.price*pos.count;

				hm.put("count",count);
				hm.put("items", items);
				if(pos.itemAdd==5 || pos.itemAdd==6) //if plus or minus item
				{
					// The "connected" key disables the row through `isEnabled`. Both click
					// handlers also compare it with the position's `itemAdd` when matching.
					hm.put("connected", "connected");
				}
				// The click handlers find the tapped row's position by comparing this id with
				// `pos.item.id`.
				hm.put("itemId",String.valueOf(pos.item.id));
				hm.put("price",StringUtils.formatNumber(price, this, configuration.GetCurrencyCode()));
				aList.add(hm);
			}
			String[] from = {"count", "items", "price"};
			int[] to = {R.id.count,R.id.items,R.id.price};

			adapter = new SimpleAdapter(getBaseContext(), aList, R.layout.separate_pary_listview, from, to){
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View row = super.getView(position, convertView, parent);
					TextView items = (TextView) row.findViewById(R.id.items); 
					return row;
				}

				// plus/minus rows belong to their main item and cannot be moved on their own
				@Override
				public boolean isEnabled(int position) {
					return ((aList.get(position) == null || aList.get(position).get("connected") ==null) ? true : !aList.get(position).get("connected").equalsIgnoreCase("connected"));
				}
			};
			listView.setAdapter(adapter);
			// Must run after `order` is set. It creates the working and partial orders that both
			// list listeners use.
			InIt();
		}catch (Exception e) {
			e.printStackTrace();
			if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
				StringUtils.appendErrorToFile(e);
		}

		// moves the clicked item from the order to the partial order
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> listView, View view, int position,long id) {

				try {

					List<OrderPosition> list=null;
					boolean itemWithExtras=false;
					// `_order` is replaced by its aggregate before matching, so each item is
					// matched against one merged position rather than split units.
					_order = OrderUtils.Aggregate(_order, false);
					int size=_order.positions.size();

					// Finds the first position matching the tapped row by item id, by name with
					// type prefix and asterisks removed, and by the connected flag. The loop
					// breaks after handling that one match.
					for (int i=0;i<size;i++)
					{
						OrderPosition pos = _order.positions.get(i);
						String type = configuration.GetType(pos.itemSize);
						String itemId = aList.get(position).get("itemId");
						long isConnected = aList.get(position).containsKey("connected")?1:0;
						String itemName = ((TextView) view.findViewById(R.id.items)).getText().toString();
						long isConnectedPosition = 0; 
						if(pos.itemAdd==6 || pos.itemAdd==5)
							isConnectedPosition = 1;
						boolean moveAllUnits = false;
						// For type "g" with more than one unit, the whole position moves in one
						// tap instead of a single unit.
						if(pos.count>1 && type.trim().equals("g"))
							moveAllUnits = true;
						
						// Example: "T *Cola" loses the type to become " *Cola" and then the
						// asterisk to become " Cola". The trimmed "Cola" is what gets compared
						// with the item name.
						if(itemName.toLowerCase().startsWith(type.toLowerCase()))
							itemName=itemName.replaceFirst(type, "");

						itemName=itemName.replace("*", "");
						itemName.trim();
						
						// Requiring the connected flags to agree keeps a plus/minus row from
						// matching the main item with the same id and name.
						if(itemId.trim().equalsIgnoreCase(String.valueOf(pos.item.id)) && itemName.trim().equalsIgnoreCase(pos.item.name.trim()) && isConnected == isConnectedPosition)
						{
							OrderPosition op = pos;
							
							// A main item with extras (connected group above zero, `itemAdd` 0)
							// moves together with its whole group. The group is taken from
							// `_orderAggregate` as copies made by `CloneOrderPositions`.
							if(op.connected>0 && op.itemAdd==0){
								itemWithExtras = true;
								list = CloneOrderPositions(_orderAggregate.GetPositionWithExtras(op.connected));
							}

							// The row goes away at once only when the last unit of a stand-alone
							// or extra position moves. `aList` is rebuilt from the new aggregate
							// below anyway.
							if((op.count==1))
								if(op.connected==0)
								{
									aList.remove(position);
									adapter.notifyDataSetChanged();
								}
								else if(op.connected>0 && (op.itemAdd==5 || op.itemAdd==6)){
									aList.remove(position);
									adapter.notifyDataSetChanged();
								}
							
							if(moveAllUnits){
								aList.remove(position);
								adapter.notifyDataSetChanged();
							}
							if(!itemWithExtras)
							{
								OrderPosition clonedPosition = null;
								try {
									// If `Clone` throws, `clonedPosition` stays null. The next
									// dereference then throws into the outer catch, and nothing
									// moves.
									clonedPosition = (OrderPosition)op.Clone();
								} catch (CloneNotSupportedException e) {
									e.printStackTrace();
									if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
										StringUtils.appendErrorToFile(e);
								}

								if(!moveAllUnits)
									clonedPosition.count = 1;

								// The id is cleared so the moved position is created as a new one
								// when OK saves the partial order.
								clonedPosition.id = null;
								_order.DecrementCount(clonedPosition, moveAllUnits);
								_partialOrder.positions.add(clonedPosition);
							}else{
								OrderPosition extra = list.get(0);
								// The main item's count is set to 1 unless all units move. Extras
								// keep the count they have in the aggregate, so every extra unit
								// goes with the main unit.
								for(OrderPosition posWithExtra : list)
								{
									if(posWithExtra.itemAdd!=5 && posWithExtra.itemAdd!=6){
										if(!moveAllUnits)
											posWithExtra.count = 1;
									}
										_order.DecrementCount(posWithExtra, moveAllUnits);
										posWithExtra.id = null;
										_partialOrder.positions.add(posWithExtra);
								}
							}
							try {
								// `_partialOrderAggregate` must be fresh before
								// `BuildListItemsForOrder` below, because the right list is built
								// from it.
								_orderAggregate = OrderUtils.Aggregate(_order, false);
								aList.clear();
								adapter.notifyDataSetChanged();
								BuildListItemsForOrder2(_orderAggregate);
								_partialOrderAggregate = OrderUtils.Aggregate(_partialOrder, false);
							} catch (Exception e) {
								e.printStackTrace();
								if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
									StringUtils.appendErrorToFile(e);
							}

							// `adapter2` only exists after the first move creates it in
							// `BuildListItemsForOrder`. The size check keeps this line from
							// touching it while it is still null.
							if(partialList.size()>0){
								partialList.clear();
								adapter2.notifyDataSetChanged();
							}

							BuildListItemsForOrder(_partialOrderAggregate);

							// Totals come from the unaggregated orders, not from the display
							// aggregates.
							total.setText(StringUtils
									.formatNumber(_order.GetTotal(),
											SeparatePartyActivity.this, configuration.GetCurrencyCode()));

							partialTotal.setText(StringUtils
									.formatNumber(_partialOrder.GetTotal(),
											SeparatePartyActivity.this, configuration.GetCurrencyCode()));

							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
						StringUtils.appendErrorToFile(e);
				}

			}
		});

		// moves the clicked item from the partial order back to the order
		listView2.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> listView, View view, int position,long id) {

				try {
					List<OrderPosition> list=null;
					boolean itemWithExtras=false;
					// `_partialOrder` is replaced by its aggregate, mirroring the left handler, so
					// matching sees merged positions.
					_partialOrder = OrderUtils.Aggregate(_partialOrder, false);

					Iterator<OrderPosition> iterator2 = _partialOrder.positions.iterator();

					for(;iterator2.hasNext();){
						OrderPosition pos = iterator2.next();
						String type = configuration.GetType(pos.itemSize);
						String itemId = partialList.get(position).get("itemId");
						long isConnected = partialList.get(position).containsKey("connected")?1:0;
						String itemName = ((TextView) view.findViewById(R.id.items)).getText().toString();
						long isConnectedPosition = 0; 
						if(pos.itemAdd==6 || pos.itemAdd==5)
							isConnectedPosition = 1;
						boolean moveAllUnits = false;
						if(pos.count>1 && type.trim().equals("g"))
							moveAllUnits = true;

						if(itemName.toLowerCase().startsWith(type.toLowerCase()))
							itemName=itemName.replaceFirst(type, "");

						itemName=itemName.replace("*", "");
						itemName.trim();

						if(itemId.trim().equalsIgnoreCase(String.valueOf(pos.item.id)) && itemName.trim().equalsIgnoreCase(pos.item.name.trim()) && isConnected == isConnectedPosition)
						{
							OrderPosition op = pos;

							if(op.connected>0 && op.itemAdd==0){
								itemWithExtras = true;
								list = CloneOrderPositions(_partialOrderAggregate.GetPositionWithExtras(op.connected));
							}

							// These in-place row edits show the change at once. `partialList` is
							// cleared and rebuilt from the new aggregate a few lines later.
							if(op.count==1){
								if((op.connected)==0){
									partialList.remove(position);
									adapter2.notifyDataSetChanged();
								}else if((op.connected)>0 && (op.itemAdd==5 || op.itemAdd==6)){
									partialList.remove(position);
									adapter2.notifyDataSetChanged();
								}else{
									// Updates the tapped row from the last position of its
									// connected group in `_partialOrderAggregate`, or removes the
									// row when one unit is left.
									DecrementConnectedPositions(_partialOrderAggregate,partialList,false,op.connected, view, position);
									adapter2.notifyDataSetChanged();
								}
							}else{
								if(op.connected==0){
									if(moveAllUnits){
										partialList.remove(position);
										adapter2.notifyDataSetChanged();
									}else{
										// Rewrites the tapped row's count and line total directly
										// on its views, from the position's current count and unit
										// price.
										TextView countX=(TextView)view.findViewById(R.id.count); 
										countX.setText(String.valueOf((int)op.count)+"x");
										TextView priceX=(TextView)view.findViewById(R.id.price); 
										double price2=op.count*(op.price);
										
										priceX.setText(StringUtils
												.formatNumber(price2,
														SeparatePartyActivity.this, configuration.GetCurrencyCode()));
									}
								}else{
									DecrementConnectedPositions(_partialOrderAggregate,partialList,false,op.connected, view, position);
									adapter2.notifyDataSetChanged();
								}
							}

							// Unlike the left handler, ids are kept here. If positions remain in
							// the partial order on OK, `NullifyIds` clears all ids of `_order`
							// before it is created.
							if(!itemWithExtras){
								OrderPosition clonedPosition = null;
								try {
									clonedPosition = (OrderPosition)op.Clone();
								} catch (CloneNotSupportedException e) {
									e.printStackTrace();
									if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
										StringUtils.appendErrorToFile(e);
								}

								if(!moveAllUnits)
									clonedPosition.count = 1;

								_partialOrder.DecrementCount(clonedPosition, moveAllUnits);
								_order.positions.add(clonedPosition);
							}else
							{
								OrderPosition extra = list.get(0);
								for(OrderPosition posWithExtra : list)
								{
									if(posWithExtra.itemAdd!=5 && posWithExtra.itemAdd!=6)
									{
										if(!moveAllUnits)
											posWithExtra.count = 1;
									}
									_partialOrder.DecrementCount(posWithExtra, moveAllUnits);
									_order.positions.add(posWithExtra);
								}
							}

							// Unlike the left handler, the left list is rebuilt outside the try.
							// If aggregation fails, it is rebuilt from the previous
							// `_orderAggregate`.
							try {
								_orderAggregate = OrderUtils.Aggregate(_order, false);
								_partialOrderAggregate = OrderUtils.Aggregate(_partialOrder, false);
								partialList.clear();
								adapter2.notifyDataSetChanged();
								BuildListItemsForOrder(_partialOrderAggregate);
							} catch (Exception e) {
								e.printStackTrace();
								if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
									StringUtils.appendErrorToFile(e);
							}

							aList.clear();
							adapter.notifyDataSetChanged();
							BuildListItemsForOrder2(_orderAggregate);

							total.setText(StringUtils
									.formatNumber(_order.GetTotal(),
											SeparatePartyActivity.this, configuration.GetCurrencyCode()));

							partialTotal.setText(StringUtils
									.formatNumber(_partialOrder.GetTotal(),
											SeparatePartyActivity.this, configuration.GetCurrencyCode()));

							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
						StringUtils.appendErrorToFile(e);
				}
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// Guards against a double tap starting OrderPage twice. On cancel, totalParty is
				// the original party passed in the intent.
				if(!cancelClicked)
				{
					cancelClicked = true;
					finish();
					Intent intent = new Intent(SeparatePartyActivity.this,
							OrderPage.class);
					// `CLEAR_TOP` returns to an OrderPage already in the stack and drops the
					// activities above it. `finish` has already closed this screen.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("user", userName);
					intent.putExtra("totalParty", party);
					intent.putExtra("tableId", tableId);
					intent.putExtra("tableStatus", tableStatus);
					intent.putExtra("hostName", hostName);
					intent.putExtra("langCode", langCode);
					startActivity(intent);
				}
			}
		});

		ok.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				try {
					if(!okClicked)
					{
						okClicked = true;
						// A new facade is made for each OK. Three cases follow: nothing moved,
						// part moved, or everything moved.
						_orderFacade = new OrderFacade();

						if(_partialOrder.positions.size()>0){
							if(_order.positions.size()>0){
								// The remainder is recreated with cleared ids instead of being
								// updated, and the stored order is deleted only once that create
								// succeeded. A failed create shows an alert and stops here, so the
								// stored order stays as it was.
								Long orderId = _order.id;
								_order.NullifyIds();
								ErrorObj errorObj = _orderFacade.Create(_order, DeviceDetails.getIPAddress());
								if(errorObj.status.equalsIgnoreCase("success")&& errorObj.validJson)
								{
									_orderFacade.Delete(orderId);
									try {
										_order = MapperFactory.mapper.readValue(errorObj.resultString, Order.class);
									} catch (JsonParseException e) {
										e.printStackTrace();
										if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
											StringUtils.appendErrorToFile(e);
									} catch (JsonMappingException e) {
										if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
											StringUtils.appendErrorToFile(e);
									} catch (IOException e) {
										e.printStackTrace();
										if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
											StringUtils.appendErrorToFile(e);
									}
								}
								else {
									DeviceDetails.showAlert(SeparatePartyActivity.this, errorObj.description);
									return;
								}

								// The new party is one above the highest party in `orderList` as
								// loaded at start. Parties 1 and 3 give 4, and no loaded orders
								// give 1.
								_partialOrder.party = GetMaxParty()+1;
								errorObj = _orderFacade.Create(_partialOrder, DeviceDetails.getIPAddress());
								if(errorObj.status.equalsIgnoreCase("success")&& errorObj.validJson)
								{
									try {
										_partialOrder = MapperFactory.mapper.readValue(errorObj.resultString, Order.class);
									} catch (JsonParseException e) {
										e.printStackTrace();
										if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
											StringUtils.appendErrorToFile(e);
									} catch (JsonMappingException e) {
										if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
											StringUtils.appendErrorToFile(e);
									} catch (IOException e) {
										e.printStackTrace();
										if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
											StringUtils.appendErrorToFile(e);
									}
								}
								else {
									DeviceDetails.showAlert(SeparatePartyActivity.this, errorObj.description);
									return;
								}

								finish();
								Intent intent = new Intent(SeparatePartyActivity.this,
										OrderPage.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra("user", userName);
								// OrderPage opens on the new party, read back from the server's
								// response when it parses.
								intent.putExtra("totalParty", _partialOrder.party);
								intent.putExtra("tableId", tableId);
								intent.putExtra("tableStatus", tableStatus);
								intent.putExtra("hostName", hostName);
								intent.putExtra("langCode", langCode);
								startActivity(intent);
							}else{
								// Everything was moved, so just the partial order is created and
								// the original order is only deleted once that create succeeded.
								_partialOrder.party = GetMaxParty()+1;
								errorObj = _orderFacade.Create(_partialOrder, DeviceDetails.getIPAddress());

								if(errorObj.status.equalsIgnoreCase("success")&& errorObj.validJson)
								{
									_orderFacade.Delete(_order.id);
									_order.NullifyIds();
									try {
										_partialOrder = MapperFactory.mapper.readValue(errorObj.resultString, Order.class);
									} catch (JsonParseException e) {
										e.printStackTrace();
										if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
											StringUtils.appendErrorToFile(e);
									} catch (JsonMappingException e) {
										if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
											StringUtils.appendErrorToFile(e);
									} catch (IOException e) {
										e.printStackTrace();
										if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
											StringUtils.appendErrorToFile(e);
									}
								}
								else {
									DeviceDetails.showAlert(SeparatePartyActivity.this, errorObj.description);
									return;
								}

								finish();
								Intent intent = new Intent(SeparatePartyActivity.this,
										OrderPage.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra("user", userName);
								intent.putExtra("totalParty", _partialOrder.party);
								intent.putExtra("hostName", hostName);
								intent.putExtra("langCode", langCode);
								intent.putExtra("tableId", tableId);
								intent.putExtra("tableStatus", tableStatus);
								startActivity(intent);
							}
						}else{ //if no order item in the partial list

							// Nothing was moved, so no server call is made and the screen simply
							// closes.
							finish();

						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
						StringUtils.appendErrorToFile(e);
				}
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


	/**
	 * Appends one row per position of `order` to `aList`, formatted the same way as the `onCreate`
	 * loop and `BuildListItemsForOrder`. A label or price change must be made in all three places.
	 * Callers clear `aList` first, and `adapter` must already exist from `onCreate`.
	 */
	public void BuildListItemsForOrder2(Order order) {

		try {
			for(OrderPosition dummyPos: order.positions)
			{
				String count=String.valueOf((int)dummyPos.count)+"x";
				String items=dummyPos.item.name;
				Double price=dummyPos.price;

				if(dummyPos.count>1)
					price=dummyPos.price*dummyPos.count;

				HashMap<String, String> hm = new HashMap<String, String>();
				if (dummyPos.itemAdd==5) //if plus item
				{
					count="+"+count;
				}
				else if (dummyPos.itemAdd==6) //if minus item
				{
					count="-"+count;
				}

				String type = configuration.GetType(dummyPos.itemSize);

				if( (dummyPos.itemAdditionText!=null && dummyPos.itemAdditionText!="" && dummyPos.itemSize!=7) || (dummyPos.specialConfigurationText!=null && dummyPos.specialConfigurationText!="") || (dummyPos.faxData!=null && dummyPos.faxData!=""))
				{
					if(dummyPos.itemSize!=7)
						items= type + " *"+items;
					else
						items="*"+items;
				}
				else
				{
					if(dummyPos.itemSize!=7)
						items=type+" "+items; //appending item type in name
				}

				hm.put("count",count);
				hm.put("items", items);
				hm.put("itemId",String.valueOf(dummyPos.item.id));
				if(dummyPos.itemAdd==6 || dummyPos.itemAdd==5) //if plus or minus item
				{
					hm.put("connected", "connected");
				}
				hm.put("price",StringUtils.formatNumber(price, this, configuration.GetCurrencyCode()));

				aList.add(hm);
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
				StringUtils.appendErrorToFile(e);
		}
	}

	/**
	 * Appends the rows of `order` to `partialList`. It creates and attaches a new `adapter2`
	 * whenever the list is empty, and every caller in this class clears the list first, so each
	 * call in this class makes a fresh adapter.
	 */
	public void BuildListItemsForOrder(Order order) {

		try {
			if(partialList.size()<=0){
				String[] from2 = {"count", "items","price"};
				int[] to2 = {R.id.count,R.id.items,R.id.price};

				adapter2 = new SimpleAdapter(this, partialList, R.layout.separate_pary_listview, from2, to2){
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View row = super.getView(position, convertView, parent);
						TextView items2 = (TextView) row.findViewById(R.id.items); 
						return row;
					}
					@Override
					public boolean isEnabled(int position) {
						// Mirrors the left list: plus/minus rows are disabled, and rows without
						// the key are enabled.
						return ((partialList.get(position) == null || partialList.get(position).get("connected") ==null) ? true : !partialList.get(position).get("connected").equalsIgnoreCase("connected"));
					}
				};

				listView2.setAdapter(adapter2);
			}
			for(OrderPosition dummyPos: order.positions)
			{
				String count=String.valueOf((int)dummyPos.count)+"x";
				String items=dummyPos.item.name;
				Double price=dummyPos.price;

				if(dummyPos.count>1)
					price=dummyPos.price*dummyPos.count;

				HashMap<String, String> hm = new HashMap<String, String>();
				if (dummyPos.itemAdd==5) //if plus item
				{
					count="+"+count;
				}
				else if (dummyPos.itemAdd==6) //if minus item
				{
					count="-"+count;
				}

				String type = configuration.GetType(dummyPos.itemSize);

				if( (dummyPos.itemAdditionText!=null && dummyPos.itemAdditionText!="" && dummyPos.itemSize!=7) || (dummyPos.specialConfigurationText!=null && dummyPos.specialConfigurationText!="") || (dummyPos.faxData!=null && dummyPos.faxData!=""))
				{
					if(dummyPos.itemSize!=7)
						items= type + " *"+items;
					else
						items="*"+items;
				}
				else
				{
					if(dummyPos.itemSize!=7)
						items=type+" "+items; //appending item type in name
				}

				hm.put("count",count);
				hm.put("items", items);
				hm.put("itemId",String.valueOf(dummyPos.item.id));
				if(dummyPos.itemAdd==6 || dummyPos.itemAdd==5) //if plus or minus item
				{
					hm.put("connected", "connected");
				}
				hm.put("price",StringUtils.formatNumber(price, this, configuration.GetCurrencyCode()));

				partialList.add(hm);
				adapter2.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
				StringUtils.appendErrorToFile(e);
		}
	}

	public void InIt()
	{
		try {

			// `_order` is the loaded order object itself, not a copy, so moves also change
			// `order`.
			_order = order;
			try {
				_orderAggregate = OrderUtils.Aggregate(_order, false);
				
				// The partial order starts empty and copies table, customer, party and booking
				// name from the loaded order, with the user from the intent. OK replaces its party
				// before creating it.
				_partialOrder = new Order();
				_partialOrder.table = order.table;
				_partialOrder.user = userName;
				_partialOrder.customer = order.customer;
				_partialOrder.party = order.party;
				_partialOrder.bookingName=order.bookingName;
				_partialOrder.positions = new ArrayList<OrderPosition>();
				_partialOrderAggregate = OrderUtils.Aggregate(_partialOrder, false);
			} catch (Exception e) {
				// Failures are only logged, which leaves the later fields unset, so the list
				// listeners then fail inside their own catches.
				e.printStackTrace();
				if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
					StringUtils.appendErrorToFile(e);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
				StringUtils.appendErrorToFile(e);
		}
	}

	/**
	 * Clones each position into a new list. A position whose `Clone` throws is left out, so the
	 * result can be shorter than the input.
	 */
	List<OrderPosition> CloneOrderPositions(List<OrderPosition> orginalList)
	{
		List<OrderPosition> list = new ArrayList<OrderPosition>();
		for (OrderPosition position : orginalList)
		{
			try {
				list.add((OrderPosition) position.Clone());
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
					StringUtils.appendErrorToFile(e);
			}
		}
		return list;
	}

	/**
	 * Returns the highest party among the loaded orders, or 0 when none were loaded. Parties 2, 5
	 * and 1 give 5.
	 */
	public int GetMaxParty()
	{
		int max = 0;
		if(orderList==null || orderList.size()==0)
			return max;
		for (Order order : orderList)
		{
			if (order.party > max)
				max = order.party;
		}
		return max;
	}

	/**
	 * Works on the aggregate passed in. Only positions of the given connected group are
	 * considered.
	 */
	private void DecrementConnectedPositions(Order orderAggregate,
			List<HashMap<String, String>> list, boolean moveAllUnits,
			long connected,View view, int listPostion) {
		
		try {
			int size=orderAggregate.positions.size();
			// the last connected position is decremented, or its row removed when only one unit is left
			for (int i=size-1;i>=0;i--)
			{
				OrderPosition pos = orderAggregate.positions.get(i);
				if (pos.connected == connected)
				{
					if (pos.count > 1)
					{
						// This changes the aggregate's position in place. Example: 3 units at 1.50
						// become 2, and the row's price shows 3.00.
						pos.count -= 1;

						double price = pos.count*(pos.price);
						TextView priceX=(TextView)view.findViewById(R.id.price); 
						priceX.setText(StringUtils
								.formatNumber(price,
										this, configuration.GetCurrencyCode()));

						
						String countX=String.valueOf(pos.count)+"x";
						if(pos.itemAdd==5)
						{
							countX="+"+countX;
						}
						else if(pos.itemAdd==6) //if minus item
						{
							countX="-"+countX;
						}
						TextView count=(TextView)view.findViewById(R.id.count); 
						String Xtext = String.valueOf(countX)+"x";
						count.setText(Xtext);
						return;
					}
					else
					{
						// The row is taken out at the tapped index in the list passed in, whatever
						// position of the group matched.
						list.remove(listPostion);
						return;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
				StringUtils.appendErrorToFile(e);
		}
	}

	/**
	 * Returns the first loaded order whose party equals the argument, or null if none does.
	 * `orderList` must be non-null, or the iterator call throws.
	 */
	public Order GetOrderByParty(int party)
	{
		for (Iterator<Order> iterator = orderList.iterator(); iterator.hasNext();) {
			Order order = iterator.next();
			if (party == order.party)
			{
				return order;
			}
		}
		return null;
	}
}
