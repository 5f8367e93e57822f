/*
 * Binds rows of the contacts search cursor to list items. A row with a name shows the name plus
 * the formatted number, and a row with an empty name shows only the formatted number as its title.
 */
package com.almero.app.aotdialer;

import android.content.Context;
import android.database.Cursor;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

public class PCUSearchListAdapter extends CursorAdapter {
	/** Column indexes used to display the list view */
    public static final int COLUMN_ID 				= 0;
    /**
     * These positions match the first four MatrixCursor columns built by the contacts query in
     * PCUAOTAsyncDBHandler.
     */
    public static final int COLUMN_CONTACT_ID 		= 1;
    public static final int COLUMN_NUMBER 			= 2;
    public static final int COLUMN_DISPLAY_NAME 	= 3;

    private LayoutInflater mInflater;

	public PCUSearchListAdapter(Context context) {
		// The adapter starts with no cursor and without auto-requery, so a cursor must be supplied
		// later.
		super(context, null, false);

		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(R.layout.pcu_searchlist_adapter, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView textView = (TextView)view.findViewById(R.id.pcu_adapter_name);
		textView.setSelected(true);

		String displayName = cursor.getString(COLUMN_DISPLAY_NAME);

		// An empty name marks a row built from the call log. Because item views are reused, the
		// else branch must make the number view visible again.
		if (TextUtils.isEmpty(displayName)) {
			textView.setText(PhoneNumberUtils.formatNumber(cursor.getString(COLUMN_NUMBER)));

			view.findViewById(R.id.pcu_adapter_number).setVisibility(View.GONE);
		} else {
			textView.setText(displayName);

			textView = (TextView)view.findViewById(R.id.pcu_adapter_number);
			textView.setText(PhoneNumberUtils.formatNumber(cursor.getString(COLUMN_NUMBER)));
			textView.setVisibility(View.VISIBLE);
		}
	}
}
