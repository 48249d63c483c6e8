/*
 * Shows a picker dialog for background images. The constructor loads the names and preview
 * bitmaps, and the inner adapter draws one row per name, checking the radio button of the
 * currently saved choice. Tapping a row saves its position through setValue and closes the dialog,
 * so the saved value is the row index written as text.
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

public class BackgroundListPreferences extends ListPreference {
	String[] entries;
	Bitmap b_items[]; 
	
	public BackgroundListPreferences(Context context, AttributeSet attrs) {

		super(context, attrs);
		Resources res = context.getResources();
		entries = res.getStringArray(R.array.pref_background_array_names);
		// Names and bitmaps share indexes, so the names array needs at least three entries for the
		// fixed assignments below.
		b_items = new Bitmap[entries.length];
		b_items[0] = BitmapFactory.decodeResource(res, R.drawable.ic_p_back_1);
		b_items[1] = BitmapFactory.decodeResource(res, R.drawable.ic_p_back_2);
		b_items[2] = BitmapFactory.decodeResource(res, R.drawable.ic_p_more);
	}
	

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {	
		
		// Reads the saved string, or "0" when nothing is stored, and converts it to a list index.
		// The value -1 leaves every radio unchecked.
		int index = findIndexOfValue(getSharedPreferences().getString(getKey(), "0"));
		ListAdapter adapter = new BackgroundListAdapter(this.getContext(), this, index);
		builder.setAdapter(adapter, this);
		super.onPrepareDialogBuilder(builder);	
	}
	
	
	/**
	 * Overloads the string setter with an int and commits the text form immediately. A listener
	 * that returns false blocks the write, but the dialog still closes.
	 */
	public void setValue(int value) {
		if(callChangeListener(String.valueOf(value))) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putString(getKey(), String.valueOf(value));
            editor.commit();
        }
        getDialog().dismiss();
	}
	
	
	public class BackgroundListAdapter extends BaseAdapter {
		
		int index;
		Context mContext;
		BackgroundListPreferences blp;

		public BackgroundListAdapter(Context c, BackgroundListPreferences blp, int i) {
			
			mContext = c;
			this.blp = blp;
			index = i;
		}
		
		
		public int getCount() {
			return blp.entries.length;
		}

		
		public Object getItem(int position) {
			return blp.entries[position];
		}

		
		public long getItemId(int position) {
			return position;
		}

		
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused. The text and
			// bitmap come from the enclosing preference's own arrays, not through the blp field.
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
			
					// The id carries the row position to the click handler, e.g. tapping the
					// second row saves "1".
					row.setId(position);
			row.setOnClickListener(new View.OnClickListener() {
				
				
				public void onClick(View v) {
					
					BackgroundListPreferences.this.setValue(v.getId());   						 	

				}
			});	 		
			return row;
		}

	}     //  End class

}
