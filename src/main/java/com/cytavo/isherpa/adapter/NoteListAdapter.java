/*
 * Shows note units as list rows and tracks which ones are selected through each item's bSelect
 * flag. The selection methods change the items in place and call notifyDataSetChanged so that
 * getView redraws them. getView reuses rows through NoteViewHolder and colors each one by
 * selection, subject code and grade. The list passed in is held directly rather than copied, so
 * the caller sees the flag changes.
 */
package com.cytavo.isherpa.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytavo.isherpa.R;
import com.alrelix.constant.GradeCodes;
import com.alrelix.vo.NoteUnitItemVo;

import java.util.ArrayList;

public class NoteListAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	/**
	 * Holds the holder of the row currently being bound; getView reassigns it on every call.
	 */
	private NoteViewHolder holder = null;
	private ArrayList<NoteUnitItemVo> notes =null;
	private Context context = null;
			
	public NoteListAdapter(Context context, ArrayList<NoteUnitItemVo> notes) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.notes = notes; 
	}
	
	/**
	 * Called from finalize to drop every reference the adapter holds.
	 */
	private void clear() {
		inflater = null;
		notes = null;
		holder = null;
		context = null;
	}
	public NoteUnitItemVo getNote(int position) { 
		return notes.get(position); 
	}
	/**
	 * Returns a new list of the items whose bSelect is true, in list order, or null when no list
	 * is set; an empty result means nothing is selected.
	 */
	public ArrayList<NoteUnitItemVo> getSelectedNotes(){
		if (this.notes==null) return null;
		ArrayList<NoteUnitItemVo> retList = new ArrayList<NoteUnitItemVo>();
		
		int noteCount = this.notes.size();
		for(int i =0 ; i < noteCount ; ++i) {
			NoteUnitItemVo unitItem = this.notes.get(i);
			if (unitItem.bSelect) {
				retList.add(unitItem);
			}
		}
		
		return retList;
	}
	
	/**
	 * Sets bSelect on every item that shares unitItem's unit_id, so several rows of one unit
	 * change together, and returns the list it changed. With no list set it returns null and does
	 * not notify.
	 */
	public ArrayList<NoteUnitItemVo> selectByUnit(boolean bSelect, NoteUnitItemVo unitItem) {
		if (this.notes==null) return null;
		
		int noteCount = this.notes.size();
		for(int i =0 ; i < noteCount ; ++i) {
			NoteUnitItemVo unit = this.notes.get(i);
			if (unit.unit_id.equals(unitItem.unit_id)) {
				unit.bSelect = bSelect;
			}
		}
		this.notifyDataSetChanged();
		return this.notes;
	}
	
	public void setNotes(ArrayList<NoteUnitItemVo> notes) { 
		this.notes = notes; 
		this.notifyDataSetChanged();
	}
	public void selectAll(boolean isCheck){
		// A null or empty list skips the refresh entirely.
		if (notes!=null && notes.size()>0){
			int noteCount = this.notes.size();
			for(int i=0; i<noteCount ; ++i) {
				NoteUnitItemVo unit = this.notes.get(i);
				unit.bSelect = isCheck;
				// Writes back the same object, so only the flag has changed.
				notes.set(i, unit);
			}
			this.notifyDataSetChanged();
		}
	}	
	@Override
	public void finalize() throws Throwable {
		this.clear();
		super.finalize();
	}
	
	@Override
	public int getCount() {
		return notes==null?0:notes.size();
	}

	@Override
	public Object getItem(int position) { 
		return getNote(position); 
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they do not stay with an item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		String color_value = "#3a3a3a";
		
		// A new row caches its child views in a holder stored as its tag; a recycled row reads
		// them back.
		if(convertView == null) {
			holder = new NoteViewHolder();
			convertView = inflater.inflate(R.layout.row_mymenu_note_list, null);
			holder.parentLayout = (LinearLayout) convertView.findViewById(R.id.linear_parent);
			holder.subjectColorView = (TextView) convertView.findViewById(R.id.tv_subject_color);
			holder.subjectView = (TextView) convertView.findViewById(R.id.tv_subject);
			holder.unitNameView = (TextView) convertView.findViewById(R.id.tv_unit_name);
			holder.publisherView = (TextView) convertView.findViewById(R.id.tv_publisher_name);
			convertView.setTag(holder);
		} else {
			holder = (NoteViewHolder) convertView.getTag();
		}
		
		NoteUnitItemVo note = notes.get(position);

		// A null entry returns the row without binding it.
		if (note == null) return convertView;

		holder.subjectView.setText(note.subjectName);

		// The background and publisher color are reset on each bind because a recycled row may
		// still carry the selected look.
		holder.parentLayout.setBackgroundColor(Color.WHITE);
		holder.publisherView.setTextColor(Color.parseColor("#a0a1a3"));
		
		if(note.bSelect){
			holder.parentLayout.setBackgroundResource(R.drawable.note_list_selected_bg_middle);
			// Selection switches the subject, publisher and unit name text to one accent color;
			// otherwise these use dark gray, with light gray for the publisher.
			color_value = "#30b3a3";
			holder.publisherView.setTextColor(Color.parseColor(color_value));
		}
		holder.subjectView.setTextColor(Color.parseColor(color_value));

		// Only these codes set the strip color; S05 and S08 share one, as do S15 and S16.
		if(note.subjectCode.equals("S01")){
			holder.subjectColorView.setBackgroundColor(Color.parseColor("#57d0c0"));
		}

		if(note.subjectCode.equals("S02")){
			holder.subjectColorView.setBackgroundColor(Color.parseColor("#f7c600"));
		}

		if(note.subjectCode.equals("S03")){
			holder.subjectColorView.setBackgroundColor(Color.parseColor("#2dc050"));
		}

		if(note.subjectCode.equals("S04")){
			holder.subjectColorView.setBackgroundColor(Color.parseColor("#f78484"));
		}

		if(note.subjectCode.equals("S05") || note.subjectCode.equals("S08")){
			holder.subjectColorView.setBackgroundColor(Color.parseColor("#69aaf0"));
		}

		if(note.subjectCode.equals("S15") || note.subjectCode.equals("S16")){
			holder.subjectColorView.setBackgroundColor(Color.parseColor("#aa89be"));
		}
		
		// Any grade code other than GRADE_2 or GRADE_3 is labelled middle_1.
		String strGrade = context.getString(R.string.middle_1);
		
		if(note.grade_code.equals(GradeCodes.GRADE_2))
			strGrade = context.getString(R.string.middle_2);
		if(note.grade_code.equals(GradeCodes.GRADE_3))
			strGrade = context.getString(R.string.middle_3);
			
		holder.subjectColorView.setText(strGrade);
		holder.unitNameView.setText(note.unit_name);
		// The publisher line is hidden when the name is null or empty.
		if (note.publisherName!=null && !note.publisherName.equals("")){
			holder.publisherView.setVisibility(TextView.VISIBLE);
			holder.publisherView.setText(note.publisherName);
		} else { 
			holder.publisherView.setVisibility(TextView.GONE);
		}
		holder.unitNameView.setTextColor(Color.parseColor(color_value));
		return convertView; 
	}
	
	
	public class NoteViewHolder {
		public TextView publisherView = null;
		public LinearLayout parentLayout;
		public TextView subjectColorView;
		public TextView subjectView;
		public TextView unitNameView;
	}
}
