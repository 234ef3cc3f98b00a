/*
 * Provides one process-wide service, built lazily from the application context, that reads
 * settings and lookup data from the local database, derives formats and rates from them, and keeps
 * draft orders on disk. Each database method opens the DatabaseManager, queries, then closes the
 * cursor and database in finally, so no call leaves them open for the next. Failures inside those
 * try blocks are logged and turned into a default such as "", null or an empty result. The VAT,
 * option, service-charge and date-format helpers parse text returned by getProperty, while
 * isHappyHour reads its data through SystemFacade. Draft Orders are written to files in the app's
 * files directory with Java serialization, and reading one deletes its file.
 */
package at.talbeno.services;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import at.talbeno.db.DatabaseManager;
import at.talbeno.dto.Configuration;
import at.talbeno.dto.Customer;
import at.talbeno.dto.Order;
import at.talbeno.facades.SystemFacade;
import at.talbeno.util.ErrorObj;
import at.talbeno.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;

public class SystemService {
    private static final String TAG = SystemService.class.getSimpleName();
    /**
     * volatile is required for the double-checked locking in getInstance, so another thread never
     * sees a partly built instance.
     */
    private static volatile SystemService singleInstance = null;

    /**
     * Bare file names; the save and load methods resolve them against the app's files directory.
     */
    private final String CURRENT_ORDER = "current_order" + ".dat";
    private final String CURRENT_PARTIAL_ORDER = "current_partial_order" + ".dat";

    private final DatabaseManager dbManager;
    private final Context context;
    private final Configuration config;

    private SystemService(Context ctx) {
        this.context = ctx;
        this.dbManager = DatabaseManager.getInstance(ctx);
        this.config = new Configuration(ctx);
    }

    /**
     * Only the first call's Context is used; later calls return the existing instance and ignore
     * ctx. The application context is stored, so the singleton never holds on to a passed
     * Activity.
     */
    public static SystemService getInstance(Context ctx) {
        if (singleInstance == null) {
            synchronized (SystemService.class) {
                if (singleInstance == null) {
                    singleInstance = new SystemService(ctx.getApplicationContext());
                }
            }
        }
        return singleInstance;
    }

    public void init() {
        config.initializeConfig(context);
    }

    public String[] getSizes() {
        return config.getTypes();
    }

    /**
     * Reads the android_debug row from configuration_properties. The currency and offline-mode
     * methods compare its trimmed value to "on" to decide whether to append exceptions to a file.
     */
    public String getDebugProperty() {
        String KEY_NAME = "name";
        String name = "android_debug";
        String debugStr = "";
        Cursor cursor = null;
        try {
            dbManager.openDb();
            String KEY_VALUE = "value";
            cursor = dbManager.query("configuration_properties", new String[]{KEY_NAME, KEY_VALUE}, KEY_NAME + "=?", new String[]{name}, null, null, null, null);
            // If several rows match, the last one wins. If none match, the result stays "", so
            // callers can trim it.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                debugStr = cursor.getString(cursor.getColumnIndex(KEY_VALUE));
            }
        } catch (Exception ex) {
            Log.e(TAG, "getDebugProperty() - " + ex.toString());
            ex.printStackTrace();
        } finally {
            dbManager.closeCursor(cursor);
            dbManager.closeDb();
        }
        return debugStr;
    }

    /**
     * Reads Host_name1 from Host_info; with several rows the last one wins, and it returns null
     * when the table is empty or the query fails.
     */
    public String getHost() {
        String hostname = null;
        Cursor cursor = null;
        try {
            dbManager.openDb();
            String KEY_HOSTNAME = "Host_name1";
            cursor = dbManager.query("Host_info", new String[]{KEY_HOSTNAME}, null, null, null, null, null);
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                hostname = cursor.getString(cursor.getColumnIndex(KEY_HOSTNAME));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            dbManager.closeCursor(cursor);
            dbManager.closeDb();
        }

        return hostname;
    }

    /**
     * Returns one entry per country row, or an empty list for an empty table. If openDb or the
     * query throws, the list is never created and null is returned. A failure midway returns the
     * rows read so far.
     */
    public ArrayList<String> getCountries() {
        ArrayList<String> countryList = null;
        Cursor cursor = null;
        try {
            dbManager.openDb();
            String KEY_COUNTRY_NAME = "name";
            cursor = dbManager.query("country", new String[]{KEY_COUNTRY_NAME}, null, null, null, null, null);
            countryList = new ArrayList<String>();
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                countryList.add(cursor.getString(cursor.getColumnIndex(KEY_COUNTRY_NAME)));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            dbManager.closeCursor(cursor);
            dbManager.closeDb();
        }
        return countryList;
    }

    public String getLanguageCode() {
        Cursor cursor = null;
        String languageCode = "";
        // openDb sits outside the try here, so an exception from it reaches the caller instead of
        // becoming "".
        dbManager.openDb();
        try {

            String KEY_LANGUAGE_CODE = "Language_code";
            String languageCodeQuery = "SELECT " + KEY_LANGUAGE_CODE + " from Host_info";

            cursor = dbManager.rawQuery(languageCodeQuery, null);
            // On a fresh cursor moveToNext lands on the first row, so only that row is read. With
            // no rows, getString throws and the catch returns "", with finally still closing the
            // database.
            cursor.moveToNext();

            languageCode = cursor.getString(cursor.getColumnIndex(KEY_LANGUAGE_CODE));
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "getLanguageCode() - " + e.toString());
            return "";
        } finally {
            dbManager.closeCursor(cursor);
            dbManager.closeDb();
        }
        return languageCode;
    }

    public String getCurrencyCode() {
        String currencyCode = null;
        String countryCode = null;
        Cursor cursor = null;
        try {
            dbManager.openDb();
            String KEY_COUNTRY_CODE = "countryCode";
            cursor = dbManager.query("Host_info", new String[]{KEY_COUNTRY_CODE}, null, null, null, null, null);
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                countryCode = cursor.getString(cursor.getColumnIndex(KEY_COUNTRY_CODE));
            }

            // Any country code other than AT gives INR. A missing row leaves countryCode null, which
            // throws, so the method returns null.
            if (countryCode.equalsIgnoreCase("AT")) {
                currencyCode = "EUR";
            } else {
                currencyCode = "INR";
            }
        } catch (Exception e) {
            e.printStackTrace();
            // getDebugProperty opens and closes the database on its own, before this method's
            // finally runs.
            if (getDebugProperty().trim().equalsIgnoreCase("on")) {
                StringUtils.appendErrorToFile(e);
            }
        } finally {
            dbManager.closeCursor(cursor);
            dbManager.closeDb();
        }
        return currencyCode;
    }

    /**
     * Despite its name this only reads: it returns a new Customer filled from the row whose ID
     * matches. id -1 means no row matched. For example, customerId "42" with no such row gives id
     * -1 and unset text fields. If the id column is not an int, parseInt throws after the text
     * fields are set, and the id keeps its earlier value.
     */
    public Customer setCustomer(String customerId) {
        Customer customer = new Customer();
        customer.id = -1L;
        Cursor cursor = null;
        dbManager.openDb();
        try {
            String KEY_ID = "ID";
            cursor = dbManager.query("Customer", new String[]{"name1", "name2", "company", "address", "postalcode", "city", "country", "id"}, KEY_ID + "=?", new String[]{customerId}, null, null, null, null);
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

                String name1 = cursor.getString(cursor.getColumnIndex("name1"));
                String name2 = cursor.getString(cursor.getColumnIndex("name2"));
                String company = cursor.getString(cursor.getColumnIndex("company"));
                String address = cursor.getString(cursor.getColumnIndex("address"));
                String postalCode = cursor.getString(cursor.getColumnIndex("postalcode"));
                String city = cursor.getString(cursor.getColumnIndex("city"));
                String country = cursor.getString(cursor.getColumnIndex("country"));
                String id = cursor.getString(cursor.getColumnIndex("id"));

                customer.name1 = name1;
                customer.name2 = name2;
                customer.company = company;
                customer.address = address;
                customer.postalCode = postalCode;
                customer.city = city;
                customer.country = country;
                customer.id = Integer.parseInt(id);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            dbManager.closeCursor(cursor);
            dbManager.closeDb();
        }
        return customer;
    }


    /**
     * Unlike getDebugProperty, this returns null rather than "" when no
     * enable_android_offline_mode row exists. Failures are only recorded when debug is "on".
     */
    public String getEnableOfflineMode() {
        String KEY_NAME = "name";
        String name = "enable_android_offline_mode";
        String valueStr = null;
        Cursor cursor = null;
        dbManager.openDb();
        try {
            String KEY_VALUE = "value";
            cursor = dbManager.query("configuration_properties", new String[]{KEY_NAME, KEY_VALUE}, KEY_NAME + "=?", new String[]{name}, null, null, null, null);
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                valueStr = cursor.getString(cursor.getColumnIndex(KEY_VALUE));
            }
        } catch (Exception ex) {
            if (getDebugProperty().trim().equalsIgnoreCase("on")) {
                StringUtils.appendErrorToFile(ex);
            }
        } finally {
            dbManager.closeCursor(cursor);
            dbManager.closeDb();
        }
        return valueStr;
    }

    /**
     * The name is matched with LIKE, so % and _ in propertyName act as wildcards, and SQLite
     * compares ASCII letters without case by default. Only the first matching row is read. A null
     * value column makes trim() throw, which the catch turns into "".
     */
    public String getProperty(String propertyName) {
        String propertyValue = "";
        dbManager.openDb();
        Cursor cursor = null;
        try {
            final String query = "SELECT * FROM properties WHERE name like ?";
            cursor = dbManager.rawQuery(query, new String[]{propertyName});
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                propertyValue = cursor.getString(cursor.getColumnIndex("value"));
            }

            cursor.close();
            // Returning here still runs finally, so the database is closed on this path too.
            return propertyValue.trim();

        } catch (Exception e) {
            Log.e(TAG, "getProperty() - " + e.toString());
        } finally {
            dbManager.closeCursor(cursor);
            dbManager.closeDb();
        }
        return "";
    }

    // returns true if a happy hour is active now

    public boolean isHappyHour() {

        try {
            SystemFacade systemFacade = new SystemFacade();
            int hhs[] = new int[0];

            String happyHoursString = null;

            // Happy-hour data comes from SystemFacade, not the local properties table. The
            // substring drops the first and last characters of resultString. A result shorter than
            // two characters makes substring throw, which ends in false.
            ErrorObj errorObj = systemFacade.GetProperty("happyHours");

            if (errorObj.status.equalsIgnoreCase("success") && errorObj.validJson) {
                happyHoursString = errorObj.resultString.substring(1, errorObj.resultString.length() - 1);
            }

            if (happyHoursString != null && happyHoursString.trim().length() > 0) {
                // parseInt does not trim, so a value such as " 17" after a comma throws and the
                // method returns false.
                String hhsstrs[] = happyHoursString.split(",");

                hhs = new int[hhsstrs.length];
                for (int i = 0; i < hhsstrs.length; i++) {
                    hhs[i] = Integer.parseInt(hhsstrs[i]);
                }
            }

            if (hhs.length == 0) return false;

            DateTime now = new DateTime();

            DateTimeComparator comparator = DateTimeComparator.getInstance();

            // each entry: start day, hour, minute, end day, hour, minute
            for (int i = 0; i < hhs.length; i += 6) {
                // Joda withDayOfWeek uses 1 for Monday through 7 for Sunday and stays in the
                // current week. Seconds and millis are kept from now. Example: now is Wednesday
                // 18:30 and the entry is 3,17,0,3,20,0, so start is Wednesday 17:00 and end is
                // Wednesday 20:00, and the result is true.
                DateTime start = now.withDayOfWeek(hhs[i]).withHourOfDay(hhs[i + 1]).withMinuteOfHour(hhs[i + 2]);
                DateTime end = now.withDayOfWeek(hhs[i + 3]).withHourOfDay(hhs[i + 4]).withMinuteOfHour(hhs[i + 5]);
                // Both bounds are exclusive. Because start keeps now's seconds and millis, during
                // the start minute compare returns 0 and that entry does not match.
                if (comparator.compare(now, end) == -1 && comparator.compare(now, start) == 1)
                    return true;
            }

        } catch (Exception ex) {
            Log.e(TAG, "isHappyHour() - " + ex.toString());
        }
        return false;
    }

    // format of the string is <rate1>,<code1>,<rate2>,<code2>,....

    public Map<Double, String> getVatRateIdentifiers() {
        // Example: "10,A,20,B" gives {10.0=A, 20.0=B}, and a repeated rate keeps its last code. An
        // odd number of items makes i + 1 run past the end, and that exception is not caught here.
        Map<Double, String> vatMap = new HashMap<>();

        String vatIdentifiersString = getProperty("vatRatesIdentifiers");

        if (vatIdentifiersString.trim().length() > 0) {
            String[] vatIdentifiers = vatIdentifiersString.split(",");
            for (int i = 0; i < vatIdentifiers.length; i += 2) {
                vatMap.put(Double.parseDouble(vatIdentifiers[i]), vatIdentifiers[i + 1]);
            }
            return vatMap;
        } else return vatMap;

    }

    public double[] getVATRates() {
        // These defaults are returned only when the vatRates property is empty or parsing fails
        // before the array is replaced.
        double vatRates[] = new double[]{0.0, 10.0, 12.0, 20.0};
        try {
            String paramVatRates = getProperty("vatRates");
            if (paramVatRates.trim().length() > 0) {
                String[] vatParams = paramVatRates.split(",");

                // The array is replaced before parsing starts, so if an item fails the catch
                // returns the partly filled array. For example, "10,x" yields {10.0, 0.0}, not the
                // defaults.
                vatRates = new double[vatParams.length];
                for (int i = 0; i < vatRates.length; i++) {
                    vatRates[i] = Double.valueOf(vatParams[i]);
                }
                return vatRates;
            }
        } catch (Exception ex) {
            Log.e(TAG, "getVATRates() - " + ex.toString());
        }
        return vatRates;
    }

    public SimpleDateFormat getDateFormat() {
        // A new formatter is built on every call, so callers never share a SimpleDateFormat
        // instance. An invalid pattern makes the constructor throw, and that is not caught.
        return new SimpleDateFormat(getProperty("date_format"));
    }

    public SimpleDateFormat getDateTimeFormat() {
        return new SimpleDateFormat(getProperty("datetime_format"));
    }

    public DecimalFormat getDecimalFormat() {
        // Always two decimals with at least one integer digit, using the default locale's symbols:
        // 3.5 gives "3.50" and 0.456 gives "0.46".
        return new DecimalFormat("#0.00");
    }

    public NumberFormat getItemCountFormat() {
        NumberFormat numberFormat = NumberFormat.getInstance();
        // With grouping off, 1234 is formatted as "1234" rather than with a thousands separator.
        numberFormat.setGroupingUsed(false);
        return numberFormat;
    }

    /**
     * Matching is exact and case-sensitive against the comma-separated options property, and items
     * are not trimmed, so "a, b" does not enable "b". An empty optionName always gives false.
     */
    public boolean optionEnabled(String optionName) {
        boolean optionEnabled = false;
        String opts[] = getProperty("options").split(",");

        if (!"".equals(optionName))
            for (String item : opts)
                if (item.equals(optionName)) {
                    optionEnabled = true;
                    break;
                }
        return optionEnabled;
    }

    /**
     * Returns 0.0 when service_charge is missing or does not parse as a double.
     */
    public double getServiceCharge() {
        double serviceCharge = 0.0d;

        try {
            String serviceChargeString = getProperty("service_charge");
            if (!(serviceChargeString.equals("")))
                serviceCharge = Double.valueOf(serviceChargeString);
        } catch (Exception ex) {
            Log.e(TAG, "getServiceCharge() - " + ex.toString());
        }

        return serviceCharge;
    }

    /**
     * Order must be serializable for writeObject to work. Errors are only logged, so the caller
     * gets no signal that saving failed.
     */
    public void saveTempCurrentOrder(Order order, boolean partialOrder) {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {

            File file = null;
            // Partial orders use their own file so both kinds of draft can exist at the same
            // time.
            if (partialOrder)
                file = new File(context.getFilesDir().getAbsolutePath() + File.separator + CURRENT_PARTIAL_ORDER);
            else
                file = new File(context.getFilesDir().getAbsolutePath() + File.separator + CURRENT_ORDER);
            Log.i(TAG, "saveTempCurrentOrder() - saving temp order to " + file.getAbsolutePath());

            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            fos = new FileOutputStream(file);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(order);
            oos.flush();
        } catch (Exception e) {
            Log.e(TAG, "saveTempCurrentOrder() - " + e.toString());
            e.printStackTrace();
        } finally {
            // Closing oos also closes fos, and closing fos again has no effect. Close errors are
            // swallowed so they don't hide an earlier failure.
            try {
                if (oos != null) {
                    oos.close();
                }

                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    public Order getTempCurrentOrder(boolean partialOrder) {

        FileInputStream fis = null;
        ObjectInputStream ois = null;
        File file = null;
        try {
            if (partialOrder)
                file = new File(context.getFilesDir().getAbsolutePath() + File.separator + CURRENT_PARTIAL_ORDER);
            else
                file = new File(context.getFilesDir().getAbsolutePath() + File.separator + CURRENT_ORDER);
            Log.i(TAG, "getTempCurrentOrder() file : " + file.getAbsolutePath());

            // No draft returns null without deleting anything. An empty file is only logged: the
            // ObjectInputStream constructor then throws and the method returns null.
            if (!file.exists()) {
                Log.i(TAG, "getTempCurrentOrder() file does not exist.");
                return null;
            } else if (file.length() == 0) {
                Log.i(TAG, "getTempCurrentOrder() file is empty.");
            }

            fis = new FileInputStream(file);

            ois = new ObjectInputStream(fis);

            return (Order) ois.readObject();
        } catch (Exception e) {
            Log.e(TAG, "getTempCurrentOrder() - " + e.toString());
        } finally {
            // the temp file is consumed once read
            try {
                if (ois != null) {
                    ois.close();
                }
                if (fis != null) {
                    fis.close();
                }
                // This runs after a successful return as well as after a failed read, so an
                // unreadable draft is also deleted.
                if(file!=null)
                	file.delete();
            } catch (Exception ex) {
            }
        }
        return null;
    }

}
