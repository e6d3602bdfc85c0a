/*
 * Lists note units and highlights one selected row; every other row shows whether its unit has any
 * content. selectedPosition is -1 when no row is selected. setSelectedPosition stores a new value
 * and tells the listener passed to the constructor, which must not be null, while clearSelection
 * only resets the value. Every getView call inflates a fresh row, so no styling carries over from
 * an earlier row.
 */
package com.cytavo.isherpa.adapter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytavo.isherpa.R;
import com.cytavo.isherpa.activity.NoteUnitListActivity;
import com.cytavo.isherpa.activity.SiboongApplication;
import com.alrelix.vo.NoteUnitItemVo;

import java.util.ArrayList;

/**
 *
 * @file NoteUnitAdapter.java
 * @brief 쪽지 단원 목록 Adapter
 */
public class NoteUnitAdapter extends BaseAdapter {

	private NoteUnitListener listener;
	private NoteUnitPlaceholder placeholder = null;
	private LayoutInflater inflater = null;
	private ArrayList<NoteUnitItemVo> items = null;
	private NoteUnitListActivity activity = null;
	private SiboongApplication app = null;
	private int selectedPosition = -1;
	
	public interface NoteUnitListener {
		public void onAdapterUpdated(BaseAdapter adapter);
	}
	
	public class NoteUnitPlaceholder {
	}
	
	/**
	 * Object와 data 메모리를 해지함
	 */
	private void release() {
		inflater = null;
		items = null;
		placeholder = null;
		activity = null;
	}
	
	/**
	 * 정해진 Index의 값을 취득함
	 * @param index Array index
	 * @return 정해진 인덱스의 오브젝트
	 */
	public NoteUnitItemVo getUnit(int index) {
		return items.get(index);
	}
	
	/**
	 * Resets the selection without notifying the listener or redrawing, so the caller must refresh
	 * the list itself.
	 */
	public void clearSelection() {
		
		selectedPosition = -1;
	}
	
	public int getSelectedPosition() {
		return selectedPosition;
	}
	
	/**
	 * Stores the position and passes this adapter to the listener, which decides how to redraw.
	 */
	public void setSelectedPosition(int value) {
		selectedPosition = value;;
		listener.onAdapterUpdated(this);
	}
	
	@Override
	public void finalize() throws Throwable {
		release();
		super.finalize();
	}
	
	public NoteUnitAdapter(NoteUnitListActivity acti, ArrayList<NoteUnitItemVo> list, NoteUnitListener l) {
		inflater = LayoutInflater.from(acti);
		activity = acti;
		items = list;
		listener = l;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int index) {
		return getUnit(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		convertView = inflater.inflate(R.layout.row_note_unit, null);
		
		TextView tv_content = (TextView) convertView.findViewById(R.id.tv_unit_name);
		ImageView iv_check = (ImageView) convertView.findViewById(R.id.iv_check);
		ImageView iv_indicate = (ImageView) convertView.findViewById(R.id.iv_indicate);
		LinearLayout child_linear = (LinearLayout) convertView.findViewById(R.id.child_linear);
		
		NoteUnitItemVo item = items.get(position);
		if (item == null) {
			return convertView;
		}
		
		// On the selected row, position 0 gets the top background, the last row keeps the layout's
		// own background, and other rows get a pale fill. In a one-row list the position 0 case
		// applies.
		if (position == selectedPosition) {
			convertView.setSelected(true);
			convertView.setPressed(true);
			if(position == 0){
				convertView.setBackgroundResource(R.drawable.note_list_selected_bg_top);
			}else if(position == items.size()-1){
				
			}else{
				convertView.setBackgroundColor(Color.parseColor("#effffe"));
			}
			
			iv_check.setBackgroundResource(R.drawable.icon_content_on);
			tv_content.setTextColor(Color.parseColor("#30b3a1"));
			tv_content.setTypeface(null, Typeface.BOLD);
			iv_indicate.setBackgroundResource(R.drawable.icon_ex);
		}
		else {
			convertView.setBackgroundColor(Color.TRANSPARENT);
			tv_content.setTypeface(null, Typeface.NORMAL);
			tv_content.setTextColor(Color.parseColor("#5b6060"));
			
			// The content icon is off only when none of the note, mp3 and streaming flags equals
			// "y", ignoring case. A unit with usenote "Y" and the other two "N" shows the icon on.
			if(!(item.getUsenote().toLowerCase().equals("y")) && !(item.getUsemp3().toLowerCase().equals("y")) && !(item.getUsestreammovie().toLowerCase().equals("y"))){
				iv_check.setBackgroundResource(R.drawable.icon_content_off);
			}else{
				iv_check.setBackgroundResource(R.drawable.icon_content_on);
			}
			
		}
		
		// Concatenating with "" shows a null unit name as the text "null".
		tv_content.setText("" + item.getUnit_name());

		
		return convertView;
	}
}
