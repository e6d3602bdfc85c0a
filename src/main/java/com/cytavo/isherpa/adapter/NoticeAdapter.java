/*
 * Shows notices as rows of title and registration date, reusing rows through a holder kept in each
 * row's tag. setNotices swaps the list and redraws, and getCount reports 0 while no list is set.
 */
package com.cytavo.isherpa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cytavo.isherpa.R;
import com.alrelix.vo.NoticeInfo;

import java.util.ArrayList;

/**
 *
 * @file NoticeAdapter.java
 * @brief 공지사항 목록 Adapter
 */
public class NoticeAdapter  extends BaseAdapter {

	private NoticeViewHolder holder = null;
	private LayoutInflater inflater = null;
	private ArrayList<NoticeInfo> notices = null;
	private Context context = null;
	private int selectedIndex = -1;
	
	public class NoticeViewHolder {
		public TextView title;
		public TextView date = null;
	}
	
	/**
	 * Object와 data 메모리를 해지함
	 */
	private void release() {
		inflater = null;
		notices = null;
		holder = null;
		context = null;
	}
	
	/**
	 * 정해진 Index의 값을 취득함
	 * @param index Array index
	 * @return 정해진 인덱스의 오브젝트
	 */
	public NoticeInfo getNotice(int index) {
		return notices.get(index);
	}
	
	/**
	 * Adapter에 목록을 설정함
	 * @param list 설정할 list 
	 */
	public void setNotices(ArrayList<NoticeInfo> list) {
		// Replacing the list and calling notifyDataSetChanged makes the view ask getCount and
		// getView again for the new data.
		notices = list;
		notifyDataSetChanged();
	}
	
	@Override
	public void finalize() throws Throwable {
		release();
		super.finalize();
	}
	
	public NoticeAdapter(Context con, ArrayList<NoticeInfo> list) {
		inflater = LayoutInflater.from(con);
		context = con;
		notices = list;
	}
	
	@Override
	public int getCount() {
		// With a null list the view shows no rows instead of reading from a missing list.
		return notices == null ? 0 : notices.size();
	}

	@Override
	public Object getItem(int index) {
		return getNotice(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// The holder field always points at the holder of the row being bound; each row keeps its
		// own holder in its tag.
		if (convertView == null) {
			holder = new NoticeViewHolder();
			convertView = inflater.inflate(R.layout.row_notice_row, null);
			
			holder.title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.date = (TextView) convertView.findViewById(R.id.tv_noti_regdate);
			
			convertView.setTag(holder);
		}
		else {
			holder = (NoticeViewHolder) convertView.getTag();
		}
		// A null entry returns the row unchanged, so a recycled row keeps showing the previous
		// notice's text.
		NoticeInfo notice = notices.get(position);
		if (notice == null) {
			return convertView;
		}
		holder.date.setText(notice.date);
		holder.title.setText(notice.title);
		
		return convertView;
	}
}
