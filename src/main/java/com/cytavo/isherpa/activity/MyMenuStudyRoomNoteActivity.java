/*
 * Lists the user's saved unit notes from NoteDatabase and lets the user filter, open or delete
 * them. Each query uses the user id plus subjectCode, levelCode and downloadFilter. The subject
 * dialog changes those three filters and reloads, and deletion reloads with the same filters. An
 * edit mode, switched by setEditMode, decides whether tapping a row selects it for deletion or
 * opens it in NoteUnitSubActivity. After every query, noteItems and the adapter's notes are
 * replaced together, so row positions index into noteItems.
 */
package com.cytavo.isherpa.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cytavo.isherpa.R;
import com.cytavo.isherpa.adapter.NoteListAdapter;
import com.cytavo.isherpa.dialog.SubjectSelectDialog;
import com.alrelix.constant.AppSession;
import com.alrelix.constant.LoginManager;
import com.alrelix.database.NoteDatabase;
import com.alrelix.log.FileStore;
import com.alrelix.log.Logger;
import com.alrelix.log.NetworkUtil;
import com.alrelix.protocol.ServerApi;
import com.alrelix.vo.NoteUnitItemVo;
import com.alrelix.vo.QuizRankInfo;
import com.alrelix.vo.SubjectInfo;

import java.io.File;
import java.util.ArrayList;

public class MyMenuStudyRoomNoteActivity extends BaseActivity {

	private ListView listView 			= null;
	private ToggleButton checkToggle 	= null;
	private TextView warningText 		= null;
	private Button cancelButton;
	private Button deleteButton 		= null;
	private FrameLayout parentFrame 	= null;
	private LinearLayout editLayout 	= null;
	private TextView editText 			= null;
	private TextView selectCheckText;
	private NoteListAdapter adapter 	= null;
	private TextView titleView;
	private ImageButton settingButton;
	/**
	 * True while rows are being selected for deletion; itemClickListener checks it on every tap.
	 */
	public boolean editMode = false;
	private View emptyView;
	public ArrayList<QuizRankInfo> quizRankList 	= null;
	public ArrayList<NoteUnitItemVo> noteItems 	    = null;
	private View.OnClickListener clickListener			= new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(v==settingButton) {
				refreshSubjects("");
			}
			
			if(v==cancelButton) {
				// Cancelling clears every selection first. Setting the adapter on the list again
				// redraws the rows without their checks.
				adapter.selectAll(false);
				listView.setAdapter(adapter);
				setEditMode(false);
			}
			
			if(v==deleteButton) {                                               // 선택삭제

			        ArrayList<NoteUnitItemVo> selectedNotes = adapter.getSelectedNotes();
			        
			        // When no note is selected, nothing is deleted or reloaded.
			        if(selectedNotes!=null && selectedNotes.size()>0) {
			            String userid       = "";
			            String unit_id      = "";
			            String grade_code   = "";
			        
	                    for(int i=0; i<selectedNotes.size(); i++) {
	        
				                NoteUnitItemVo item = selectedNotes.get(i);
				                if(item==null) return;					
				
    				            userid      = LoginManager.getInstance().getUserInfo().userid;
    				            unit_id     = item.unit_id;
    				            grade_code  = item.grade_code;
    			                // Each note's database row is removed by user id, unit id and
    			                // grade code. Its downloaded files are removed by deleting the
    			                // directory at image_localpath.
    			                NoteDatabase.getInstance(MyMenuStudyRoomNoteActivity.this).deleteUnitNote(userid, unit_id, grade_code);
				
				                FileStore.deleteDirectory(new File(item.image_localpath));
			        }

			        // Reloading with the current filters keeps the same filtered view after
			        // deletion. updateEmptyState switches to the empty view once no matching note
			        // is left.
			        noteItems = NoteDatabase.getInstance(MyMenuStudyRoomNoteActivity.this).getUnitNotes(LoginManager.getInstance().getUserInfo().userid, subjectCode, levelCode, downloadFilter);										
			        adapter.setNotes(noteItems);										
			        updateEmptyState(noteItems);
				}
			}
			
			if(v==checkToggle) {
				// The toggle's new checked state selects or clears every row at once.
				adapter.selectAll(checkToggle.isChecked());
				listView.setAdapter(adapter);
			}
			
			if(v==editLayout) {
				setEditMode(true);
			}
		}
	};
	
	private AdapterView.OnItemClickListener itemClickListener	= new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			// position indexes noteItems directly; this holds because each reload hands the
			// adapter the same list.
			NoteUnitItemVo item = noteItems.get(position);
			if(item == null) return;
			
			if(editMode) {
				// In edit mode a tap flips this note's selection. The select-all toggle is
				// unchecked because the rows may no longer all match it.
				adapter.selectByUnit(!item.bSelect, item);
				listView.setAdapter(adapter);
				checkToggle.setChecked(false);
			} else {
				                                                                // getLectureDirPath method 에서 return 된 값을 item.local_rootpath 에 저장한다.	
			      	item.local_rootpath = getLectureDirPath(MyMenuStudyRoomNoteActivity.this, item.lecture_id, item.grade_code);
			      	// The note reaches the next screen through AppSession, not through the intent.
			      	// The extras mark it as a real note, not a sample, opened from the study room.
			      	AppSession.getInstance().setNoteUnitItem(item);
			      	Intent intent = new Intent(MyMenuStudyRoomNoteActivity.this, NoteUnitSubActivity.class);
				    intent.putExtra("SAMPLE_NOTE", false);
				    intent.putExtra("CALL_PATH", "PATH_STUDY_ROOM");
					startActivity(intent);
			}
		}
	};
	
	public SubjectSelectDialog subjectDialog;
	public SubjectInfo subjectInfo  = new SubjectInfo();
	/**
	 * These start at "0", "0" and "", the same values initViews uses for its first query.
	 * downloadFilter becomes "y" when the dialog's favourite option is chosen.
	 */
	public String subjectCode 		= "0";
	public String levelCode			= "0";
	public String downloadFilter	= "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
           
        app.activities.add(this);
		setContentView(R.layout.act_mymenu_download_note);
		initViews(savedInstanceState);
		Logger.screen("MyMenuStudyRoomNoteActivity");
	}
	
	public void initViews(Bundle savedInstanceState) {
		warningText = (TextView) findViewById(R.id.tv_warning_message);
		parentFrame = (FrameLayout) findViewById(R.id.frame_parent);
		emptyView 	= (View) findViewById(R.id.view_empty_text);
		titleView  	= (TextView) findViewById(R.id.tv_toptitle);
		titleView.setText(getString(R.string.my_secret_note));
		settingButton = (ImageButton) findViewById(R.id.icon_setting);
		settingButton.setOnClickListener(clickListener);
		cancelButton = (Button) findViewById(R.id.btn_cancle);
		cancelButton.setOnClickListener(clickListener);
		deleteButton = (Button) findViewById(R.id.btn_delete);
		deleteButton.setOnClickListener(clickListener);
		checkToggle = (ToggleButton) findViewById(R.id.toggle_check);
		checkToggle.setOnClickListener(clickListener);
		selectCheckText = (TextView) findViewById(R.id.tv_select_check);
		editLayout = (LinearLayout) findViewById(R.id.linear_edit);
		editLayout.setOnClickListener(clickListener);
		editText = (TextView) findViewById(R.id.tv_edit);
		
		ImageButton icon_back	= (ImageButton) findViewById(R.id.icon_back);
		icon_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		TextView tv_toptitle 	= (TextView) findViewById(R.id.tv_toptitle);
		// tv_toptitle is the same view as titleView, so this text replaces the title set above.
		tv_toptitle.setText(getString(R.string.secret_note));
	    listView = (ListView) findViewById(R.id.lv_list);

        // Without logged-in user info the method stops before the query, which needs the user id.
        // In that case the list gets no adapter and no item listener.
        if(LoginManager.getInstance().getUserInfo() == null) return;
    
	    noteItems = NoteDatabase.getInstance(this).getUnitNotes(LoginManager.getInstance().getUserInfo().userid, "0", "0", "");

	    adapter = new NoteListAdapter(app, noteItems);

	    updateEmptyState(noteItems);
	    listView.setAdapter(adapter);
	    listView.setOnItemClickListener(itemClickListener);
	    
	}
	
	/**
	 * When offline, shows the dialog from the cached subject_list.xml. It also asks the server for
	 * the subject list of the user's grade. Each list is parsed by subjectInfo.getJson and passed
	 * to showSubjectDialog.
	 */
	public void refreshSubjects(String callPath) {
		if(!NetworkUtil.isNetworkAvailable(this)){
    		// offline: show the cached subject list
    		String json = FileStore.readTextFile(this, "subject_list.xml");
    		ArrayList<SubjectInfo> subjects = subjectInfo.getJson(json);
    		showSubjectDialog(subjects);
    	}

		ServerApi.getInstance().requestSubjectList(LoginManager.getInstance().getUserInfo().grade_code, new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// A null message or an empty reply leaves the dialog as it is.
				if(msg==null || msg.obj.toString().equals("")) return;

				ArrayList<SubjectInfo> subjects = subjectInfo.getJson(msg.obj.toString());
				showSubjectDialog(subjects);
			}
		});
	}

	public void updateEmptyState(ArrayList<NoteUnitItemVo> items) {
		// Either the list frame or the empty message is visible, never both; a null list counts as
		// empty.
		if(items!=null && items.size()>0) {
			parentFrame.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.VISIBLE);
			parentFrame.setVisibility(View.GONE);
		}
	}

	public void setEditMode(boolean state) {
		if(state) {
			editMode = true;
			editText.setVisibility(View.GONE);
			cancelButton.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.VISIBLE);
			checkToggle.setVisibility(View.VISIBLE);
			selectCheckText.setVisibility(View.VISIBLE);
			// Resource 0 removes the edit bar's background while editing; leaving edit mode
			// restores bottom_bg.
			editLayout.setBackgroundResource(0);
			warningText.setText(getString(R.string.select_delete));
		} else {
			editMode = false;
			editText.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
			checkToggle.setVisibility(View.GONE);
			selectCheckText.setVisibility(View.GONE);
			editLayout.setBackgroundResource(R.drawable.bottom_bg);
			warningText.setText(getString(R.string.select_edit));
		}
	}

	public  void showSubjectDialog(ArrayList<SubjectInfo> subjects) {

	    // A null or empty subject list shows no dialog.
	    if(subjects==null || subjects.size()<1) return;

        // The dialog is built once, with the subjects from that first call, and is reused
        // afterwards.
        if(subjectDialog==null) {
            subjectDialog = new SubjectSelectDialog(this, subjects);            
        }

        // The current filters are preselected, so reopening the dialog shows the filter the list
        // uses now.
        subjectDialog.selectSubject(subjectCode);
        subjectDialog.setGrade(levelCode);

        subjectDialog.show();

        // Setting the listener on each call replaces the one attached by the previous call.
        subjectDialog.selectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                subjectCode         = subjectDialog.getSelectedSubject();
                levelCode           = subjectDialog.getGrade();
                // Favourites select the "y" filter; otherwise an empty filter goes to the query.
                downloadFilter      = (subjectDialog.isFavoriteSelected())? "y" : "";

                noteItems = NoteDatabase.getInstance(MyMenuStudyRoomNoteActivity.this).getUnitNotes(LoginManager.getInstance().getUserInfo().userid, subjectCode, levelCode, downloadFilter);										
                adapter.setNotes(noteItems);
                updateEmptyState(noteItems);

                subjectDialog.dismiss();
            }});			
    }

}
