/*
 * Shows a picker dialog for color schemes with seven preview images. The constructor builds the
 * name and bitmap arrays. The inner adapter turns each name into a row with its image and a radio
 * button checked for the saved choice, and a tap on a row stores that row's position through
 * setValue and closes the dialog.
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

public class ColorListPreferences extends ListPreference {
	String[] entries;
	Bitmap b_items[]; 

	
	public ColorListPreferences(Context context, AttributeSet attrs) {

		super(context, attrs);
		Resources res = context.getResources();
		entries = res.getStringArray(R.array.pref_bv_color_array_names);
		// Seven bitmaps are assigned by fixed index, so the names array must have at least seven
		// entries; any names past the seventh get no image.
		b_items = new Bitmap[entries.length];
		b_items[0] = BitmapFactory.decodeResource(res, R.drawable.ic_p_visual_1);
		b_items[1] = BitmapFactory.decodeResource(res, R.drawable.ic_p_visual_2);
		b_items[2] = BitmapFactory.decodeResource(res, R.drawable.ic_p_visual_3);
		b_items[3] = BitmapFactory.decodeResource(res, R.drawable.ic_p_visual_4);
		b_items[4] = BitmapFactory.decodeResource(res, R.drawable.ic_p_visual_5);
		b_items[5] = BitmapFactory.decodeResource(res, R.drawable.ic_p_visual_6);
		b_items[6] = BitmapFactory.decodeResource(res, R.drawable.ic_p_visual_7);
	}
	
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		
		// The saved string, or "0" if absent, is mapped to its index among the entry values; a
		// value with no match gives -1, so no radio is checked.
		int index = findIndexOfValue(getSharedPreferences().getString(getKey(), "0"));
		ListAdapter adapter = new ColorListAdapter(this.getContext(), this, index);
		builder.setAdapter(adapter, this);
		super.onPrepareDialogBuilder(builder);	
	}
	
	
	/**
	 * Persists the row position as a string through a committed editor when the change listener
	 * approves, then always dismisses the dialog.
	 */
	public void setValue(int value) {
		if(callChangeListener(String.valueOf(value))) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putString(getKey(), String.valueOf(value));
            editor.commit();
        }
        getDialog().dismiss();
	}
	
	
	public class ColorListAdapter extends BaseAdapter {
		
		int index;
		Context mContext;
		ColorListPreferences clp;

		public ColorListAdapter(Context c, ColorListPreferences clp, int i) {
			
			mContext = c;
			this.clp = clp;
			index = i;
		}
		
		
		public int getCount() {
			return clp.entries.length;
		}

		
		public Object getItem(int position) {
			return clp.entries[position];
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
			// Only the row whose position equals the saved index is checked, and every other row
			// is explicitly unchecked.
			RadioButton rb = (RadioButton)row.findViewById(R.id.rbCheck);
			if(position == index)
				rb.setChecked(true);
			else
				rb.setChecked(false);
			
					row.setId(position);
			row.setOnClickListener(new View.OnClickListener() {
				
				
				public void onClick(View v) {
					
					// The position comes back through the row id set just above, e.g. tapping the
					// fifth row saves "4".
					ColorListPreferences.this.setValue(v.getId());   						 	

				}
			});	 		
			return row;
		}

	}     //  End class

}
