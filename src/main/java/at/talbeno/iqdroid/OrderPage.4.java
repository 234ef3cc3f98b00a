package at.talbeno.iqdroid;

import android.app.Activity;
import android.database.Cursor;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import at.talbeno.db.DatabaseManager;
import at.talbeno.dto.Configuration;
import at.talbeno.dto.Order;
import at.talbeno.dto.OrderPosition;
import at.talbeno.dto.Price;
import at.talbeno.services.SystemService;
import at.talbeno.util.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Order activity: handles the quantity button clicks, the removal of order items
 * from the list, and the loading of prices from the database.
 */
public class OrderPage extends Activity implements
        AdapterView.OnItemClickListener, View.OnClickListener {

    private static final String OrderPosition = null;
    Button special, fax;
    public Button plus, minus, billDetails, immidiateBill;
    public int itemId;
    Configuration configuration;
    public Order _currentOrder;
    public ListView listView;
    private SystemService systemService;
    int q = 1;
    public List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
    public SimpleAdapter adapter = null;
    Price price;
    private DatabaseManager dbManager;
    long connected;
    int length;
    String TAG = "OrderPage.java";


    /**
     * Raises the quantity of one row by one and copies the new count into the matching recently
     * ordered position.
     */
    @Override
    public void onClick(View v) {

        try {
            switch (v.getId()) {
                // The clicked view's tag holds the row's index in aList.
                case R.id.quantity:

                    HashMap<String, String> temp;
                    temp = aList.get((Integer) v.getTag());

                    // Quantities containing "+" or "-" are left as they are and are not
                    // incremented.
                    if (temp.get("quantity").contains("+") || temp.get("quantity").contains("-")) {
                        break;
                    } else {

                        q++;
                        // Quantity text has the form "Nx". For example, "3x" becomes "4x", and
                        // count is then set to 4.0.
                        String tempResult = temp.get("quantity").replace("x", "");

                        int res = 1 + Integer.parseInt(tempResult);
                        temp.put("quantity", String.valueOf(res) + "x");
                        aList.set((Integer) v.getTag(), temp);
                        adapter.notifyDataSetChanged();

                        for (OrderPosition orderPos : _currentOrder.positions) {

                            String type = configuration.GetType(orderPos.itemSize);
                            String currentValue = temp.get("item");
                            // The shown item text is reduced to the bare name. The first
                            // occurrence of the size type is removed, along with every "*", before
                            // comparing case-insensitively with the position's item name.
                            String currentValue1 = currentValue.replaceFirst(type, "");
                            String currentValue2 = currentValue1.replace("*", "");
                            currentValue2.trim();
                            String uniqueIdFromLIst = temp.get("uniqueId");

                            // A position matches only if it is recently ordered and its uniqueId
                            // equals the row's. Positions with a null uniqueId never match.
                            if ((orderPos.item.name.trim().equalsIgnoreCase(currentValue2.trim())) && orderPos.recentlyOrdered && orderPos.uniqueId != null && orderPos.uniqueId.equals(uniqueIdFromLIst)) {
                                String dummy = temp.get("quantity").replace("x", "");
                                orderPos.count = Double.parseDouble(dummy);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Errors are written to the error file only when the debug property is "on", ignoring
            // case and surrounding spaces.
            if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
                StringUtils.appendErrorToFile(e);}
        }
    }

    /**
     * Removes the tapped row and its order position. If the row heads a connected group, the whole
     * group is removed. Button states are then updated to match what is left.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,long id) {
        Order ord = null;
        try {
            // The loops below walk the clone's positions while removals target
            // _currentOrder.positions. Indexes taken from one list (check - 1, i) are applied to
            // the other, so both lists must hold the same positions in the same order.
            try {
                ord = (Order) _currentOrder.Clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
                    StringUtils.appendErrorToFile(e);}
            }
            // A row counts as the head of a connected group only when its position has itemAdd 0,
            // a connected value above 0, and a connected value equal to the row's connectedCount.
            boolean connectedFlag = false;
            for (OrderPosition orderPositionForConnected : ord.positions) {
                String type2 = configuration.GetType(orderPositionForConnected.itemSize);
                String currentValue = aList.get(position).get("item");
                String currentItemId= aList.get(position).get("itemId");
                String currentUniqueId = aList.get(position).get("uniqueId");
                long currentConnectedCount = Long.parseLong(aList.get(position).get("connectedCount"));
                String currentValue1 = currentValue.replaceFirst(type2, "");
                String currentValue2 = currentValue1.replace("*", "");
                currentValue2.trim();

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
                                // Starting at the matched index, every later position sharing the
                                // same connected value is collected from _currentOrder.
                                for (int i = check2 - 1; i < _currentOrder.positions.size(); i++) {

                                    if (connected == ord.positions.get(i).connected) {
                                        connectedPos.add(_currentOrder.positions.get(i));
                                    }
                                }
                            }
                        }
                    }
                }

                // Removes one row at the clicked index for each position in the group. This
                // assumes the group's rows sit directly after the clicked row in aList. The size
                // check stops removal once the list runs short.
                for (OrderPosition orderPos : ord.positions) {
                    if (position < aList.size()) {
                        if (connected == orderPos.connected) {

                            aList.remove(position);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                // Group positions are removed after both loops so that the index-based lookups
                // above still see the full list.
                _currentOrder.positions.removeAll(connectedPos);

            } else {
                // A single row: only the first matching position is removed. The row's connected
                // value is compared as text here.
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

                        if ((itemId.trim().equalsIgnoreCase(String.valueOf(orderPos.item.id))) && (currentValue2.trim().equalsIgnoreCase(orderPos.item.name)) && orderPos.recentlyOrdered && aList.get(position).get("connected").equalsIgnoreCase(String.valueOf(orderPos.connected)) && orderPos.uniqueId != null && orderPos.uniqueId.equals(uniqueIdFromLIst)) {
                            _currentOrder.positions.remove(check - 1);
                            break;
                        }
                    }

                }
                // The row is removed from the list even when no position matched.
                aList.remove(position);
                adapter.notifyDataSetChanged();
            }

            // Rows without an orderedFlag entry are the ones still editable. When none remain, the
            // editing buttons are disabled.
            int chkTempQuantityListIsModifiedOrNote = 0;
            length=0;
            length = aList.size();

            for (int i = 0; i < length; i++) {

                if (aList.get(i).get("orderedFlag") == null) {
                    chkTempQuantityListIsModifiedOrNote++;
                }
            }

            if (chkTempQuantityListIsModifiedOrNote == 0) {
                special.setEnabled(false);
                fax.setEnabled(false);
                plus.setEnabled(false);
                minus.setEnabled(false);
            }

            // Bill buttons are enabled exactly when the list still shows at least one row. This
            // reads the count after the adapter was notified.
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
     * Fills the given Price in place and returns that same object. Fields whose column is unusable
     * keep the value they had on entry. If several rows match, each later row overwrites the
     * fields it can set.
     */
    Price getPrice(long id_eb , Price price){

        Cursor dataSet = null;
        try {
            dbManager.openDb();
            String theQuery1 = "SELECT * FROM Price" +
                    " WHERE item_id=?" +
                    " AND type=?";

            dataSet = dbManager.rawQuery(theQuery1, new String[]{String.valueOf(id_eb), String.valueOf(price.type)});
            while (dataSet.moveToNext()) {
                // Unlike the pr columns, standard is overwritten by every matching row with no
                // check.
                int standard = dataSet.getInt(dataSet.getColumnIndex("standard"));
                price.standard = standard;

                // A pr column is copied only when it is non-null, non-empty and parses to a number
                // of at least zero. For example, "-1" or "" leaves the field unchanged. A
                // non-numeric string throws, which stops the remaining columns while keeping the
                // ones already set.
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
            // Runs on success and on failure, so the cursor and database are closed even when
            // parsing throws.
            dbManager.closeCursor(dataSet);
            dbManager.closeDb();
        }

        return price;

    }

    /**
     * Returns false so the activity never consumes touch events itself.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }


    /**
     * True when the standard type for this item is among the price types available for it. Any
     * exception yields false.
     */
    private boolean isStandardPriceAvailable(long itemId) {

        Price _priceObj;
        try {
            _priceObj = new Price();
            _priceObj.setTypes(configuration.getTypes());
            // The lookup uses "price1" only when the configured level equals "price1" exactly.
            // Every other level uses "price2".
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


}
