/*
 * Serves read queries over a SQLite database file kept in a folder named after the app package
 * under external storage, with one shared instance handed out by getInstance. createDataBase
 * installs a new file: checkDataBase tests whether the current file opens, deleteDatabase closes
 * and removes it, and copyDataBase renames db.temp onto db.sqlite before the database is reopened.
 * Each query method opens the database through getReadableDatabase and runs one query over tables
 * such as poi, resources, routes, info, poi_info or metadata. It then moves the cursor to its
 * first row and hands it to the caller to read and close. getAudioArray rebuilds a large resource
 * blob from several chunk queries.
 */
package com.lorrodex.kgtalking.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Environment;

import com.lorrodex.kgtalking.db.SDCardSQLiteOpenHelper;

import java.io.File;
import java.io.IOException;

public class DataBaseHelper extends SDCardSQLiteOpenHelper {
	/**
	 * Created on the first getInstance call and reused afterwards, so the context passed to later
	 * calls is ignored.
	 */
	private static DataBaseHelper mInstance = null;
	public static final String DB = "db.sqlite";
	/**
	 * DB_TEMP is the file that copyDataBase renames onto DB, and both sit in the same folder.
	 */
	public static final String DB_TEMP = "db.temp";
	private SQLiteDatabase myDataBase;
	private Context context;
	
	public static DataBaseHelper getInstance(Context context) {
		 
		if (mInstance == null) {
			mInstance = new DataBaseHelper(context);
		}
		return mInstance;
	}
	
	/**
	 * Constructor 
	 * Initialize default database name and application context 
	 * to provide access to application-specific resources and classes
	 * 
	 * @param context The current context
	 */
	public DataBaseHelper(Context context){
		// The folder given to the parent is external storage plus the package name, the same
		// folder that getDatabasePath, deleteDatabase and copyDataBase build by hand; the trailing
		// 1 is the version passed to the parent.
		super(Environment.getExternalStorageDirectory() + "/" + context.getPackageName(),DB,null,1);
		this.context = context;
	}

	/**
	 * Must name the same file the parent opens, or checkDataBase would probe a different file than
	 * the one the queries read.
	 */
	public String getDatabasePath() {
		return Environment.getExternalStorageDirectory() + "/" + context.getPackageName() + "/" + DB;
	}

	public void deleteDatabase() {
		// close() runs first so open handles on the file are released before it is removed; any
		// exception is printed and swallowed, so the caller gets no sign of failure.
		try {
			// Close database first
			close();
			File f = new File(Environment.getExternalStorageDirectory() + "/" + context.getPackageName() + "/" + DB);
	    	
			// Delete (return value not checked)
	    	if(f.exists()) {
	    		//noinspection ResultOfMethodCallIgnored
				f.delete();
	    	}
		 } catch(Exception e){
			 e.printStackTrace();
		 }
	}
    /**
     * Replaces any existing database with the temporary database file.
     * */
    public void createDataBase() throws IOException{
    	// Order matters: the old file goes first so the temp file can take its name, and the
    	// database is reopened only once the new file is in place.
    	try {
    		// Delete existing database first (clean installation)
    		if(checkDataBase()) {
    			deleteDatabase();
    		}
    		
    		try {
    			// An IOException is passed on; the outer catch takes only RuntimeException, so it
    			// propagates to the caller.
    			this.copyDataBase();

    			// Open the database once it is in place
    			this.getReadableDatabase();
    		} catch (IOException e) {
    			e.printStackTrace();
    			throw e;
    		}
		 } catch(RuntimeException e){
			 // A runtime failure in any step is printed and swallowed here, so the method then
			 // returns normally.
			 e.printStackTrace();
		 }
    }

    /**
     * Check if the database file exists and can be opened.
     * @return true if it exists, false if it doesn't
     */
    public boolean checkDataBase(){

    	// Deleting the temporary kg.sqlite database
    	try{
    		// Every check also removes a database named kg.sqlite from the app's private database
    		// storage, whether or not the main file exists.
    		context.deleteDatabase("kg.sqlite");
    	}catch(Exception e){
    		e.printStackTrace();
    	}

    	SQLiteDatabase checkDB = null;
    	
    	try {
    		String myPath = getDatabasePath();
    		// Opening read-only is the existence test: an SQLiteException leaves checkDB null, so
    		// a missing file and an unopenable one both give false.
    		checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
    	} catch(SQLiteException e){
    		//database does't exist yet.
    	}

    	if(checkDB != null){
    		// The handle is only a probe and is closed at once.
    		checkDB.close();
    	}
    	return checkDB != null;
    }

    /**
     * Moves the temporary database file into place by renaming it to the database file name.
     * */
	private void copyDataBase() throws IOException {
		// moved stays false if renameTo fails or throws, and that becomes the IOException below; a
		// missing db.temp, for example, makes renameTo return false.
		boolean moved = false;
		try {
		     File destination = new File(Environment.getExternalStorageDirectory() + "/" + context.getPackageName() + "/" + DB);
		     File source = new File(Environment.getExternalStorageDirectory() + "/" + context.getPackageName() + "/" + DB_TEMP);
		     // The rename goes from DB_TEMP onto DB.
		     moved = source.renameTo(destination);
		} catch(Exception e) {
		        e.printStackTrace();
		}
		if (!moved)
			throw new IOException("Unable to move " + DB_TEMP + " to " + DB);
	}

	@Override
	public synchronized void close() {
	    // myDataBase is closed first if it is set, and then the parent's close runs.
	    if(myDataBase != null)
		    myDataBase.close();

	    super.close();
	}

	/**
	 * No schema is created or migrated here; the tables come from the file that createDataBase
	 * moves into place.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) { }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

	/**
	 * Gives one row per place with an image_id from a joined resources row of type 0 and non-zero
	 * priority; GROUP BY poi._id folds several matching images into one row, and ifnull gives an
	 * empty string for a place with none.
	 */
	public Cursor getPlaces() {
		SQLiteDatabase db = this.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		// Fields
		String [] sqlSelect = {
				"poi._id", "poi.latitude", "poi.longitude", "poi.name", "poi.desc", "poi.altitude",
				"ifnull(resources._id,'') as image_id "
		};
		
		// Tables
		String sqlTables = "poi" +
				" LEFT JOIN resources ON resources.poi_id = poi._id AND " +
			    "resources.type = 0 AND resources.priority != 0";
		
		// Grouping
		String groupBy = "poi._id";

		// Sorting
		String orderSql = "poi._id ASC";
		
		qb.setTables(sqlTables);

		// The cursor is left on its first row and the caller must close it; on an empty result
		// there is simply no current row.
		Cursor c = qb.query(db, sqlSelect, null, null, groupBy, null, orderSql);
		c.moveToFirst();

		return c;
	}

	public Cursor getPlaceCover(String id) {
		SQLiteDatabase db = this.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		// Fields
		String [] sqlSelect = {
				"_id"
		};
		
		// Tables
		String sqlTables = "resources";

		// Where
		String selectionSql = "poi_id = ? AND type = ? AND priority = ?";
		String[] selectionArgs = {
				id, "0", "1"
		};
		
		// Sorting
		String orderSql = "_id DESC LIMIT 1";
		
		qb.setTables(sqlTables);

		// LIMIT 1 rides inside the order string, so only the highest _id among this place's
		// resources with type 0 and priority 1 comes back; with none, the cursor is empty.
		Cursor c = qb.query(db, sqlSelect, selectionSql, selectionArgs, null, null, orderSql);

		c.moveToFirst();

		return c;
	}

	public Cursor getRoutePlaces(String ids) {
		SQLiteDatabase db = this.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		// Fields
		String [] sqlSelect = {
				"poi._id", "poi.latitude", "poi.longitude", "poi.name", "poi.desc", "poi.altitude",
				"ifnull(resources._id,'') as image_id "
		};
		
		// Tables
		String sqlTables = "poi" + 
			" LEFT JOIN resources ON resources.poi_id = poi._id AND " +
		    "resources.type = 0 AND resources.priority != 0";

		// Where
		String selectionSql = "";
		// One placeholder per comma-separated id, joined by or: "3,7,9" gives three poi._id = ?
		// terms, and the split array itself is bound, so placeholders and arguments always match;
		// an empty string still gives one term bound to "".
		String[] ids_arr = ids.split(",");
		for(int i = 0; i < ids_arr.length; i++){
			if(i > 0)
				selectionSql += " or ";
			selectionSql += "poi._id = ? ";
		}
		String[] selectionArgs = ids_arr ;
		
		// Grouping
		String groupBy = "poi._id";
		
		qb.setTables(sqlTables);

		Cursor c = qb.query(db, sqlSelect, selectionSql, selectionArgs, groupBy, null, null);

		c.moveToFirst();

		return c;
	}

	/**
	 * Joins type 1 resources and exposes their id as audio_id; GROUP BY folds the place into a
	 * single row, and a place with no such resource gets an empty audio_id.
	 */
	public Cursor getPlace(String id) {
		SQLiteDatabase db = this.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		// Fields
		String [] sqlSelect = {
				"poi._id", "poi.latitude", "poi.longitude", "poi.name", "poi.desc", "poi.altitude",
				"ifnull(resources._id,'') as audio_id "
		};
		
		// Tables
		String sqlTables = "poi" + 
			" LEFT JOIN resources ON resources.poi_id = poi._id AND " +
		    "resources.type = 1 ";
		
		// Where
		String selectionSql = "poi._id = ?";
		String[] selectionArgs = { id };
		
		// Grouping
		String groupBy = "poi._id";

		// Sorting
		String orderSql = "resources._id ASC";
		
		qb.setTables(sqlTables);

		Cursor c = qb.query(db, sqlSelect, selectionSql, selectionArgs, groupBy, null, orderSql);
		c.moveToFirst();

		return c;
	}

	public Cursor searchPlaces(String term) {
		SQLiteDatabase db = this.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		// Fields
		String [] sqlSelect = {
				"_id", "latitude", "longitude", "name", "desc", "altitude"
		};
		
		// Table
		String sqlTables = "poi";

		// Where
		String selectionSql = "name LIKE ?";
		// The term is wrapped in % for a substring match, and any % or _ inside the term also acts
		// as a LIKE wildcard.
		String[] selectionArgs = { "%" + term + "%"  };
		
		qb.setTables(sqlTables);

		Cursor c = qb.query(db, sqlSelect, selectionSql, selectionArgs, null, null, null);

		c.moveToFirst();

		return c;
	}

	/**
	 * Returns the description column of every info row, with no filter or sort.
	 */
	public Cursor getUsefulInfo() {
		SQLiteDatabase db = this.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		// Fields
		String [] sqlSelect = {
				"description"
		};
		
		// Table
		String sqlTables = "info";

		qb.setTables(sqlTables);

		Cursor c = qb.query(db, sqlSelect, null, null, null, null, null);

		c.moveToFirst();

		return c;
	}

	public Cursor getImageSingle(String id) {
		SQLiteDatabase db = this.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		// Fields
		String [] sqlSelect = {
				"data"
		};
		
		// Tables
		String sqlTables = "resources";

		// Where
		String selectionSql = "_id = ?";
		String[] selectionArgs = { id };

		qb.setTables(sqlTables);

		Cursor c = qb.query(db, sqlSelect, selectionSql, selectionArgs, null, null, null);

		c.moveToFirst();

		return c;
	}

	public Cursor getPoiImages(String poi_id){
		SQLiteDatabase db = this.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		// Fields
		String [] sqlSelect = { 
				"_id" 
		};
		
		// Tables
		String sqlTables = "resources";

		// Where
		String selectionSql = "poi_id = ? AND type = ?";
		// Type 0 resources of the place, lowest priority first and, within one priority, highest
		// _id first.
		String[] selectionArgs = { poi_id, "0" };
		
		// Sorting
		String orderSql = "priority ASC, _id DESC";
		
		qb.setTables(sqlTables);

		Cursor c = qb.query(db, sqlSelect, selectionSql, selectionArgs, null, null, orderSql);
		c.moveToFirst();

		return c;
	}

	public Cursor getRoutes() {
		SQLiteDatabase db = this.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		// Fields
		String [] sqlSelect = {
				"_id", "name", "desc"
		};
		
		// Table 
		String sqlTables = "routes";

		qb.setTables(sqlTables);

		Cursor c = qb.query(db, sqlSelect, null, null, null, null, null);

		c.moveToFirst();

		return c;
	}
	
	public Cursor getRouteSingle(String id) {
		SQLiteDatabase db = this.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		// fields
		String [] sqlSelect = {
				"_id", "name", "desc", "coordinates", "pois"
		};
		
		// Table
		String sqlTables = "routes";

		// Where
		String selectionSql = "_id = ? ";
		String[] selectionArgs = { id };
		
		qb.setTables(sqlTables);

		Cursor c = qb.query(db, sqlSelect, selectionSql, selectionArgs, null, null, null);

		c.moveToFirst();

		return c;
	}

	public Cursor getAudioChunk(String id, int offset) {
		SQLiteDatabase db = this.getReadableDatabase();
		// substr on a blob is 1-based and counts bytes, returning at most 1000000 of them from
		// offset; offset is an int joined into the SQL text, while id stays a bound argument.
		Cursor c = db.rawQuery("SELECT substr(data, "+offset+", 1000000) FROM resources WHERE _id = ?", new String[] {
				id
		});
		c.moveToFirst();
		return c;
	}
    
	public byte[] getAudioArray(String id){
		byte[] audio;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT length(data) FROM resources WHERE _id = ?", new String[] {
			id
		});

		// Assumes a row with this id exists; on an empty cursor getLong has no row to read and
		// fails.
		c.moveToFirst();
		audio = new byte[0];

		// Read the blob in chunks of 1000000 bytes (substr offsets are 1-based)
		int chunk_num = (int) (Math.floor(c.getLong(0)/1000000) + 1);
		c.close();
		// The long division already floors, so a 2,500,000-byte blob gives 2 + 1 = 3 chunks at
		// offsets 1, 1000001 and 2000001, and the last one holds 500,000 bytes.
		for(int i = 0; i < chunk_num; i++){
			// Each call opens a new cursor that is read once and closed here.
			Cursor chc = this.getAudioChunk(id, 1000000*i + 1);
			// Each pass allocates a new array with all bytes so far plus the chunk, so earlier
			// bytes are copied again on every pass.
			audio = concatenateByteArrays(audio, chc.getBlob(0));
			chc.close();
		}
		
		return audio;
	}
	
	// Concatenate two arrays
	private byte[] concatenateByteArrays(byte[] a, byte[] b) {
		// Returns a new array holding a's bytes followed by b's, and neither input is changed.
		byte[] result = new byte[a.length + b.length]; 
		System.arraycopy(a, 0, result, 0, a.length); 
		System.arraycopy(b, 0, result, a.length, b.length); 
		return result;
	}

	/**
	 * Lists _id and title of every info row; getSingleInfo returns the same columns plus
	 * description for one _id.
	 */
	public Cursor getUsefullInfos() {
		SQLiteDatabase db = this.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		// fields
		String [] sqlSelect = {
				"_id", "title"
		};

		// Tables
		String sqlTables = "info";

		qb.setTables(sqlTables);

		Cursor c = qb.query(db, sqlSelect, null, null, null, null, null);

		c.moveToFirst();

		return c;
	}

	public Cursor getSingleInfo(String id) {
		SQLiteDatabase db = this.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		// Fields
		String [] sqlSelect = {
				"_id", "title", "description"
		};

		// Tables
		String sqlTables = "info";

		// Where
		String selectionSql = "_id = ? ";
		String[] selectionArgs = { id };

		qb.setTables(sqlTables);

		Cursor c = qb.query(db, sqlSelect, selectionSql, selectionArgs, null, null, null);

		c.moveToFirst();

		return c;
	}

	/**
	 * Matches poi_info on poi_id, not _id, so one place can yield several rows.
	 */
	public Cursor getTrivia(String id) {
		SQLiteDatabase db = this.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		// Fields
		String [] sqlSelect = {
				"_id", "text"
		};
		
		// Tables
		String sqlTables = "poi_info";

		// Where
		String selectionSql = "poi_id = ? ";
		String[] selectionArgs = { id };

		qb.setTables(sqlTables);

		Cursor c = qb.query(db, sqlSelect, selectionSql, selectionArgs, null, null, null);

		c.moveToFirst();

		return c;
	}

	public Cursor getMapProperties() {
		SQLiteDatabase db = this.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		// Fields
		String [] sqlSelect = {
				"name", "value"
		};
		
		// Tables
		String sqlTables = "metadata";

		// Where
		String selectionSql = "name = ? OR name = ?";
		// Up to two rows, for bounds and center, come back in no set order, so the name column
		// tells them apart.
		String[] selectionArgs = { "bounds", "center"  };

		qb.setTables(sqlTables);

		Cursor c = qb.query(db, sqlSelect, selectionSql, selectionArgs, null, null, null);

		c.moveToFirst();

		return c;
	}

	/**
	 * Like getAbout and getDbLang, reads one named entry from the metadata name/value table, where
	 * the value column holds the entry.
	 */
	public Cursor getLatestVersion() {
		SQLiteDatabase db = this.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		// Fields
		String [] sqlSelect = {
				"name", "value"
		};
		
		// Tables
		String sqlTables = "metadata";

		// Where
		String selectionSql = "name = ? ";
		String[] selectionArgs = { "version" };

		qb.setTables(sqlTables);

		Cursor c = qb.query(db, sqlSelect, selectionSql, selectionArgs, null, null, null);

		c.moveToFirst();

		return c;
	}

	public Cursor getAbout() {
		SQLiteDatabase db = this.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		// Fields
		String [] sqlSelect = {
				"name", "value"
		};
		
		// Tables
		String sqlTables = "metadata";

		// Where
		String selectionSql = "name = ? ";
		String[] selectionArgs = { "about" };

		qb.setTables(sqlTables);

		Cursor c = qb.query(db, sqlSelect, selectionSql, selectionArgs, null, null, null);

		c.moveToFirst();

		return c;
	}

	public Cursor getDbLang() {
		SQLiteDatabase db = this.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		// Fields
		String [] sqlSelect = {
				"name", "value"
		};
		
		// Tables
		String sqlTables = "metadata";

		// Where
		String selectionSql = "name = ? ";
		String[] selectionArgs = { "language" };

		qb.setTables(sqlTables);

		Cursor c = qb.query(db, sqlSelect, selectionSql, selectionArgs, null, null, null);

		c.moveToFirst();

		return c;
	}
}
