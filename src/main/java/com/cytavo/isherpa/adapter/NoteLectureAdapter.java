/*
 * Backs a grid of lectures that, in select mode, lets the user pick up to nine by toggles. Each
 * pick goes into the selected list and appears as a chip in the settings activity's
 * selectMenuLayout, and the count text is updated. Unchecking a toggle or tapping a chip removes
 * the entry and the chip at the same index, and clearSelection wipes both. getView redraws toggles
 * from each lecture's checked flag, so every path that changes the selection also sets or clears
 * that flag.
 */
package com.cytavo.isherpa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cytavo.isherpa.R;
import com.cytavo.isherpa.activity.NoteLectureSettingActivity;
import com.cytavo.isherpa.activity.SiboongApplication;
import com.alrelix.vo.NoteLectureInfo;

import java.util.ArrayList;

/**
 *
 * @file NoteLectureAdapter.java
 * @brief 쪽지  목록 Adapter
 */
public class NoteLectureAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private ArrayList<NoteLectureInfo> lectures = null;
	private Context context = null;
	private SiboongApplication app = null;
	private boolean selectMode = false;
	private NoteLectureSettingActivity settingActivity = null;
	/**
	 * Holds the lectures picked in select mode; grid taps allow at most 9. Index i here matches
	 * child i of settingActivity.selectMenuLayout, and removeSelected relies on that. Entries
	 * must therefore be added to and removed from both in the same order.
	 */
	public ArrayList<NoteLectureInfo> selected;
	
	/**
	 * Object와 data 메모리를 해지함
	 */
	private void release() {
		inflater = null;
		lectures = null;
		context = null;
	}
	
	/**
	 * 정해진 Index의 값을 취득함
	 * @param index Array index
	 * @return 정해진 인덱스의 오브젝트
	 */
	public NoteLectureInfo getLecture(int index) {
		return lectures.get(index);
	}
	
	/**
	 * Unchecks every grid lecture whose lecture_id matches item's and returns the grid list, or
	 * null when no list is set. It does not redraw, so callers follow it with
	 * notifyDataSetChanged.
	 */
	public ArrayList<NoteLectureInfo> clearChecked(boolean select, NoteLectureInfo item) {
		
		if (lectures == null) {
			return null;
		}
		int size = lectures.size();
		for (int i=0; i<size; i++) {
			NoteLectureInfo lecture = lectures.get(i);
			if (lecture.lecture_id.equals(item.lecture_id)) {
				lecture.checked = false;
			}
		}
		return lectures;
	}
	
	public void clearSelection () {
		// Runs only when something is selected. It unchecks every grid lecture, redraws, then
		// empties selected and the chip strip and shows a count of 0.
		if (selected != null && selected.size() > 0) {
			
			int count = lectures.size();
			for (int i=0; i<count; i++) {
				NoteLectureInfo item = lectures.get(i);
				
				item.checked = false;
				lectures.set(i, item);
			}
			notifyDataSetChanged();
			
			selected.clear();
			settingActivity.selectMenuLayout.removeAllViews();
			settingActivity.setCountText(0);
		}
	}
	
	/**
	 * Marks item checked and appends its chip to selectMenuLayout. The caller adds item to
	 * selected first, so the new chip lands at the same index as the new entry. It needs select
	 * mode, since settingActivity is only set then.
	 */
	public void addSelectedIcon (NoteLectureInfo item) {
		
		item.checked = true;
		// 아이템 추가해주는 부분
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.view_note_icon, null);
		FrameLayout frame = (FrameLayout) view.findViewById(R.id.frame_parent);
		ImageView subjectIconView = (ImageView) view.findViewById(R.id.iv_icon);
		// The subject code picks the chip icon: S05 and S08 share blue, S15 and S16 share violet,
		// and other codes set no background.
		if(item.subject_code.equals("S01")){
			subjectIconView.setBackgroundResource(R.drawable.icon_subject_mint);
		};
		if(item.subject_code.equals("S02")){
			subjectIconView.setBackgroundResource(R.drawable.icon_subject_yellow);
		};
		if(item.subject_code.equals("S03")){
			subjectIconView.setBackgroundResource(R.drawable.icon_subject_green);
		};
		if(item.subject_code.equals("S04")){
			subjectIconView.setBackgroundResource(R.drawable.icon_subject_pink);
		};
		if(item.subject_code.equals("S05") || item.subject_code.equals("S08")){
			subjectIconView.setBackgroundResource(R.drawable.icon_subject_blue);
		};
		if(item.subject_code.equals("S15") || item.subject_code.equals("S16")){
			subjectIconView.setBackgroundResource(R.drawable.icon_subject_violet);
		};
		
		TextView subjectNameView = (TextView) view.findViewById(R.id.tv_subject);
		TextView publisherNameView = (TextView) view.findViewById(R.id.tv_publisher_name);
		subjectNameView.setText(item.subject_name);
		publisherNameView.setText(item.publisher_name);
		
		frame.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The chip's tag holds its lecture, so the handler drops that lecture from
				// selected and from the strip, unchecks it in the grid, redraws and updates the
				// count.
				NoteLectureInfo item = (NoteLectureInfo) v.getTag();
				item.checked = false;
				
				removeSelected(item);
				
				// 그리드에서 해제
				clearChecked(false, item);
				
				notifyDataSetChanged();
				settingActivity.setCountText(selected.size());
			}
		});
		frame.setTag(item);
		
		settingActivity.selectMenuLayout.addView(view);
	}
	
	/**
	 * Appends each checked entry of list to selected, with a chip for each, then updates the
	 * count. The nine-item cap of grid taps is not checked here.
	 */
	public void addCheckedLectures(ArrayList<NoteLectureInfo> list) {
		
		if (selected == null) {
			selected = new ArrayList<NoteLectureInfo>();
		}
		for (int i=0; i<list.size(); i++) {
			
			NoteLectureInfo item = list.get(i);
			if (item.checked) {
				selected.add(item);
				addSelectedIcon(item);
			}
		}
		settingActivity.setCountText(selected.size());
	}
	
	public ArrayList<NoteLectureInfo> getSelected() {
		return selected;
	}
	
	public void removeSelected(NoteLectureInfo item) {
		// Removes the first entry with a matching lecture_id together with the chip at the same
		// index. For selected [A, B, C], removing B drops index 1 from both; with no match nothing
		// changes.
		for (int i=0; i<selected.size(); i++) {
			NoteLectureInfo subItem = selected.get(i);
			if (subItem.lecture_id.equals(item.lecture_id)) {
				// 어뎁터에서 해제
				selected.remove(i);
				
				// 뷰에서 해제 
				settingActivity.selectMenuLayout.removeViewAt(i);
				break;
			}
		}
	}
	
	/**
	 * Adapter에 목록을 설정함
	 * @param list 설정할 list 
	 */
	public void setLectures(ArrayList<NoteLectureInfo> list) {
		lectures = list;
		notifyDataSetChanged();
	}
	
	@Override
	public void finalize() throws Throwable {
		release();
		super.finalize();
	}
	
	/**
	 * In select mode the context must be a NoteLectureSettingActivity, because it is cast to one
	 * to reach the chip strip and the count text.
	 */
	public NoteLectureAdapter(Context con, SiboongApplication ap, ArrayList<NoteLectureInfo> list, boolean isSelectMode) {
		inflater = LayoutInflater.from(con);
		context = con;
		app = ap;
		selectMode = isSelectMode;
		lectures = list;
		if (isSelectMode) {
			settingActivity = (NoteLectureSettingActivity) con;
		}
		selected = new ArrayList<NoteLectureInfo>();
	}
	
	@Override
	public int getCount() {
		return lectures.size();
	}

	@Override
	public Object getItem(int index) {
		return getLecture(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_grid_note, null);
		}
		
		TextView subjectNameView = (TextView) convertView.findViewById(R.id.tv_subject_name);
		TextView publisherNameView = (TextView) convertView.findViewById(R.id.tv_publisher_name);
		ImageView subjectIconView = (ImageView) convertView.findViewById(R.id.iv_subject_icon);
		final ToggleButton checkSelect = (ToggleButton) convertView.findViewById(R.id.check_select);
		
		// The toggle is hidden first, so a recycled row shows it only in select mode.
		checkSelect.setVisibility(View.GONE);
		if (selectMode) {
			checkSelect.setVisibility(View.VISIBLE);
		}
		
		NoteLectureInfo lecture = lectures.get(position);
		if (lecture == null) {
			return convertView;
		}
		// The tag is set on every bind, so a recycled toggle's listener acts on the lecture now
		// shown.
		checkSelect.setTag(lecture);
		subjectNameView.setText(lecture.subject_name);

		if(lecture.subject_code.equals("S01")){
			subjectIconView.setBackgroundResource(R.drawable.subject_mint);
		};
		if(lecture.subject_code.equals("S02")){
			subjectIconView.setBackgroundResource(R.drawable.subject_yellow);
		};
		if(lecture.subject_code.equals("S03")){
			subjectIconView.setBackgroundResource(R.drawable.subject_green);
		};
		if(lecture.subject_code.equals("S04")){
			subjectIconView.setBackgroundResource(R.drawable.subject_pink);
		};
		if(lecture.subject_code.equals("S05") || lecture.subject_code.equals("S08")){
			subjectIconView.setBackgroundResource(R.drawable.subject_blue);
		};
		if(lecture.subject_code.equals("S15") || lecture.subject_code.equals("S16")){
			subjectIconView.setBackgroundResource(R.drawable.subject_violet);
		};
		
		publisherNameView.setText("" + lecture.publisher_name);
		
		if (selectMode) {
			checkSelect.setChecked(lecture.checked);
			lecture.tg_like = checkSelect;
			checkSelect.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					NoteLectureInfo item = (NoteLectureInfo) view.getTag();
					if (item == null) {
						return;
					}
					
					// ToggleButton flips its own state before onClick runs, so isChecked gives the
					// new state, and checked means the user is adding. With nine already selected
					// the toggle is flipped back and nothing is added.
					if (checkSelect.isChecked()) {
						
						if (selected.size() >= 9) {
							checkSelect.setChecked(false);
							return;
						}
						
						item.checked = true;
						
						selected.add(item);
						
						addSelectedIcon(item);
					}
					else {
						
						item.checked = false;
						
						removeSelected(item);
					}
					settingActivity.setCountText(selected.size());
				}
			});
		}
		return convertView;
	}
}
