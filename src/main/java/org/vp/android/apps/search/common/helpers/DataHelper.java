/*
 * Stores the app's local SQLite data: favourites, saved market queries, typed keywords with usage
 * counts, and key/value instance-state items. The constructor opens the database through the
 * nested OpenHelper, which creates any missing tables. It then compiles its insert, count and
 * delete statements once, so later calls only rebind them. Most query methods get a Cursor from a
 * private select helper, copy each row into a model object by column position and close the
 * cursor; update and delete methods call SQLiteDatabase directly. Every statement belongs to the
 * one open db, so nothing here works after close().
 */
package org.vp.android.apps.search.common.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.vp.android.apps.search.common.model.InstanceStateItem;
import org.vp.android.apps.search.common.model.KeywordText;
import org.vp.android.apps.search.common.model.MyMarket;

public class DataHelper {
	private static final String _TAG = DataHelper.class.getName();
	private static final String DATABASE_NAME = "vp.db";
	/**
	 * Raising this number makes OpenHelper.onUpgrade run on the next open. That only re-runs the
	 * CREATE TABLE IF NOT EXISTS statements: new tables appear, and existing tables and their
	 * columns stay as they are.
	 */
	private static final int DATABASE_VERSION = 9;
	private static final String FAVORITES = "favorites";
	private static final String RECENTS = "recents";
	private static final String MY_MARKETS = "my_markets";
	private static final String PHOTO_CACHE = "photo_cache";
	private static final String KEYWORDS = "keywords";
	private static final String INSTANCE_STATE_ITEM = "instance_state_item";
	private static final String RECENTS_COUNT = "select count(*) from recents";
	private static final String FAVORITES_COUNT = "select count(*) from favorites";
	private static final String PHOTO_CACHE_COUNT = "select count(*) from photo_cache";
	/**
	 * Removes the single recents row with the lowest id; on an empty table min(id) is NULL, so
	 * nothing is deleted.
	 */
	private static final String CLEAR_OLDEST_RECENT = "delete from recents where id = (select min(id) from recents);";
	private static final String INSERT_RECENTS = "insert into recents(cd_MLS) values (?)";
	private static final String INSERT_FAVORITES = "insert into favorites(cd_MLS) values (?)";
	private static final String INSERT_MY_MARKETS = "insert into my_markets(tpQuery, nmQuery, dsQuery, mapTypeSetting, drawing ) values (?, ?, ?, ?, ?)";
	private static final String INSERT_KEYWORDS = "insert into keywords(text, field, lastUpdated, frequency) values (?,?,?,?)";
	private static final String INSERT_INSTANCE_STATE_ITEM = "insert into instance_state_item(instanceKey, key, value, created) values (?,?,?,?)";
	private Context context = null;
	private SQLiteDatabase db;
	private SQLiteStatement favoritesInsertStmt;
	private SQLiteStatement recentsInsertStmt;
	private SQLiteStatement myMarketsInsertStmt;
	private SQLiteStatement keywordInsertStmt;
	private SQLiteStatement instanceStateItemInsertStmt;
	private SQLiteStatement recentsCount;
	private SQLiteStatement favoritesCount;
	private SQLiteStatement photoCacheCount;
	private SQLiteStatement clearOldestRecent;

	/**
	 * The writable database must be opened before compiling, because each SQLiteStatement is
	 * prepared against this db. getWritableDatabase is also where OpenHelper.onCreate or onUpgrade
	 * runs, so the first construction on a device builds the schema, and any SQL above that no
	 * longer fits the schema makes this constructor throw.
	 */
	public DataHelper(final Context context) {
		this.context = context;
		final OpenHelper openHelper = new OpenHelper(this.context);
		this.db = openHelper.getWritableDatabase();
		this.favoritesInsertStmt = this.db.compileStatement(DataHelper.INSERT_FAVORITES);
		this.recentsInsertStmt = this.db.compileStatement(DataHelper.INSERT_RECENTS);
		this.myMarketsInsertStmt = this.db.compileStatement(DataHelper.INSERT_MY_MARKETS);
		this.keywordInsertStmt = this.db.compileStatement(DataHelper.INSERT_KEYWORDS);
		this.instanceStateItemInsertStmt = this.db.compileStatement(DataHelper.INSERT_INSTANCE_STATE_ITEM);
		this.recentsCount = this.db.compileStatement(DataHelper.RECENTS_COUNT);
		this.favoritesCount = this.db.compileStatement(DataHelper.FAVORITES_COUNT);
		this.photoCacheCount = this.db.compileStatement(DataHelper.PHOTO_CACHE_COUNT);
		this.clearOldestRecent = this.db.compileStatement(DataHelper.CLEAR_OLDEST_RECENT);
	}

	/**
	 * Rows come back newest first because _id is the INTEGER PRIMARY KEY and the order is _id
	 * desc; tpQuery is passed as text and compared against the INTEGER column.
	 */
	private Cursor selectMyMarketsCursor(final int tpQuery) {
		final Cursor cursor = this.db.query(MY_MARKETS, new String[]{"_id", "tpQuery", "nmQuery", "dsQuery", "mapTypeSetting", "drawing"}, "tpQuery=?", new String[]{"" + tpQuery}, null, null, "_id desc");
		return cursor;
	}

	public List<MyMarket> selectMyMarkets(final int tpQuery) {
		final List<MyMarket> myMarkets = new ArrayList<MyMarket>();
		final Cursor cursor = this.selectMyMarketsCursor(tpQuery);
		MyMarket myMarket;
		if (cursor.moveToFirst()) {
			do {
				// Column indexes follow the projection order (0 _id, 1 tpQuery, 2 nmQuery, 3
				// dsQuery, 4 mapTypeSetting, 5 drawing), so changing the projection means changing
				// these indexes too.
				myMarket = new MyMarket(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getInt(4), cursor.getString(5));
				myMarkets.add(myMarket);
			} while (cursor.moveToNext());
		}
		if ((cursor != null) && !cursor.isClosed()) {
			cursor.close();
		}
		return myMarkets;
	}

	private Cursor selectInstanceStateItemCursor(final String instanceStateKey, final String itemKey) {
		return this.db.query(DataHelper.INSTANCE_STATE_ITEM, new String[]{"_id", "instanceKey", "key", "value", "created"}, "instanceKey=? and key=?", new String[]{instanceStateKey, itemKey}, null, null, "created desc");
	}

	/**
	 * Most used keywords come first, and ties on frequency put the most recently updated first.
	 * Example: rows with frequency 5, 3 and 3 (lastUpdated 200 and 100) come out as 5, then 3/200,
	 * then 3/100.
	 */
	private Cursor selectKeywordCursor(final String field) {
		return this.db.query(DataHelper.KEYWORDS, new String[]{"_id", "text", "field", "lastUpdated", "frequency"}, "field=?", new String[]{field}, null, null, "frequency desc, lastUpdated desc");
	}

	private Cursor selectKeywordCursorWithName(final String keywordName, final String field) {
		return this.db.query(DataHelper.KEYWORDS, new String[]{"_id", "text", "field", "lastUpdated", "frequency"}, "text=? and field=?", new String[]{keywordName, field}, null, null, "frequency desc, lastUpdated desc");
	}

	private Cursor selectKeywordCursorWithId(final long keywordId) {
		return this.db.query(DataHelper.KEYWORDS, new String[]{"_id", "text", "field", "lastUpdated", "frequency"}, "_id=?", new String[]{"" + keywordId}, null, null, "frequency desc, lastUpdated desc");
	}

	/**
	 * Returns an empty list, not null, when the field has no keywords.
	 */
	public ArrayList<KeywordText> selectKeywordsWithField(final String field) {
		final ArrayList<KeywordText> keywords = new ArrayList<KeywordText>();
		final Cursor cursor = this.selectKeywordCursor(field);
		KeywordText keywordText;
		if (cursor.moveToFirst()) {
			do {
				keywordText = new KeywordText(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3), cursor.getInt(4));
				keywords.add(keywordText);
			} while (cursor.moveToNext());
		}
		if ((cursor != null) && !cursor.isClosed()) {
			cursor.close();
		}
		return keywords;
	}

	public KeywordText selectKeywordByName(final String keywordName, final String field) {
		final Cursor cursor = this.selectKeywordCursorWithName(keywordName, field);
		KeywordText keywordText = null;
		// Each matching row replaces the previous one, so with several rows of the same text and
		// field, the one last in the frequency-desc order is returned; with no match the result is
		// null.
		if (cursor.moveToFirst()) {
			do {
				keywordText = new KeywordText(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3), cursor.getInt(4));
			} while (cursor.moveToNext());
		}
		if ((cursor != null) && !cursor.isClosed()) {
			cursor.close();
		}
		return keywordText;
	}

	public KeywordText selectKeywordById(final long keywordId) {
		final Cursor cursor = this.selectKeywordCursorWithId(keywordId);
		KeywordText keywordText = null;
		// _id is unique, so at most one row is read, and an unknown id gives null.
		if (cursor.moveToFirst()) {
			do {
				keywordText = new KeywordText(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3), cursor.getInt(4));
			} while (cursor.moveToNext());
		}
		if ((cursor != null) && !cursor.isClosed()) {
			cursor.close();
		}
		return keywordText;
	}

	public List<InstanceStateItem> selectInstanceStateItemsBy(final String instanceStateKey, final String itemKey) {
		final ArrayList<InstanceStateItem> instanceStateItems = new ArrayList<InstanceStateItem>();
		final Cursor cursor = this.selectInstanceStateItemCursor(instanceStateKey, itemKey);
		InstanceStateItem instanceStateItem;
		if (cursor.moveToFirst()) {
			do {
				instanceStateItem = new InstanceStateItem();
				instanceStateItem.setId(cursor.getLong(0));
				instanceStateItem.setInstanceKey(cursor.getString(1));
				instanceStateItem.setKey(cursor.getString(2));
				instanceStateItem.setValue(cursor.getString(3));
				// created is stored in epoch seconds by getCreatedAsEpoch, the unit that
				// deleteInstanceStateItemsOlderThan compares against, so it is turned back into
				// milliseconds for Date.
				instanceStateItem.setCreated(new Date(cursor.getLong(4) * 1000));
				instanceStateItems.add(instanceStateItem);
				VPLog.d("InstanceStateHelper", "added item with rowId: " + instanceStateItem.getId() + " instanceKey: " + instanceStateItem.getInstanceKey() + " key: " + instanceStateItem.getKey());
			} while (cursor.moveToNext());
		}
		if ((cursor != null) && !cursor.isClosed()) {
			cursor.close();
		}
		return instanceStateItems;
	}

	/**
	 * clearBindings drops the values from the previous call, because the same compiled statement
	 * is reused for every insert. lastUpdated is stored as epoch milliseconds, unlike
	 * instance-state created times. Returns the new row id, or -1 if the insert fails; bindString
	 * rejects null, so text and field must be set.
	 */
	public long addKeywordText(final KeywordText keywordText) {
		this.keywordInsertStmt.clearBindings();
		this.keywordInsertStmt.bindString(1, keywordText.getText());
		this.keywordInsertStmt.bindString(2, keywordText.getField());
		this.keywordInsertStmt.bindLong(3, keywordText.getLastUpdated().getTime());
		this.keywordInsertStmt.bindLong(4, keywordText.getFrequency());
		return this.keywordInsertStmt.executeInsert();
	}

	/**
	 * Uses the same rebinding pattern as addKeywordText. Instance key, key and value must all be
	 * non-null because bindString rejects null, and the result is the new _id.
	 */
	public long saveInstanceStateItem(final InstanceStateItem instanceStateItem) {
		this.instanceStateItemInsertStmt.clearBindings();
		this.instanceStateItemInsertStmt.bindString(1, instanceStateItem.getInstanceKey());
		this.instanceStateItemInsertStmt.bindString(2, instanceStateItem.getKey());
		this.instanceStateItemInsertStmt.bindString(3, instanceStateItem.getValue());
		this.instanceStateItemInsertStmt.bindLong(4, instanceStateItem.getCreatedAsEpoch());
		return this.instanceStateItemInsertStmt.executeInsert();
	}

	/**
	 * All four columns are rewritten from the object and matched by its id; an id with no row
	 * updates nothing and raises no error.
	 */
	public void updateKeyword(final KeywordText keywordText) {
		final ContentValues args = new ContentValues();
		args.put("text", keywordText.getText());
		args.put("field", keywordText.getField());
		args.put("lastUpdated", keywordText.getLastUpdated().getTime());
		args.put("frequency", keywordText.getFrequency());
		this.db.update(DataHelper.KEYWORDS, args, "_id=?", new String[]{"" + keywordText.getId()});
	}

	public int deleteKeywordText(final long keywordId) {
		// Returns the number of rows removed: 0 for an unknown id, at most 1 otherwise.
		final int numberDeleted = this.db.delete(DataHelper.KEYWORDS, "_id=?", new String[]{"" + keywordId});
		return numberDeleted;
	}

	/**
	 * Deletes every item under the instance key, whatever its item key; the two-argument overload
	 * narrows this to one item key.
	 */
	public int deleteInstanceStateItemsWith(final String instanceStateKey) {
		final int numberDeleted = this.db.delete(DataHelper.INSTANCE_STATE_ITEM, "instanceKey=?", new String[]{instanceStateKey});
		return numberDeleted;
	}

	public int deleteInstanceStateItemsWith(final String instanceStateKey, final String itemKey) {
		final int numberDeleted = this.db.delete(DataHelper.INSTANCE_STATE_ITEM, "instanceKey=? AND key=?", new String[]{instanceStateKey, itemKey});
		return numberDeleted;
	}

	/**
	 * Example: numDays 7 moves the calendar seven days back from now, and that instant in epoch
	 * seconds becomes the cutoff. Every item with created at or before the cutoff is removed.
	 * Calendar.add carries over into the previous year when needed, and numDays 0 removes
	 * everything created up to now.
	 */
	public void deleteInstanceStateItemsOlderThan(final int numDays) {
		final Calendar cal = Calendar.getInstance(Locale.getDefault());
		cal.add(Calendar.DAY_OF_YEAR, (numDays * (-1)));
		final String time = String.valueOf((cal.getTimeInMillis() / 1000));
		this.db.delete(DataHelper.INSTANCE_STATE_ITEM, "created<=?", new String[]{time});
	}

	public void deleteAllMyMarkets() {
		// A null where clause deletes all rows of the table.
		this.db.delete(MY_MARKETS, null, null);
	}

	public void deleteMyMarkets(final int tpQuery) {
		this.db.delete(MY_MARKETS, "tpQuery=?", new String[]{"" + tpQuery});
	}

	public List<String> selectAllFavorites() {
		final List<String> myFavorites = new ArrayList<String>();
		// cd_MLS is TEXT, so the descending order is by string comparison: "9" sorts before "10".
		final Cursor cursor = this.db.query(DataHelper.FAVORITES, new String[]{"cd_MLS"}, null, null, null, null, "cd_MLS desc");
		if (cursor.moveToFirst()) {
			do {
				myFavorites.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}
		if ((cursor != null) && !cursor.isClosed()) {
			cursor.close();
		}
		return myFavorites;
	}

	public void deleteAllFavorites() {
		this.db.delete(DataHelper.FAVORITES, null, null);
	}

	/**
	 * Closing the database also ends the statements compiled from it, so a new DataHelper is
	 * needed afterwards; a second call does nothing because a closed db is skipped.
	 */
	public void close() {
		if ((this.db != null) && this.db.isOpen()) {
			this.db.close();
		}
	}

	private static class OpenHelper extends SQLiteOpenHelper {
		private static final String _TAG = OpenHelper.class.getName();

		OpenHelper(final Context context) {
			super(context, DataHelper.DATABASE_NAME, null, DataHelper.DATABASE_VERSION);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			// favorites and recents key on id, while the other four tables use _id, which the
			// select helpers and delete methods name directly.
			db.execSQL("CREATE TABLE IF NOT EXISTS favorites (id INTEGER PRIMARY KEY, cd_MLS TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS recents (id INTEGER PRIMARY KEY, cd_MLS TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS my_markets (_id INTEGER PRIMARY KEY, tpQuery INTEGER, nmQuery TEXT, dsQuery TEXT, mapTypeSetting INTEGER , drawing TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS photo_cache (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, image blob not null)");
			db.execSQL("CREATE TABLE IF NOT EXISTS keywords (_id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT, field TEXT, lastUpdated INTEGER, frequency INTEGER)");
			db.execSQL("CREATE TABLE IF NOT EXISTS instance_state_item (_id INTEGER PRIMARY KEY AUTOINCREMENT, instanceKey TEXT, key TEXT, value TEXT, created INTEGER)");
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			VPLog.w("Example", "Upgrading database, this will drop tables and recreate.");
			// Re-running onCreate is all the upgrade does: IF NOT EXISTS keeps the old tables with
			// their data and columns, and creates only the tables missing on the device.
			this.onCreate(db);
		}
	}
}
