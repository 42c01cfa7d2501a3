/*
 * Defines the schema of a single SQLite table of saved beats and lets SQLiteOpenHelper create it
 * the first time the database is opened. On a version change it drops the table and builds it
 * again, so every stored row is discarded. The column name constants are shared with the storage
 * class, which builds its queries from them.
 */
package my.talteren.sequencer2.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class BeatDbHelper extends SQLiteOpenHelper {

	// Table names
	public static final String TABLE_BEATS = "beats";

	// Database info
	public static final String DATABASE_NAME = "beats.db";
	/**
	 * Raising this number makes onUpgrade run on existing installs, which deletes all saved beats.
	 */
	public static final int DATABASE_VERSION = 1;

	//Columns
	public static final String ID = "_id";
	public static final String NAME = "name";
	/**
	 * Holds the text from serializeSteps; VOLUME holds serializeVolumes, BARS the bar count and
	 * DIV the steps per bar.
	 */
	public static final String SEQUENCE="sequence";
	public static final String VOLUME="volume";
	public static final String BARS="bars";
	public static final String DIV="div";
	public static final String TEMPO="tempo";
	/**
	 * Stores Sequencer.machineNumber at save time and is used to filter loads.
	 */
	public static final String MACHINE_NUMBER = "machine_number";

	// Creation statements
	public static final String table_beats_create = "create table "
		+ TABLE_BEATS
		+ " ("
		+ ID
		+ " integer primary key autoincrement, "
		+ NAME
		+ " text not null, "
		+ SEQUENCE
		+ " text not null, "
		+ BARS
		+ " integer not null, "
		+ DIV
		+ " integer not null, "
		+ TEMPO
		+ " integer not null, "
		+ VOLUME
		+ " text not null, "
		+ MACHINE_NUMBER
		+ " integer not null);";


	public BeatDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(table_beats_create);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(BeatDbHelper.class.getName(),
			  "Upgrading database from version " + oldVersion + " to "
			  + newVersion + ", which will destroy all old data.");
		// The table is dropped first because onCreate issues a plain create table, which would
		// fail if the table still existed.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_BEATS);
		onCreate(db);
	}

}
