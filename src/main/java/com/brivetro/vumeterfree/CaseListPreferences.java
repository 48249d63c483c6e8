/*
 * Shows a picker dialog for meter cases. The constructor prepares parallel arrays of names and
 * preview bitmaps. When the dialog opens, the saved value becomes the checked row of the inner
 * adapter, and a row tap hands the row position back to setValue, which persists it and dismisses
 * the dialog.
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

public class CaseListPreferences extends ListPreference {
	String[] entries;
	Bitmap b_items[]; 

	public CaseListPreferences(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources res = context.getResources();
		entries = res.getStringArray(R.array.pref_vumeter_case_array_names);
		// The bitmap slots follow the name indexes; at least three names are needed for the three
		// assignments below.
		b_items = new Bitmap[entries.length];
		b_items[0] = BitmapFactory.decodeResource(res, R.drawable.ic_p_case_1);
		b_items[1] = BitmapFactory.decodeResource(res, R.drawable.ic_p_case_2);
		b_items[2] = BitmapFactory.decodeResource(res, R.drawable.ic_p_more);
	}
	
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		
		// With no saved value the lookup uses "0", so the row whose entry value is "0" starts
		// checked; an unknown value yields -1 and no check.
		int index = findIndexOfValue(getSharedPreferences().getString(getKey(), "0"));
		ListAdapter adapter = new CaseListAdapter(this.getContext(), this, index);
		builder.setAdapter(adapter, this);
		super.onPrepareDialogBuilder(builder);	
	}
	
	
	/**
	 * Saves the position as text and commits it, but only if the change listener agrees; it
	 * dismisses the dialog regardless.
	 */
	public void setValue(int value) {
		if(callChangeListener(String.valueOf(value))) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putString(getKey(), String.valueOf(value));
            editor.commit();
        }
        getDialog().dismiss();
	}
	
	
	public class CaseListAdapter extends BaseAdapter {
		
		int index;
		Context mContext;
		CaseListPreferences clp;

		public CaseListAdapter(Context c, CaseListPreferences clp, int i) {
			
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
			// Each call inflates a fresh row, and the name and image are taken from the outer
			// preference's arrays at the same position.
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
			
					// The row id holds the position so the click handler can pass it to setValue,
					// e.g. the first row saves "0".
					row.setId(position);
			row.setOnClickListener(new View.OnClickListener() {
				
				
				public void onClick(View v) {
					
					CaseListPreferences.this.setValue(v.getId());   						 	

				}
			});	 		
			return row;
		}

	}     //  End class
}
