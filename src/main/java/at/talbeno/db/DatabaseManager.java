package at.talbeno.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * The one access to the "Orderman" database through DatabaseHelper. openDb and closeDb are counted,
 * so callers may open inside an open and from background threads; the last closeDb closes the file.
 * getInstance does not create the file: the first openDb does.
 */
public class DatabaseManager {
	private static final String DB_NAME = "Orderman";
	private static DatabaseManager instance;

	private final Context context;
	private SQLiteDatabase db;
	private int openCount;

	private DatabaseManager(Context context) {
		this.context = context;
	}

	public static synchronized DatabaseManager getInstance(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (instance == null || instance.context != app) {
			instance = new DatabaseManager(app);
		}
		return instance;
	}

	public synchronized void openDb() {
		// After deleteDatabase("Orderman") the old connection points at a deleted file: start anew.
		if (db == null || !db.isOpen() || !context.getDatabasePath(DB_NAME).exists()) {
			db = new DatabaseHelper(context).getWritableDatabase();
		}
		openCount++;
	}

	public synchronized void closeDb() {
		if (openCount > 0 && --openCount == 0 && db != null) {
			db.close();
			db = null;
		}
	}

	public synchronized boolean isDbOpen() {
		return db != null && db.isOpen();
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return db.rawQuery(sql, selectionArgs);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit) {
		return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return db.insert(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return db.update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return db.delete(table, whereClause, whereArgs);
	}

	/** Throws android.database.SQLException on a bad statement. */
	public void execSQL(String sql) {
		db.execSQL(sql);
	}

	public long queryNumEntries(String table) {
		return DatabaseUtils.queryNumEntries(db, table);
	}

	public void closeCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	public void beginTransaction() {
		db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.endTransaction();
	}

	/** Copies the database file to the app's external files folder, when there is one. */
	public synchronized void backupDB() {
		File source = context.getDatabasePath(DB_NAME);
		File folder = context.getExternalFilesDir(null);
		if (!source.exists() || folder == null) {
			return;
		}
		try (InputStream in = new FileInputStream(source);
				OutputStream out = new FileOutputStream(new File(folder, DB_NAME + ".db"))) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} catch (Exception e) {
			Log.e("DatabaseManager", "backupDB() - " + e);
		}
	}
}
