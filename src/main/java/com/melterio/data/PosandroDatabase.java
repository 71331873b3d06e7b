/*
 * Defines and migrates the app's local SQLite database of users, items, orders and their lines,
 * stock control, customers and related records, through the framework's SQLiteOpenHelper hooks.
 * The framework calls onCreate when no database file exists, and it builds the whole version 52
 * schema at once. It calls onUpgrade when the stored version is older, and that replays the
 * migration steps after the stored version. onUpgrade runs in two stages: independent if blocks
 * for versions below 28, then a fall-through switch. A schema change therefore has to go both into
 * onCreate and into a new upgrade step, so that fresh and upgraded databases end up with the same
 * tables.
 */
package com.melterio.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds no database handle of its own; callers get one from the inherited getReadableDatabase or
 * getWritableDatabase, and the first such call is what triggers onCreate or onUpgrade.
 */
public class PosandroDatabase extends SQLiteOpenHelper {
	/**
	 * Stored in the database file by the framework after a successful create or upgrade. Raising
	 * it makes the next open call onUpgrade with the stored number, so every raise needs a
	 * matching step at the end of the switch.
	 */
	private static final int DATABASE_VERSION = 52;
	/**
	 * File name inside the app's database directory; a different name would open a fresh empty
	 * database through onCreate rather than upgrading the existing one.
	 */
	private static final String DATABASE_NAME = "melterio.db";

	/**
	 * Passing null as the cursor factory gives the default cursors. Nothing is opened here, so
	 * schema errors only surface on the first getReadableDatabase or getWritableDatabase call.
	 */
	public PosandroDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs only for a brand-new file, so a new install never passes through onUpgrade and must get
	 * every column the upgrade steps add, directly from these statements.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Tables with autoincrement never reuse a deleted _id, while those with a plain integer
		// primary key may reuse the highest freed one. DECIMAL(11,2) only gives the column numeric
		// affinity in SQLite, so neither the precision nor the two decimal places is enforced. The
		// DEFAULT clauses fill in values for inserts that leave those columns out.
		String[] sqlStatements = {
			"CREATE TABLE users (_id integer primary key,fldName TEXT,fldPin INTEGER,fldAccess TEXT,fldAccessBI INTEGER," +
			"fldAccessReplenish INTEGER,fldAccessDiscounts INTEGER,fldAccessVoid INTEGER,fldAccessDelete INTEGER," +
			"fldAccessSplit INTEGER,fldAccessCash INTEGER,fldAccessModifyLine INTEGER,fldAccessDeleteLine INTEGER," +
			"fldAccessSync INTEGER,fldAccessOverrideLine INTEGER,fldAccessSalesPrint INTEGER,fldAccessOrders INTEGER);",
			"CREATE TABLE tms (_id integer primary key,fldUserID INTEGER,fldName TEXT,fldIn TEXT,fldOut TEXT," +
			"fldSent INTEGER,fldPushID TEXT);",
			"CREATE TABLE settings (_id integer primary key,fldTax1 DECIMAL(11,2),fldTax2 DECIMAL(11,2),fldTax3 DECIMAL(11,2),fldTax4 DECIMAL(11,2)," + 
			"fldPort TEXT,fldPort2 TEXT,fldPort3 TEXT,fldHeader TEXT,fldFooter TEXT,fldLogo BLOB," +
			"fldTargetWeekly DECIMAL(11,2),fldTargetMonthly DECIMAL(11,2),fldTargetYearly DECIMAL(11,2)," + 
			"fldOpeningTime TEXT,fldClosingTime TEXT,fldAddress1 TEXT,fldAddress2 TEXT,fldAddress3 TEXT," + 
			"fldAddress4 TEXT,fldAddress5 TEXT,fldPostcode TEXT,fldEmail TEXT,fldContact TEXT,fldImage TEXT," +
			"fldTaxLabel1 TEXT,fldTaxLabel2 TEXT,fldTaxLabel3 TEXT,fldTaxLabel4 TEXT);",
			"CREATE TABLE categories (_id integer primary key,fldCategory TEXT,fldImage BLOB,fldSortOrder INTEGER," +
			"fldActive INTEGER,fldModifierGroup TEXT,fldPrinter INTEGER,fldPrinters TEXT,fldParent INTEGER DEFAULT 0," +
			"fldDiscountable INTEGER DEFAULT 1);",
			"CREATE TABLE items (_id integer primary key,fldCategoryID INTEGER,fldItem TEXT,fldDescription TEXT," +
			"fldTax DECIMAL(11,2),fldPrice DECIMAL(11,2),fldPurchasePrice DECIMAL(11,2),fldUPC TEXT," +
			"fldTracked INTEGER,fldTrigger INTEGER,fldQOH DECIMAL(11,2),fldExpiryDate TEXT,fldType INTEGER," +
			"fldForcedModifierGroup TEXT,fldTranslation TEXT,fldComposite TEXT,fldReportingCategory TEXT DEFAULT '');",
			"CREATE TABLE orders (_id integer primary key autoincrement,fldOrderInfo TEXT,fldPeople INTEGER," + 
			"fldItems INTEGER,fldLines INTEGER,fldDiscountPercentage DECIMAL(11,2),fldDiscountValue DECIMAL(11,2)," + 
			"fldTax INTEGER,fldSubTotal DECIMAL(11,2),fldTotal DECIMAL(11,2),fldPayment TEXT,fldCreatedDate TEXT," + 
			"fldUpdatedDate TEXT,fldCompletedBy TEXT,fldStatus INTEGER,fldSent INTEGER,fldRef INTEGER," + 
			"fldDID INTEGER,fldCreatedBy INTEGER,fldCash DECIMAL(11,2),fldCard DECIMAL(11,2),fldCheque DECIMAL(11,2)," + 
			"fldCustomerID INTEGER,fldTendered DECIMAL(11,2),fldCardType TEXT,fldTax1 DECIMAL(11,2),fldTax2 DECIMAL(11,2)," + 
			"fldTax3 DECIMAL(11,2),fldTax4 DECIMAL(11,2),fldGrossTax1 DECIMAL(11,2),fldGrossTax2 DECIMAL(11,2),fldGrossTax3 DECIMAL(11,2)," + 
			"fldGrossTax4 DECIMAL(11,2),fldDisplayReference INTEGER,fldCompletedDID INTEGER,fldDiscountID INTEGER,fldTips DECIMAL(11,2)," + 
			"fldPointsEarned INTEGER,fldPushID TEXT DEFAULT '',fldParentID INTEGER DEFAULT 0);",
			"CREATE TABLE lines (_id integer primary key autoincrement,fldOrderID INTEGER," + 
			"fldItemID INTEGER,fldItem TEXT,fldQty INTEGER,fldExtras TEXT,fldExtraTotal DECIMAL(11,2)," + 
			"fldExtInfo TEXT,fldDiscountValue DECIMAL(11,2),fldTaxValue DECIMAL(11,2),fldUnitPrice DECIMAL(11,2)," + 
			"fldLineTotal DECIMAL(11,2),fldSortOrder INTEGER,fldGroup TEXT,fldLinePrinted INTEGER,fldBillID INTEGER," + 
			"fldSeperator INTEGER,fldPrinters TEXT,fldForcedModifier TEXT,fldOverride INTEGER,fldTranslation TEXT," + 
			"fldPoints TEXT,fldCooked INTEGER DEFAULT 0,fldDiscountable INTEGER DEFAULT 1,fldReportingCategory TEXT DEFAULT '');",
			"CREATE TABLE extras (_id integer primary key,fldExtra TEXT,fldPrice DECIMAL(11,2),fldType INTEGER,fldGroup TEXT);",
			"CREATE TABLE customers (_id integer primary key autoincrement,fldMySqlID INTEGER,fldName TEXT," + 
			"fldContact TEXT,fldEmail TEXT,fldAddress1 TEXT,fldAddress2 TEXT,fldAddress3 TEXT,fldAddress4 TEXT," + 
			"fldAddress5 TEXT,fldPostcode TEXT,fldSent TEXT,fldCreated TEXT,fldUpdated TEXT,fldOther TEXT,fldNotes TEXT);",
			"CREATE TABLE stockcontrol (_id integer primary key autoincrement,fldMysqlID INTEGER," + 
			"fldName TEXT,fldType INTEGER,fldCreatedDate TEXT,fldUpdatedDate TEXT,fldStatus INTEGER,fldSent INTEGER);",
			"CREATE TABLE stocktake (_id integer primary key autoincrement,fldStockControlID INTEGER," + 
			"fldItemID INTEGER,fldExpectedStock DECIMAL(11,2),fldCounted DECIMAL(11,2),fldDifference DECIMAL(11,2),"+ 
			"fldCostDifference DECIMAL(11,2));",
			"CREATE TABLE return (_id integer primary key autoincrement,fldStockControlID INTEGER," +
			"fldItemID INTEGER,fldStock DECIMAL(11,2),fldQty DECIMAL(11,2),fldReturnValue DECIMAL(11,2));",
			"CREATE TABLE audit (_id integer primary key autoincrement,fldUserID INTEGER," +
			"fldName TEXT,fldAction TEXT,fldSentBy INTEGER,fldTimestamp TEXT,fldAmount DECIMAL(11,2)," +
			"fldSent INTEGER DEFAULT 0);",
			"CREATE TABLE stockupdater (_id integer primary key autoincrement," + 
			"fldItemID INTEGER,fldQty INTEGER,fldDeplete INTEGER,fldDateTime TEXT);",
			"CREATE TABLE messages (_id integer primary key autoincrement,fldSubject TEXT,fldMessage TEXT,fldCreated TEXT,fldRead INTEGER);",
			"CREATE TABLE offer (_id integer primary key autoincrement,fldOfferID INTEGER,fldItemID TEXT,fldTitle TEXT,fldDescription TEXT,fldStartDate TEXT,fldEndDate TEXT,fldImage TEXT,fldPoints INTEGER);",
			"CREATE TABLE sumup (_id integer primary key autoincrement,fldOrderID INTEGER,fldTxCode TEXT,fldMerchantCode TEXT," + 
			"fldAmount DECIMAL(11,2),fldCurrency TEXT,fldStatus TEXT,fldType TEXT,fldEntryMode TEXT," +
			"fldCardType TEXT,fldLastDigits TEXT,fldPaymentDate TEXT,fldFTID TEXT);",
			"CREATE TABLE onlineorder (_id integer primary key autoincrement,fldID INTEGER,fldOrderType TEXT,fldSlot TEXT,fldPayment TEXT,fldSubTotal DECIMAL(11,2),fldDelivery DECIMAL(11,2),fldService DECIMAL(11,2),fldDiscount DECIMAL(11,2),fldTotal DECIMAL(11,2),fldName TEXT DEFAULT '',fldContact TEXT DEFAULT '',fldBuilding TEXT DEFAULT '',fldAddress1 TEXT DEFAULT '',fldAddress2 TEXT DEFAULT '',fldPostcode TEXT DEFAULT '',fldDistance TEXT DEFAULT '',fldDeliveryInstructions TEXT DEFAULT '',fldInstructions TEXT DEFAULT '',fldTxnID TEXT DEFAULT '',fldCreated TEXT DEFAULT '',fldStatus INTEGER);",
			"CREATE TABLE onlineorderline (_id integer primary key autoincrement,fldOrderID INTEGER,fldItem TEXT,fldQty INTEGER,fldUnitPrice DECIMAL(11,2),fldTotal DECIMAL(11,2),fldModifiers TEXT DEFAULT '');"
		};
		
		// execSQL runs a single statement per call, which is why each CREATE is a separate array
		// entry. The framework wraps onCreate in a transaction, so a failing statement leaves no
		// partial schema behind.
		for (int i = 0; i < sqlStatements.length; i++) {
			db.execSQL(sqlStatements[i]);
		}
	}

	/**
	 * Called with the version stored in the file, which is always lower than DATABASE_VERSION. The
	 * whole method runs inside one framework transaction: if any step throws, every change rolls
	 * back, the stored version stays old, and the next open retries from the same point. ADD
	 * COLUMN fails on a column that already exists, so each step must run exactly once for a given
	 * database.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("PosandroDatabase", "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		
		// The customers table is rebuilt empty, and its old rows are not copied across. The new
		// table is created first and renamed only after the drop, because the rename needs the
		// name customers to be free.
		if(oldVersion < 15) {
			String CREATE_CUSTOMER_TABLE = "CREATE TABLE customers2 (_id integer primary key autoincrement,fldMySqlID INTEGER,fldName TEXT,fldContact TEXT,fldEmail TEXT,fldAddress1 TEXT,fldAddress2 TEXT,fldAddress3 TEXT,fldAddress4 TEXT,fldAddress5 TEXT,fldPostcode TEXT,fldSent TEXT,fldCreated TEXT,fldUpdated TEXT);";
			String DROP_TABLE_CUSTOMERS = "DROP TABLE IF EXISTS customers";
			String ALTER_TABLE_CUSTOMERS = "ALTER TABLE customers2 RENAME TO customers";
			db.execSQL(CREATE_CUSTOMER_TABLE);
			db.execSQL(DROP_TABLE_CUSTOMERS);
			Log.e("PosandroDatabase", "Updating.... dropped table customers");
			db.execSQL(ALTER_TABLE_CUSTOMERS);
			Log.e("PosandroDatabase", "Updating.... ALTER TABLE customers2 RENAME TO customers");
		}
		
		// Columns added by ALTER TABLE without a DEFAULT read as NULL on every existing row; this
		// holds for each plain ADD COLUMN step down to version 40.
		if(oldVersion < 16) {
			String ALTER_TABLE_ORDERS = "ALTER TABLE orders ADD COLUMN fldTendered DECIMAL(11,2)";
			String ALTER_TABLE_ORDERS2 = "ALTER TABLE orders ADD COLUMN fldCardType TEXT";
			String ALTER_TABLE_LINES = "ALTER TABLE lines ADD COLUMN fldBillID INTEGER";
			db.execSQL(ALTER_TABLE_ORDERS);
			db.execSQL(ALTER_TABLE_ORDERS2);
			db.execSQL(ALTER_TABLE_LINES);
			Log.e("PosandroDatabase", "Updating.... new field in lines and new table bills");
		}
		
		if(oldVersion < 17) {
			// These seven access flags start as NULL for existing users, unlike the flags added in
			// cases 46 and 52, which carry defaults.
			String ALTER_TABLE_USERS = "ALTER TABLE users ADD COLUMN fldAccessBI INTEGER";
			String ALTER_TABLE_USERS2 = "ALTER TABLE users ADD COLUMN fldAccessReplenish INTEGER";
			String ALTER_TABLE_USERS3 = "ALTER TABLE users ADD COLUMN fldAccessDiscounts INTEGER";
			String ALTER_TABLE_USERS4 = "ALTER TABLE users ADD COLUMN fldAccessVoid INTEGER";
			String ALTER_TABLE_USERS5 = "ALTER TABLE users ADD COLUMN fldAccessDelete INTEGER";
			String ALTER_TABLE_USERS6 = "ALTER TABLE users ADD COLUMN fldAccessSplit INTEGER";
			String ALTER_TABLE_USERS7 = "ALTER TABLE users ADD COLUMN fldAccessCash INTEGER";
			
			db.execSQL(ALTER_TABLE_USERS);
			db.execSQL(ALTER_TABLE_USERS2);
			db.execSQL(ALTER_TABLE_USERS3);
			db.execSQL(ALTER_TABLE_USERS4);
			db.execSQL(ALTER_TABLE_USERS5);
			db.execSQL(ALTER_TABLE_USERS6);
			db.execSQL(ALTER_TABLE_USERS7);
		}
		
		if(oldVersion < 18) {
			// Adds the shop contact and address columns to settings; fldAddress1 to fldAddress5,
			// fldPostcode, fldEmail, fldContact and fldImage all start as NULL.
			String ALTER_TABLE_SETTINGS = "ALTER TABLE settings ADD COLUMN fldAddress1 TEXT";
			String ALTER_TABLE_SETTINGS1 = "ALTER TABLE settings ADD COLUMN fldAddress2 TEXT";
			String ALTER_TABLE_SETTINGS2 = "ALTER TABLE settings ADD COLUMN fldAddress3 TEXT";
			String ALTER_TABLE_SETTINGS3 = "ALTER TABLE settings ADD COLUMN fldAddress4 TEXT";
			String ALTER_TABLE_SETTINGS4 = "ALTER TABLE settings ADD COLUMN fldAddress5 TEXT";
			String ALTER_TABLE_SETTINGS5 = "ALTER TABLE settings ADD COLUMN fldPostcode TEXT";
			String ALTER_TABLE_SETTINGS6 = "ALTER TABLE settings ADD COLUMN fldEmail TEXT";
			String ALTER_TABLE_SETTINGS7 = "ALTER TABLE settings ADD COLUMN fldContact TEXT";
			String ALTER_TABLE_SETTINGS8 = "ALTER TABLE settings ADD COLUMN fldImage TEXT";
			
			db.execSQL(ALTER_TABLE_SETTINGS);
			db.execSQL(ALTER_TABLE_SETTINGS1);
			db.execSQL(ALTER_TABLE_SETTINGS2);
			db.execSQL(ALTER_TABLE_SETTINGS3);
			db.execSQL(ALTER_TABLE_SETTINGS4);
			db.execSQL(ALTER_TABLE_SETTINGS5);
			db.execSQL(ALTER_TABLE_SETTINGS6);
			db.execSQL(ALTER_TABLE_SETTINGS7);
			db.execSQL(ALTER_TABLE_SETTINGS8);
		}
		
		// Adds four numbered tax columns to orders, parallel to fldTax1 to fldTax4 in settings.
		if(oldVersion < 19) {
			String ALTER_TABLE_ORDERS = "ALTER TABLE orders ADD COLUMN fldTax1 DECIMAL(11,2)";
			String ALTER_TABLE_ORDERS2 = "ALTER TABLE orders ADD COLUMN fldTax2 DECIMAL(11,2)";
			String ALTER_TABLE_ORDERS3 = "ALTER TABLE orders ADD COLUMN fldTax3 DECIMAL(11,2)";
			String ALTER_TABLE_ORDERS4 = "ALTER TABLE orders ADD COLUMN fldTax4 DECIMAL(11,2)";
			
			db.execSQL(ALTER_TABLE_ORDERS);
			db.execSQL(ALTER_TABLE_ORDERS2);
			db.execSQL(ALTER_TABLE_ORDERS3);
			db.execSQL(ALTER_TABLE_ORDERS4);
		}
		
		// Adds the gross counterparts of the four tax columns from the previous step, together
		// with the separator flag on lines.
		if(oldVersion < 20) {
			String ALTER_TABLE_ORDERS = "ALTER TABLE orders ADD COLUMN fldGrossTax1 DECIMAL(11,2)";
			String ALTER_TABLE_ORDERS2 = "ALTER TABLE orders ADD COLUMN fldGrossTax2 DECIMAL(11,2)";
			String ALTER_TABLE_ORDERS3 = "ALTER TABLE orders ADD COLUMN fldGrossTax3 DECIMAL(11,2)";
			String ALTER_TABLE_ORDERS4 = "ALTER TABLE orders ADD COLUMN fldGrossTax4 DECIMAL(11,2)";
			String ALTER_TABLE_LINES = "ALTER TABLE lines ADD COLUMN fldSeperator INTEGER";

			db.execSQL(ALTER_TABLE_ORDERS);
			db.execSQL(ALTER_TABLE_ORDERS2);
			db.execSQL(ALTER_TABLE_ORDERS3);
			db.execSQL(ALTER_TABLE_ORDERS4);
			db.execSQL(ALTER_TABLE_LINES);
		}
		
		if(oldVersion < 21) {
			String ALTER_TABLE_ORDERS = "ALTER TABLE orders ADD COLUMN fldDisplayReference INTEGER";
			db.execSQL(ALTER_TABLE_ORDERS);
		}
		
		// Creates the stock tables and the new quantity column, then copies each item's legacy
		// fldStock into fldQOH. The stocktake table made here has no fldCostDifference, and the
		// step below 24 adds it. A database at version 21 therefore runs this block and then that
		// one, and ends with the same stocktake columns as onCreate.
		if(oldVersion < 22) {
			String CREATE_STOCKCONTROL_TABLE = "CREATE TABLE stockcontrol (_id integer primary key autoincrement,fldMysqlID INTEGER,fldName TEXT,fldType INTEGER,fldCreatedDate TEXT,fldUpdatedDate TEXT,fldStatus INTEGER,fldSent INTEGER);";
			String CREATE_STOCKTAKE_TABLE = "CREATE TABLE stocktake (_id integer primary key autoincrement,fldStockControlID INTEGER,fldItemID INTEGER,fldExpectedStock DECIMAL(11,2),fldCounted DECIMAL(11,2),fldDifference DECIMAL(11,2));";
			String ALTER_TABLE_ITEMS = "ALTER TABLE items ADD COLUMN fldQOH DECIMAL(11,2)";
			String ALTER_TABLE_ITEMS2 = "ALTER TABLE items ADD COLUMN fldType INTEGER";

			db.execSQL(CREATE_STOCKCONTROL_TABLE);
			db.execSQL(CREATE_STOCKTAKE_TABLE);
			db.execSQL(ALTER_TABLE_ITEMS);
			db.execSQL(ALTER_TABLE_ITEMS2);
			
			// Every item's stock is collected first, so the cursor can be closed before any update
			// touches the same table.
			Map<Long, Integer> items = new HashMap<Long, Integer>();
			
			// Reads the legacy fldStock column. If that column is absent, the query throws and the
			// whole upgrade rolls back.
			Cursor cursor = db.query("items", new String[] {"_id", "fldStock"}, null, null, null, null, null);
			
			// On an empty items table moveToFirst returns false, the map stays empty and no
			// updates follow.
			if (cursor.moveToFirst()) {
				while(cursor.isAfterLast() == false) {
					long _id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
					// Read with getInt, so the copied quantity is always a whole number, even
					// though fldQOH is declared DECIMAL.
					int stock = cursor.getInt(cursor.getColumnIndexOrThrow("fldStock"));
					
		            items.put(_id, stock);
		            
		            cursor.moveToNext();
				}
			}
			
			cursor.close();
			
			if(items.size() > 0) {				
				for (Map.Entry<Long, Integer> entry : items.entrySet()) {
					int currentStock = entry.getValue();
				    ContentValues vals = new ContentValues();
				    vals.put("fldQOH", currentStock);
				    // The key is a long, so building the where clause by concatenation needs no
				    // quoting; each update touches exactly one row.
				    db.update("items", vals, "_id=" + entry.getKey(), null);
				}
			}
		}
		
		if(oldVersion < 23) {
			String ALTER_TABLE_ORDERS = "ALTER TABLE orders ADD COLUMN fldDiscountPercentage DECIMAL(11,2)";
			db.execSQL(ALTER_TABLE_ORDERS);
		}
		
		// Both columns start as NULL, so purchase prices and cost differences have to be filled in
		// before they can be used in arithmetic.
		if(oldVersion < 24) {
			String ALTER_TABLE_ITEMS = "ALTER TABLE items ADD COLUMN fldPurchasePrice DECIMAL(11,2)";
			String ALTER_TABLE_STOCKTAKE = "ALTER TABLE stocktake ADD COLUMN fldCostDifference DECIMAL(11,2)";
			db.execSQL(ALTER_TABLE_ITEMS);
			db.execSQL(ALTER_TABLE_STOCKTAKE);
		}
		
		if(oldVersion < 25) {
			// Only orders with fldStatus 1 are relinked; lines of orders with any other status
			// keep their old fldOrderID values.
			Cursor cursor = db.query("orders", new String[] {"_id", "fldDID", "fldRef"}, "fldStatus=1", null, null, null, null);
			
			if (cursor.moveToFirst()) {
				while(cursor.isAfterLast() == false) {
					long _id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
					long did = cursor.getLong(cursor.getColumnIndexOrThrow("fldDID"));
					long ref = cursor.getLong(cursor.getColumnIndexOrThrow("fldRef"));
	
					// The where clause below joins did and ref as text, not as a sum. Because the
					// left operand is already a String, did 3 and ref 17 give fldOrderID=317, and
					// every line matching that is repointed to the order's _id.
					ContentValues vals = new ContentValues();
					vals.put("fldOrderID", _id);
					
					// Old line order IDs were the device ID followed by the reference
					db.update("lines", vals, "fldOrderID=" + did + ref, null);
		            
		            cursor.moveToNext();
				}
			}
			
			// Closed only after the loop, since every row's values must be read before moving on;
			// the updates go to lines, not orders, so they do not disturb this cursor.
			cursor.close();
		}
		
		if(oldVersion < 26) {
			// Column order differs from onCreate, where fldStockControlID comes before fldItemID,
			// so code must address this table's columns by name, never by position.
			String CREATE_RETURN_TABLE = "CREATE TABLE return (_id integer primary key autoincrement,fldItemID INTEGER,fldStockControlID INTEGER,fldStock DECIMAL(11,2),fldQty DECIMAL(11,2),fldReturnValue DECIMAL(11,2));";
			db.execSQL(CREATE_RETURN_TABLE);
		}
		
		// Three plain columns with no defaults, one on orders and two user access flags, all NULL
		// for existing rows.
		if(oldVersion < 27) {
			String ALTER_TABLE_ORDERS = "ALTER TABLE orders ADD COLUMN fldCompletedDID INTEGER";
			db.execSQL(ALTER_TABLE_ORDERS);
			String ALTER_TABLE_USERS = "ALTER TABLE users ADD COLUMN fldAccessModifyLine INTEGER";
			db.execSQL(ALTER_TABLE_USERS);
			String ALTER_TABLE_USERS2 = "ALTER TABLE users ADD COLUMN fldAccessDeleteLine INTEGER";
			db.execSQL(ALTER_TABLE_USERS2);
		}
		
		// Moves categories from the single fldPrinter value to the text column fldPrinters. Lines
		// get the column too but start as NULL.
		if(oldVersion < 28) {
			String ALTER_TABLE_LINES = "ALTER TABLE lines ADD COLUMN fldPrinters TEXT";
			db.execSQL(ALTER_TABLE_LINES);
			
			String ALTER_TABLE_CATEGORIES = "ALTER TABLE categories ADD COLUMN fldPrinters TEXT";
			db.execSQL(ALTER_TABLE_CATEGORIES);
			
			Map<Long, Integer> categories = new HashMap<Long, Integer>();
			
			// As with the stock copy, all rows are read and the cursor closed before any category
			// is updated.
			Cursor cursor = db.query("categories", new String[] {"_id", "fldPrinter"}, null, null, null, null, null);
			
			if (cursor.moveToFirst()) {
				while(cursor.isAfterLast() == false) {
					long _id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
					int printer = cursor.getInt(cursor.getColumnIndexOrThrow("fldPrinter"));
					
					categories.put(_id, printer);
		            
		            cursor.moveToNext();
				}
			}
			
			cursor.close();
			
			if(categories.size() > 0) {				
				for (Map.Entry<Long, Integer> entry : categories.entrySet()) {
					int printer = entry.getValue();
				    ContentValues vals = new ContentValues();
				    // An integer put into the TEXT column is stored as text by SQLite's affinity
				    // rules, so printer 2 becomes the string 2 in fldPrinters.
				    vals.put("fldPrinters", printer);
				    db.update("categories", vals, "_id=" + entry.getKey(), null);
				}
			}
		}
		
		// Entry is by the exact oldVersion, or at 28 when the blocks above have brought an older
		// database up to version 28. With no break, control then falls through every later
		// case, so the steps under a case run when upgrading from that version or from any lower
		// case label.
		switch(Math.max(oldVersion, 28)) {
			// For any oldVersion below 28 the blocks above have already run, and entry lands here;
			// each step from this case down to case 52 then executes in order.
			case 28:
				String ALTER_TABLE_ORDERS = "ALTER TABLE orders ADD COLUMN fldDiscountID INTEGER";
				db.execSQL(ALTER_TABLE_ORDERS);
			case 29:
				// The audit table starts without fldAmount and fldSent; case 49 adds both, so any
				// database passing through here also passes through case 49.
				String CREATE_AUDIT_TABLE = "CREATE TABLE audit (_id integer primary key autoincrement,fldUserID INTEGER,fldName TEXT,fldAction TEXT,fldSentBy INTEGER,fldTimestamp TEXT);";
				db.execSQL(CREATE_AUDIT_TABLE);
			case 30:
				// Every case shares the switch block's scope, so each local needs a distinct name;
				// reusing ALTER_TABLE_ORDERS from case 28 would not compile. The same rule covers
				// cursor, which only avoids a clash because the earlier cursors live inside the if
				// blocks.
				String ALTER_TABLE_ORDERS2 = "ALTER TABLE orders ADD COLUMN fldTips DECIMAL(11,2)";
				db.execSQL(ALTER_TABLE_ORDERS2);
				String ALTER_TABLE_ITEMS = "ALTER TABLE items ADD COLUMN fldExpiryDate TEXT";
				db.execSQL(ALTER_TABLE_ITEMS);
			case 31:
				// Creates the stockupdater table; rows arrive later through the app's normal
				// inserts, and nothing is backfilled here.
				String CREATE_STOCKUPDATER_TABLE = "CREATE TABLE stockupdater (_id integer primary key autoincrement,fldItemID INTEGER,fldQty INTEGER,fldDeplete INTEGER,fldDateTime TEXT);";
				db.execSQL(CREATE_STOCKUPDATER_TABLE);
			case 32:
				// Adds the people count to orders (NULL for existing rows) and creates the
				// messages table before the status rewrite below.
				String ALTER_TABLE_ORDERS3 = "ALTER TABLE orders ADD COLUMN fldPeople INTEGER";
				db.execSQL(ALTER_TABLE_ORDERS3);   
				
				String CREATE_MESSAGES_TABLE = "CREATE TABLE messages (_id integer primary key autoincrement,fldSubject TEXT,fldMessage TEXT,fldCreated TEXT,fldRead INTEGER);";
				db.execSQL(CREATE_MESSAGES_TABLE);
				
				// Orders with fldStatus 0 are collected and then each set to 2; orders with any
				// other status keep the value they have.
				Cursor cursor = db.query("orders", new String[] {"_id"}, "fldStatus=0", null, null, null, null);
				
				ArrayList<Long> ids = new ArrayList<Long>();
				
				if (cursor.moveToFirst()) {
					while(cursor.isAfterLast() == false) {
						long order_id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
						ids.add(order_id);
						
			            cursor.moveToNext();
					}
				}
				
				cursor.close();
				
				// Each update targets a single _id, and the cursor is already closed, so the query
				// is never read while rows are changing.
				for (long orderId : ids) {
					ContentValues values = new ContentValues();
					values.put("fldStatus", 2);
					
					db.update("orders", values, "_id=" + orderId, null);
				}
			// Cases 33 and 34 have no body of their own; upgrading from either runs the same steps
			// as from 35.
			case 33:
			case 34:
			case 35:
				String ALTER_TABLE_ITEMS2 = "ALTER TABLE items ADD COLUMN fldForcedModifierGroup TEXT";
				db.execSQL(ALTER_TABLE_ITEMS2);
				String ALTER_TABLE_LINES2 = "ALTER TABLE lines ADD COLUMN fldForcedModifier TEXT";
				db.execSQL(ALTER_TABLE_LINES2);
			case 36:
				String ALTER_TABLE_LINES3 = "ALTER TABLE lines ADD COLUMN fldOverride INTEGER";
				db.execSQL(ALTER_TABLE_LINES3);
			case 37:
				String ALTER_TABLE_ITEMS3 = "ALTER TABLE items ADD COLUMN fldTranslation TEXT";
				db.execSQL(ALTER_TABLE_ITEMS3);
				String ALTER_TABLE_LINES4 = "ALTER TABLE lines ADD COLUMN fldTranslation TEXT";
				db.execSQL(ALTER_TABLE_LINES4);
				
			case 38:
				// Removes every customer row but keeps the table, so any database upgraded from
				// version 38 or earlier loses its stored customers.
				db.delete("customers", null, null);
				
			case 39:
				String ALTER_TABLE_ITEMS4 = "ALTER TABLE items ADD COLUMN fldComposite TEXT";
				db.execSQL(ALTER_TABLE_ITEMS4);
				
			case 40:
				// The offer table is created, and points columns are added to orders and lines,
				// all starting as NULL.
				String CREATE_OFFER_TABLE = "CREATE TABLE offer (_id integer primary key autoincrement,fldOfferID INTEGER,fldItemID TEXT,fldTitle TEXT,fldDescription TEXT,fldStartDate TEXT,fldEndDate TEXT,fldImage TEXT,fldPoints INTEGER);";
				db.execSQL(CREATE_OFFER_TABLE);
				
				String ALTER_TABLE_ORDERS5 = "ALTER TABLE orders ADD COLUMN fldPointsEarned INTEGER";
				db.execSQL(ALTER_TABLE_ORDERS5);
				
				String ALTER_TABLE_LINES5 = "ALTER TABLE lines ADD COLUMN fldPoints INTEGER";
				db.execSQL(ALTER_TABLE_LINES5);
			case 41: 
				// The DEFAULT makes every existing category read fldParent as 0.
				String ALTER_TABLE_CATEGORIES = "ALTER TABLE categories ADD COLUMN fldParent INTEGER DEFAULT 0";
				db.execSQL(ALTER_TABLE_CATEGORIES);
			case 42: 
				// Existing orders read fldPushID as the empty string rather than NULL.
				String ALTER_TABLE_ORDERS6 = "ALTER TABLE orders ADD COLUMN fldPushID TEXT DEFAULT ''";
				db.execSQL(ALTER_TABLE_ORDERS6);
			case 43:
				// IF EXISTS keeps the drop from failing on databases that never had that table.
				// The table created next holds per-order payment records with amount, currency,
				// status and card details.
				String DROP_TABLE_PAYLEVER = "DROP TABLE IF EXISTS payleventransaction";
				db.execSQL(DROP_TABLE_PAYLEVER);
				
				String CREATE_SUMUP_TABLE = "CREATE TABLE sumup (_id integer primary key autoincrement,fldOrderID INTEGER,fldTxCode TEXT,fldMerchantCode TEXT,fldAmount DECIMAL(11,2),fldCurrency TEXT,fldStatus TEXT,fldType TEXT,fldEntryMode TEXT,fldCardType TEXT,fldLastDigits TEXT,fldPaymentDate TEXT,fldFTID TEXT);";
				db.execSQL(CREATE_SUMUP_TABLE);
			case 44:
				// Existing lines read fldCooked as 0.
				String ALTER_TABLE_LINES6 = "ALTER TABLE lines ADD COLUMN fldCooked INTEGER DEFAULT 0";
				db.execSQL(ALTER_TABLE_LINES6);
			case 45:
				// Adds four tax label columns to settings, each defaulting to the empty string,
				// and gives every existing order fldParentID 0.
				String ALTER_TABLE_SETTINGS = "ALTER TABLE settings ADD COLUMN fldTaxLabel1 TEXT DEFAULT ''";
				db.execSQL(ALTER_TABLE_SETTINGS);
				String ALTER_TABLE_SETTINGS2 = "ALTER TABLE settings ADD COLUMN fldTaxLabel2 TEXT DEFAULT ''";
				db.execSQL(ALTER_TABLE_SETTINGS2);
				String ALTER_TABLE_SETTINGS3 = "ALTER TABLE settings ADD COLUMN fldTaxLabel3 TEXT DEFAULT ''";
				db.execSQL(ALTER_TABLE_SETTINGS3);
				String ALTER_TABLE_SETTINGS4 = "ALTER TABLE settings ADD COLUMN fldTaxLabel4 TEXT DEFAULT ''";
				db.execSQL(ALTER_TABLE_SETTINGS4);
				
				String ALTER_TABLE_ORDERS7 = "ALTER TABLE orders ADD COLUMN fldParentID INTEGER DEFAULT 0";
				db.execSQL(ALTER_TABLE_ORDERS7);
				
				// IF EXISTS lets this succeed whether or not a bills table was ever created.
				String DROP_TABLE = "DROP TABLE IF EXISTS bills";
				db.execSQL(DROP_TABLE);
			case 46:
				// Existing users read the sync flag as 0.
				String ALTER_TABLE_USERS8 = "ALTER TABLE users ADD COLUMN fldAccessSync INTEGER DEFAULT 0";
				db.execSQL(ALTER_TABLE_USERS8);
			case 47:
				// With the default of 1, every existing category and line counts as discountable
				// until changed.
				String ALTER_TABLE_CATEGORIES2 = "ALTER TABLE categories ADD COLUMN fldDiscountable INTEGER DEFAULT 1";
				db.execSQL(ALTER_TABLE_CATEGORIES2);
				
				String ALTER_TABLE_LINES7 = "ALTER TABLE lines ADD COLUMN fldDiscountable INTEGER DEFAULT 1";
				db.execSQL(ALTER_TABLE_LINES7);
			case 48:
				// Existing tms rows read fldPushID as the empty string.
				String ALTER_TABLE_TMS = "ALTER TABLE tms ADD COLUMN fldPushID TEXT DEFAULT ''";
				db.execSQL(ALTER_TABLE_TMS);
			case 49:
				// fldAmount starts as NULL while fldSent defaults to 0. The reporting category on
				// items and lines defaults to the empty string.
				String ALTER_TABLE_AUDIT = "ALTER TABLE audit ADD COLUMN fldAmount DECIMAL(11,2)";
				db.execSQL(ALTER_TABLE_AUDIT);
				String ALTER_TABLE_AUDIT2 = "ALTER TABLE audit ADD COLUMN fldSent INTEGER DEFAULT 0";
				db.execSQL(ALTER_TABLE_AUDIT2);
				
				String ALTER_TABLE_ITEMS7 = "ALTER TABLE items ADD COLUMN fldReportingCategory TEXT DEFAULT ''";
				db.execSQL(ALTER_TABLE_ITEMS7);
				String ALTER_TABLE_LINES8 = "ALTER TABLE lines ADD COLUMN fldReportingCategory TEXT DEFAULT ''";
				db.execSQL(ALTER_TABLE_LINES8);
			case 50:
				// Both new customer columns read as the empty string on existing rows.
				String ALTER_TABLE_CUSTOMERS = "ALTER TABLE customers ADD COLUMN fldOther TEXT DEFAULT ''";
				db.execSQL(ALTER_TABLE_CUSTOMERS);
				String ALTER_TABLE_CUSTOMERS2 = "ALTER TABLE customers ADD COLUMN fldNotes TEXT DEFAULT ''";
				db.execSQL(ALTER_TABLE_CUSTOMERS2);
			case 51:
				// Creates the online order table and its line table; nothing is copied into them.
				String CREATE_ONLINEORDER_TABLE = "CREATE TABLE onlineorder (_id integer primary key autoincrement,fldID INTEGER,fldOrderType TEXT,fldSlot TEXT,fldPayment TEXT,fldSubTotal DECIMAL(11,2),fldDelivery DECIMAL(11,2),fldService DECIMAL(11,2),fldDiscount DECIMAL(11,2),fldTotal DECIMAL(11,2),fldName TEXT DEFAULT '',fldContact TEXT DEFAULT '',fldBuilding TEXT DEFAULT '',fldAddress1 TEXT DEFAULT '',fldAddress2 TEXT DEFAULT '',fldPostcode TEXT DEFAULT '',fldDistance TEXT DEFAULT '',fldDeliveryInstructions TEXT DEFAULT '',fldInstructions TEXT DEFAULT '',fldTxnID TEXT DEFAULT '',fldCreated TEXT DEFAULT '',fldStatus INTEGER);";
				db.execSQL(CREATE_ONLINEORDER_TABLE);
				
				String CREATE_ONLINEORDERLINE_TABLE = "CREATE TABLE onlineorderline (_id integer primary key autoincrement,fldOrderID INTEGER,fldItem TEXT,fldQty INTEGER,fldUnitPrice DECIMAL(11,2),fldTotal DECIMAL(11,2),fldModifiers TEXT DEFAULT '');";
				db.execSQL(CREATE_ONLINEORDERLINE_TABLE);
			case 52:
				// Because DATABASE_VERSION is 52, onUpgrade never sees an oldVersion above 51, so
				// every upgrade reaches these steps. The defaults give each existing user 1 for
				// all three flags. A future version's steps go after this case without a break, so
				// they run for every older database.
				String ALTER_TABLE_USERS9 = "ALTER TABLE users ADD COLUMN fldAccessOverrideLine INTEGER DEFAULT 1";
				db.execSQL(ALTER_TABLE_USERS9);
				String ALTER_TABLE_USERS10 = "ALTER TABLE users ADD COLUMN fldAccessSalesPrint INTEGER DEFAULT 1";
				db.execSQL(ALTER_TABLE_USERS10);
				String ALTER_TABLE_USERS11 = "ALTER TABLE users ADD COLUMN fldAccessOrders INTEGER DEFAULT 1";
				db.execSQL(ALTER_TABLE_USERS11);
		}
	}
}
