/*
 * Shows a full-screen popup listing the order page's parties, except the one currently selected,
 * and merges the tapped party's order into the current order. The party number is read from the
 * row text, the matching order is fetched from the page and the merge goes through the order
 * facade. The page activity is then finished and restarted from its own intent, carrying the
 * aggregated party value and the page's table and user details.
 */
package at.talbeno.iqdroid;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import at.talbeno.dto.Order;
import at.talbeno.facades.OrderFacade;
import at.talbeno.services.SystemService;
import at.talbeno.util.DeviceDetails;
import at.talbeno.util.OrderUtils;
import at.talbeno.util.StringUtils;

import java.util.ArrayList;

public class MergeParty {

	OrderPage context;
	PopupWindow mergePopup;
	ListView partyListview;
	Button ok;
	Button cancel;
	OrderFacade _orderFacade;
	Order _currentOrder;
	
	private final ArrayAdapter<String> mergePartyAdapter;
	private final SystemService systemService;
	/**
	 * Set by a row click from the current order after the merge, and read for the totalParty
	 * extra.
	 */
	private Order _aggregateOrder;
	
	@SuppressWarnings("deprecation")
	public MergeParty(OrderPage _context,Order currentOrder ){
	
		context=_context;
		_orderFacade = new OrderFacade();
		_currentOrder = currentOrder;
	
		systemService = SystemService.getInstance(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.merge_popup, (ViewGroup) context.findViewById(R.id.party_layout));
		new DeviceDetails(_context);
		
		// The popup fills the screen and is focusable; it is shown at once, before its list
		// adapter is attached further down.
		mergePopup = new PopupWindow(layout,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,true);
		mergePopup.showAtLocation(layout, Gravity.CENTER, 0, 0);
		
		ArrayList<String> partyList = new ArrayList<String>();
		
		int iSize = context.Party.getCount();
		
		for (int j = 0; j < iSize; j++) {
			
			// Every entry whose text equals the selected entry, ignoring case, is left out, so a
			// party is never offered for merging into itself.
			if(!(context.Party.getItemAtPosition(j).toString().equalsIgnoreCase(context.Party.getSelectedItem().toString()))){
				partyList.add(context.Party.getItemAtPosition(j).toString()) ;
			}
		}
		
		partyListview = (ListView)layout.findViewById(R.id.listviewItem);
		ok = (Button) layout.findViewById(R.id.ok);
		cancel = (Button) layout.findViewById(R.id.cancel);
		// OK stays disabled and gets no listener; tapping a row is what starts the merge.
		ok.setEnabled(false);
		
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mergePopup.dismiss();
			}
		});
		mergePartyAdapter = new ArrayAdapter<String>(context, R.layout.row1,partyList);	
		partyListview.setAdapter(mergePartyAdapter);
		partyListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try
				{
					Intent intent;
					// Letters, then parentheses, then spaces are stripped to leave the party
					// number: "Party (3)" becomes "3" and parses to 3. Any other leftover
					// character makes parseInt throw, and the outer catch only logs it.
					String _party = partyListview.getItemAtPosition(position) .toString().replaceAll("[a-zA-Z]", "");
					_party = _party.replaceAll("[()]", "");
					_party = _party.replaceAll(" ", "");

					Order _partyOrder = context.GetOrderByParty(Integer.parseInt(_party));
					_orderFacade.Merge(_partyOrder.id, _currentOrder.id);

					// A failed aggregation is only printed, and the merge already sent to the
					// facade stays in place.
					try
					{
						// get aggregated order
						_aggregateOrder = OrderUtils.Aggregate(_currentOrder, true);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					mergePopup.dismiss();
					// The page is finished and relaunched with its own intent and
					// FLAG_ACTIVITY_CLEAR_TOP, carrying the extras set below.
					context.finish();
					intent = context.getIntent();
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("user",((IQDroidApplication) context.getApplicationContext()).getCurrentUser());
					intent.putExtra("totalParty", _aggregateOrder.party);
					intent.putExtra("tableId", String.valueOf(context.table.id));
					intent.putExtra("tableStatus",context.tableStatus);
					intent.putExtra("hostName",context.hostName);
					intent.putExtra("langCode", context.langCode);
					context.startActivity(intent);
				}
				catch (Exception e)
				{
					e.printStackTrace();

					// Errors go to a file only when the debug property, trimmed and ignoring case,
					// is "on".
					if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
						StringUtils.appendErrorToFile(e);
					}
				}
			}
		});
	}
}
