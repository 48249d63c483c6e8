/*
 * A list preference whose dialog shows a custom row for each panel option, with a name, a preview
 * bitmap and a radio button marking the stored choice. The names come from a string array and the
 * bitmaps are decoded once in the constructor by fixed slot, so the two arrays line up by index.
 * When the dialog is built, the stored value is looked up to find the checked row. Tapping a row
 * saves that row's position as the new string value and closes the dialog.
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

public class PanelListPreferences extends ListPreference {

	String entries[];
	/**
	 * Sized from entries so getView can index both arrays with the same position.
	 */
	Bitmap b_items[];

	public PanelListPreferences(Context context, AttributeSet attrs) {
		super(context, attrs);
		
        Resources res=context.getResources();
        
        entries = res.getStringArray(R.array.pref_vumeter_panel_array_names);
        b_items = new Bitmap[entries.length];
        
        // Slots are filled by hand in array order, two panel previews then a generic more icon, so
        // the names array must have at least three items or these assignments throw.
        b_items[0] = BitmapFactory.decodeResource(res, R.drawable.ic_p_panel_1);
        b_items[1] = BitmapFactory.decodeResource(res, R.drawable.ic_p_panel_12);
        b_items[2] = BitmapFactory.decodeResource(res, R.drawable.ic_p_more);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		
		// The stored string, default "0", is matched against the entry values; findIndexOfValue
		// gives -1 when it is absent, and then no row is checked.
		int index = findIndexOfValue(getSharedPreferences().getString(getKey(), "0"));
		ListAdapter adapter = new PanelListAdapter(getContext(), this, index);
        builder.setAdapter(adapter, this);
        
		super.onPrepareDialogBuilder(builder);
	}

	/**
	 * Saves the row position itself, e.g. tapping the third row stores "2". A change listener can
	 * veto the write, but the dialog closes either way.
	 */
	public void setValue(int value){
		if(callChangeListener(String.valueOf(value))){
			SharedPreferences.Editor edit = getSharedPreferences().edit();
			edit.putString(getKey(), String.valueOf(value));
			edit.commit();
		}
		getDialog().dismiss();
	}
	
	public class PanelListAdapter extends BaseAdapter{
		Context mContext;
		PanelListPreferences plp;
		/**
		 * Fixed when the dialog opens; it is not updated while the dialog stays shown.
		 */
		int index;
		
		public PanelListAdapter(Context mContext, PanelListPreferences plp, int index){
			this.mContext=mContext;
			this.plp=plp;
			this.index=index;
		}

		@Override
		public int getCount() {
			return plp.entries.length;
		}

		@Override
		public Object getItem(int position) {
			return plp.entries[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// mContext must be an Activity, because the layout inflater is taken from it.
			View row = ((Activity)mContext).getLayoutInflater().inflate(R.layout.my_list_item, parent, false);
			TextView tv = (TextView)row.findViewById(R.id.tvNamesValue);
			tv.setText(entries[position]);
			
			ImageView iv = (ImageView)row.findViewById(R.id.ivIcon);
			iv.setImageBitmap(b_items[position]);
			
			RadioButton rb = (RadioButton)row.findViewById(R.id.rbCheck);
			if(position==index) rb.setChecked(true); else rb.setChecked(false);
			
			// The row id carries its position so the click handler can recover the tapped entry
			// through v.getId().
			row.setId(position);
			row.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setValue(v.getId());
				}
			});
			
			return row;
		}
		
	}
}
