/*
 * Builds a title-less popup that lists strings and shows itself as soon as it is constructed,
 * provided its host activity is not finishing. Both constructors load the same layout, set the
 * title and bind an OptionAdapter over the given list. Only the second constructor makes rows
 * selectable and marks the row whose text equals the given string. The list view and adapter are
 * public fields, so callers can reach them after construction and move the mark later through
 * setSelectedText.
 */
package com.cytavo.isherpa.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cytavo.isherpa.R;

import java.util.List;

public class SettingListDialog extends Dialog {

	public OptionAdapter adapter = null;
	public ListView listView;

	/**
	 * 목록만 나오는 Dialog 
	 */
	public SettingListDialog(Context context, List<String> strItems, String title) {
		super(context);

		// The no-title feature has to be requested before setContentView, or the platform throws.
		// The transparent background lets the layout draw its own frame in place of the default
		// dialog background.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.dialog_setting_popup);

		TextView titleText = (TextView)findViewById(R.id.tv_title);
		titleText.setText(title);
		
		listView = (ListView) findViewById(R.id.lv_List);
		// A resource id of 0 is harmless because getView always inflates its own row layout.
		// Selection is off here, so the empty selected text is never compared.
		adapter = new OptionAdapter(context, 0, strItems, false, "");
		listView.setAdapter(adapter);

		// The dialog shows itself only when there is a context and its activity is not finishing,
		// since adding a window to a finishing activity can throw.
		if (context != null && !((Activity) context).isFinishing())
			show();
	}
	
	/**
	 * 항목이 선택되는 Dialog
	 */
	public SettingListDialog(Context context, List<String> strItems, String title, String checked) {
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.dialog_setting_popup);
		
		TextView titleText = (TextView)findViewById(R.id.tv_title);
		titleText.setText(title);

		listView = (ListView) findViewById(R.id.lv_List);
		// Same setup as the list-only constructor, except that rows show a radio button and the
		// row whose text equals checked is drawn selected.
		adapter = new OptionAdapter(context, 0, strItems, true, checked);
		listView.setAdapter(adapter);

		if (context != null && !((Activity) context).isFinishing())
			show();
	}

	/**
	 * Keeps the selection as a text rather than an index and matches it against each row's text.
	 * Duplicate strings in the list would therefore all show as selected.
	 */
	public class OptionAdapter extends ArrayAdapter {
		private int selectedIndex = -1;
		private List<String> items;
		private String selectedText = "";
		
		public boolean selectable = false;

		public OptionAdapter(Context context, int textViewResourceId, List<String> items, boolean canSelect, String selected) {
			super(context, textViewResourceId, items);
			this.selectedText = selected;
			this.selectable = canSelect;
			this.items = items;
		}
		
		public String getItemText(int position) {
        	return items.get(position);
        }
		
		public void setSelectedText(String selectedText) {
			// Has no effect on list-only adapters. Otherwise it redraws the visible rows so the
			// radio mark moves to the row with the matching text.
			if (!selectable)	return;
			
			this.selectedText = selectedText;
			notifyDataSetChanged();
		}
		
        @Override
        public Object getItem(int position) {
        	return getItemText(position);
        }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// Recycled rows are reused and only new rows are inflated. Because rows are reused,
			// the radio state below is set in both branches so a stale mark cannot carry over.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.dialog_row_setting_list, null);
			}

			TextView tvItem = (TextView) v.findViewById(R.id.txtExample);
			tvItem.setText(getItemText(position).toString());
			
			Button radio = (Button)v.findViewById(R.id.btn_radio);
			if (selectable) {
				radio.setVisibility(View.VISIBLE);
				// Example: with selectedText "B" and items A, B, C, only the second row's radio is
				// selected.
				if (selectedText.equals(tvItem.getText().toString())) {
					radio.setSelected(true);
				} else {
					radio.setSelected(false);
				}
			} else {
				radio.setVisibility(View.GONE);
			}

			return v;

		}
		
	}
}
