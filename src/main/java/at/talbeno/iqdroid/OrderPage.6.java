package at.talbeno.iqdroid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import at.talbeno.dto.Configuration;
import at.talbeno.dto.Order;
import at.talbeno.dto.OrderPosition;
import at.talbeno.dto.Table;
import at.talbeno.facades.OrderFacade;
import at.talbeno.services.SystemService;
import at.talbeno.util.DeviceDetails;
import at.talbeno.util.ErrorObj;
import at.talbeno.util.MapperFactory;
import at.talbeno.util.StringUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*Order page for create and modify order for take order*/
public class OrderPage extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
	
	private OrderFacade _orderFacade;
	private SystemService systemService;
	
	private static final String OrderPosition = null;
	
	public Table _table;	
	
	public ArrayAdapter<String> adapter2;
	
	public int tableLayoutPosition;
	
	public Order _currentOrder;	
	private List<Order> _orders;	
	private int _party;
	private int _newPositions;
	private Order _aggregateOrder;
	private int bonCount;
	Button ok;
	public String name, userName, tableStatus;
	public Table table;
	String hostName,langCode,enableOfflineMode;
	private List<String> groupName;
	int length;
	
	SharedPreferences sharedpreferences;
	public String trialVersion = "0";
    
	public Button billDetails;
	public Button immidiateBill;
	String screen;
	View.OnClickListener buttonClickLIstener;
	Resources res;
	ErrorObj errorObj;
	Configuration configuration;
	
	public List<HashMap<String, String>> aList = new ArrayList<>();
	public List<String> parties = new ArrayList<>();
	public SimpleAdapter adapter = null;
	
	public static Boolean moveParty=false;
		
		Spinner Party;
		
		public void displayGroupButton(){
			
			int i;
		    	try{
			        TableLayout groupTable=(TableLayout)findViewById(R.id.groupList);
	
					
					length=0;
					
				      // The cap of 10 limits only the index a row may start at. Buttons within a
				      // row are bounded by groupName.size(), so a row that starts below the cap
				      // still fills to its full width. With 14 groups, a normal screen shows 10
				      // (rows 0-4 and 5-9), but an extra large screen shows all 14 (rows 0-6 and
				      // 7-13).
				      length=groupName.size();
					  // at most 10 groups are shown
					  if(length>10)
						 length=10;
						  
					  // Each pass lays out one row. The ++i calls inside the body advance i across
					  // the row, and the loop's own i++ then moves to the first group of the next
					  // row. A row holds five buttons, or seven on an extra large screen.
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
					       // The id is the group's index in groupName, taken before i is advanced
					       // for the next button.
					       btnGroupName.setId(i);
					       // Labels show at most the first three characters of a name, and shorter
					       // names show in full.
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
					       // Once the last group is in this row, the row is added now and the loop
					       // is left, because the addView at the end of the body would not be
					       // reached. The same holds for each later check of this form.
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
															  // From here on, i is advanced on its own line, and
															  // the id below is set from it without ++.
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
														   
														   // This is reached after the last button of a full
														   // row, and the row is added here once.
														   groupTable.addView( tablesRow, new TableLayout.LayoutParams( TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT) );
					  }
					  
			
		    	}
		    	catch(Exception e)
		    	{
		    		// A null group list ends up here. Rows added before a failure stay in the
		    		// table.
		    		e.printStackTrace();
		    		// The error is also written to file, but only when the debug property,
		    		// trimmed, equals "on" in any case.
		    		if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
					StringUtils.appendErrorToFile(e);
		    	}
		}
		
		Boolean kitchenFlg=false;
		
		public void showPopupMenu(View v) {
	        PopupMenu popup = new PopupMenu(this, v);
	        MenuInflater inflater = popup.getMenuInflater();
	        inflater.inflate(R.menu.context_menu, popup.getMenu());
	        // Enabled states are set after inflating and before show, so the popup opens with them
	        // applied.
	        createOptionsMenu(popup.getMenu());
	        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	            @Override
	            public boolean onMenuItemClick(MenuItem item) {
	            	// Every popup choice goes through the options handler. The popup reports the
	            	// choice as handled even when the handler passes it on to the superclass.
	            	onOptionsItemSelected(item);
	            	return true;
	                
	            }
	        });
	        popup.show();
	    }
		/**
		 * Sets enabled states from the table status. Items not touched here keep the state from
		 * the inflated menu.
		 */
		public boolean createOptionsMenu(Menu menu){
		    MenuItem mi = menu.findItem(R.id.menu_context);
		    MenuItem mi2 = menu.findItem(R.id.menu_order_sum);
		    MenuItem mi3 = menu.findItem(R.id.join_party);
		    MenuItem mi4 = menu.findItem(R.id.seperate_Party);
		    MenuItem mi5 = menu.findItem(R.id.move_Party);
		    menu.findItem(R.id.restore_party);
		    MenuItem mi7 = menu.findItem(R.id.clone_party);
		    MenuItem mi8 = menu.findItem(R.id.kitchen_message);
		    MenuItem mi9 = menu.findItem(R.id.mt_scale_menu);
		    menu.findItem(R.id.printer_setting);
		    
		    // The new-party item stays disabled unless the table status is TAKEN, compared in any
		    // case.
		    mi.setEnabled(false);
		    if(table.status.equalsIgnoreCase("TAKEN")){
		    	mi.setEnabled(true);
			    mi2.setEnabled(true);
			    mi3.setEnabled(true);
			    mi4.setEnabled(true);			    
			    mi5.setEnabled(true);
			    mi7.setEnabled(true);
			    mi8.setEnabled(true);
		    }
		    // This check comes after the TAKEN block, so the party move setting overrides it.
		    if(configuration.GetDisallowPartyMove()){
		    	mi5.setEnabled(false);
		    }

		    // The scale item is enabled whatever the table status.
		    mi9.setEnabled(true);
		    
		    return true; 
		} 


public boolean onOptionsItemSelected(MenuItem item) {// Handle item selection 
		switch (item.getItemId()) { 
		 	case R.id.mt_scale_menu : 
		 		showMTScaleInputDialog(this, false);
		 		return true;
		 
	        case  R.id.printer_setting : 
	                new BluetoothDevicesDialog(this).show();
	                return true;
	        
	        case  R.id.menu_context : 
	        	// Starts a new party. The position list is emptied and the bill buttons are
	        	// disabled, so nothing from the previous party stays shown or can be acted on.
	        	aList.clear();
	        	adapter.notifyDataSetChanged();
	        	immidiateBill.setEnabled(false);
		        billDetails.setEnabled(false);
	                
				_currentOrder = new Order();
				_currentOrder.newOrder = true;
				_currentOrder.positions = new ArrayList<OrderPosition>();
				_currentOrder.table = table;
				_aggregateOrder = null;
				// Party numbers continue from the highest in use. With parties 1 and 2 present,
				// the new order gets 3.
				_currentOrder.party = this.GetMaxParty() + 1;
				
				_currentOrder.user=userName;
				_orders.add(_currentOrder);
				this.bonCount = _currentOrder.GetMaxBonCount() + 1;
				
				Party.setEnabled(true);				
				
			    // The spinner is rebuilt from every order, each label being name followed by the
			    // party number. The last entry, which is the order just added, is then selected.
			    parties.clear();
			    length=0;
			    length=_orders.size();
			   
			    
			    for ( int i = 0; i < length; i++)
			        { 
			            parties.add(name+" "+_orders.get(i).party); 
			        }
			     
			    adapter2 = new ArrayAdapter<String>(this,
			            android.R.layout.simple_spinner_item,
			            
			        parties);
			    adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			    Party.setAdapter(adapter2);
			    Party.setSelection(_orders.size()-1);
	                
	                return true; 
	        
	        case R.id.menu_order_sum: 
	        	// The party actions below need the current order to have an id, and isOrderSaved
	        	// alerts the user otherwise. They also need the stored serverReachability flag,
	        	// which defaults to false.
	        	if(isOrderSaved()){
	        		if(sharedpreferences.getBoolean("serverReachability", false)){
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
					// finish() only marks this page to close. The intent below is still started,
					// and Back does not return to this page.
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
	        		// moveParty is static, so the value set here stays for every later OrderPage.
	        		// It is set before the reachability check, so it is true even when the alert
	        		// path is taken.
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
	        // Unlike the other party actions, restore does not require the current order to be
	        // saved.
	        case R.id.restore_party: 
	                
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
	        			_clonedOrder = (Order)_currentOrder.Clone();
						_clonedOrder.NullifyIds();
						// The clone becomes a new party numbered after the highest one in use, and
						// all its positions are marked for printing.
						_clonedOrder.party=GetMaxParty() + 1;
		                _party = _clonedOrder.party;
						_clonedOrder.user=userName;
		    			
						for (OrderPosition op : _clonedOrder.positions) {
							op.print = true;
						}
						// The clone replaces the current order, and the original stays in _orders.
						_currentOrder = _clonedOrder;
		    			_orders.add( _currentOrder );
		    			ok.setEnabled(true);
					} catch (CloneNotSupportedException e1) {
						if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
						StringUtils.appendErrorToFile(e1);
					}
					
					// Init runs even when cloning failed. In that case the current order is still
					// the original and _party keeps its earlier value.
					try {
						this.Init(_table, _orders, _party);
					} catch (Exception e) {
						e.printStackTrace();
						if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
						StringUtils.appendErrorToFile(e);
					}
					
					// Every position of the current order is counted as new.
					_newPositions = _currentOrder.positions.size();
	        		}
 			else{
        		    res=getResources();
            		String msg=res.getString(R.string.SERVER_NOT_REACHABLE);
    	    		DeviceDetails.showAlert(OrderPage.this, String.format(msg));
            	}
	        	}
	                
	                return true; 
	                
	        // Kitchen messages need only server reachability, not a saved order. The flag is set
	        // before the window opens.
	        case R.id.kitchen_message:
	        	if(sharedpreferences.getBoolean("serverReachability", false)){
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

private boolean isOrderSaved() {
	boolean result = false;
	
	// An order counts as saved once it has an id. A null id shows the save prompt and returns
	// false.
	if(_currentOrder.id==null){
		DeviceDetails.showAlert(this, "", String.format(res.getString(R.string.msg_save_order)));
	}
	else{
		result = true;
	}
	return result;
}
		
		public void refresh() {
			List<Order> orders=null;
			int party=0;
			try {	
				// Online loading needs the reachability flag and a table status other than
				// offlineTaken, compared in any case. The else branch covers every other case.
				if(sharedpreferences.getBoolean("serverReachability", false) && !tableStatus.equalsIgnoreCase("offlineTaken")){
				errorObj = null;			
					
				try {
					// If this call throws, errorObj stays null and the status check below throws.
					// The outer catch then only logs it.
					errorObj = OrderFacade.GetTableOrders1(table.id);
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
					// Orders are read only when the status is success and the JSON is valid.
					// Otherwise orders stays null.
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
							// Init runs even when no orders were read, and then receives null. The
							// party passed here is always 0.
							this.Init(table, orders, party);
						} catch (Exception e) {
							e.printStackTrace();
							if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
							StringUtils.appendErrorToFile(e);
						}
				}
					else if (!sharedpreferences.getBoolean("serverReachability", false) || tableStatus.equalsIgnoreCase("offlineTaken")){
						// Offline loading is used only when trialVersion or enableOfflineMode is
						// exactly "1". trialVersion starts as "0".
						if(trialVersion.equals("1") || enableOfflineMode.equals("1")){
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
}
