/*
 * Opens the app's SQLite database through SQLiteOpenHelper, bound to the Application instance,
 * with one generic table, entity, whose rows hold a type tag, text data, optional keywords and a
 * timestamp.
 */
package de.velbetia.wiso;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper {

	private static String DB_NAME    = "db";
	private static int    DB_VERSION = 1; 

	/**
	 * Construtor
	 */
	public DatabaseHelper() {
		super(Application.getInstance(), DB_NAME, null, DB_VERSION);
	}

	/**
	 * (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS entity (entity_id INTEGER PRIMARY KEY, type TEXT NOT NULL, data TEXT NOT NULL, keywords TEXT, timestamp INTEGER NOT NULL);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
		// Upgrades discard every stored row rather than migrating it, so raise DB_VERSION only if
		// losing the stored entities is acceptable.
		db.execSQL("DROP TABLE IF EXISTS entity");
		onCreate(db);
	}
}
