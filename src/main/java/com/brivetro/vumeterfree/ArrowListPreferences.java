/*
 * Shows a single-choice dialog of arrow styles in which each row pairs a name with a preview
 * bitmap and a radio button. The constructor loads the names and bitmaps once. Opening the dialog
 * looks up the saved value and hands its index to the inner adapter, which marks that row. A tap
 * on a row passes the row position to setValue, which saves it and closes the dialog.
 */
package com.brivetro.vumeterfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

public class ArrowListPreferences extends ListPreference {
	String[] entries;
	Bitmap b_items[]; 

	public ArrowListPreferences(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources res = context.getResources();
		entries = res.getStringArray(R.array.pref_vumeter_arrow_array_names);
		// The bitmap array has one slot per name, and the three fixed slots below need at least
		// three names; any slot beyond them stays null.
		b_items = new Bitmap[entries.length];
		b_items[0] = BitmapFactory.decodeResource(res, R.drawable.ic_p_arrow_1);
		b_items[1] = BitmapFactory.decodeResource(res, R.drawable.ic_p_arrow_2);
		b_items[2] = BitmapFactory.decodeResource(res, R.drawable.ic_p_more);
	}
	

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// A missing key falls back to "0". If the stored text matches no entry value, the index is
		// -1 and no row shows a checked radio.
		int index = findIndexOfValue(getSharedPreferences().getString(getKey(), "0"));
		ListAdapter adapter = new ArrowListAdapter(this.getContext(), this, index);
		builder.setAdapter(adapter, this);
		super.onPrepareDialogBuilder(builder);
	}
	
	/**
	 * Writes the row position as a string to shared preferences with commit, but only when the
	 * change listener accepts it; the dialog is dismissed either way.
	 */
	public void setValue(int value) {
		if(callChangeListener(String.valueOf(value))) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putString(getKey(), String.valueOf(value));
            editor.commit();
        }
        getDialog().dismiss();
	}
	

	
	
public class ArrowListAdapter extends BaseAdapter {
		
		int index;
		Context mContext;
		ArrowListPreferences alp;
		
		public ArrowListAdapter(Context c, ArrowListPreferences alp, int i) {
			
			mContext = c;
			this.alp = alp;
			index = i;
		}
		
		
		public int getCount() {
			return alp.entries.length;
		}

		
		public Object getItem(int position) {
			return alp.entries[position];
		}

		
		public long getItemId(int position) {
			return position;
		}

		
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = ((Activity)mContext).getLayoutInflater().inflate(R.layout.my_list_item, parent, false);
			TextView tv = (TextView)row.findViewById(R.id.tvNamesValue);
			tv.setText(entries[position]);
			ImageView iv = (ImageView)row.findViewById(R.id.ivIcon);
			iv.setImageBitmap(b_items[position]);
			RadioButton rb = (RadioButton)row.findViewById(R.id.rbCheck);
			if(position == index)
				rb.setChecked(true);
			else
				rb.setChecked(false);
			
					// Storing the position as the row id lets the click handler read it back with
					// v.getId().
					row.setId(position);
			row.setOnClickListener(new View.OnClickListener() {
				
				
				public void onClick(View v) {
					
					ArrowListPreferences.this.setValue(v.getId());   						 	

				}
			});	 		
			return row;
		}

	}     //  End class
}
