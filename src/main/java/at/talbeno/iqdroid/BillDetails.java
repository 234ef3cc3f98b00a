/*
 * Shows a full-screen popup over the order page that lists the page's current order before
 * billing. Positions ordered earlier appear aggregated and greyed out, while recently ordered ones
 * appear one per row in white and can be tapped to remove them. The constructor first snapshots
 * the page's order and row list, so Cancel can put both back; a tap removes a position, or its
 * whole connected group, from the page's live order and from both row lists, then refreshes the
 * total. OK closes the popup and keeps the edits. Bill either saves and bills an unsaved order at
 * once, or closes the page and opens the bill or bill-properties screen. The page's _currentOrder,
 * aList, adapter and its special, fax, plus and minus buttons are shared state that this class
 * reads and changes directly.
 */
package at.talbeno.iqdroid;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import at.talbeno.dto.BillProperties;
import at.talbeno.dto.Configuration;
import at.talbeno.dto.Customer;
import at.talbeno.dto.Order;
import at.talbeno.dto.OrderPosition;
import at.talbeno.facades.BillFacade;
import at.talbeno.facades.OrderFacade;
import at.talbeno.services.SystemService;
import at.talbeno.util.Constants;
import at.talbeno.util.DeviceDetails;
import at.talbeno.util.MapperFactory;
import at.talbeno.util.OrderUtils;
import at.talbeno.util.StringUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * All work happens in the constructor and in the listeners it installs, so an instance lives as
 * long as its popup's views hold those listeners.
 */
public class BillDetails
{
	/**
	 * Rows shown in the popup; each map holds quantity, item, price, an optional addition and
	 * orderedFlag, and recent rows also hold itemId and connected, which a tap uses to find the
	 * matching order position.
	 */
	List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
	/**
	 * The order page whose order, row list, adapter and buttons this popup reads and changes.
	 */
	OrderPage _context;
	/**
	 * Makes the OK handler dismiss the popup only on its first click.
	 */
	private boolean okClicked;
	private boolean billClicked;
	/**
	 * Set when at least one recently ordered position is listed, so the list can scroll to its
	 * last row.
	 */
	private boolean recentlyOrder;
	private boolean _modified;
	ListView listView;
	Button ok;
	Button bill;
	Button cancel;
	private SystemService systemService;
	TextView total;
	/**
	 * Order handed to the constructor; its total fills the first total text, and its id decides
	 * which billing path Bill takes.
	 */
	private Order _order;
	private Order _aggregateOrder;
	String party;
	String hostName;
	String langCode;
	private final String TEMPLATE_NAME_COMMITTED = "Committed";
	/**
	 * Snapshot of the page's order taken before any row is removed; Cancel makes it the page's
	 * current order again.
	 */
	private final Order cloneOrder;
	Configuration con;
	/**
	 * Holds the page's rows as they were when the popup opened, in a list of its own, so removals
	 * from the page list do not shrink it.
	 */
	List<HashMap<String, String>> cloneList = new ArrayList<HashMap<String, String>>();
	SimpleAdapter adapter;
	ListView cancelListview;
	String tableId;
	PopupWindow pwindo;
	private OrderFacade _orderFacade;
	
	/**
	 * Throws CloneNotSupportedException if the page's order cannot be cloned, before any popup is
	 * built or shown.
	 */
	public BillDetails(final OrderPage context, Order _currentOrder, String _party, String _hostName, String _langCode) throws CloneNotSupportedException
	{
		okClicked=false;
		billClicked=false;
		recentlyOrder=false;
		_context = context;
		_order = null;
		_order = _currentOrder;
		party = _party;
		hostName = _hostName;
		langCode = _langCode;
		systemService = SystemService.getInstance(_context);
		// The clone is taken from the page's field, not from the _currentOrder argument, and
		// before anything is removed, so Cancel restores the state at opening time.
		cloneOrder = (Order) _context._currentOrder.Clone();
		cloneList.addAll(_context.aList);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.bill_details, (ViewGroup) context.findViewById(R.id.popup_items));
		new DeviceDetails(_context);
		// The popup fills the screen and is focusable, so it takes input until it is dismissed.
		pwindo = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);
		ok = (Button) layout.findViewById(R.id.ok);
		bill = (Button) layout.findViewById(R.id.bill);
		total = (TextView) layout.findViewById(R.id.total);
		listView =(ListView)layout.findViewById(R.id.listviewItem);
		cancel = (Button) layout.findViewById(R.id.cancel);
		con=new Configuration(context);
		con.SetCurrencyCode(systemService.getCurrencyCode());
		// With the currency code INR, the Bill button gets a different background drawable; every
		// other code keeps the layout's default.
		if(con.GetCurrencyCode().equals("INR"))
		{
			Drawable rupee = context.getResources().getDrawable(R.drawable.rupee_button);
			bill.setBackgroundDrawable(rupee);
		}
		total.setText(con.GetCurrencyCode()+" "+StringUtils.formatNumber(_order.GetTotal(), context,con.GetCurrencyCode()));
		try
		{
			// Already ordered positions are shown aggregated, the recently ordered ones individually below
			Order _aggregateOrder=OrderUtils.BillAggregate(_context._currentOrder, false);
			for(OrderPosition pos:_aggregateOrder.positions){
					if(pos.recentlyOrdered==false){
						// The count is cast to int for display, so a count of 3.0 shows as "3x";
						// itemAdd 5 turns it into "+3x" and itemAdd 6 into "-3x".
						String quantity=String.valueOf((int) pos.count)+"x";	
						String positionText = pos.item.name;
						HashMap<String, String> hm = new HashMap<String, String>();				
						Double price = pos.price;
						// Price is the line total: a unit price of 2.50 with count 3 shows 7.50,
						// while a count of 1 or less shows the unit price.
						if (pos.count > 1)
							price = pos.price * pos.count;
						if(pos.itemAdd==5){
							quantity="+"+quantity;
						}
						else if(pos.itemAdd==6){
							quantity="-"+quantity;
						}
						
						// Label for the position's size, looked up in the page's configuration.
						String size=this._context.configuration.GetType(pos.itemSize);

						// A position with addition, special configuration or fax text gets a "*"
						// between size label and name, for a label L giving "L*Pizza"; without
						// such text a space is used, "L Pizza". Size 7 gets no label, only the "*"
						// when there is extra text.
						if((pos.itemAdditionText!=null && pos.itemAdditionText!="") || (pos.specialConfigurationText!=null && pos.specialConfigurationText!="")|| (pos.faxData!=null && pos.faxData!="")){
							if (pos.itemSize != 7)
			        		{
								positionText = size + "*" + positionText;
			        		}
			        		else
			        		{
			        			positionText =  "*" + positionText;	
			        		}
						}
			        	else						
			        	{
			        		if (pos.itemSize != 7)
			        		{
			        			positionText =  size + " " + positionText;
			        		}
			        	}
						if(pos.specialConfigurationText!=null && pos.specialConfigurationText!=""){
							hm.put("addition",pos.specialConfigurationText);
							}
						// When both texts are present, the item addition text overwrites the
						// special configuration text because it is stored second under the same
						// key.
						if(pos.itemAdditionText!=null && pos.itemAdditionText!=""){
							hm.put("addition",pos.itemAdditionText);
							}
								hm.put("quantity",quantity);
								hm.put("item",positionText);
								hm.put("price",StringUtils.formatNumber(price,context,con.GetCurrencyCode()));
								// The text "false" here makes the row grey in getView and not
								// clickable in isEnabled.
								hm.put("orderedFlag", (String.valueOf(pos.recentlyOrdered)));
								aList.add(hm);
					}
							String[] from = {"quantity","item","price","addition"};
							int[] to = {R.id.quantity,R.id.item,R.id.price,R.id.addition};
							// The adapter is bound to aList itself, so rows added later, by
							// further iterations or by the second loop, also appear; the adapter
							// assigned last is the one set on the list.
							adapter = new SimpleAdapter(context.getBaseContext(),aList,R.layout.listview_bill_details,from,to){

						      @Override
						      public View getView(int position, View convertView, ViewGroup parent) {
						        View view=super.getView(position, convertView, parent);
						        view.findViewById(R.id.quantity).setTag(position);
						        TextView item = (TextView)view.findViewById(R.id.item);
						        TextView quantity = (TextView)view.findViewById(R.id.quantity);
						        TextView price = (TextView)view.findViewById(R.id.price);
						        TextView addition=(TextView)view.findViewById(R.id.addition);
						        if(aList.get(position)!=null && aList.get(position).get("orderedFlag")!=null && aList.get(position).get("orderedFlag").equalsIgnoreCase("false")){
						        	item.setTextColor(Color.GRAY);
						        	quantity.setTextColor(Color.GRAY);
						        	price.setTextColor(Color.GRAY);
						        	addition.setTextColor(Color.GRAY);
						        }else{
						        	item.setTextColor(Color.WHITE);
						        	quantity.setTextColor(Color.WHITE);
						        	price.setTextColor(Color.WHITE);
						        	addition.setTextColor(Color.WHITE);
						        }
						          return view;
						      }
						      @Override
						        public boolean isEnabled(int position) {
						          if(aList.get(position)!=null && aList.get(position).get("orderedFlag")!=null && aList.get(position).get("orderedFlag").equalsIgnoreCase("true")){
						              return true;
						          }
						          else{
						              return false;
						          }
						        }
							};
		}
			// Second pass over the order passed in, appending recently ordered positions one per
			// row after the aggregated rows, with the same text and price rules as above.
			for (OrderPosition pos : _currentOrder.positions) {
				if (pos.recentlyOrdered) {
					recentlyOrder = true;
					String quantity = String.valueOf((int) pos.count) + "x";
					String positionText = pos.item.name;
					HashMap<String, String> hm = new HashMap<String, String>();
					Double price = pos.price;
					if (pos.count > 1)
						price = pos.price * pos.count;
					if (pos.itemAdd == 5) {
						quantity = "+" + quantity;
					} else if (pos.itemAdd == 6) {
						quantity = "-" + quantity;
					}

					String size = this._context.configuration.GetType(pos.itemSize);

					if ((pos.itemAdditionText != null && pos.itemAdditionText != "") || (pos.specialConfigurationText != null && pos.specialConfigurationText != "") || (pos.faxData != null && pos.faxData != "")) {
						if (pos.itemSize != 7)
						{
							positionText = size + "*" + positionText;
						} else {
							positionText = "*" + positionText;
						}
					} else {
						if (pos.itemSize != 7) {
							positionText = size + " " + positionText;
						}
					}
					if (pos.specialConfigurationText != null && pos.specialConfigurationText != "") {
						hm.put("addition", pos.specialConfigurationText);
					}
					if (pos.itemAdditionText != null && pos.itemAdditionText != "") {
						hm.put("addition", pos.itemAdditionText);
					}
					hm.put("quantity", quantity);
					hm.put("item", positionText);
					hm.put("price", StringUtils.formatNumber(price, context, con.GetCurrencyCode()));
					// The item id and connected value let a tap match this row back to its
					// position in the order.
					hm.put("itemId", String.valueOf(pos.item.id));
					hm.put("connected", String.valueOf(pos.connected));
					hm.put("orderedFlag", (String.valueOf(pos.recentlyOrdered)));
					aList.add(hm);
				}

				String[] from = new String[] { "quantity", "item", "price", "addition" };
				int[] to = { R.id.quantity, R.id.item, R.id.price, R.id.addition };
				adapter = new SimpleAdapter(context.getBaseContext(), aList, R.layout.listview_bill_details, from, to) {

					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View view = super.getView(position, convertView, parent);
						view.findViewById(R.id.quantity).setTag(position);
						TextView item = (TextView) view.findViewById(R.id.item);
						TextView quantity = (TextView) view.findViewById(R.id.quantity);
						TextView price = (TextView) view.findViewById(R.id.price);
						TextView addition = (TextView) view.findViewById(R.id.addition);
						if (aList.get(position) != null && aList.get(position).get("orderedFlag") != null && aList.get(position).get("orderedFlag").equalsIgnoreCase("false")) {
							item.setTextColor(Color.GRAY);
							quantity.setTextColor(Color.GRAY);
							price.setTextColor(Color.GRAY);
							addition.setTextColor(Color.GRAY);
						} else {
							item.setTextColor(Color.WHITE);
							quantity.setTextColor(Color.WHITE);
							price.setTextColor(Color.WHITE);
							addition.setTextColor(Color.WHITE);
						}

						return view;
					}

					@Override
					public boolean isEnabled(int position) {
						if (aList.get(position) != null && aList.get(position).get("orderedFlag") != null && aList.get(position).get("orderedFlag").equalsIgnoreCase("true")) {
							return true;
						} else {
							return false;
						}
					}
				};

			}
		
		listView.setAdapter(adapter);
		
		if(recentlyOrder){
			// Scrolls to the last row so the newest positions are in view.
			listView.setSelection(adapter.getCount() - 1);
		}
	}catch(Exception e)
	{
		// A failure while building rows leaves the popup open with whatever was set up so far;
		// like every handler here, it writes the error to file only when the debug property is
		// "on".
		e.printStackTrace();
		String debugProperty = systemService.getDebugProperty();
    	if (debugProperty.trim().equalsIgnoreCase("on")) {
   		 StringUtils.appendErrorToFile(e);
   	} 
	}
		
		// A tap works on a fresh clone of the page's order, so the loops iterate over positions
		// that the removals below do not change.
		listView.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				try{
					Order order = null;
					String itemId;
					String item;
					String type;
					try {
						order = (Order) _context._currentOrder.Clone();
					} catch (CloneNotSupportedException e1) {
						e1.printStackTrace();
						 String debugProperty = systemService.getDebugProperty();
						    	if (debugProperty.trim().equalsIgnoreCase("on")) {
						   		 StringUtils.appendErrorToFile(e1);
						   	} 
					}
					Boolean connectedflag = false;
					long connecteditemid=0;
					// First pass: removes the size label and "*" from the row text, then looks for
					// a position with the same item id and name and itemAdd 0; if one has
					// connected above 0, its group number is kept. Row "L*Pizza" with label L
					// compares as "Pizza".
					for(OrderPosition pos: order.positions){
						type=_context.configuration.GetType(pos.itemSize);
						item=aList.get(position).get("item");
						itemId=aList.get(position).get("itemId");
						// Here the label is removed only when the row text starts with it,
						// ignoring case.
						if(item.toLowerCase().startsWith(type.toLowerCase()))
						item=item.replaceFirst(type,"");
						item = item.replace("*", "");
						item.trim();
						if(itemId.trim().equalsIgnoreCase(String.valueOf(pos.item.id))&&item.trim().equalsIgnoreCase(pos.item.name) && pos.itemAdd==0){
							if(pos.connected>0){
							connectedflag=true;
							connecteditemid=pos.connected;
							}
						}
					}
					int i = 0;
					List<OrderPosition> connectedPositions = new ArrayList<OrderPosition>();
					// Connected branch: the whole group of positions sharing the group number is
					// removed from the order, not only the tapped one.
					if(connectedflag==true){
					// Collect the selected position together with all positions connected to it
					for (OrderPosition p : order.positions) {
						i++;
						type=_context.configuration.GetType(p.itemSize);
			    		if(position<aList.size()){
			    		if(connecteditemid==p.connected){
						itemId=aList.get(position).get("itemId");
	    				item=aList.get(position).get("item");
	    				item = item.replaceFirst(type, "");
	    				item = item.replace("*", "");
	    				item.trim();
	    				if(itemId.trim().equalsIgnoreCase(String.valueOf(p.item.id))&&item.trim().equalsIgnoreCase(p.item.name) && p.recentlyOrdered==true){
	    					// i-1 is the matched position's index in the clone, which equals its
	    					// index in the live order because nothing has been removed yet; from
	    					// there every position with the same group number is collected from
	    					// the live order.
	    					for(int connectedindex=i-1;connectedindex<_context._currentOrder.positions.size();connectedindex++){
	    						if(connecteditemid==order.positions.get(connectedindex).connected){
	    							connectedPositions.add(_context._currentOrder.positions.get(connectedindex));
	    							Log.d("connected index",String.valueOf(connectedindex));
	    						}
	    					}
	    				}
		    		}
		    	}
				}
					// Removes the row at the tapped index once for each position in the group, so
					// later rows shift up; a group of three tapped at row 5 removes rows 5, 6 and
					// 7. The size check stops removal once the list is shorter than the index.
					for (OrderPosition p : order.positions) {
			    		// The same index is removed from the page's row list, so both lists must
			    		// keep their rows in the same order.
			    		if(position<aList.size()){
				    		if(connecteditemid==p.connected){
				    			aList.remove(position);
								adapter.notifyDataSetChanged();
								_context.aList.remove(position);
								_context.adapter.notifyDataSetChanged();
				    		}
			    		}
			    	}
					// Removal waits until the loops over the cloned order are done, and the total
					// is shown after it.
					_context._currentOrder.positions.removeAll(connectedPositions);
					total.setText(con.GetCurrencyCode()+" "+StringUtils.formatNumber(_context._currentOrder.GetTotal(),context,con.GetCurrencyCode()));
					}
					else{
						// Single position: finds the first recently ordered position whose id,
						// name and connected value match the row and removes it from the live
						// order at the clone's index i-1.
						for (OrderPosition p : order.positions) {
							i++;
							type = _context.configuration.GetType(p.itemSize);
							if (position < aList.size()) {
								item = aList.get(position).get("item");
								itemId = aList.get(position).get("itemId");
								item = item.replaceFirst(type, "");
								item = item.replace("*", "");
								item.trim();
								if (itemId.trim().equalsIgnoreCase(String.valueOf(p.item.id))				
								&& item.trim().equalsIgnoreCase(p.item.name) && p.recentlyOrdered == true && aList.get(position).get("connected").equalsIgnoreCase(String.valueOf(p.connected))) {
									_context._currentOrder.positions.remove(i - 1);
									break;
								}

							}
						}
						// Exactly one row goes from each list, whether or not a matching position
						// was found.
						aList.remove(position);
						adapter.notifyDataSetChanged();
						_context.aList.remove(position);
						_context.adapter.notifyDataSetChanged();
						total.setText(con.GetCurrencyCode() + " " + StringUtils.formatNumber(_context._currentOrder.GetTotal(), context, con.GetCurrencyCode()));
					}
					// Counts popup rows that carry no orderedFlag; when there are none, the page's
					// special, fax, plus and minus buttons are disabled.
					int cnt = 0;
					int size = aList.size();
					for (int count = 0; count < size; count++) {
						if (aList.get(count).get("orderedFlag") == null) {
							cnt++;
						}
					}
					if (cnt == 0) {
						_context.special.setEnabled(false);
						_context.fax.setEnabled(false);
						_context.plus.setEnabled(false);
						_context.minus.setEnabled(false);

					}
    	} catch (Exception e1) {
    		   e1.printStackTrace();
    		   String debugProperty = systemService.getDebugProperty();
    	    	if (debugProperty.trim().equalsIgnoreCase("on")) {
    	   		 StringUtils.appendErrorToFile(e1);
    	   	} 
    	}
			}
			
		});
		// Cancel undoes every tap: the page gets back its row list and order from the snapshots
		// taken in the constructor.
		cancel.setOnClickListener(new OnClickListener() {
			
			@Override	
			public void onClick(View v) {
				try{
				// Dismisses first, then restores, so the popup's own lists are not refreshed
				// again.
				pwindo.dismiss();
				_context.billDetailsClicked=false;
				_context.aList.clear();
				_context.aList.addAll(cloneList);
				_context.adapter.notifyDataSetChanged();
				_context._currentOrder=null;
				_context._currentOrder=cloneOrder;
				// Unlike the tap handler, this count runs over the page's row list, and the four
				// buttons are enabled again when any page row has no orderedFlag.
				int cnt=0;
				int size=_context.aList.size();
				for(int count=0;count<size;count++){
					if(_context.aList.get(count).get("orderedFlag")==null){
						cnt++;
					}
				}
				if(cnt>0){
					_context.special.setEnabled(true);
					_context.fax.setEnabled(true);
					_context.plus.setEnabled(true);
					_context.minus.setEnabled(true);
				}
			}catch(Exception e)
			{
				e.printStackTrace();
				String debugProperty = systemService.getDebugProperty();
		    	if (debugProperty.trim().equalsIgnoreCase("on")) {
		   		 StringUtils.appendErrorToFile(e);
		   	} 
			}
			}
		});
		// OK keeps every removal made in the popup and only closes it; okClicked makes the
		// dismissal run once.
		ok.setOnClickListener(new OnClickListener() {
			
			@Override	
			public void onClick(View v) {
				_context.billDetailsClicked=false;
				if(okClicked==false){
					okClicked=true;
					billClicked=false;
					 pwindo.dismiss();
				}
			}
		});
		
		bill.setOnClickListener(new OnClickListener() {
			
			@Override	
			public void onClick(View v) {
				try{
					
					Boolean immediateBilling = false;
					
					// An order without an id has not been saved yet. It is saved first, then
					// billed at once; an order the server did not save is not billed.
					if (_order.id == null)
						immediateBilling = true;
					
					if (immediateBilling)
					{
						// A null result from SaveOrder means the order was not saved; an alert is
						// shown and nothing is billed.
						if (context.SaveOrder() == null) {
							DeviceDetails.showAlert(context, context.getString(R.string.not_billed));
							return;
						}
						// When the configuration asks for an order slip on direct billing, it
						// prints first, but only if the saved order has unprinted positions, using
						// its id and the device's IP address.
						if (context.configuration.GetDirectBillingPrintOrderSlip())
						{
							if (context._currentOrder.HasUnprintedPositions())
							{
								OrderFacade _orderFacade = new OrderFacade();
								_orderFacade.Print(context._currentOrder.id, DeviceDetails.getIPAddress());
							}
						}

						// The bill is a non-VAT bill with VAT included, for a customer with id -1,
						// bill type 0, dated now; the slip prints only when the configuration
						// forces direct billing print.
						BillProperties billProperties = new BillProperties();
						billProperties.order = context._currentOrder;
						billProperties.vatBill = false;
						billProperties.vatIncluded = true;
						
						if (context.configuration.GetForceDirectBillingPrint())
							billProperties.printSlip = true;
						else
							billProperties.printSlip = false;
						
						billProperties.printA4 = false;
						billProperties.printCopy = false;
						billProperties.user = context.userName;
						Customer customer = new Customer();
						customer.id = -1L;
						billProperties.customer = customer;
						billProperties.billType = 0;
						billProperties.billingDate = Calendar.getInstance().getTime();
						BillFacade _billFacade = new BillFacade();
						// billed starts true and is set false by any of the three JSON or IO
						// exceptions; other exceptions reach the outer handler, which only logs.
						Boolean billed = true;
						try 
						{
							// With a Bluetooth printer the bill goes the immediate bill's way and
							// prints on the device.
							if (Constants.USE_BLUETOOTH_PRINTER)
								billed = context.createBill(context._currentOrder);
							else
								billed = _billFacade.Create(billProperties, DeviceDetails.getIPAddress()).status.equalsIgnoreCase("success");
						}
						catch (JsonParseException e) 
						{
							billed = false;
							e.printStackTrace();
							 String debugProperty = systemService.getDebugProperty();
						    	if (debugProperty.trim().equalsIgnoreCase("on")) {
						   		 StringUtils.appendErrorToFile(e);
						   	} 
						} 
						catch (JsonMappingException e)
						{
							billed = false;
							 String debugProperty = systemService.getDebugProperty();
					    	if (debugProperty.trim().equalsIgnoreCase("on")) {
					   		 StringUtils.appendErrorToFile(e);
					   	} 
						} 
						catch (IOException e) 
						{
							billed = false;
							e.printStackTrace();
							 String debugProperty = systemService.getDebugProperty();
						    	if (debugProperty.trim().equalsIgnoreCase("on")) {
						   		 StringUtils.appendErrorToFile(e);
						   	} 
						}
						// A bill the server did not take leaves the popup open with an alert.
						// Otherwise the page closes and returns to the table layouts.
						if (!billed) {
							DeviceDetails.showAlert(context, context.getString(R.string.not_billed));
							return;
						}
						// The order page closes before TableLayoutsActivity starts with
						// FLAG_ACTIVITY_CLEAR_TOP, carrying user, language, host name and the
						// table layout position.
						context.finish();
						Intent SecIntent = new Intent(context,TableLayoutsActivity.class); 
						SecIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						SecIntent.putExtra("user", context.userName);
						SecIntent.putExtra("langCode", langCode);
						SecIntent.putExtra("hostName", hostName);
						SecIntent.putExtra("tableLayout", _context.tableLayoutPosition);
						context.startActivity(SecIntent);
					}
					else
				  
						if (!context._currentOrder.HasUnsavedPositions() && !(immediateBilling && context.configuration.GetDirectBilling()))
						{
							context.finish();
							Intent SecIntent = new Intent(context,BillActivity.class);
							// The user passed on comes from the application object, not from the
							// page's userName.
							IQDroidApplication iQDroidApplication = (IQDroidApplication) _context.getApplicationContext();
			    			SecIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							SecIntent.putExtra("user", iQDroidApplication.getCurrentUser());
							SecIntent.putExtra("tableStatus", context.tableStatus);
							SecIntent.putExtra("party", context._currentOrder.party);
							SecIntent.putExtra("tableName", context._currentOrder.table.name);
							SecIntent.putExtra("tableId", String.valueOf(context._currentOrder.table.id));
							SecIntent.putExtra("hostName", hostName);
							SecIntent.putExtra("langCode", langCode);
							SecIntent.putExtra("tableLayout", context.tableLayoutPosition);
							context.startActivity(SecIntent);
						}
						else
						{
							String currentOrderString = null;
							try {
								// Serialised with the shared Jackson mapper; if that fails,
								// currentOrderString stays null and the next screen gets a null
								// orderString extra.
								currentOrderString = MapperFactory.mapper.writeValueAsString(context._currentOrder);
							} catch (JsonProcessingException e) {
								String debugProperty = systemService.getDebugProperty();
								if (debugProperty.trim().equalsIgnoreCase("on")) {
									StringUtils.appendErrorToFile(e);
								}
							}
							context.finish();
							Intent SecIntent = new Intent(context, BillPropertiesActivity.class);
							IQDroidApplication iQDroidApplication = (IQDroidApplication) _context.getApplicationContext();
							SecIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							SecIntent.putExtra("user", iQDroidApplication.getCurrentUser());
							SecIntent.putExtra("tableStatus", context.tableStatus);
							SecIntent.putExtra("party", context._currentOrder.party);
							SecIntent.putExtra("tableName", context._currentOrder.table.name);
							SecIntent.putExtra("tableId", String.valueOf(context._currentOrder.table.id));
							SecIntent.putExtra("hostName", hostName);
							SecIntent.putExtra("langCode", langCode);
							SecIntent.putExtra("orderString", currentOrderString);
							// Passes the literal text "null", not a null reference.
							SecIntent.putExtra("partialOrderString", "null");
							SecIntent.putExtra("tableLayout", context.tableLayoutPosition);
							// The order is also kept in temporary storage through SystemService
							// before the next screen starts.
							systemService.saveTempCurrentOrder(context._currentOrder, false);
							context.startActivity(SecIntent);
						}
				}catch(Exception e)
				{
					// Any other failure while billing is only logged in debug mode; no alert is
					// shown and the popup stays as it is.
					String debugProperty = systemService.getDebugProperty();
			    	if (debugProperty.trim().equalsIgnoreCase("on")) {
			   		 StringUtils.appendErrorToFile(e);
			   	} 
				}
			}	
		});
	}
}
