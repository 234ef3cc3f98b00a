/*
 * Shows one party's order for a table and lets the user split it into a second, partial order.
 * Tapping a row in the main list moves that position into the partial list, and tapping a partial
 * row moves it back. onCreate loads the table's orders, picks the one for the party extra, and
 * InIt makes it the working _order beside an empty _partialOrder. After every move both orders are
 * re-aggregated, both row lists are rebuilt by BuildListItemsForOrder2 and BuildListItemsForOrder,
 * and both totals are refreshed. OK stores both orders through SystemService and opens
 * BillPropertiesActivity; Cancel returns to OrderPage.
 */
package at.talbeno.iqdroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import at.talbeno.facades.BillFacade;
import at.talbeno.facades.OrderFacade;
import at.talbeno.facades.TrialVersionFacade;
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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillActivity extends Activity {

	/**
	 * adapter binds orderList to orderListView and is created once in onCreate. adapter2 binds
	 * partialList to partialOrderListView and stays null until BuildListItemsForOrder first runs.
	 */
	SimpleAdapter adapter;
	SimpleAdapter adapter2;
	TextView total;
	Button ok, cancelOrderTotal, immidiateBill, cancel, billDetails;
	/**
	 * _order is the working order that positions leave, and _partialOrder collects what was moved.
	 * The two *Aggregate fields are merged copies of these, rebuilt after each move and used to
	 * render rows and find connected groups. _aggregateOrder is only used for the first rendering.
	 */
	private Order _initialOrder, _aggregateOrder, _orderAggregate, _partialOrderAggregate,_order;
	String country, langCode, currencyCode, tableStatus, tableNameStr, hostName;
	private OrderFacade _orderFacade;
	private BillFacade _billFacade;
	Configuration configuration;
	ListView orderListView,partialOrderListView;
	List<Order> currentOrderList;
	String tableId;
	int party;
	int tableLayoutPosition;
	Order order;
	/**
	 * Guards that stop a double tap on OK or Cancel from finishing the activity and starting the
	 * next one twice.
	 */
	Boolean okClicked=false, cancelClicked=false;
	SharedPreferences sharedpreferences;
	String userName;
	ErrorObj errorObj;
	/**
	 * "1" makes orders come from TrialVersionFacade instead of the server and lets OK skip the
	 * reachability check.
	 */
	String trialVersion="0";
	private SystemService systemService;
	/**
	 * Each row map holds "count", "items" and "price" for display, plus "itemId", "connectedCount"
	 * and, for itemAdd 5 or 6 positions, "connected". The tap handlers use these extra keys to
	 * find the matching order position.
	 */
	List<HashMap<String, String>> orderList = new CopyOnWriteArrayList<HashMap<String, String>>();
	List<HashMap<String, String>> partialList = new ArrayList<HashMap<String, String>>();
	private Order _partialOrder;

	/**
	 * Empty on purpose, so the back key does nothing; the screen is left only through OK or
	 * Cancel.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases drawable callbacks and child views of the popup_items tree when the activity
		// goes away.
		unbindDrawables(findViewById(R.id.popup_items));
	}

	/**
	 * Recursively clears background drawable callbacks and then removes all children of each
	 * ViewGroup. Any exception, such as a null view, is swallowed, so teardown never fails.
	 */
	private void unbindDrawables(View view) {

		try {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				// Children are unbound before removeAllViews so that every descendant is still
				// reachable while its callback is cleared.
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				((ViewGroup) view).removeAllViews();
			}
		} catch (Exception e) {
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before setContentView, which Android enforces, so the
		// title bar is removed before the layout is inflated.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.bill_activity);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		systemService = SystemService.getInstance(this);
		billDetails = (Button) findViewById(R.id.bill_details);
		ok = (Button) findViewById(R.id.ok);
		cancelOrderTotal = (Button) findViewById(R.id.cancel_total);
		total = (TextView) findViewById(R.id.total);
		orderListView = (ListView) findViewById(R.id.listviewItem);
		partialOrderListView=(ListView) findViewById(R.id.cancelListview);
		immidiateBill = (Button) findViewById(R.id.immidiate_bill);
		cancel = (Button) findViewById(R.id.cancel);
		String sharedPref = "sharedPref";
		sharedpreferences = getSharedPreferences(sharedPref, Context.MODE_PRIVATE);
		// Falls back to "" when never stored, which selects the server path below.
		trialVersion = sharedpreferences.getString("trialVersion","");

		try{
			configuration = new Configuration(this);
			configuration.initializeConfig(this);
			configuration.SetCurrencyCode(systemService.getCurrencyCode());
			// Only the INR currency swaps the immediate-bill button to a different drawable; all
			// other currencies keep the layout default.
			if(configuration.GetCurrencyCode().equals("INR")) {
				immidiateBill.setBackgroundDrawable(getResources().getDrawable(R.drawable.order_rupee));
			}
			Intent intent = getIntent();
			// All launch data comes from the extras bundle. If the activity is started without
			// extras, the outer catch at 167 ends the setup and order stays unset.
			tableStatus = intent.getExtras().getString("tableStatus");
			userName = intent.getExtras().getString("user");
			tableNameStr = intent.getExtras().getString("tableName");
			tableId = intent.getExtras().getString("tableId");
			party=intent.getExtras().getInt("party");
			hostName=intent.getExtras().getString("hostName");
			langCode=intent.getExtras().getString("langCode");
			tableLayoutPosition=intent.getExtras().getInt("tableLayout");
			try {
				if(!trialVersion.equals("1")) {
					errorObj = OrderFacade.GetTableOrders(Long.parseLong(String.valueOf(tableId)));
					// The JSON is parsed only when the call reports success and valid JSON.
					// Otherwise the description is shown and currentOrderList stays null.
					if (errorObj.status.equalsIgnoreCase("success") && errorObj.validJson) {
						currentOrderList = MapperFactory.mapper.readValue(errorObj.resultString, new TypeReference<List<Order>>() {
						});
					} else
						DeviceDetails.showAlert(BillActivity.this, errorObj.description);
				}else {
					TrialVersionFacade tvf=new TrialVersionFacade(BillActivity.this);
					// tableId must be numeric on both paths; a NumberFormatException here or at
					// 133 is logged by the catch below.
					currentOrderList= tvf.getOrder(Integer.parseInt(tableId));
				}
			} catch (JsonParseException e) {
				e.printStackTrace();
				if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
					StringUtils.appendErrorToFile(e);
				}
			} catch (JsonMappingException e) {
				e.printStackTrace();
				if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
					StringUtils.appendErrorToFile(e);
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
				if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
					StringUtils.appendErrorToFile(e);
				}
			} catch (IOException e) {
				e.printStackTrace();
				if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
					StringUtils.appendErrorToFile(e);
				}
			}
			// If no order has this party, or the list was never loaded, order stays null and the
			// rendering block below fails into its catch.
			order = GetOrderByParty(party);
			// Both buttons stay disabled for the whole life of this screen; nothing here enables
			// them again.
			immidiateBill.setEnabled(false);
			billDetails.setEnabled(false);
		}catch(Exception e){
			e.printStackTrace();
			if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
				StringUtils.appendErrorToFile(e);
			}
		}
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					if (!cancelClicked) {
						cancelClicked = true;
						// The activity is finished before OrderPage is started. CLEAR_TOP drops
						// any activities stacked above an existing OrderPage.
						BillActivity.this.finish();
						Intent myIntent = new Intent(BillActivity.this,OrderPage.class);
						myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						String currentUser = ((IQDroidApplication) getApplicationContext()).getCurrentUser();
						myIntent.putExtra("user",currentUser);
						myIntent.putExtra("hostName",hostName);
						myIntent.putExtra("totalParty",party);
						myIntent.putExtra("tableLayout",tableLayoutPosition);
						// Reads the table id from the loaded order, not from the tableId extra, so
						// a null order makes Cancel fail into the catch and do nothing.
						myIntent.putExtra("tableId",String.valueOf(order.table.id));
						myIntent.putExtra("tableStatus",tableStatus);
						myIntent.putExtra("langCode",langCode);
						BillActivity.this.startActivity(myIntent);
					}
				}catch(Exception e){
					e.printStackTrace();
					if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
						StringUtils.appendErrorToFile(e);
					}
				}
			}});

		try{
			// The total is shown for the raw order, before any aggregation, formatted in the
			// configured currency.
			total.setText(StringUtils.formatNumber(order.GetTotal(), this, configuration.GetCurrencyCode()));
			try {
				// A failed aggregation leaves _aggregateOrder null, and the loop below then throws
				// into the outer catch, leaving the list empty.
				_aggregateOrder = OrderUtils.Aggregate(order, false);
			}catch(Exception e){
				e.printStackTrace();
				if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
					StringUtils.appendErrorToFile(e);
				}
			}
			for(OrderPosition pos: _aggregateOrder.positions) {
				String countS = String.valueOf((int) pos.count) + "x";
				String disName = pos.item.name;
				HashMap<String, String> hm = new HashMap<String, String>();
				Double price = pos.price;
				// The row price is the line total. For example, price 2.5 with count 3 shows 7.5,
				// and the count column shows "3x".
				if (pos.count > 1) {
					price = pos.price * pos.count;
				}
				// itemAdd 5 positions get a "+" before the count and itemAdd 6 positions get a
				// "-", for example "+2x".
				if (pos.itemAdd == 5) {
					countS = "+" + countS;
				}else if (pos.itemAdd == 6) {
					countS = "-" + countS;
				}
				String type = configuration.GetType(pos.itemSize);
				// A "*" before the name marks a position that has addition text, special
				// configuration text or fax data. itemSize 7 gets no type prefix; for example,
				// type "g" and name "Cheese" become "g *Cheese", or "*Cheese" for itemSize 7.
				if ((pos.itemAdditionText != null && !"".equals(pos.itemAdditionText)) || (pos.specialConfigurationText != null && !"".equals(pos.specialConfigurationText)) || (pos.faxData != null && !"".equals(pos.faxData))) {
					if(pos.itemSize!=7)
						disName = type + " "+"*" + disName;
					else
						disName = "*" + disName;
				} else {
					if(pos.itemSize!=7)
						disName = type + " " + disName;
				}
				hm.put("count", countS);
				hm.put("items", disName);
				// The connected group number is kept so a tapped row can be matched back to a
				// position in the same group.
				hm.put("connectedCount",String.valueOf(pos.connected));
				hm.put("itemId", String.valueOf(pos.item.id));
				if(pos.itemAdd==6 || pos.itemAdd==5)
					hm.put("connected","connected");
				hm.put("price", StringUtils.formatNumber(price, this, configuration.GetCurrencyCode()));
				orderList.add(hm);
			}
			String[] from = { "count","items","price"};
			adapter = new SimpleAdapter(getBaseContext(), orderList, R.layout.separate_pary_listview, from,
					new int[] { R.id.count,R.id.items,R.id.price }){
				@Override
				public View getView(int position, View convertView, ViewGroup parent)
				{
					View row = super.getView(position, convertView, parent);
					TextView view = ((TextView) row.findViewById(R.id.items));

					return row;
				}
				// Rows carrying "connected" (itemAdd 5 or 6) are not tappable. They move only when
				// the base row of their connected group is tapped.
				public boolean isEnabled(int position) {
					return !((orderList.get(position) != null && orderList.get(position).get("connected") != null) && orderList
							.get(position).get("connected").equalsIgnoreCase("connected"));

				}

			};
			orderListView.setAdapter(adapter);
			// InIt has to run after order is set, because it copies order into _order and builds
			// the empty _partialOrder from it.
			InIt();
		}catch(Exception e){
			e.printStackTrace();
			if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
				StringUtils.appendErrorToFile(e);
			}
		}
		orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					List<OrderPosition> orderPosList = null;
					boolean itemWithExtras = false;
					// _order is replaced by its aggregate so that identical positions are merged
					// before matching against the tapped row, which was built from an aggregate as
					// well.
					_order = OrderUtils.Aggregate(_order, false);
					int length = _order.positions.size();
					for(int i = 0; i < length; i++){
						OrderPosition pos = _order.positions.get(i);
						String type = configuration.GetType(pos.itemSize);
						String itemName = orderList.get(position).get("itemId");
						String itemNameInList = ((TextView) view.findViewById(R.id.items)).getText().toString();
						// connCount1 is 1 when the tapped row is an itemAdd 5/6 row, and conCount2
						// is 1 for such a position. The match below requires both to agree.
						long connCount1 = orderList.get(position).containsKey("connected") ? 1 : 0;
						long conCount2 = pos.itemAdd == 6 || pos.itemAdd == 5 ? 1 : 0;
						long connectedCount = Long.parseLong(orderList.get(position).get("connectedCount"));

						// Strips the size type and "*" from the displayed name so it compares with
						// the plain item name. For example, "g *Cheese" becomes " Cheese" and is
						// trimmed at the comparison.
						if (itemNameInList.toLowerCase().startsWith(type.toLowerCase()))
							itemNameInList = itemNameInList.replaceFirst(type, "");
						itemNameInList = itemNameInList.replace("*", "");
						boolean decCount = false;
						// Items whose type is "g" and whose count is above one move with their
						// full count instead of one unit.
						if (pos.count > 1 && type.trim().equals("g"))
							decCount = true;
						// A position matches only if item id, name, extra/non-extra status and its
						// connected group all agree with the tapped row.
						if (!(itemName.trim().equalsIgnoreCase(String.valueOf(pos.item.id)) && itemNameInList.trim().equalsIgnoreCase(pos.item.name.trim()) && connCount1 == conCount2 && pos.connected == connectedCount))
							continue;
						OrderPosition pos1 = pos;
						// A base position (itemAdd 0) of a connected group takes its whole group
						// along. The group is cloned from _orderAggregate so that changing counts
						// below does not alter the aggregate.
						if (pos1.connected > 0 && pos1.itemAdd == 0) {
							itemWithExtras = true;
							orderPosList = CloneOrderPositions(_orderAggregate.GetPositionWithExtras(pos1.connected));

						}
						// Single-unit rows are dropped at once. The list is cleared and rebuilt
						// from the new aggregate further down anyway.
						if (pos1.count == 1) {
							if (pos1.connected == 0 || (pos1.connected > 0 && (pos1.itemAdd == 5 || pos1.itemAdd == 6))) {
								orderList.remove(position);
								adapter.notifyDataSetChanged();
							}
						}
						// items measured in "g" move all their units at once
						if(decCount)  {
							orderList.remove(position);
							adapter.notifyDataSetChanged();
						}
						OrderPosition newPos = null;
						if (!itemWithExtras) {
							try {
								newPos = (OrderPosition) pos1.Clone();
							} catch (CloneNotSupportedException e1) {
								e1.printStackTrace();
								if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
									StringUtils.appendErrorToFile(e1);
								}
							}
							// Only one unit moves unless decCount is set, in which case the clone
							// keeps the full count. DecrementCount receives the same flag to take
							// that amount from _order.
							if (!decCount)
								newPos.count = 1;
							// The moved copy has its id cleared, so it is not tied to the stored
							// id of the original position.
							newPos.id = null;
							_order.DecrementCount(newPos, decCount);
							_partialOrder.positions.add(newPos);
						} else {
							OrderPosition newPosL = orderPosList.get(0);
							for (OrderPosition posWithExtra : orderPosList) {
								// Within a group, only positions other than itemAdd 5/6 are
								// reduced to one unit; itemAdd 5/6 positions move with their own
								// count.
								if (posWithExtra.itemAdd != 5 && posWithExtra.itemAdd != 6) {
									if (!decCount)
										posWithExtra.count = 1;
								}
								_order.DecrementCount(posWithExtra, decCount);
								posWithExtra.id = null;
								_partialOrder.positions.add(posWithExtra);
							}
						}

						try {
							// Both orders are re-aggregated and the main list is rebuilt from
							// scratch, so the row indexes match the merged positions again.
							_orderAggregate = OrderUtils.Aggregate(_order, false);
							orderList.clear();
							adapter.notifyDataSetChanged();
							BuildListItemsForOrder2(_orderAggregate);
							_partialOrderAggregate = OrderUtils.Aggregate(_partialOrder, false);
						} catch (Exception e) {
							e.printStackTrace();
							if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
								StringUtils.appendErrorToFile(e);
							}
						}
						// On the first move partialList is empty and adapter2 is still null, so
						// this guard avoids calling it. Because the list is then empty,
						// BuildListItemsForOrder creates a new adapter2 on each rebuild.
						if (partialList.size() > 0) {
							partialList.clear();
							adapter2.notifyDataSetChanged();
						}

						BuildListItemsForOrder(_partialOrderAggregate);

						// Both totals are taken from the unaggregated orders after the move.
						total.setText(StringUtils.formatNumber(_order.GetTotal(), BillActivity.this, configuration.GetCurrencyCode()));
						cancelOrderTotal.setText(StringUtils.formatNumber(_partialOrder.GetTotal(), BillActivity.this, configuration.GetCurrencyCode()));
						// Only the first matching position is moved per tap.
						return;
					}
				}catch(Exception e){
					e.printStackTrace();
					if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
						StringUtils.appendErrorToFile(e);
					}
				}
				}
		});
		partialOrderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					List<OrderPosition> orderPosList = null;
					boolean itemWithExtras = false;
					// Mirrors the main-list handler in the other direction: the partial order is
					// merged, the tapped row is matched by item id, name, itemAdd 5/6 status and
					// connected group, and the match is moved back into _order.
					_partialOrder = OrderUtils.Aggregate(_partialOrder, false);
					for (OrderPosition pos : _partialOrder.positions) {
						String type=configuration.GetType(pos.itemSize);
						String itemNameCanc = partialList.get(position).get("itemId") ;
						long connCount2 = partialList.get(position).containsKey("connected")?1:0;
						long conCount3= pos.itemAdd==6||pos.itemAdd==5?1:0;
						String itemNameConGetList=((TextView) view.findViewById(R.id.items)).getText().toString();
						// The tapped row's connected group number, compared with each position's
						// group below.
						long connectedCount2=Long.parseLong(partialList.get(position).get("connectedCount"));
						if(itemNameConGetList.toLowerCase().startsWith(type.toLowerCase()))
							itemNameConGetList =itemNameConGetList.replaceFirst(type,"");
						boolean decCount=false;
						if (pos.count > 1&&type.trim().equals("g"))
							decCount=true;
						itemNameConGetList = itemNameConGetList.replace("*", "");
						if (itemNameCanc.trim().equalsIgnoreCase(String.valueOf(pos.item.id)) &&
								itemNameConGetList.trim().equalsIgnoreCase(pos.item.name.trim())&&connCount2==conCount3&&pos.connected==connectedCount2) {
							OrderPosition pos1 = pos;
							// Tapping a base position (itemAdd 0) of a connected group moves its
							// whole group, cloned from _partialOrderAggregate.
							if (pos1.connected > 0 && pos1.itemAdd==0) {
								itemWithExtras = true;
								orderPosList=CloneOrderPositions(_partialOrderAggregate.GetPositionWithExtras(pos1.connected));

							}
							// The tapped row is adjusted in place first: single rows are removed,
							// and rows in a group go through DecrementConnectedPositions. The list
							// is rebuilt from the new aggregate at 457–459.
							if (pos1.count == 1) {
								if(pos1.connected == 0||pos1.connected>0&&(pos1.itemAdd==5||pos1.itemAdd==6)){
									partialList.remove(position);
									adapter2.notifyDataSetChanged();
								}
								else {
									DecrementConnectedPositions(_partialOrderAggregate,partialList,false,pos1.connected,view,position);
									adapter2.notifyDataSetChanged();
								}

							}
							else {
								// For an unconnected position with several units, a "g" type row
								// is removed whole. Other rows have their count and line price
								// text rewritten on the tapped view.
								if(pos1.connected == 0){
									if (decCount){
										partialList.remove(position);
										adapter2.notifyDataSetChanged();
									}
										else {
										TextView count = (TextView) view.findViewById(R.id.count);
										count.setText(String.valueOf((int) pos1.count) + "x");
										double calculatePrice = (pos1.price * (pos1.count));
										TextView priceText = (TextView) view.findViewById(R.id.price);
										priceText.setText(StringUtils.formatNumber(calculatePrice, BillActivity.this, configuration.GetCurrencyCode()));
								    	}
									}
								else{
									DecrementConnectedPositions(_partialOrderAggregate,partialList,false,pos1.connected,view,position);
									adapter2.notifyDataSetChanged();
								}
							}
							// Unlike the main-list handler, the moved copy keeps its id when it
							// returns to _order.
							OrderPosition newPosition=null;
							if(!itemWithExtras){
								try {
									newPosition=(OrderPosition)pos1.Clone();
								} catch (CloneNotSupportedException e2) {
									e2.printStackTrace();
									if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
										StringUtils.appendErrorToFile(e2);
									}
								}
								if(!decCount)
									newPosition.count=1;
								_partialOrder.DecrementCount(newPosition,decCount);
								// The returned position is appended to _order unmerged; the next
								// aggregation merges it with its remaining units.
								_order.positions.add(newPosition);
							}
							else{
								OrderPosition newPosL=orderPosList.get(0);
								for(OrderPosition posWithExtra : orderPosList){
									if(posWithExtra.itemAdd !=5&&posWithExtra.itemAdd !=6) {
										if (!decCount)
											posWithExtra.count = 1;
									}
									_partialOrder.DecrementCount(posWithExtra,decCount);
									_order.positions.add(posWithExtra);
								}
							}
							try {
								// Both aggregates are rebuilt before partialList is cleared, so
								// BuildListItemsForOrder re-creates adapter2 over the new rows.
								_orderAggregate = OrderUtils.Aggregate(_order, false);
								_partialOrderAggregate = OrderUtils.Aggregate(_partialOrder, false);
								partialList.clear();
								adapter2.notifyDataSetChanged();
								BuildListItemsForOrder(_partialOrderAggregate);
							}catch(Exception e){
								e.printStackTrace();
								if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
									StringUtils.appendErrorToFile(e);
								}
							}
							// This rebuild sits outside the try above, so it still runs, using the
							// previous _orderAggregate, if aggregation failed.
							orderList.clear();
							adapter.notifyDataSetChanged();
							BuildListItemsForOrder2(_orderAggregate);
							total.setText(StringUtils.formatNumber(_order.GetTotal(), BillActivity.this, configuration.GetCurrencyCode()));
							cancelOrderTotal.setText(StringUtils.formatNumber(_partialOrder.GetTotal(), BillActivity.this, configuration.GetCurrencyCode()));
							// Stops after the first matching position, so each tap moves back at
							// most one position or group.
							return;
						}
					}
				}catch(Exception e){
					e.printStackTrace();
					if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
						StringUtils.appendErrorToFile(e);
					}
				}
			}
		});

		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					if (!okClicked) {
						okClicked = true;
						// Continues only in trial mode or when the stored serverReachability flag
						// is true; a missing flag counts as unreachable.
						if (trialVersion.equals("1")||sharedpreferences.getBoolean("serverReachability", false)) {
							if (partialList.size() > 0)
								systemService.saveTempCurrentOrder(_partialOrder, true);
							systemService.saveTempCurrentOrder(_order, false);
							// Finishes before starting BillPropertiesActivity. Party, table name
							// and table id are passed from the loaded order, not from the launch
							// extras.
							BillActivity.this.finish();
							Intent myIntent = new Intent(BillActivity.this,BillPropertiesActivity.class);
							String currentUser = ((IQDroidApplication) getApplicationContext()).getCurrentUser();
							myIntent.putExtra("user",currentUser);
							myIntent.putExtra("tableStatus",tableStatus);
							myIntent.putExtra("party",order.party);
							myIntent.putExtra("tableName",order.table.name);
							myIntent.putExtra("tableId",String.valueOf(order.table.id));
							myIntent.putExtra("hostName",hostName);
							myIntent.putExtra("langCode",langCode);
							myIntent.putExtra("tableLayout",tableLayoutPosition);
							BillActivity.this.startActivity(myIntent);
						}
						else {
							// Resets the guard so the user can tap OK again once the server is
							// reachable.
							okClicked = false;
							if (!trialVersion.equals("1"))
								DeviceDetails.showAlert(BillActivity.this, "Server not Reachable");
						}
					}
				}catch(Exception e){
					e.printStackTrace();
					if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
						StringUtils.appendErrorToFile(e);
					}
				}

			} });
	}

	/**
	 * Appends one orderList row per position of the given aggregate, using the same count, price
	 * and name formatting as onCreate. It does not clear the list, so callers clear orderList
	 * first. adapter must already exist; otherwise the first notify throws into the catch and
	 * stops the loop.
	 */
	public void BuildListItemsForOrder2(Order order) {
		try {
			for (OrderPosition dummyPos : order.positions) {
				String countS = String.valueOf((int) dummyPos.count) + "x";
				String disName = dummyPos.item.name;
				Double price = dummyPos.price;
				if (dummyPos.count > 1) {
					price = dummyPos.price * dummyPos.count;
				}
				HashMap<String, String> hm = new HashMap<String, String>();
				if (dummyPos.itemAdd == 5) {
					countS = "+" + countS;
				} else if (dummyPos.itemAdd == 6) {
					countS = "-" + countS;
				}
				String type = configuration.GetType(dummyPos.itemSize);
				if ((dummyPos.itemAdditionText != null && !"".equals(dummyPos.itemAdditionText)) || (dummyPos.specialConfigurationText != null && !"".equals(dummyPos.specialConfigurationText)) || (dummyPos.faxData != null && !"".equals(dummyPos.faxData))) {
					if(dummyPos.itemSize!=7)
						disName = type + " "+"*" + disName;
					else
						disName = "*" + disName;
				} else {
					if(dummyPos.itemSize!=7)
						disName = type + " " + disName;
				}
				hm.put("count", countS);
				hm.put("items", disName);
				hm.put("itemId", String.valueOf(dummyPos.item.id));
				hm.put("connectedCount",String.valueOf(dummyPos.connected));
				if(dummyPos.itemAdd==6 || dummyPos.itemAdd==5)
					hm.put("connected","connected");
				hm.put("price",StringUtils.formatNumber(price,this,configuration.GetCurrencyCode()));
				orderList.add(hm);
				// The adapter is notified after each added row.
				adapter.notifyDataSetChanged();
			}
		}catch(Exception e){
			e.printStackTrace();
			if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
				StringUtils.appendErrorToFile(e);
			}

		}

	}

	/**
	 * Appends one partialList row per position of the given aggregate. When partialList is empty,
	 * it first creates adapter2 and attaches it to partialOrderListView, so callers clear the list
	 * before calling it. An empty order still creates the adapter but adds no rows.
	 */
	public void BuildListItemsForOrder(Order order) {
		try {
			if (partialList.size() == 0) {
				String[] from = {"count", "items", "price"};
				adapter2 = new SimpleAdapter(getBaseContext(), partialList,
						R.layout.separate_pary_listview, from,
						new int[]{R.id.count, R.id.items, R.id.price}) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View row = super.getView(position, convertView, parent);
						TextView view = ((TextView) row.findViewById(R.id.items));

						return row;
					}

					// Rows carrying "connected" are not tappable here either, so itemAdd 5/6
					// positions return only with their group's base row.
					public boolean isEnabled(int position) {
						return !((partialList.get(position) != null && partialList.get(position).get("connected") != null) && partialList
								.get(position).get("connected").equalsIgnoreCase("connected"));

					}

				};
				partialOrderListView.setAdapter(adapter2);
			}

			for (OrderPosition dummyPos : order.positions) {
				Double price = dummyPos.price;
				if (dummyPos.count > 1) {
					price = dummyPos.price * dummyPos.count;
				}
				String disName = dummyPos.item.name;
				String countS = String.valueOf((int) dummyPos.count)
						+ "x";
				HashMap<String, String> hm = new HashMap<String, String>();
				if (dummyPos.itemAdd == 5) {
					countS = "+" + countS;
				} else if (dummyPos.itemAdd == 6) {
					countS = "-" + countS;
				}
				String type = configuration.GetType(dummyPos.itemSize);
				// Same marking rule as the main list: "*" for any non-empty addition, special
				// configuration or fax text, and no type prefix for itemSize 7.
				if (dummyPos.itemAdditionText != null && !"".equals(dummyPos.itemAdditionText) || dummyPos.specialConfigurationText != null && !"".equals(dummyPos.specialConfigurationText) || dummyPos.faxData != null && !"".equals(dummyPos.faxData)) {
					if(dummyPos.itemSize!=7)
						disName = type + " "+"*" + disName;
					else
						disName = "*" + disName;
				} else {
					if(dummyPos.itemSize!=7)
						disName = type + " " + disName;
				}
				hm.put("connectedCount",String.valueOf(dummyPos.connected));
				hm.put("count", countS);
				hm.put("items", disName);
				hm.put("itemId", String.valueOf(dummyPos.item.id));
				if(dummyPos.itemAdd==6 || dummyPos.itemAdd==5)
					hm.put("connected","connected");
				hm.put("price",StringUtils.formatNumber(price, this, configuration.GetCurrencyCode()));
				partialList.add(hm);
				adapter2.notifyDataSetChanged();
			}
		}catch(Exception e){
			e.printStackTrace();
			if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
				StringUtils.appendErrorToFile(e);
			}
		}
	}

	/**
	 * Sets up the split state. _order starts as the loaded order itself (the same object, not a
	 * copy), and _partialOrder starts empty with the order's table, customer, party and booking
	 * name and the current user.
	 */
	public void InIt()
	{
		try {
			_initialOrder = order;
			_order = order;
			try {
				_orderAggregate = OrderUtils.Aggregate(_order, false);
				_partialOrder = new Order();
				_partialOrder.table = order.table;
				_partialOrder.user = userName;
				_partialOrder.customer = order.customer;
				_partialOrder.party = order.party;
				_partialOrder.bookingName = order.bookingName;
				// An empty, non-null positions list lets the tap handlers add to _partialOrder and
				// aggregate it before anything has moved.
				_partialOrder.positions = new ArrayList<OrderPosition>();
				_partialOrderAggregate = OrderUtils.Aggregate(_partialOrder, false);
			}catch(Exception e){
				e.printStackTrace();
				if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
					StringUtils.appendErrorToFile(e);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
				StringUtils.appendErrorToFile(e);
			}
		}
	}

	/**
	 * Returns clones of the given positions in the same order. A position whose clone fails is
	 * logged and left out, so the result can be shorter than the input.
	 */
	List<OrderPosition> CloneOrderPositions(List<OrderPosition> orderPositions){
		List<OrderPosition> orderPositionsClone= new ArrayList<OrderPosition>();
		OrderPosition clonePosition=null;
		for(OrderPosition pos:orderPositions){
			try {
				clonePosition = (OrderPosition)pos.Clone();
				orderPositionsClone.add(clonePosition);
			}catch(CloneNotSupportedException e3){
				e3.printStackTrace();
				if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
					StringUtils.appendErrorToFile(e3);
				}
			}
		}
		return orderPositionsClone;
	}

	/**
	 * Walks the given aggregate's positions from the end and acts only on the last position of the
	 * given connected group.
	 * Above one unit it lowers the count by one and updates the tapped row. Otherwise it removes
	 * the row from list.
	 */
	private void DecrementConnectedPositions(Order _orderAggregate, List<HashMap<String, String>> list, boolean isAll,long connected, View view, int position) {
		try{
		int length = _orderAggregate.positions.size();
		// Walks backwards, so the last position of the group in the aggregate is the one adjusted.
		// The method returns after the first match.
		for(int i=length-1;i>=0;i--) {
			OrderPosition p = _orderAggregate.positions.get(i);
			if (p.connected == connected) {
				if (p.count > 1){
					p.count = p.count - 1;
					// The new line price is the reduced count times the unit price. For example,
					// count 3 at 4.0 becomes count 2 and shows 8.0.
					double price = p.count * p.price;
					TextView priceText = (TextView) view.findViewById(R.id.price);
					priceText.setText(StringUtils.formatNumber(price,this,configuration.GetCurrencyCode()));
					String countS = String.valueOf(p.count)+ "x";
					if (p.itemAdd == 5) {
						countS = "+" + countS;
					}else if (p.itemAdd == 6) {
						countS = "-" + countS;
					}
					TextView count = (TextView)view.findViewById(R.id.count);
					count.setText(String.valueOf(countS)+ "x");
					return;
				}
				else {
					// Removes the row without notifying; the caller calls
					// adapter2.notifyDataSetChanged right after.
					list.remove(position);
					return;
				}
			}
		}
		}catch(Exception e){
			e.printStackTrace();
			if (systemService.getDebugProperty().trim().equalsIgnoreCase("on")) {
				StringUtils.appendErrorToFile(e);
			}
		}
	}

    /**
     * Returns the first loaded order whose party equals pty, or null if none matches. If
     * currentOrderList was never loaded, the loop throws a NullPointerException to the caller.
     */
    public Order GetOrderByParty(int pty) {
        for(Order order: currentOrderList) {
            if(pty == order.party)
                return order;
        }
        return null;
    }

	/**
	 * Each time the screen returns to the foreground, DeviceDetails.checkNullUser runs against
	 * this activity.
	 */
	protected void onResume() {
		super.onResume();
		DeviceDetails.checkNullUser(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
