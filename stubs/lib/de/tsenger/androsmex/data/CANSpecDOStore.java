/* Stand-in for androsmex's CANSpecDOStore (see README): the stored CANs, in an SQLite table. */
package de.tsenger.androsmex.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CANSpecDOStore extends SQLiteOpenHelper {

	public static final String BASE = "cans.db"; //$NON-NLS-1$
	public static final String TABLA = "can"; //$NON-NLS-1$

	public CANSpecDOStore(final Context ctx) {
		super(ctx, BASE, null, 1);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLA + " (can TEXT PRIMARY KEY, nombre TEXT, nif TEXT)"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int antes, final int ahora) {
		// Una sola versión de la tabla
	}

	/** Guarda el registro; uno anterior con el mismo CAN queda sustituido. */
	public void save(final CANSpecDO can) {
		final ContentValues valores = new ContentValues();
		valores.put("can", can.getCanNumber()); //$NON-NLS-1$
		valores.put("nombre", can.getUserName()); //$NON-NLS-1$
		valores.put("nif", can.getUserNif()); //$NON-NLS-1$
		getWritableDatabase().insertWithOnConflict(TABLA, null, valores, SQLiteDatabase.CONFLICT_REPLACE);
		close();
	}

	/** Borra el registro que guarda el mismo CAN. */
	public void delete(final CANSpecDO can) {
		getWritableDatabase().delete(TABLA, "can = ?", new String[] { can.getCanNumber() }); //$NON-NLS-1$
		close();
	}
}
