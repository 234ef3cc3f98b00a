/*
 * Defines the app's local SQLite schema through Android's SQLiteOpenHelper. The constructor fixes
 * the database file name and schema version. onCreate builds every table when no database exists
 * yet, and onUpgrade drops all tables and rebuilds them when the stored version differs. The
 * tables hold users, configuration, item groups, items, prices, table layouts, customers, order
 * heads and positions, properties and printers. None declares a foreign key, so the create and
 * drop statements can run in any order, and only order_head and order_pos have a primary key.
 */
package at.talbeno.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "Orderman";
	
	public DatabaseHelper(Context context) {
		// Schema version 1 and a null cursor factory, which selects the default cursor. Raising
		// this number makes the helper call onUpgrade on an existing file when it is next opened,
		// and onUpgrade deletes all stored data.
		super(context, DB_NAME, null, 1);
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Columns carry no constraints, so every table except order_head and order_pos accepts
		// duplicate rows and nulls. Types follow SQLite affinity rules: TEXT gives text affinity,
		// DOUBLE gives real, INT and INTEGER give integer, and BOOLEAN and LONG give numeric.
		String CREATE_USER_TABLE = "CREATE TABLE  " + "Users" + " ("+
				"User_name" + " TEXT," +
				"Mobile_password" + " TEXT," +
				"id" + " TEXT,"+
				"credentials" + " TEXT);";
		
		String CREATE_CONFIGURATION_PROPERTIES_TABLE = "CREATE TABLE  " + "configuration_properties" + " ("+
				"name" + " TEXT," +
				"value" + " TEXT);";

		String ORDERMAN_CONFIGURATION_TABLE = "CREATE TABLE  " + "OrdermanConfiguration" + " ("+
                "ordermanConfigurationJson" + " TEXT," +
				"mobilePassword" + " TEXT," +
				"server_status" + " TEXT);";

		String CREATE_ITEM_TABLE = "CREATE TABLE " + "Item_groups" + " ("+
				"id" + " TEXT, "+
				"name" + " TEXT,"+
				"display" + " TEXT,"+
				"enableModifiers" + " BOOLEAN);";
		
		// Each row holds an item's own fields next to copies of its group's and tax group's id,
		// name and order, so the same group data repeats across many rows.
		String CREATE_ITEM_LIST_TABLE = "CREATE TABLE " + "Item_list" + " ("+
				"group_id" + " TEXT,"+
				"group_name" + " TEXT,"+
				"item_id" + " TEXT, "+
				"item_name" + " TEXT,"+
				"item_color" + " TEXT,"+
				"display" + " TEXT,"+
				"special_configuration" + " TEXT,"+
				"enableModifiers" + " BOOLEAN,"+
				"vat" + " DOUBLE,"+
				"group_name2" + " TEXT," +
				"grouporder" + " TEXT," +
				"taxGroupId" + " TEXT," +
				"taxGroupName" + " TEXT," +
				"taxGroupEnableModifier" + " TEXT,"+
				"taxGroupOrder" + " TEXT,"+
				"connected" + " TEXT,"+
				"description" + " TEXT"+
                ");";

        Log.i("DatabaseOperations", "onCreate() creating db.");
        Log.i("DatabaseOperations", "onCreate() db locking_mode = EXCLUSIVE.");
        // In SQLite's EXCLUSIVE locking mode a connection keeps any lock it takes until it closes,
        // instead of releasing it after each transaction.
        db.rawQuery("PRAGMA locking_mode=EXCLUSIVE;", null);

		// The price columns pr1 to pr20 all have text affinity, so a number written to them is
		// stored and read back as a string; standard is the only numeric column.
		String CREATE_PRICE_TABLE = "CREATE TABLE " + "Price" + " ("+
				"item_id" + " TEXT,"+
				"item_name" + " TEXT,"+
		    	"type" + " TEXT,"+
		    	"pr1" + " TEXT ,"+
		    	"pr2" + " TEXT ,"+
		    	"pr3" + " TEXT ,"+
		    	"pr4" + " TEXT,"+
		    	"pr5" + " TEXT ,"+
		    	"pr6" + " TEXT,"+
		    	"pr7" + " TEXT ,"+
		    	"pr8" + " TEXT ,"+
		    	"pr9" + " TEXT ,"+
		    	"pr10" + " TEXT,"+
				"pr11" + " TEXT ,"+
				"pr12" + " TEXT,"+
				"pr13" + " TEXT ,"+
				"pr14" + " TEXT ,"+
				"pr15" + " TEXT,"+
				"pr16" + " TEXT ,"+
				"pr17" + " TEXT ,"+
				"pr18" + " TEXT ,"+
				"pr19" + " TEXT ,"+
				"pr20" + " TEXT ,"+
		    	"standard" + " INT"+");";
		
		String CREATE_TABLE_LAYOUT = "CREATE TABLE table_layout (id LONG, name TEXT);"    ;
		
		// A table_names row points to its layout only through the layout_id value, and nothing
		// checks that this layout exists.
		String CREATE_TABLE_NAMES_TABLE = "CREATE TABLE table_names (layout_id LONG, table_id LONG,name TEXT,person_max INT,priority INT,active BOOLEAN,smoking BOOLEAN,remain BOOLEAN,stock INT,promotion BOOLEAN,type TEXT,status TEXT,status_text TEXT,offline_status TEXT,deleted TEXT,orderId TEXT);";
		
		String CREATE_SPECIAL_CONFIGURATION_TABLE = "CREATE TABLE " + "Special_configuration" + " ("+
				"group_id" + " TEXT,"+
				"id" + " TEXT, "+
				"name" + " TEXT,"+
				"display" + " TEXT,"+
				"position" + " INTEGER,"+
				"type" + " TEXT"+");";
		
		String CREATE_ITEM_ADDITION_TABLE = "CREATE TABLE " + "Item_addition" + " ("+
				"item_id" + " TEXT,"+
				"item_name" + " TEXT,"+ 
				"id" + " TEXT, "+
				"name" + " TEXT);";

        String CREATE_CUSTOMER_TABLE = "CREATE TABLE " + "Customer" + "("+
                "title" + " TEXT,"+
                "name1" + " TEXT,"+
                "name2" + " TEXT,"+
                "company" + " TEXT,"+
                "address" + " TEXT,"+
                "postalcode" + " TEXT,"+
                "city" + " TEXT,"+
                "country" + " TEXT,"+
                "id" + " TEXT);";

		// INTEGER PRIMARY KEY AUTOINCREMENT makes id an alias of the rowid, and SQLite hands out
		// increasing values that are never reused, even after the highest row is deleted.
		// order_pos.orderId refers to this id by value only.
		String CREATE_ORDER_HEAD_TABLE = "CREATE TABLE " + "order_head" + "("+
                "id" + " INTEGER primary key autoincrement," +
				"user" + " TEXT," +
				"table_id" + " INTEGER," +
				"customer_id" + " INTEGER," +
				"time" + " TEXT," +
				"party" + " INTEGER," +
				"concluded" + " BOOLEAN," +
				"discount" + " DOUBLE," +
				"voucher" + " DOUBLE," +
				"tip" + " DOUBLE," +
				"bookingName" + " TEXT," +
				"bookingConnected" + " TEXT," +
				"lockedBy" + " TEXT," +
                "numberOfGuests" + " INTEGER"+
                ");";

		String CREATE_ORDER_POS_TABLE = "CREATE TABLE " + "order_pos" + "(" +
                "id" + " INTEGER primary key autoincrement," +
				"orderId" + " INTEGER," +
				"recently_ordered" + " TEXT," +
				"itemName" + " TEXT," +
				"count" + " INTEGER," +
				"itemSize" + " TEXT," +
				"itemAdd" + " TEXT," +
				"print" + " TEXT," +
				"bonCount" + " INTEGER," +
				"price" + " DOUBLE," +
				"time" + " TEXT," +
				"unit" + " TEXT," +
				"multiplier" + " TEXT," +
				"viewed" + " TEXT," +
				"connected" + " TEXT," +
				"user" + " TEXT," +
				"printer" + " TEXT," +
				"itemId" + " INTEGER," +
				"buyPrice" + " TEXT," +
				"vat" + " TEXT," +
				"vatMultiplier" + " TEXT," +
				"groupName" + " TEXT," +
				"groupOrder" + " TEXT," +
				"groupId" + " INTEGER," +
				"itemAddtionText" + " TEXT," +
				"specialConfigurationText" + " TEXT," +
				"faxData" + " TEXT,"+
				"tax1" + " TEXT,"+
				"itemType" + " TEXT"+
                ");";
		
		
		String CREATE_PROPERTIES_TABLE = "CREATE TABLE " + "properties" + "(" +
				"name" + " TEXT,"+
				"value" + " TEXT,"+
				"override" + " BOOLEAN,"+
                "hidden" + " INTEGER"+
                ");";
		
		// Inserts that leave out a defaulted column get its default: order_footer and override
		// store 1, pulse and order_xl store 0, and copy_printer_id stays null.
		String CREATE_PRINTER_TABLE = "CREATE TABLE " + "printer" + "(" +
				"id" + " INTEGER,"+
				"name" + " TEXT,"+
				"port" + " TEXT,"+
				"ip" + " TEXT,"+
				"serial" + " INTEGER,"+
				"network" + " INTEGER,"+
				"type" + " TEXT,"+
				"copy_printer_id" + " TEXT DEFAULT NULL,"+
				"arrange_seq" + " INTEGER DEFAULT 0,"+
				"order_xl" + " INTEGER DEFAULT 0,"+
				"order_footer" + " INTEGER DEFAULT 1,"+
				"order_force_groups" + " INTEGER DEFAULT 0,"+
				"pulse" + " INTEGER DEFAULT 0,"+
				"order_duplicate" + " INTEGER DEFAULT 0,"+
				"kichen" + " INTEGER DEFAULT 0,"+
				"hq_printer_id" + " INTEGER DEFAULT NULL,"+
				"bt_address" + " TEXT,"+
				"usb_product_id" + " TEXT,"+
				"usb_vender_id" + " TEXT,"+
				"override" + " BOOLEAN DEFAULT 1)";

		// SQLiteOpenHelper runs onCreate inside a transaction, so if any one of these statements
		// fails, none of the tables are kept.
		db.execSQL(CREATE_USER_TABLE);
		db.execSQL(CREATE_CONFIGURATION_PROPERTIES_TABLE);
		db.execSQL(ORDERMAN_CONFIGURATION_TABLE);
		db.execSQL(CREATE_ITEM_TABLE);
		db.execSQL(CREATE_ITEM_LIST_TABLE);
		db.execSQL(CREATE_PRICE_TABLE);
		db.execSQL(CREATE_TABLE_LAYOUT);
		db.execSQL(CREATE_TABLE_NAMES_TABLE);
		db.execSQL(CREATE_SPECIAL_CONFIGURATION_TABLE);
		db.execSQL(CREATE_ITEM_ADDITION_TABLE);
        db.execSQL(CREATE_CUSTOMER_TABLE);
		db.execSQL(CREATE_ORDER_HEAD_TABLE);
		db.execSQL(CREATE_ORDER_POS_TABLE);
		db.execSQL(CREATE_PROPERTIES_TABLE);
		db.execSQL(CREATE_PRINTER_TABLE);
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Because every table is dropped and rebuilt, any version change deletes all orders,
		// prices and settings on the device. Host_info and country are dropped when present but
		// are not created again, and IF EXISTS keeps a drop from failing when its table is absent.
		if (oldVersion != newVersion) {
			// Drop older table if existed
			db.execSQL("DROP TABLE IF EXISTS " + "Users");
			db.execSQL("DROP TABLE IF EXISTS " + "configuration_properties");
			db.execSQL("DROP TABLE IF EXISTS " + "OrdermanConfiguration");
			db.execSQL("DROP TABLE IF EXISTS " + "Item_groups");
			db.execSQL("DROP TABLE IF EXISTS " + "Item_list");
			db.execSQL("DROP TABLE IF EXISTS " + "Price");
			db.execSQL("DROP TABLE IF EXISTS " + "table_names");
			db.execSQL("DROP TABLE IF EXISTS " + "table_layout");
			db.execSQL("DROP TABLE IF EXISTS " + "Special_configuration");
			db.execSQL("DROP TABLE IF EXISTS " + "Item_addition");
            db.execSQL("DROP TABLE IF EXISTS " + "Customer");
			db.execSQL("DROP TABLE IF EXISTS " + "order_head");
			db.execSQL("DROP TABLE IF EXISTS " + "order_pos");
			db.execSQL("DROP TABLE IF EXISTS " + "Host_info");
			db.execSQL("DROP TABLE IF EXISTS " + "country");
			db.execSQL("DROP TABLE IF EXISTS " + "properties");
			db.execSQL("DROP TABLE IF EXISTS " + "printer");
			// Create tables again
			onCreate(db);
		}

	}
}
