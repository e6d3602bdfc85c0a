/*
 * Lists sample notes for a logged-out user; each row shows subject, unit and publisher with a note
 * button and a video button. The note button puts the tapped note in AppSession and compares it
 * with the copy saved in NoteDatabase for the same lecture and sample grade. If the note or mp3
 * URI changed, it drops the saved copy and its mp3 file, then opens NoteUnitSubActivity in sample
 * mode. The video button passes the note's video URI to the NoteFragment's openVideoPlayer.
 */
package com.cytavo.isherpa.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cytavo.isherpa.activity.NoteUnitSubActivity;
import com.cytavo.isherpa.fragment.NoteFragment;
import com.alrelix.database.NoteDatabase;
import com.alrelix.constant.AppSession;
import com.alrelix.vo.SampleNoteInfo;

import java.io.File;
import java.util.ArrayList;

/** 
 *
 * @file SampleNoteAdapter.java
 * @brief 로그아웃상태로 샘플쪽지를 보여주는 Adapter
 */
public class SampleNoteAdapter extends BaseAdapter {

	private SampleNoteViewHolder holder = null;
	private LayoutInflater inflater = null;
	private ArrayList<SampleNoteInfo> items = null;
	private Context context = null;
	private NoteFragment navigator = null;
	
	public class SampleNoteViewHolder {
		public TextView subjectView;
		public TextView unitView;
		public TextView publisherView = null;
		public ImageButton noteButton;
		public ImageButton videoButton = null;
	}
	
	/**
	 * Object와 data 메모리를 해지함
	 */
	private void release() {
		inflater = null;
		items = null;
		holder = null;
		context = null;
	}
	
	/**
	 * 정해진 Index의 값을 취득함
	 * @param index Array index
	 * @return 정해진 인덱스의 오브젝트
	 */
	public SampleNoteInfo getNote(int index) {
		return items.get(index);
	}
	
	/**
	 * Adapter에 목록을 설정함
	 * @param list 설정할 list 
	 */
	public void setItems(ArrayList<SampleNoteInfo> list) {
		this.items = list;
		notifyDataSetChanged();
	}
	
	@Override
	public void finalize() throws Throwable {
		release();
		super.finalize();
	}
	
	public SampleNoteAdapter(Context con, NoteFragment nav, ArrayList<SampleNoteInfo> list) {
		inflater = LayoutInflater.from(con);
		context = con;
		navigator = nav;
		items = list;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int index) {
		return getNote(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			holder = new SampleNoteViewHolder();
			// The layout and view IDs are looked up by name with getIdentifier at run time, so
			// renaming those resources breaks the row without a compile error.
			convertView = inflater.inflate(
					context.getResources().getIdentifier("row_no_member_secret_list", "layout", context.getPackageName()), null);
			
			holder.subjectView = (TextView) convertView.findViewById(
					context.getResources().getIdentifier("tv_subject", "id", context.getPackageName()));
			holder.unitView = (TextView) convertView.findViewById(
					context.getResources().getIdentifier("tv_unit_name", "id", context.getPackageName()));
			holder.publisherView = (TextView) convertView.findViewById(
					context.getResources().getIdentifier("tv_publisher_code", "id", context.getPackageName()));
			
			holder.noteButton = (ImageButton) convertView.findViewById(
					context.getResources().getIdentifier("icon_note", "id", context.getPackageName()));
			holder.videoButton = (ImageButton) convertView.findViewById(
					context.getResources().getIdentifier("icon_video", "id", context.getPackageName()));
			
			convertView.setTag(holder);
		}
		else {
			holder = (SampleNoteViewHolder) convertView.getTag();
		}
		SampleNoteInfo note = items.get(position);
		if (note == null) {
			return convertView;
		}
		
		// Each bind puts the current note in the button tags, so listeners on recycled rows read
		// the note now shown.
		holder.noteButton.setTag(note);
		holder.noteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View view) {
				
				((Activity)context).runOnUiThread(new Runnable() {
		            
		            @Override
		            public void run() {
		            	Intent intent;
		    			
		            	SampleNoteInfo item = (SampleNoteInfo) view.getTag();
		            	if (item == null) {
		                    return;
		                }
		            	
		    			// The tapped note is put in the session before the saved copy is checked,
		    			// so this happens on both branches.
		    			AppSession.getInstance().setSampleNote(item);
		    			SampleNoteInfo sample = NoteDatabase.getInstance(context).getSampleNote(
		    					item.lecture_id, AppSession.getInstance().getSampleGrade());
		    			
		    			// A saved copy is kept only while both its note URI and its mp3 URI equal
		    			// the tapped note's. Otherwise its local mp3 file, if present, and its
		    			// database row are deleted before the activity opens.
		    			if (sample != null) {
		    				
		    				if (!item.note_uri.equals(sample.note_uri)
		    						|| !item.mp3_uri.equals(sample.mp3_uri)) {
		    					
		    					// A copy whose mp3 was never downloaded has no mp3 path.
		    					File oldMp3File = sample.mp3_localpath == null ? null : new File(sample.mp3_localpath);
		    					if(oldMp3File != null && oldMp3File.exists()){
		    						if(oldMp3File.length() >= 0){
		    							oldMp3File.delete();
		    						}
		    					}
		    					
		    					// db에 있는 파일 정보와 새로운 파일 정보가 다르다면 기존파일과 DB 정보를 지운다
		    					NoteDatabase.getInstance(context).deleteSampleNote(
		    							item.lecture_id, AppSession.getInstance().getSampleGrade());
		    				}
		    				intent = new Intent(context, NoteUnitSubActivity.class);
		    			}
		    			else {
		    				// 최초의 경우
		    				intent = new Intent(context, NoteUnitSubActivity.class);
		    			}
						// Both branches open the same activity with the same extras: CALL_PATH set
						// to PATH_NOTE_LIST and SAMPLE_NOTE set to true.
						intent.putExtra("CALL_PATH", "PATH_NOTE_LIST");
						intent.putExtra("SAMPLE_NOTE", true);
						context.startActivity(intent);
		            }
		        });
			}
		});
		holder.videoButton.setTag(note);
		holder.videoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				SampleNoteInfo item = (SampleNoteInfo) view.getTag();
            	if (item == null) {
                    return;
                }
            	// navigator is the NoteFragment given to the constructor, and it must not be null
            	// for the video button to work; the value passed is the note's move_uri.
            	navigator.openVideoPlayer(item.move_uri);
			}
		});
		// Concatenating with "" shows a null name as the text "null".
		holder.subjectView.setText("" + note.subject_name);
		holder.unitView.setText("" + note.unit_name);
		holder.publisherView.setText("" + note.publisher_name);
		
		return convertView;
	}
	
}
