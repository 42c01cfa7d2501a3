/*
 * Converts between beats rows and SequenceData objects for saving, renaming-free updating,
 * deleting and listing. open must be called before insert, delete, loadAll or update, since db
 * stays null until then. close shuts the helper and the database it opened. Reads depend on the
 * fixed column order in columns. Rows are matched by name, not by _id, in both update and delete.
 */
package my.talteren.sequencer2.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import my.talteren.sequencer2.Sequencer;
import my.talteren.sequencer2.SequenceData;

/**
 * Reads and writes beats rows, keeping only rows whose machine_number equals
 * Sequencer.machineNumber visible to loadAll.
 */
public class BeatStore {

	// Database fields
	private SQLiteDatabase db;
	private BeatDbHelper helper;
	/**
	 * This order fixes the indexes readBeat uses: 0 id, 1 name, 2 sequence, 3 bars, 4 div, 5
	 * tempo, 6 volume, 7 machine number.
	 */
	private String[] columns = { BeatDbHelper.ID, BeatDbHelper.NAME,
		BeatDbHelper.SEQUENCE, BeatDbHelper.BARS, BeatDbHelper.DIV, BeatDbHelper.TEMPO, BeatDbHelper.VOLUME, BeatDbHelper.MACHINE_NUMBER};

	public BeatStore(Context context) {
		helper = new BeatDbHelper(context);
	}

	/**
	 * Reads the cursor's current row by position, so the cursor must come from a query that uses
	 * columns; it does not move the cursor.
	 */
	public SequenceData readBeat(Cursor cursor) {
		SequenceData beat = new SequenceData(Sequencer.instrumentCount);
		beat.name = cursor.getString(1);
		beat.barCount = cursor.getInt(3);
		beat.stepsPerBar = cursor.getInt(4);
		beat.tempo = cursor.getInt(5);
		beat.loadVolumes(cursor.getString(6));
		beat.loadSteps(cursor.getString(2));
		return beat;
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public void insert(SequenceData data) {
		ContentValues values = new ContentValues();
		values.put(helper.NAME, data.name);
		values.put(helper.BARS, data.barCount);
		values.put(helper.DIV, data.stepsPerBar);
		values.put(helper.TEMPO, data.tempo);
		values.put(helper.SEQUENCE, data.serializeSteps());
		values.put(helper.VOLUME, data.serializeVolumes());
		// Tags the row with the machine number; loadAll only returns rows whose tag matches
		// it.
		values.put(helper.MACHINE_NUMBER, Sequencer.machineNumber);
		db.insert(helper.TABLE_BEATS, null, values);
	}

	public void close() {
		// Closing the helper also closes the database that open obtained, so db must not be used
		// again without another open.
		helper.close();
	}

	public void delete(SequenceData data) {
		// Removes every row with this name, whatever its machine number.
		db.delete(helper.TABLE_BEATS, helper.NAME + " = ?", new String[]{ String.valueOf(data.name) });
	}

	public ArrayList<SequenceData> loadAll()
	{
		ArrayList<SequenceData> theData = new ArrayList<SequenceData>();
		// Results are sorted by name; the quoted machine number is compared against the integer
		// column.
		Cursor cursor = db.query(helper.TABLE_BEATS, columns, helper.MACHINE_NUMBER + " = '" + Sequencer.machineNumber + "'", null, null, null, helper.NAME, null);
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop runs
		// zero times and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SequenceData beat = readBeat(cursor);
			theData.add(beat);
			cursor.moveToNext();
		}
		cursor.close();
		return theData;
	}

	public void update(SequenceData data) {
		ContentValues values = new ContentValues();
		values.put(helper.NAME, data.name);
		values.put(helper.BARS, data.barCount);
		values.put(helper.DIV, data.stepsPerBar);
		values.put(helper.TEMPO, data.tempo);
		values.put(helper.SEQUENCE, data.serializeSteps());
		values.put(helper.VOLUME, data.serializeVolumes());
		values.put(helper.MACHINE_NUMBER, Sequencer.machineNumber);
		// The key is data.name itself, so this cannot rename a beat: it overwrites all rows
		// already carrying that name and changes nothing if none do.
		db.update(helper.TABLE_BEATS, values, helper.NAME + " = ?", new String[]{ String.valueOf(data.name) });

	}
}
