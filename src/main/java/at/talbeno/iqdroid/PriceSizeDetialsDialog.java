/*
 * Shows a cancelable dialog listing one item's prices, each paired with a size label. The
 * constructor inflates the layout, gets the database manager and currency code, then runs
 * getPriceSizeDetails. That method reads the item's name and description from Item_list and asks
 * the owning OrderPage for a Price. getPriceSizeMap turns the Price's twenty slots into rows for a
 * SimpleAdapter. Failures are logged rather than thrown, so the dialog can still open with blank
 * or missing rows.
 */
package at.talbeno.iqdroid;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import at.talbeno.db.DatabaseManager;
import at.talbeno.dto.Configuration;
import at.talbeno.dto.Price;
import at.talbeno.services.SystemService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PriceSizeDetialsDialog extends Dialog {

    /**
     * Empty defaults leave the text views blank when no Item_list row matches.
     */
    private String itemName = "";
    private String itemDesc = "";
    private long itemId;
    private Context context;
    private SimpleAdapter adapter;
    private ListView listViewPriceSize;
    private TextView textViewItemName;
    private TextView textViewItemDesc;
    private String currCode;
    private DatabaseManager dbManager;

    public PriceSizeDetialsDialog(OrderPage context, long itemId) {
        super(context);

        try {
            this.context = context;
            this.itemId = itemId;

            setContentView(R.layout.price_size_detials);
            setTitle(R.string.price_details);
            setCancelable(true);
            dbManager = DatabaseManager.getInstance(context);
            currCode = SystemService.getInstance(context).getCurrencyCode();

            listViewPriceSize = (ListView) findViewById(R.id.priceDetails_listViewPriceSize);
            textViewItemName = (TextView) findViewById(R.id.priceDetails_textViewItemName);
            textViewItemDesc = (TextView) findViewById(R.id.priceDetails_textViewItemDesc);

            // getPriceSizeDetails must run first because it sets itemName and itemDesc, which
            // fillData copies into the text views.
            fillData(getPriceSizeDetails(context, itemId));

        } catch (Exception e) {
            Log.e("PriceSizeDetialsDialog", "PriceSizeDetialsDialog() - " + e.toString());
            e.printStackTrace();
        }
    }

//  Fill data in list
    private void fillData(List<HashMap<String, String>> fillMaps) {
        try {
            textViewItemName.setText(itemName);
            textViewItemDesc.setText(itemDesc);

            // Null comes only from a failed lookup; an empty list still builds an adapter and
            // shows no rows, with no toast.
            if (fillMaps == null) {
                Toast.makeText(context, "Details not found.", Toast.LENGTH_LONG).show();
            } else {
                // These keys must match the ones getPriceSizeMap puts into each row map.
                String[] from = new String[]{"price", "size"};
                int[] to = new int[]{R.id.priceSizeRow_textViewPrice, R.id.priceSizeRow_textViewSize};

                adapter =
                        new SimpleAdapter(context,
                        fillMaps,
                        R.layout.price_size_row,
                        from,
                        to);

                listViewPriceSize.setAdapter(adapter);
            }
        } catch (Exception e) {
            Log.e("PriceSizeDetialsDialog", "fillData() - " + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void show() {
        super.show();
        // Runs after super.show so the shown window gets full width while its height follows the
        // content.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

//  Get item price-size details
    private List<HashMap<String, String>> getPriceSizeDetails(OrderPage context, long swipeItemId) {
        Cursor dataset = null;
        // The database is opened outside the try, and the finally block closes the cursor and the
        // database on both return paths.
        dbManager.openDb();

        try {
            String theQuery = "SELECT * FROM Item_list WHERE item_id='" + swipeItemId + "'";
            dataset = dbManager.rawQuery(theQuery, null);
            // If several rows match, the last row's values win; the description is read only when
            // that column exists.
            while (dataset.moveToNext()) {
                itemName = dataset.getString(dataset.getColumnIndex("item_name"));
                if (dataset.getColumnIndex("description") != -1) {
                    itemDesc = dataset.getString(dataset.getColumnIndex("description"));
                }
            }
            Price price = new Price();
            price.setTypes(context.configuration.getTypes());
            // Any price level other than "price1" falls back to "price2".
            price.type = context.configuration.getPriceLevel().equals("price1") ? "price1" : "price2";
            // The object returned by getPrice replaces the local one, so the map is built from
            // what OrderPage returns.
            price = context.getPrice(swipeItemId, price);
            return getPriceSizeMap(price, context.configuration);
        } catch (Exception e) {
            Log.e("PriceSizeDetialsDialog", "getPriceSizeDetails() - " + e.toString());
            e.printStackTrace();
            return null;
        } finally {
            dbManager.closeCursor(dataset);
            dbManager.closeDb();
        }
    }

    public List<HashMap<String, String>> getPriceSizeMap(
            Price price,
            Configuration configuration) {
        List<HashMap<String, String>> priceSizeMap = new ArrayList<HashMap<String, String>>();
        
        // Slot pr1 sits at index 0, and each index i is labeled by configuration.GetType(i).
        Double[] priceArray = new Double[]{
            price.pr1, price.pr2, price.pr3, price.pr4, price.pr5, price.pr6, price.pr7, price.pr8,
            price.pr9, price.pr10, price.pr11, price.pr12, price.pr13, price.pr14, price.pr15,
            price.pr16, price.pr17, price.pr18, price.pr19, price.pr20
        };
        for (int i = 0; i < priceArray.length; i++) {
            // Null or negative slots are skipped but keep their index, so labels stay aligned:
            // with pr1=5.0, pr2 null and pr3=7.5, the result has two rows, "5.0" labeled
            // GetType(0) and "7.5" labeled GetType(2), each followed by the currency code.
            if (priceArray[i] != null && priceArray[i] >= 0) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("price", priceArray[i] + " " + currCode);
                map.put("size", "" + configuration.GetType(i));
                priceSizeMap.add(map);
            }
        }

        return priceSizeMap;
    }
}
