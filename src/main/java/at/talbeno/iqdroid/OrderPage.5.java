package at.talbeno.iqdroid;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import at.talbeno.db.DatabaseManager;
import at.talbeno.dto.Configuration;
import at.talbeno.dto.Item;
import at.talbeno.dto.OrderPosition;
import at.talbeno.dto.Price;
import at.talbeno.services.SystemService;
import at.talbeno.util.StringUtils;
import at.talbeno.util.TypesOnClickListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Order-entry screen. The item grid, the type/addition popup and the order list are built on this
 * activity. Items are looked up by group from the local database.
 */
public class OrderPage extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
    public List<String> itemNameList;
    public List<String> orderItemName;
    public Map<String, String> itemWithId;

    public List<String> color1;

    public PopupWindow pwindo = null;

    public Button immidiateBill;
    public Button billDetails;

    TableLayout t2;

    public OrderPosition orderPosition;
    public Button plus, minus;

    public ArrayList<String> additionList = new ArrayList<String>();

    ArrayList<String> itemAdditionMap = new ArrayList<String>();

    public List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();

    public SimpleAdapter adapter=null;

    public Item itemClass;

    public Button quantity_butt;

    public int itemId,height,pHeight;

    public ListView listView;

    TextView selectedType;
    public TextView table_name1, table_name2;

    Price price;

    int length;

    String screen;

    View.OnClickListener itemClickLIstener;

    View.OnClickListener arrowClickLIstener;

    View.OnTouchListener ItemSwipeLIstener;

    LinearLayout strip;
    public PopupWindow popupWindowSize = null;
    public int width;
    ScrollView scroll;
    int q=1;
    public String addition1="";

    Configuration configuration;
    Long groupId;

    public int minusFlag,plusFlag;
    long connected;
    private DatabaseManager dbManager;
    private SystemService systemService;
    String TAG = "OrderPage.java";


    /**
     * Shows the popup for one item. Type rows come first, then one checkbox row per addition.
     * Tapping an addition's text adds an order row to the list and closes the popup.
     */
    public void popupWindowSize(final View v, ArrayList<String> itemAdditionMap, List<String> typesList, final String itemName) {
        // pHeight is read after all rows are built to size and place the popup. It is reset here
        // so an earlier popup's rows do not count. additionList is cleared so earlier ticks do not
        // carry into this order.
        pHeight=0;
        additionList.clear();
        try
        {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            //  Inflate the view
            View popupView=inflater.inflate(R.layout.type_popup,null,false);

            pwindo = new PopupWindow(getApplicationContext());
            pwindo.setTouchable(true);
            pwindo.setFocusable(true);
            pwindo.setOutsideTouchable(true);

            // An ACTION_OUTSIDE touch closes the popup. Returning false lets every other touch
            // reach the popup content.
            pwindo.setTouchInterceptor(new View.OnTouchListener() {


                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {

                        pwindo.dismiss();
                        return true;
                    }
                    return false;
                }
            });

            final TableLayout t2 = (TableLayout) popupView.findViewById(R.id.additions);
            t2.removeAllViewsInLayout();
            length=0;

            length=typesList.size();

            for(int i=0;i<length;i++)
            {
                TableRow tablerow = new TableRow(this);
                tablerow.setPadding(10, 0, 10, 0);
                tablerow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                tablerow.setGravity(Gravity.CENTER);

                selectedType = new TextView(this);
                selectedType.setId(i);


                if (screen.equalsIgnoreCase("Large screen") || screen.equalsIgnoreCase("Xlarge screen")) {
                    selectedType.setTextSize(30);
                } else {
                    selectedType.setTextSize(25);
                }
                selectedType.setText(typesList.get(i));
                selectedType.setTextColor(Color.WHITE);

                selectedType.setTypeface(null, Typeface.BOLD);

                // A measure spec of 0 means UNSPECIFIED, so this gives the view's natural height
                // before any layout pass.
                selectedType.measure(0,0);
                getPopupSize(selectedType.getMeasuredHeight());

                selectedType.setOnClickListener(new TypesOnClickListener());

                tablerow.addView(selectedType);
                t2.addView(tablerow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            }



            length=0;

            length=itemAdditionMap.size();

            for(int i=0;i<length;i++)
            {

                TableRow tablerow = new TableRow(this);

                LinearLayout layoutCheck=new LinearLayout(getApplicationContext());
                final Button checkButton = new Button(getApplicationContext());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                if (screen.equalsIgnoreCase("Large screen")
                        || screen.equalsIgnoreCase("Xlarge screen")) {
                    lp.height = 60;
                    lp.width = 60;
                } else {
                    lp.height = 40;
                    lp.width = 40;
                }
                layoutCheck.measure(0,0);

                getPopupSize(layoutCheck.getMeasuredHeight());

                layoutCheck.addView(checkButton, lp);
                checkButton.setId(i);

                //check2.png is for tick
                //check1.png is for untick

                checkButton.setTag("check1");

                checkButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.check1));

                tablerow.addView(layoutCheck);

                final TextView addition=new TextView(getApplicationContext());
                addition.setId(i);

                addition.setTypeface(null, Typeface.BOLD);
                addition.setTextColor(Color.WHITE);
                addition.setPadding(2, 0, 0, 0);

                if (screen.equalsIgnoreCase("Large screen") || screen.equalsIgnoreCase("Xlarge screen")) {
                    addition.setTextSize(30);
                } else {
                    addition.setTextSize(25);
                }

                addition.setText(itemAdditionMap.get(i));
                tablerow.addView(addition);

                addition.measure(0, 0);
                getPopupSize(addition.getMeasuredHeight());

                t2.addView(tablerow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

                checkButton.setOnClickListener(new View.OnClickListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onClick(View v) {
                        //check2.png is for tick
                        //check1.png is for untick
                        if(checkButton.getTag().equals("check1"))
                        {

                            checkButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.check2));
                            checkButton.setTag("check2");
                            additionList.add(addition.getText().toString());
                        }
                        else  {

                            checkButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.check1));
                            checkButton.setTag("check1");

                            // Unticking removes the text from addition1 and drops one matching
                            // entry from additionList.
                            addition1=addition1.replace(addition.getText().toString(), "");
                            additionList.remove(addition.getText().toString());
                        }
                    }
                });

                addition.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        immidiateBill.setEnabled(true);
                        billDetails.setEnabled(true);

                        int itemId=OrderPage.this.itemId;

                        HashMap<String, String> hm=new HashMap<String, String>();

                        hm.put("item", "*"+price.GetStandardType(configuration) + " " + itemName);

                        // The quantity text gets a sign when plus or minus is armed. For example,
                        // q = 2 with plusFlag set shows "+2x".
                        final String quantity=String.valueOf(q);

                        String items_quantity=quantity;

                        if(plusFlag==1)
                            items_quantity="+"+items_quantity;

                        if(minusFlag==1)
                            items_quantity="-"+items_quantity;
                        if(plusFlag ==0){

                            plus.setBackgroundDrawable(getResources().getDrawable(R.drawable.plus1));
                        }
                        if(minusFlag==0){
                            minus.setBackgroundDrawable(getResources().getDrawable(R.drawable.minus));
                        }
                        hm.put("quantity", items_quantity+"x");

                        hm.put("itemId", String.valueOf(itemClass.id));

                        // The quantity resets to 1 after each order row, so the next item starts
                        // at "1x".
                        q = 1;
                        quantity_butt.setText(String.valueOf(q)+"x");
                        // The same timestamp string goes to the list row and to addOrderPosition,
                        // so the two can be matched later.
                        final String unique=String.valueOf(System.currentTimeMillis());
                        hm.put("uniqueId", unique);

                        aList.add(hm);

                        adapter.notifyDataSetChanged();

                        listView.setSelection(adapter.getCount() - 1);

                        addOrderPosition(itemClass,configuration.GetType(selectedType.getText().toString()), additionList, null, unique);


                        // A plus or minus row belongs to the entry before it. That earlier row, at
                        // size - 2, gets the connected count, so this assumes a row already
                        // precedes the new one. orderPosition.connected is read only after
                        // addOrderPosition has run.
                        if(plusFlag == 1 || minusFlag == 1)
                        {

                            HashMap<String, String> h=aList.get(aList.size() - 2);
                            h.put("connectedCount", String.valueOf(orderPosition.connected));
                            aList.set(aList.size() - 2, h);
                            adapter.notifyDataSetChanged();
                        }

                        hm.put("connected", String.valueOf(orderPosition.connected));
                        hm.put("connectedCount", String.valueOf(orderPosition.connected));

                        plusFlag = 0;
                        minusFlag = 0;

                        pwindo.dismiss();
                    }
                });
            }

            pwindo.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            pwindo.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

            // The popup is capped at half the scroll view's height, plus 100 for the window. For
            // example, a scroll height of 1000 and pHeight 700 give popupHeight 500 and a window
            // 600 high.
            int popupHeight = pHeight;
            if(popupHeight>scroll.getHeight()/2){
                popupHeight=scroll.getHeight()/2;

                pwindo.setHeight(popupHeight+100);
            }

            pwindo.setOutsideTouchable(false);

            pwindo.setContentView(popupView);

            int[] location = new int[2];

            v.getLocationOnScreen(location);
            int y = location[1]+5;
            int top = location[1];
            int bottom=location[1]+popupHeight;

            // If the popup would reach past the top of the strip, it opens above the tapped view
            // instead of below it.
            if(bottom > strip.getTop())
                pwindo.showAtLocation(v, 0, location[0], y-popupHeight);
            else
                pwindo.showAtLocation(v, 0, location[0], y);

        }

        catch(Exception e)
        {
            e.printStackTrace();
            // Errors are written to the error file only when the debug property is "on". They are
            // always printed to the stack trace.
            if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
            {
                StringUtils.appendErrorToFile(e);
            }
        }
    }

    /**
     * Appends every item of one group to the item lists. The table is read in full and filtered by
     * group here. itemNameList, orderItemName and color1 get one entry per matching row, so an
     * index in one lines up with the others.
     */
    public void getItems(final long group_id)
    {
        Cursor c1 = null;
        try
        {
            dbManager.openDb();
            c1 = dbManager.query("Item_list", new String[]{"group_id", "group_name", "item_id", "item_name", "item_color", "display"}, null, null, null, null, null);
            c1.moveToFirst();
            while (!c1.isAfterLast())
            {

                // group_id is stored as text and compared as a long.
                if (group_id == Long.parseLong(c1.getString(c1.getColumnIndex("group_id"))))
                {
                    // Keyed by display name. Two items with the same display name keep only the
                    // later id, but both names still go into itemNameList.
                    itemWithId.put(c1.getString(c1.getColumnIndex("display")), c1.getString(c1.getColumnIndex("item_id")));

                    itemNameList.add(c1.getString(c1.getColumnIndex("display")));

                    orderItemName.add(c1.getString(c1.getColumnIndex("item_name")));

                    color1.add(c1.getString(c1.getColumnIndex("item_color")));

                }

                c1.moveToNext();
            }

        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }
        finally
        {
            // The cursor and database are closed whether the scan succeeds or throws.
            dbManager.closeCursor(c1);
            dbManager.closeDb();
        }
    }

    /**
     * Builds the item grid for a group. It lays out two items per table row, each followed by an
     * arrow cell.
     */
    public void itemList(String items)
    {
        try
        {
            groupId = getGroupId(items);
            getItems(groupId);

            t2 = (TableLayout) findViewById(R.id.itemList);
            t2.removeAllViewsInLayout();
            int limit = itemNameList.size();
            // Each name cell is a quarter of the strip's width. For example, an 800 px strip gives
            // 200 px per name.
            int l=strip.getWidth();


            // i advances twice per pass, once here and once before the second item. For example, 5
            // items give rows (0,1), (2,3) and (4).
            for (int i = 0; i <= limit - 1; i++)
            {
                boolean itemOutOfStock1 = false;
                boolean itemOutOfStock2 = false;

                TableRow tablerow = new TableRow(this);
                tablerow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                if (i >= limit)
                    break;

                // The view id is the item id. The click listeners look up the item through this
                // id.
                final int item1=Integer.parseInt(itemWithId.get(itemNameList.get(i)));

                table_name1 = new TextView(this);

                table_name1.setId(item1);

                table_name1.setSingleLine();
                table_name1.setWidth(l/4);
                table_name1.setText(itemNameList.get(i));

                if (screen.equalsIgnoreCase("Large screen") || screen.equalsIgnoreCase("Xlarge screen")) {
                    table_name1.setTextSize(27);
                } else {
                    table_name1.setTextSize(20);
                }

                table_name1.setOnClickListener(itemClickLIstener);

                table_name1.setOnTouchListener(ItemSwipeLIstener);

                if (isStandardPriceAvailable(item1) && !isItemOutOfStock(item1))
                {
                    // color1 is indexed the same as itemNameList, so color1.get(i) is this item's
                    // colour.
                    table_name1.setTextColor(Color.parseColor(color1.get(i)));
                }
                else
                {
                    // An item with no standard price, or one that is out of stock, is shown in
                    // gray. Its swipe listener is removed and its arrow gets no click listener.
                    // The name's click listener stays set.
                    itemOutOfStock1 = true;

                    table_name1.setTextColor(Color.parseColor("gray"));
                    Log.i(TAG, "itemList() disabled - " + itemNameList.get(i));
                    table_name1.setOnTouchListener(null);

                }

                table_name1.setPadding(20, 5, 0, 0);

                tablerow.addView(table_name1);

                Boolean typeflag=itemTypeCheck(String.valueOf(item1));

                Boolean addition_flag=itemAdditionCheck(String.valueOf(item1));

                TextView table_arrow1=new TextView(this);

                table_arrow1.setTextSize(25);
                // The arrow is shown only if the item has types or additions. Otherwise a blank
                // cell keeps the column layout.
                if(!typeflag && !addition_flag)
                {
                    table_arrow1.setText(" ");
                    table_arrow1.setPadding(10,5,0,0);
                    tablerow.addView(table_arrow1);
                }
                else
                {

                    if (screen.equalsIgnoreCase("Large screen") || screen.equalsIgnoreCase("Xlarge screen")) {
                        table_arrow1.setTextSize(35);
                    }

                    table_arrow1.setText(">");
                    table_arrow1.setPadding(10,5,0,0);

                    table_arrow1.setId(item1);

                    table_arrow1.setOnClickListener(itemOutOfStock1? null:arrowClickLIstener);
                    tablerow.addView(table_arrow1);
                }

                // With an odd count, the last item sits alone in its row. That row is added here
                // because the loop stops before the second cell.
                if(i+1>=limit)
                {
                    t2.addView(tablerow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                    break;

                }
                i++;

                final int item2=Integer.parseInt(itemWithId.get(itemNameList.get(i)));

                table_name2 = new TextView(this);

                table_name2.setId(item2);
                table_name2.setSingleLine();
                table_name2.setWidth(l/4);
                table_name2.setText(itemNameList.get(i));

                if (screen.equalsIgnoreCase("Large screen") || screen.equalsIgnoreCase("Xlarge screen")) {
                    table_name2.setTextSize(27);
                } else {
                    table_name2.setTextSize(20);
                }
                table_name2.setOnClickListener(itemClickLIstener);

                table_name2.setOnTouchListener(ItemSwipeLIstener);

                if (isStandardPriceAvailable(item2) && !isItemOutOfStock(item2))
                {
                    table_name2.setTextColor(Color.parseColor(color1.get(i)));
                }
                else
                {
                    itemOutOfStock2 = true;
                    table_name2.setTextColor(Color.parseColor("gray"));
                    Log.i(TAG, "itemList() disabled - " + itemNameList.get(i));
                    table_name2.setOnTouchListener(null);

                }

                table_name2.setPadding(10, 5, 0, 0);

                tablerow.addView(table_name2);

                typeflag=itemTypeCheck(String.valueOf(item2));

                addition_flag=itemAdditionCheck(String.valueOf(item2));

                TextView table_arrow2=new TextView(this);

                table_arrow2.setTextSize(25);

                if(!typeflag && !addition_flag)
                {
                    table_arrow2.setText(" ");
                    table_arrow2.setPadding(10,5,0,0);

                    tablerow.addView(table_arrow2);
                }
                else
                {
                    if (screen.equalsIgnoreCase("Large screen") || screen.equalsIgnoreCase("Xlarge screen")) {
                        table_arrow2.setTextSize(35);
                    }
                    table_arrow2.setText(">");
                    table_arrow2.setPadding(10, 5, 0, 0);
                    table_arrow2.setId(item2);
                    table_arrow2.setOnClickListener(itemOutOfStock2? null:arrowClickLIstener);
                    tablerow.addView(table_arrow2);
                }

                t2.addView(tablerow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
            {
                StringUtils.appendErrorToFile(e);
            }
        }

    }

    /**
     * Looks up a group's id by its display name. If several groups match, the last row read wins.
     */
    public Long getGroupId(String groupName)
    {
        Cursor cursor = null;
        String id = null;

        try
        {
            dbManager.openDb();
            String theQuery = "SELECT * FROM Item_groups WHERE display=?";
            cursor = dbManager.rawQuery(theQuery, new String[]{groupName});

            while (cursor.moveToNext())
                id = cursor.getString(cursor.getColumnIndex("id"));
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
            if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
            {
                StringUtils.appendErrorToFile(e1);
            }
        }
        finally
        {
            dbManager.closeCursor(cursor);
            dbManager.closeDb();
        }

        // The id is stored as text and parsed after the cursor is closed.
        return Long.parseLong(id);
    }
}
