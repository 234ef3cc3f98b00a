/*
 * Lets the user move positions of one table party's order into a cancel list and then sends the
 * split to the server. onCreate reads the table, party and server host from the intent, fetches
 * the table's orders, picks the party's order and fills the left list from its aggregate, and inIt
 * then sets up an empty partial order behind the cancel list. Each tap on a left row moves one
 * unit, a whole "g" position, or a main item with its connected extras from _order to
 * _partialOrder, and a tap on a cancel row moves them back. After each move both orders are
 * re-aggregated and both lists and totals are rebuilt. OK either recreates the remaining order on
 * the server, deletes the old one and posts cancellations, or, when nothing remains, posts the
 * cancellations and deletes the order.
 */
package at.talbeno.iqdroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import at.talbeno.dto.Cancelation;
import at.talbeno.dto.Configuration;
import at.talbeno.dto.Order;
import at.talbeno.dto.OrderPosition;
import at.talbeno.facades.CancelationFacade;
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The screen state lives in fields shared by onCreate, the three click listeners and the helper
 * methods. _order and _partialOrder are the working orders, and _orderAggregate and
 * _partialOrderAggregate are their aggregated forms, which the row builders draw and from which
 * connected groups are taken.
 */
public class OrderCancelationActivity extends Activity {

    Button ok;
    Button cancel;
    Button cancelOrderTotal;
    /**
     * Guards the OK button against repeated taps while requests are sent. It starts false and is
     * set and reset only inside the OK listener.
     */
    Boolean okClicked=false;

    ListView cancelListview;

    /**
     * Row maps for the cancel list. It backs adapter2, and each map holds "count", "items",
     * "itemId", "price" and, for extras, "connected".
     */
    List<HashMap<String, String>> cancelList=new ArrayList<HashMap<String, String>>();

    private OrderFacade _orderFacade;
    private CancelationFacade _cancelationFacade;

    /**
     * Aggregate of the fetched order, used only for the first fill of the left list in onCreate.
     * Later rebuilds use _orderAggregate instead.
     */
    Order _aggregateOrder;
    private Order _orderAggregate;
    /**
     * Working copy of what stays in the order. inIt sets it to the fetched order, and each tap
     * replaces it with its aggregate before searching it.
     */
    private Order _order;

    /**
     * Positions moved to the cancel list. It is created empty in inIt with the table, party,
     * customer and booking name of the fetched order.
     */
    private Order _partialOrder;
    private Order _partialOrderAggregate;

    TextView total;


    String tableStatus;
    String tableId;
    String totalStr;
    String userName;
    String hostName;
    String langCode;
    int party;
    String canceltotalStr;
    int tableLayoutPosition;
    String currencyCode;

    /**
     * The order of the requested party, or null when none was found. inIt copies it into _order,
     * and OK reads its party for the next screen.
     */
    Order order;
    ListView listView;

    /**
     * Row maps for the left list, backing adapter. It uses the same keys as cancelList and is
     * cleared and refilled after every move.
     */
    List<HashMap<String, String>> aList = new CopyOnWriteArrayList<HashMap<String, String>>();
    List<Order> orderList;
    Configuration configuration;
    private SystemService systemService;
    ErrorObj errorObj;
    Button billDetails;
    Button immidiateBill;
    Boolean cancelClicked=false;
    SharedPreferences sharedpreferences;

    /**
     * adapter is made once in onCreate for listView. adapter2 is made by BuildListItemsForOrder
     * and stays null until that method first runs.
     */
    SimpleAdapter adapter,adapter2;
    String country;

    /**
     * Runs the whole setup in sequence: window, views, configuration, intent extras, the fetch and
     * order selection, the left list, then the listeners. Each failing stage is logged and the
     * next still runs, so the listeners are attached even when no order was loaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android needs the window features requested before setContentView, so the title removal
        // and fullscreen flags come before the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_cancel);
        systemService = SystemService.getInstance(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        billDetails = (Button) findViewById(R.id.bill_details);
        ok = (Button) findViewById(R.id.ok);
        cancelOrderTotal = (Button) findViewById(R.id.cancel_total);
        total = (TextView) findViewById(R.id.total);
        listView = (ListView) findViewById(R.id.listviewItem);
        cancelListview = (ListView) findViewById(R.id.cancelListview);

        immidiateBill = (Button) findViewById(R.id.immidiate_bill);
        cancel=(Button) findViewById(R.id.cancel);

        // Both bill buttons start disabled, and nothing in this class enables them.
        immidiateBill.setEnabled(false);
        billDetails.setEnabled(false);

        String sharedPref = "sharedPref";
        sharedpreferences = getSharedPreferences(sharedPref,
                Context.MODE_PRIVATE);
        configuration = new Configuration(this);
        configuration.initializeConfig(this);

        try {
            // The currency code from SystemService is copied into the configuration, and every
            // price shown here is then formatted with it. An INR code also swaps the bill button
            // background.
            configuration.SetCurrencyCode(systemService.getCurrencyCode());
            if (configuration.GetCurrencyCode().equals("INR")) {
                immidiateBill.setBackgroundDrawable(getResources().getDrawable(R.drawable.order_rupee));
            }

            orderList = null;

            Intent intent = getIntent();
            // getExtras() returns null when the intent carries no extras, so the call throws. The
            // outer catch logs that, and orderList stays null, so no order is found.
            tableId = intent.getExtras().getString("tableId");
            tableStatus = intent.getExtras().getString("tableStatus");
            userName = intent.getExtras().getString("userName");
            hostName = intent.getExtras().getString("hostName");
            party = intent.getExtras().getInt("party");
            langCode = intent.getExtras().getString("langCode");
            tableLayoutPosition = intent.getExtras().getInt("tableLayout");

            // baseRestUrl is a static field, so this host is used by every later REST call through
            // Configuration in this process, not just by this screen.
            Configuration.baseRestUrl = hostName;

            try {
                // The table id arrives as a string. A null tableId becomes the text "null",
                // Long.parseLong throws NumberFormatException, and the outer catch logs it.
                errorObj = OrderFacade.GetTableOrders(Long.parseLong(String.valueOf(tableId)));
                // The result is parsed only when the status is "success" in any letter case and
                // the JSON was marked valid. Otherwise the description is shown in an alert and
                // orderList stays null.
                if (errorObj.status.equalsIgnoreCase("success") && errorObj.validJson) {
                    orderList = MapperFactory.mapper.readValue(errorObj.resultString,
                            new TypeReference<List<Order>>() {
                            });
                } else {
                    DeviceDetails.showAlert(this, errorObj.description);
                }
            } catch (JsonParseException e) {
                // Each catch here writes to the error file only when the debug property, trimmed
                // and compared without case, is "on". Otherwise the failure is silent apart from
                // any stack trace.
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
        catch (Exception e) {
            e.printStackTrace();
            if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
            StringUtils.appendErrorToFile(e);
        }

        // order is null when no order has this party or the fetch failed. The steps below that
        // read it are guarded, and Cancel takes the party and table from the intent.
        order = GetOrderByParty(party);

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The extras tell OrderPage which table, party and server to show. The party from
                // the intent goes under the key "totalParty", and FLAG_ACTIVITY_CLEAR_TOP drops
                // activities stacked above an existing OrderPage.
                finish();
                Intent a = new Intent(OrderCancelationActivity.this, OrderPage.class);
                a.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                a.putExtra("user", ((IQDroidApplication) getApplicationContext())
                        .getCurrentUser());
                a.putExtra("tableLayout", tableLayoutPosition);
                a.putExtra("totalParty", party);
                a.putExtra("tableId", tableId);
                a.putExtra("tableStatus", tableStatus);
                a.putExtra("hostName", hostName);
                a.putExtra("langCode", langCode);
                startActivity(a);
            }
        });

        try {
            // When order is null this throws. _aggregateOrder then stays null, the loop below
            // throws too, and inIt and the adapter setup are skipped.
            total.setText(StringUtils.formatNumber(order.GetTotal(), OrderCancelationActivity.this, configuration.GetCurrencyCode()));
            _aggregateOrder = OrderUtils.Aggregate(order, false);
        } catch (Exception e1) {
            e1.printStackTrace();
            if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
                StringUtils.appendErrorToFile(e1);
        }
        try {
            for (OrderPosition pos : _aggregateOrder.positions) {
                // Rows show the count as a whole number and the line total. For example, a count
                // of 3 at 2.50 shows "3x" and 7.50, and a count of 1 keeps the unit price.
                String countString = (int) pos.count + "x";
                String itemName = pos.item.name;
                HashMap<String, String> hm = new HashMap<String, String>();
                Double price = pos.price;
                if (pos.count > 1) {
                    price = price * pos.count;
                }
                // itemAdd 5 gets a "+" before the count and 6 a "-", so such an extra with count 1
                // shows "+1x" or "-1x".
                if (pos.itemAdd == 5) {
                    countString = "+" + countString;
                } else if (pos.itemAdd == 6) {
                    countString = "-" + countString;
                }
                String type = configuration.GetType(pos.itemSize);
                // A position gets the "*" marker when it has addition text (unless itemSize is 7),
                // special configuration text or fax data. The type prefix from GetType comes first
                // unless itemSize is 7, giving for example "g *Soup", "*Soup" or "g Soup".
                if ((pos.itemAdditionText != null && !pos.itemAdditionText.isEmpty() && pos.itemSize != 7) || (pos.specialConfigurationText != null && !pos.specialConfigurationText.isEmpty()) || (pos.faxData != null && !pos.faxData.isEmpty())) {
                    if (pos.itemSize != 7) {
                        itemName = type + " *" + itemName;
                    } else {
                        itemName = "*" + itemName;
                    }
                } else {
                    if (pos.itemSize != 7)
                        itemName = type + " " + itemName;
                }
                hm.put("count", countString);
                hm.put("items", itemName);
                // itemId and the shown item text are later the keys for finding the tapped
                // position again, so the text built here must stay in step with the stripping done
                // in both click listeners.
                hm.put("itemId", String.valueOf(pos.item.id));
                hm.put("price", StringUtils.formatNumber(price, OrderCancelationActivity.this, configuration.GetCurrencyCode()));
                // The "connected" key marks extras (itemAdd 5 or 6). isEnabled reads it to make
                // those rows untappable.
                if (pos.itemAdd == 6 || pos.itemAdd == 5) {
                    hm.put("connected", "connected");
                }
                aList.add(hm);
            }
            // inIt runs only after the whole first fill succeeded, so when there is no order
            // _partialOrder stays unset and the later taps fail into their catch blocks.
            inIt();
            String[] from = {"count", "items", "price"};
            int[] to = {R.id.count, R.id.items, R.id.price};
            adapter = new SimpleAdapter(getBaseContext(), aList, R.layout.separate_pary_listview, from, to) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View row = super.getView(position, convertView, parent);
                    TextView tv = (TextView) row.findViewById(R.id.items);
                    return row;
                }

                @Override
                public boolean isEnabled(int position) {
                    // Rows without the "connected" key can be tapped. Extras can't, so they move
                    // only with their main item through the connected group.
                    if (aList.get(position) == null || aList.get(position).get("connected") == null || !aList.get(position).get("connected").equalsIgnoreCase("connected")) {
                        return true;
                    }
                    return false;
                }
            };
            // Assign adapter to ListView
            listView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
            if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
                StringUtils.appendErrorToFile(e);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view,
                                    int position, long arg3) {

                try {
                    List<OrderPosition> positionWithExtras = null;
                    boolean itemWithExtras = false;
                    // _order is re-aggregated before each search, so the positions compared below
                    // match the rows last built from _orderAggregate.
                    _order = OrderUtils.Aggregate(_order, false);

                    int size = _order.positions.size();
                    for (int i = 0; i < size; i++) {
                        OrderPosition pos = _order.positions.get(i);
                        // The tapped row supplies the item id and whether it is an extra. The
                        // displayed text below supplies the name, since several rows can share one
                        // item id.
                        String itemId = aList.get(position).get("itemId");
                        String type = configuration.GetType(pos.itemSize);
                        long connected = aList.get(position).containsKey("connected") ? 1 : 0;
                        long posConnected = 0;
                        if (pos.itemAdd == 6 || pos.itemAdd == 5) {
                            posConnected = 1;
                        }

                        // The shown text carries the type prefix and possibly the "*" marker. Both
                        // are removed and the rest is trimmed in the comparison. For example, "g
                        // *Soup" becomes " *Soup", then " Soup", and it matches the name "Soup".
                        // replaceFirst treats type as a regular expression.
                        String itemText = ((TextView) view.findViewById(R.id.items)).getText().toString();
                        itemText = itemText.replaceFirst(type, "");
                        itemText = itemText.replace("*", "");

                        // Items of type "g" with more than one unit are moved as a whole
                        boolean moveAllUnits = false;
                        if (pos.count > 1 && type.trim().equals("g")) {
                            moveAllUnits = true;
                        }

                        // A position matches only if item id, trimmed name (compared without case)
                        // and extra status all agree. Only the first match is moved, because the
                        // handler returns at the end of this block.
                        if (itemId.trim().equalsIgnoreCase(String.valueOf(pos.item.id)) && itemText.trim().equalsIgnoreCase(pos.item.name.trim()) && (connected == posConnected)) {
                            OrderPosition dummyPosition = pos;

                            // A main item that heads a connected group (connected above 0, itemAdd
                            // 0) moves together with its extras. The group comes from
                            // _orderAggregate and is cloned, so the count and id changes below are
                            // made on the clones.
                            if (dummyPosition.connected > 0 && dummyPosition.itemAdd == 0) {
                                itemWithExtras = true;
                                positionWithExtras = CloneOrderPositions(_orderAggregate.GetPositionWithExtras(dummyPosition.connected));
                            }

                            // The tapped row is taken out at once when its last unit leaves, or
                            // when the whole position moves.
                            if (dummyPosition.count == 1 && (dummyPosition.connected == 0 || (dummyPosition.connected > 0 && (dummyPosition.itemAdd == 5 || dummyPosition.itemAdd == 6)))) {
                                aList.remove(position);
                                adapter.notifyDataSetChanged();

                            }
                            if (moveAllUnits) {
                                aList.remove(position);
                                adapter.notifyDataSetChanged();
                            }
                            if (!itemWithExtras) {

                                OrderPosition newPartialPosition = null;
                                try {
                                    // If Clone throws, newPartialPosition stays null and the next
                                    // use throws a NullPointerException, which the outer catch
                                    // logs.
                                    newPartialPosition = (OrderPosition) dummyPosition.Clone();
                                } catch (CloneNotSupportedException e) {
                                    e.printStackTrace();
                                    if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
                                        StringUtils.appendErrorToFile(e);
                                }
                                // Normally one unit moves. With moveAllUnits the clone keeps its
                                // full count, and DecrementCount is told to take the whole
                                // position.
                                if (!moveAllUnits) {
                                    newPartialPosition.count = 1;
                                }
                                // The id is cleared so the moved position carries no server id in
                                // the partial order.
                                newPartialPosition.id = null;
                                _order.DecrementCount(newPartialPosition, moveAllUnits);
                                _partialOrder.positions.add(newPartialPosition);
                            } else {
                                OrderPosition position1 = positionWithExtras.get(0);
                                for (OrderPosition orderPosition : positionWithExtras) {
                                    // Only the main item is cut to one unit. Extras (itemAdd 5 or
                                    // 6) keep the counts from the aggregate, and with moveAllUnits
                                    // nothing is cut.
                                    if (orderPosition.itemAdd != 5 && orderPosition.itemAdd != 6 && !moveAllUnits) {
                                        orderPosition.count = 1;
                                    }
                                    _order.DecrementCount(orderPosition, moveAllUnits);
                                    orderPosition.id = null;
                                    _partialOrder.positions.add(orderPosition);
                                }
                            }
                            try {
                                // After the move both sides are rebuilt. aList is cleared and
                                // refilled from the new aggregate, and the partial order is
                                // aggregated for the cancel list.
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
                            // cancelList is cleared only when it has rows, because adapter2 exists
                            // only after BuildListItemsForOrder has run once. Calling
                            // notifyDataSetChanged on it before the first move would throw.
                            if (cancelList.size() > 0) {
                                cancelList.clear();
                                adapter2.notifyDataSetChanged();
                            }
                            BuildListItemsForOrder(_partialOrderAggregate);
                            // Both totals come from the working orders rather than the aggregates,
                            // and they are formatted in the configured currency.
                            total.setText(StringUtils.formatNumber(_order.GetTotal(), OrderCancelationActivity.this, configuration.GetCurrencyCode()));
                            cancelOrderTotal.setText(StringUtils.formatNumber(_partialOrder.GetTotal(), OrderCancelationActivity.this, configuration.GetCurrencyCode()));

                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
                        StringUtils.appendErrorToFile(e);
                }
            }
        });

        cancelListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view,
                                    int position, long arg3) {

                try {
                    List<OrderPosition> positionWithExtras = null;
                    boolean itemWithExtras = false;
                    // The partial order is aggregated before the search, so its positions match
                    // the cancel rows built from _partialOrderAggregate.
                    _partialOrder = OrderUtils.Aggregate(_partialOrder, false);
                    Iterator<OrderPosition> iterator = _partialOrder.positions.iterator();
                    while (iterator.hasNext()) {

                        OrderPosition pos = iterator.next();
                        String type = configuration.GetType(pos.itemSize);
                        String itemId = cancelList.get(position).get("itemId");

                        long connected = cancelList.get(position).containsKey("connected") ? 1 : 0;
                        long posConnected = 0;
                        if (pos.itemAdd == 6 || pos.itemAdd == 5) {
                            posConnected = 1;
                        }

                        String itemText = ((TextView) view.findViewById(R.id.items)).getText().toString();
                        // The type prefix is stripped only when the text starts with it (checked
                        // without case), so a name that merely contains the type text elsewhere
                        // keeps it.
                        if (itemText.toLowerCase().startsWith(type.toLowerCase())) {
                            itemText = itemText.replaceFirst(type, "");
                        }
                        boolean moveAllUnits = false;
                        if (pos.count > 1 && type.trim().equals("g")) {
                            moveAllUnits = true;
                        }
                        itemText = itemText.replace("*", "");
                        itemText = itemText.trim();

                        // This uses the same match rule as the left list, with first match only
                        // and a return at the end.
                        if (itemId.trim().equalsIgnoreCase(String.valueOf(pos.item.id)) && itemText.trim().equalsIgnoreCase(pos.item.name.trim()) && (connected == posConnected)) {
                            OrderPosition dummyPosition = pos;
                            if (dummyPosition.connected > 0 && dummyPosition.itemAdd == 0) {
                                itemWithExtras = true;
                                // The group is taken from _partialOrderAggregate, so it holds the
                                // extras currently in the cancel list, cloned before their counts
                                // are changed.
                                positionWithExtras = CloneOrderPositions(_partialOrderAggregate.GetPositionWithExtras(dummyPosition.connected));
                            }
                            // These branches only adjust the tapped cancel row before the rebuild
                            // below. A last unit removes the row, a connected main item goes
                            // through DecrementConnectedPositions, and a plain multi-unit position
                            // has its count and price views rewritten.
                            if (dummyPosition.count == 1) {
                                if (dummyPosition.connected == 0 || (dummyPosition.connected > 0 && (dummyPosition.itemAdd == 5 || dummyPosition.itemAdd == 6))) {
                                    cancelList.remove(position);
                                    adapter2.notifyDataSetChanged();
                                } else {
                                    DecrementConnectedPositions(_partialOrderAggregate, cancelList, false, dummyPosition.connected, view, position);
                                    adapter2.notifyDataSetChanged();
                                }
                            } else {
                                if (dummyPosition.connected == 0) {
                                    if (moveAllUnits) {
                                        cancelList.remove(position);
                                        adapter2.notifyDataSetChanged();
                                    } else {
                                        TextView count = (TextView) view.findViewById(R.id.count);
                                        count.setText((int) dummyPosition.count + "x");
                                        // The row price is count times unit price, for example 2 ×
                                        // 3.00 = 6.00.
                                        Double price = (dummyPosition.count * dummyPosition.price);
                                        TextView price1 = (TextView) view.findViewById(R.id.price);
                                        price1.setText(StringUtils.formatNumber(price, OrderCancelationActivity.this, configuration.GetCurrencyCode()));
                                    }
                                } else {
                                    DecrementConnectedPositions(_partialOrderAggregate, cancelList, false, dummyPosition.connected, view, position);
                                    adapter2.notifyDataSetChanged();
                                }
                            }

                            OrderPosition newOrderPosition = null;
                            if (!itemWithExtras) {
                                try {
                                    // A failing Clone leaves newOrderPosition null, and the count
                                    // assignment or DecrementCount then throws into the outer
                                    // catch.
                                    newOrderPosition = (OrderPosition) dummyPosition.Clone();
                                } catch (CloneNotSupportedException e) {
                                    if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
                                        StringUtils.appendErrorToFile(e);
                                }
                                if (!moveAllUnits) {
                                    newOrderPosition.count = 1;
                                }
                                // The partial order is reduced by the moved amount and the clone
                                // goes back into _order. Unlike the other direction, its id is not
                                // cleared here.
                                _partialOrder.DecrementCount(newOrderPosition, moveAllUnits);

                                _order.positions.add(newOrderPosition);
                            } else {
                                OrderPosition orderPositionFind = positionWithExtras.get(0);
                                for (OrderPosition newPosition : positionWithExtras) {
                                    // Only the main item of the group returns one unit at a time.
                                    // Extras keep their counts.
                                    if (newPosition.itemAdd != 5 && newPosition.itemAdd != 6 && !moveAllUnits) {
                                        newPosition.count = 1;
                                    }
                                    _partialOrder.DecrementCount(newPosition, moveAllUnits);
                                    _order.positions.add(newPosition);
                                }
                            }
                            try {
                                // Both aggregates are recomputed before any list is rebuilt,
                                // because BuildListItemsForOrder and BuildListItemsForOrder2 draw
                                // from them.
                                _orderAggregate = OrderUtils.Aggregate(_order, false);
                                _partialOrderAggregate = OrderUtils.Aggregate(_partialOrder, false);
                                cancelList.clear();
                                adapter2.notifyDataSetChanged();
                                BuildListItemsForOrder(_partialOrderAggregate);
                            } catch (Exception e) {

                                if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
                                    StringUtils.appendErrorToFile(e);
                            }
                            // The left list is rebuilt even if the aggregation above failed. In
                            // that case it is drawn from the previous _orderAggregate.
                            aList.clear();
                            adapter.notifyDataSetChanged();
                            BuildListItemsForOrder2(_orderAggregate);
                            total.setText(StringUtils.formatNumber(_order.GetTotal(), OrderCancelationActivity.this, configuration.GetCurrencyCode()));
                            cancelOrderTotal.setText(StringUtils.formatNumber(_partialOrder.GetTotal(), OrderCancelationActivity.this, configuration.GetCurrencyCode()));
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
                        StringUtils.appendErrorToFile(e);
                }
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Log.i("", "CancelOrder - Base URL : " + Configuration.baseRestUrl);
                    // The flag blocks repeated taps while something is sent. It is set only when
                    // the cancel list has positions, and cleared again when a request below fails
                    // and an alert is shown, so OK can be tapped again.
                    if (!okClicked) {
                        // A local OrderFacade is made here and shadows the field of the same name.
                        // Create and Delete are called on this local instance.
                        okClicked = _partialOrder.positions.size() > 0;
                        OrderFacade _orderFacade = new OrderFacade();

                        // With an empty cancel list nothing is sent and okClicked stays false.
                        if (_partialOrder.positions.size() > 0) {
                            if (_order.positions.size() > 0) {
                                // The remaining positions are saved by creating a new order from
                                // what is left and deleting the server order, so Delete runs only
                                // after Create succeeded and a failed Create leaves the order as
                                // it was.

                                long orderId = _order.id;
                                // The saved orderId is used for Delete and as the reference in
                                // every cancellation, so it must be read before NullifyIds clears
                                // the ids.
                                _order.NullifyIds();
                                ErrorObj errorObj = _orderFacade.Create(_order, DeviceDetails.getIPAddress());
                                if (errorObj.status.equalsIgnoreCase("success") && errorObj.validJson) {
                                    _orderFacade.Delete(orderId);
                                    try {
                                        // On success _order becomes the order the server returned,
                                        // and its table id is passed on below. A parse failure is
                                        // only logged, and _order stays the local copy with its
                                        // ids cleared.
                                        _order = MapperFactory.mapper.readValue(errorObj.resultString, Order.class);
                                    } catch (JsonParseException e) {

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

                                    // The cancellations are built from the aggregated partial
                                    // order and point at the old order id, not the new one.
                                    List<Cancelation> cancelationList = createCancelationList(_partialOrderAggregate, orderId);
                                    errorObj = CancelationFacade.Create(cancelationList, DeviceDetails.getIPAddress());
                                    if (errorObj.status.equalsIgnoreCase("success") && errorObj.validJson) {

                                        finish();
                                        Intent a = new Intent(OrderCancelationActivity.this, OrderPage.class);
                                        a.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        a.putExtra("user", ((IQDroidApplication) getApplicationContext()).getCurrentUser());
                                        a.putExtra("tableLayout", tableLayoutPosition);
                                        // The party is taken from the order originally fetched,
                                        // and the table id from the order returned by Create.
                                        a.putExtra("totalParty", order.party);
                                        a.putExtra("tableId", String.valueOf(_order.table.id));
                                        a.putExtra("tableStatus", tableStatus);
                                        a.putExtra("hostName", hostName);
                                        a.putExtra("langCode", langCode);
                                        startActivity(a);
                                    } else {
                                        okClicked = false;
                                        DeviceDetails.showAlert(OrderCancelationActivity.this, errorObj.description);
                                    }
                                } else {
                                    // The old id is given back, so a later tap works on the same
                                    // server order.
                                    _order.id = orderId;
                                    okClicked = false;
                                    DeviceDetails.showAlert(OrderCancelationActivity.this, errorObj.description);
                                }
                            } else {

                                // When every position was moved to the cancel list, the
                                // cancellations are sent first and the order is deleted only once
                                // they were saved. Navigation then goes to the table layouts
                                // instead of the order page.
                                List<Cancelation> cancelationList = createCancelationList(_partialOrderAggregate, _order.id);
                                ErrorObj errorObj = CancelationFacade.Create(cancelationList, DeviceDetails.getIPAddress());
                                if (!(errorObj.status.equalsIgnoreCase("success") && errorObj.validJson)) {
                                    okClicked = false;
                                    DeviceDetails.showAlert(OrderCancelationActivity.this, errorObj.description);
                                    return;
                                }
                                // Delete runs only after the cancellations were accepted, as the
                                // early return above guarantees.
                                _orderFacade.Delete(_order.id);
                                finish();
                                // This navigation sets no CLEAR_TOP flag, unlike the OrderPage
                                // paths.
                                Intent a = new Intent(OrderCancelationActivity.this, TableLayoutsActivity.class);
                                a.putExtra("user", ((IQDroidApplication) getApplicationContext()).getCurrentUser());
                                a.putExtra("hostName", hostName);
                                a.putExtra("langCode", langCode);
                                a.putExtra("tableLayout", tableLayoutPosition);
                                startActivity(a);
                            }
                        }
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                    if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
                        StringUtils.appendErrorToFile(e2);
                }

            }
        });
    }

    /**
     * Builds one cancellation per position of the given order, all referring to orderId. The
     * parameter name shadows the _partialOrder field. Each entry gets its own timestamp. A
     * position that throws is logged and left out, and the rest are still returned.
     */
    private List<Cancelation> createCancelationList(Order _partialOrder, long orderId) {
        // Each cancellation is marked not concluded, copies the count, item, extra flag, names and
        // terminal of its position, and takes its party and table from the order passed in.
        List<Cancelation> cancelationList = new ArrayList<Cancelation>();
        for (OrderPosition position : _partialOrder.positions) {
            try {
                Cancelation cancelation = new Cancelation();
                cancelation.concluded = false;
                cancelation.count = position.count;
                cancelation.item = position.item;
                cancelation.itemAdd = position.itemAdd;
                cancelation.itemName = position.itemName;
                // itemSize is stored as the text GetType gives, not the number, and tableId gets
                // the table's name rather than its id.
                cancelation.itemSize = configuration.GetType(position.itemSize);
                cancelation.itemType = position.itemType;
                cancelation.party = _partialOrder.party;
                cancelation.tableId = _partialOrder.table.name;
                cancelation.time = Calendar.getInstance().getTime();
                // The user is the name passed in the intent, not a field of the order.
                cancelation.user = userName;
                cancelation.orderId = orderId;
                cancelation.originalTerminal = position.terminal;
                cancelationList.add(cancelation);
            } catch (Exception e) {
                e.printStackTrace();
                if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
                    StringUtils.appendErrorToFile(e);
            }
        }
        return cancelationList;
    }

    /**
     * Fills cancelList from the given aggregate with the same row format as the left list. Callers
     * empty cancelList first, so each call also builds a fresh adapter2 and attaches it to
     * cancelListview.
     */
    public void BuildListItemsForOrder(Order o) {
        try {
            // adapter2 is created only while the list is empty, so rows appended to an existing
            // list keep the adapter already in place.
            if (cancelList.size() <= 0) {
                String[] from = {"count", "items", "price"};
                int[] to = {R.id.count, R.id.items, R.id.price};
                adapter2 = new SimpleAdapter(getBaseContext(), cancelList, R.layout.separate_pary_listview, from, to) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View row = super.getView(position, convertView, parent);
                        TextView tv = (TextView) row.findViewById(R.id.items);
                        return row;
                    }

                    @Override
                    public boolean isEnabled(int position) {
                        // Like the left list, extra rows (with the "connected" key) can't be
                        // tapped, so they return only with their main item.
                        if (cancelList.get(position) == null || cancelList.get(position).get("connected") == null || !cancelList.get(position).get("connected").equalsIgnoreCase("connected")) {
                            return true;
                        }
                        return false;
                    }
                };
                cancelListview.setAdapter(adapter2);
            }
            // The row format here must match the left list and the stripping in the cancel
            // listener, or taps stop finding their positions.
            for (OrderPosition dummyPos : o.positions) {
                String countString = (int) dummyPos.count + "x";
                String itemName = dummyPos.item.name;
                Double price = dummyPos.price;
                if (dummyPos.count > 1) {
                    price = price * dummyPos.count;
                }
                HashMap<String, String> hm = new HashMap<String, String>();
                if (dummyPos.itemAdd == 5) {
                    countString = "+" + countString;
                } else if (dummyPos.itemAdd == 6) {
                    countString = "-" + countString;
                }
                String type = configuration.GetType(dummyPos.itemSize);

                if ((dummyPos.itemAdditionText != null && !dummyPos.itemAdditionText.isEmpty() && dummyPos.itemSize != 7) || (dummyPos.specialConfigurationText != null && !dummyPos.specialConfigurationText.isEmpty()) || (dummyPos.faxData != null && !dummyPos.faxData.isEmpty())) {
                    if (dummyPos.itemSize != 7) {
                        itemName = type + " *" + itemName;
                    } else {
                        itemName = "*" + itemName;
                    }
                } else {
                    if (dummyPos.itemSize != 7)
                        itemName = type + " " + itemName;
                }
                hm.put("count", countString);
                hm.put("items", itemName);
                hm.put("itemId", String.valueOf(dummyPos.item.id));
                hm.put("price", StringUtils.formatNumber(price, OrderCancelationActivity.this, configuration.GetCurrencyCode()));
                if (dummyPos.itemAdd == 6 || dummyPos.itemAdd == 5) {
                    hm.put("connected", "connected");
                }
                cancelList.add(hm);
                // The adapter is notified after every appended row, not once at the end.
                adapter2.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
                StringUtils.appendErrorToFile(e);
        }
    }

    /**
     * Appends rows for the given aggregate to aList, using the adapter made in onCreate. Callers
     * clear aList first, and if onCreate never made the adapter the first notify throws and the
     * catch logs it.
     */
    public void BuildListItemsForOrder2(Order o) {
        try {
            // Its rows are built the same way as in onCreate and BuildListItemsForOrder, so any
            // change to the format must be made in all three places.
            for (OrderPosition dummyPos : o.positions) {

                String countString = (int) dummyPos.count + "x";
                String itemName = dummyPos.item.name;
                Double price = dummyPos.price;
                if (dummyPos.count > 1) {
                    price = price * dummyPos.count;
                }
                HashMap<String, String> hm = new HashMap<String, String>();
                if (dummyPos.itemAdd == 5) {
                    countString = "+" + countString;
                } else if (dummyPos.itemAdd == 6) {
                    countString = "-" + countString;
                }
                String type = configuration.GetType(dummyPos.itemSize);

                if ((dummyPos.itemAdditionText != null && !dummyPos.itemAdditionText.isEmpty() && dummyPos.itemSize != 7) || (dummyPos.specialConfigurationText != null && !dummyPos.specialConfigurationText.isEmpty()) || (dummyPos.faxData != null && !dummyPos.faxData.isEmpty())) {
                    if (dummyPos.itemSize != 7) {
                        itemName = type + " *" + itemName;
                    } else {
                        itemName = "*" + itemName;
                    }
                } else {
                    if (dummyPos.itemSize != 7)
                        itemName = type + " " + itemName;
                }
                hm.put("count", countString);
                hm.put("items", itemName);
                hm.put("itemId", String.valueOf(dummyPos.item.id));
                hm.put("price", StringUtils.formatNumber(price, OrderCancelationActivity.this, configuration.GetCurrencyCode()));
                if (dummyPos.itemAdd == 6 || dummyPos.itemAdd == 5) {
                    hm.put("connected", "connected");
                }
                aList.add(hm);
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
                StringUtils.appendErrorToFile(e);
        }
    }

    public void inIt() {
        // _order starts as the same object as order. It is replaced by a new aggregate on the
        // first left-list tap.
        _order = order;

        try {
            _orderAggregate = OrderUtils.Aggregate(_order, false);
            // The partial order copies table, customer, party and booking name from the fetched
            // order and starts with an empty position list. Its user is the user name from the
            // intent.
            _partialOrder = new Order();
            _partialOrder.table = order.table;
            _partialOrder.user = userName;
            _partialOrder.customer = order.customer;
            _partialOrder.party = order.party;
            _partialOrder.bookingName = order.bookingName;
            _partialOrder.positions = new ArrayList<OrderPosition>();
            // The empty partial order is aggregated at once, so _partialOrderAggregate exists
            // before the first tap reads it.
            _partialOrderAggregate = OrderUtils.Aggregate(_partialOrder, false);
        } catch (Exception e) {
            e.printStackTrace();
            if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
                StringUtils.appendErrorToFile(e);
        }
    }

    /**
     * Walks the order argument, scanning from the last position backwards. Only the first
     * position in the connected group passed in is touched, and then it returns. A count
     * above one is lowered by one and the tapped row's price and count views are rewritten. A
     * count of one removes the row at position from aList instead.
     */
    private void DecrementConnectedPositions(Order order, List<HashMap<String, String>> aList, boolean moveAllUnits, long connected, View view, int position) {
        try {
            // The order and aList parameters shadow the fields of the same names. The callers pass
            // _partialOrderAggregate and cancelList.
            int size = order.positions.size();
            for (int i = size - 1; i >= 0; i--) {

                OrderPosition position1 = order.positions.get(i);
                if (position1.connected == connected) {
                    // Here the count is lowered on the aggregate passed in, and only the tapped
                    // row's views change. For example, count 3 at 1.20 becomes "2x" and 2.40,
                    // prefixed "+" or "-" for extras.
                    if (position1.count > 1) {
                        position1.count -= 1;
                        Double price = (position1.count * position1.price);
                        TextView price1 = (TextView) view.findViewById(R.id.price);
                        price1.setText(StringUtils.formatNumber(price, OrderCancelationActivity.this, configuration.GetCurrencyCode()));
                        String countString = position1.count + "x";
                        if (position1.itemAdd == 5) {
                            countString = "+" + countString;
                        } else if (position1.itemAdd == 6) {
                            countString = "-" + countString;
                        }
                        TextView count1 = (TextView) view.findViewById(R.id.count);
                        count1.setText(countString);
                    } else {
                        // A group member with count one removes the tapped row instead of changing
                        // it.
                        aList.remove(position);
                        return;
                    }
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
                StringUtils.appendErrorToFile(e);
        }
    }

    /**
     * Clones each position in order. A position whose Clone throws is logged and skipped, so the
     * result can be shorter than the input and an empty group makes get(0) in the callers throw.
     */
    List<OrderPosition> CloneOrderPositions(List<OrderPosition> orderPositions) {
        List<OrderPosition> positions = new ArrayList<OrderPosition>();
        for (OrderPosition orderPosition : orderPositions) {
            try {
                positions.add((OrderPosition) orderPosition.Clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                if (systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
                    StringUtils.appendErrorToFile(e);
            }
        }
        return positions;
    }

    /**
     * Returns the first order with this party, or null when none matches or no orders were
     * fetched.
     */
    public Order GetOrderByParty(int party) {
        // orderList is null when the fetch failed, was rejected or threw, so this check covers all
        // of those cases.
        if (orderList == null)
            return null;

        // Matching is by party number alone, so with duplicates the earliest order in the fetched
        // list wins.
        for (Order o : orderList) {
            if (party == o.party)
                return o;
        }
        return null;
    }

    @Override
    protected void onResume() {
        // DeviceDetails.checkNullUser is called on every resume, including the first one after
        // onCreate.
        super.onResume();
        DeviceDetails.checkNullUser(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
