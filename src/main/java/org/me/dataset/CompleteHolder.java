/*
 * Adapts the address table to an auto-complete dropdown: each row shows the address column in the
 * send_complete layout, and a chosen row becomes that address text. Filtering asks the stored
 * Database for addresses containing the typed text, unless a FilterQueryProvider was set. The same
 * Database is handed back by getDatabase().
 */
package org.me.dataset;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;
import android.widget.TextView;

import org.me.database.Database;
import org.ixsavo.camera.R;

public class CompleteHolder extends CursorAdapter implements Filterable {
	/**
	 * Database
	 */
	private final Database mDatabase;
	
	/**
	 * Constructor
	 * @param context
	 * @param cursor - Cursor
	 * @param database - Database
	 */
	public CompleteHolder(Context context, Cursor cursor, Database database) {
		super(context, cursor);
		this.mDatabase = database;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater infalter = LayoutInflater.from(context);
		View temp = infalter.inflate(R.layout.send_complete, parent, false);
		
		TextView text = (TextView) temp.findViewById(R.id.auto_complete);
		text.setText(cursor.getString(cursor.getColumnIndex(Database.ADRESS_COLUMN)));
		
		return temp;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView text = (TextView) view.findViewById(R.id.auto_complete);
		text.setText(cursor.getString(cursor.getColumnIndex(Database.ADRESS_COLUMN)));
	}
	
	@Override
	public String convertToString(Cursor cursor) {
		// This string is what the auto-complete field inserts when a suggestion is picked.
		return cursor.getString(cursor.getColumnIndex(Database.ADRESS_COLUMN));
	}


	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// Stays null when no Database was given, so the filter yields no rows.
		Cursor temp = null;
		// Check if requery needed.                 
        FilterQueryProvider filter = getFilterQueryProvider();               
        if (filter != null) {                        
            return filter.runQuery( constraint);                
        } else {
			// If Database is Null
			if(mDatabase==null) return temp;
			// If Not 
			else temp = mDatabase.getDatabase(constraint.toString());
        }                
		return temp;
	}
		
	/**
	 * @return The Database
	 */
	public Database getDatabase() {
		return this.mDatabase;
	}
}
