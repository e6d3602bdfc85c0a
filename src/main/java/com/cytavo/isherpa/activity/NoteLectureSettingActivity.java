/*
 * Lets the user pick up to nine lectures for their note collection and save them to the server.
 * initViews wires a single click listener to the header buttons and fills the grid with every
 * lecture via loadNoteLectures. The subject and sub-subject buttons fetch lists from ServerApi and
 * show them in a shared SettingListDialog; a choice triggers another lecture request. Selection
 * state lives in the adapter, and saveNoteLectures sends the adapter's selection. Each request
 * answers through an anonymous Handler, so results arrive as Message objects whose obj holds the
 * response text.
 */
package com.cytavo.isherpa.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytavo.isherpa.R;
import com.cytavo.isherpa.adapter.NoteLectureAdapter;
import com.cytavo.isherpa.dialog.AlertPopupDialog;
import com.cytavo.isherpa.dialog.LoadingDialogHelper;
import com.cytavo.isherpa.dialog.SettingListDialog;
import com.alrelix.constant.LoginManager;
import com.alrelix.log.Logger;
import com.alrelix.protocol.ServerApi;
import com.alrelix.vo.HeaderInfo;
import com.alrelix.vo.NoteLectureInfo;
import com.alrelix.vo.PublisherInfo;
import com.alrelix.vo.Subject2Vo;
import com.alrelix.vo.SubjectInfo;

import java.util.ArrayList;
import java.util.List;

public class NoteLectureSettingActivity extends BaseActivity {

    private GridView noteGridView;
    public LinearLayout selectMenuLayout;

    private ImageButton backButton;
    private ImageButton resetButton;

    private TextView selectCheckView;
    private Button subjectButton;
    private Button publisherButton;

    private HorizontalScrollView horizontalScroll = null;

    private String gradeCode = "";

    /**
     * Owns the checked-lecture selection that the reset, save and reload paths all read or clear;
     * created in initViews, so any listener that touches it needs initViews to have run first.
     */
    private NoteLectureAdapter adapter = null;

    /**
     * One listener is shared by several views and tells them apart by reference, so each view must
     * be assigned to its field before the listener is attached.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if(view == backButton)
            {
                onBackPressed();
            }

            if(view == selectCheckView)
            {
                saveNoteLectures(adapter.getSelected());
            }

            if(view == subjectButton){
                loadSubjects();
            }

            if(view == publisherButton){
                // selectedSubjectCode is set only when a subject is picked in the subject dialog,
                // so this button does nothing until a subject has been chosen.
                if(!selectedSubjectCode.isEmpty()){
                    loadPublishers(selectedSubjectCode);
                }
            }

            if(view == resetButton){
                // Only the dialog's OK button is wired, and it empties the adapter's selection;
                // the loaded lecture list itself is left in place.
                final AlertPopupDialog dialog = new AlertPopupDialog(NoteLectureSettingActivity.this, "", NoteLectureSettingActivity.this.getString(R.string.note_delete_dialog), NoteLectureSettingActivity.this.getString(R.string.init), null);
                dialog.okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View mView) {
                        adapter.clearSelection();
                        dialog.dismiss();
                    }
                });
            }
        }
    };

    /**
     * A single dialog reference serves both the subject and the sub-subject lists, so an open
     * dialog of either kind blocks the other from opening.
     */
    private SettingListDialog settingDialog = null;

    public ArrayList<NoteLectureInfo> noteLectures = new ArrayList<NoteLectureInfo>();
    public NoteLectureInfo noteLectureInfo = new NoteLectureInfo();

    public ArrayList<SubjectInfo> subjects = new ArrayList<SubjectInfo>();
    public SubjectInfo subjectInfo = new SubjectInfo();

    private String selectedSubjectCode = "";

    public ArrayList<PublisherInfo> publishers = new ArrayList<PublisherInfo>();
    public PublisherInfo publisherInfo = new PublisherInfo();

    ArrayList<Subject2Vo> subject2List = new ArrayList<Subject2Vo>();
    Subject2Vo subject2Vo = new Subject2Vo();

    /**
     * Maps a displayed subject name back to its code. The name "전체" gives "0", the same value
     * initViews uses to load every subject. Any other name is looked up linearly in subjects, and
     * the first match wins, so "Math" with code "M01" returns "M01". An unknown name returns "".
     */
    public String getSubjectCode(String _subjectName){
        if(_subjectName.equals("전체")){
            return "0";
        }else{
            for(int i = 0; i < subjects.size(); i++){
                SubjectInfo subjectInfo = subjects.get(i);
                if(_subjectName.equals(subjectInfo.subject_name)){
                    return subjectInfo.subject_code;
                }
            }
        }
        return "";
    }

    public void setCountText(int count){
        // For example, a count of 3 produces "(3/9) 나의비법노트에저장", with 9 as the fixed upper bound
        // shown to the user.
        String countText = String.format("(%d/9) 나의비법노트에저장", count);
        selectCheckView.setText(countText);
    }

    /**
     * Needs setContentView to have run, because every findViewById here resolves against that
     * layout.
     */
    public void initViews(Bundle savedInstanceState) {

        noteGridView = (GridView) findViewById(R.id.grid_note_list);
        selectMenuLayout = (LinearLayout) findViewById(R.id.linear_select_menu);

        backButton = (ImageButton) findViewById(R.id.icon_back);
        backButton.setOnClickListener(clickListener);
        selectCheckView = (TextView) findViewById(R.id.tv_select_check);
        selectCheckView.setOnClickListener(clickListener);

        subjectButton = (Button) findViewById(R.id.ib_select_subject);
        subjectButton.setOnClickListener(clickListener);

        resetButton = (ImageButton) findViewById(R.id.icon_reflash);
        resetButton.setOnClickListener(clickListener);

        backButton = (ImageButton) findViewById(R.id.icon_back);

        horizontalScroll = (HorizontalScrollView) findViewById(R.id.horizontalScroll);

        publisherButton = (Button) findViewById(R.id.ib_select_publisher);
        publisherButton.setOnClickListener(clickListener);

        adapter = new NoteLectureAdapter(NoteLectureSettingActivity.this, app, noteLectures, true);
        noteGridView.setAdapter(adapter);

        // Subject "0" with empty publisher and search text requests the unfiltered list on first
        // display.
        loadNoteLectures("0","", "");
    }

    @SuppressLint("HandlerLeak")
    public void loadNoteLectures(String subject, String strPublisherCode, String strSearchText){

        // The no-argument Handler binds to the calling thread's Looper; this runs on the main
        // thread, so handleMessage can touch views directly.
        ServerApi.getInstance().requestSettingLectureList(LoginManager.getInstance().getUserInfo(), subject, strPublisherCode, strSearchText, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (msg != null && !msg.obj.toString().equals("")) {
                        Log.e("test", "domyLectureList: " + msg.obj.toString());

                        // With an existing selection, the response is parsed together with that
                        // selection. With no selection, the freshly parsed list is passed to
                        // addCheckedLectures instead, so the adapter can pick up whatever the
                        // server marks as already chosen.
                        if(adapter.selected != null && adapter.selected.size() > 0){
                            noteLectures = noteLectureInfo.getJson(adapter.selected, msg.obj.toString(), LoginManager.getInstance().getUserInfo().grade_code);
                        }else{
                            noteLectures = noteLectureInfo.getJson(msg.obj.toString(), LoginManager.getInstance().getUserInfo().grade_code);
                            adapter.addCheckedLectures(noteLectures);
                        }
                        // An empty or null result is still handed to the adapter so the grid
                        // clears instead of showing the previous subject's lectures.
                        if(noteLectures == null || noteLectures.size() < 1){
                            if(adapter != null){
                                adapter.setLectures(noteLectures);
                            }
                            return;
                        }else{
                            adapter.setLectures(noteLectures);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @SuppressLint("HandlerLeak")
    public void saveNoteLectures(ArrayList<NoteLectureInfo> noteLectures){

        if(noteLectures != null && noteLectures.size() > 0)
        {
            LoadingDialogHelper.showLoading(this, null);

            ServerApi.getInstance().requestNoteLectureSet(LoginManager.getInstance().getUserInfo(), noteLectures, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Dismissed before the response is inspected, so the spinner closes on
                    // success, on a server error and on an empty reply.
                    LoadingDialogHelper.dismissLoading();

                    if(msg != null && !msg.obj.toString().equals("")){
                        HeaderInfo headerInfo = new HeaderInfo();
                        headerInfo.getHeaderInfo(msg.obj.toString());

                        // Only result code "200" counts as success. The confirmation then hides
                        // its cancel button, and OK closes the activity.
                        if(headerInfo.result_code.equals("200")){
                            final AlertPopupDialog dialog = new AlertPopupDialog(NoteLectureSettingActivity.this,"",NoteLectureSettingActivity.this.getString(R.string.save_note_success),NoteLectureSettingActivity.this.getString(R.string.confirm), null);
                            dialog.cancelButton.setVisibility(View.GONE);
                            dialog.okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });

                        } else {
                            showMessage(headerInfo.result_msg);
                        }
                    } else {
                        // An empty response passes "", which makes showMessage fall back to the
                        // generic fail_note_success text.
                        showMessage("");
                    }
                }
            });
        }else{
            showMessage(getString(R.string.note_setting));
        }
    }

    /**
     * Shows a one-button alert. A non-empty strMsg, such as the server's result_msg, replaces the
     * default failure text.
     */
    public void showMessage(String strMsg){
        String message = getString(R.string.fail_note_success);
        // 빈 메시지일 때만 기본 실패 메시지 사용
        if(strMsg == null || !strMsg.equals("")){
            message = strMsg;
        }
        final AlertPopupDialog dialog = new AlertPopupDialog(NoteLectureSettingActivity.this,"",message,NoteLectureSettingActivity.this.getString(R.string.confirm), null);
        dialog.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * 과목 리스트 요청
     * 선택시 해당 과목 강의 목록 요청
     */
    @SuppressLint("HandlerLeak")
    public void loadSubjects(){
        ServerApi.getInstance().requestSubjectList(LoginManager.getInstance().getUserInfo().grade_code, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if(msg != null && !msg.obj.toString().equals("")){

                    // 과목 목록 수신 시 하위과목 버튼 초기화
                    publisherButton.setText("하위과목");

                    // Replaces the subjects field, which getSubjectCode and the item listener
                    // below both read. A later subject response therefore changes what positions
                    // and names resolve to.
                    subjects = subjectInfo.getJson(msg.obj.toString());
                    if(subjects == null || subjects.size() < 1){
                        return;
                    }else{
                        List<String> listString = new ArrayList<String>();
                        for(int i = 0; i < subjects.size(); i++){
                            listString.add(subjects.get(i).subject_name);
                        }

                        // Subject codes in the same order as the names shown in the dialog, so a
                        // clicked position maps to its code.
                        List<String> subjectCodes = new ArrayList<String>();
                        for(int i = 0; i < subjects.size(); i++){
                            subjectCodes.add(subjects.get(i).subject_code);
                        }

                        // 열린 다이얼로그가 있으면 새로 띄우지 않음
                        if((settingDialog != null) && settingDialog.isShowing()) {
                            return;
                        }

                        settingDialog = new SettingListDialog(NoteLectureSettingActivity.this, listString, getString(R.string.select_subject));
                        settingDialog.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                String selectedItem = (String) parent.getAdapter().getItem(position);
                                subjectButton.setText(""+selectedItem);

                                // A subject with a subject2_count of "0" has no sub-subjects, so
                                // the sub-subject button is greyed out and made unclickable. Any
                                // other count enables it.
                                if(!subjects.get(position).subject2_count.equals("0")){
                                    publisherButton.setClickable(true);
                                    publisherButton.setTextColor(Color.parseColor("#656a6a"));
                                }else{
                                    publisherButton.setClickable(false);
                                    publisherButton.setTextColor(Color.parseColor("#e8e8e8"));
                                }

                                // Stored for the sub-subject button, which passes it to
                                // loadPublishers.
                                selectedSubjectCode = subjectCodes.get(position);
                                // The lecture list is filtered by the code looked up from the
                                // clicked name, so choosing "전체" would request code "0".
                                loadNoteLectures(getSubjectCode(selectedItem),"","");

                                settingDialog.dismiss();
                            }
                        });
                    }
                }
            }
        });
    }

    @SuppressLint("HandlerLeak")
    public void loadPublishers(final String subjectCode) {

        ServerApi.getInstance().requestPublisherList(LoginManager.getInstance().getUserInfo(), subjectCode, new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg != null && !msg.obj.toString().equals("")){
                    Log.e("test", "doPublisherList2: " + msg.obj.toString());

                    // The field is overwritten with each publisher response. publisherCodes below
                    // holds the codes in the same order as the names, indexed by dialog position.
                    subject2List = subject2Vo.getJson(msg.obj.toString());

                    if(subject2List == null || subject2List.size() < 1){
                        return;
                    }else{
                        List<String> listString = new ArrayList<String>();
                        for(int i = 0; i < subject2List.size(); i++){
                            listString.add(subject2List.get(i).publisher_name);
                        }

                        List<String> publisherCodes = new ArrayList<String>();
                        for(int i = 0; i < subject2List.size(); i++){
                            publisherCodes.add(subject2List.get(i).publisher_code);
                        }

                        // 열린 다이얼로그가 있으면 새로 띄우지 않음
                        if((settingDialog != null) && settingDialog.isShowing()) {
                            return;
                        }

                        settingDialog = new SettingListDialog(NoteLectureSettingActivity.this, listString, getString(R.string.publisher_select));
                        settingDialog.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                String selectedItem = (String) parent.getAdapter().getItem(position);
                                publisherButton.setText(""+selectedItem);
                                // Passes the subject code plus the chosen entry's publisher_code,
                                // matched by position in publisherCodes, as the third argument of
                                // loadNoteLectures.
                                loadNoteLectures(subjectCode, "", publisherCodes.get(position));
                                settingDialog.dismiss();
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_note_lecture_setting);

        // Registers this screen in the application's activity list held by app.
        app.activities.add(this);

        // The grade code is copied only when a user is logged in; otherwise it stays "".
        if(LoginManager.getInstance().getUserInfo() !=null){
            gradeCode = LoginManager.getInstance().getUserInfo().grade_code;
        }

        // Runs after the layout is set, and its first lecture request goes out from here.
        initViews(savedInstanceState);
        Logger.screen("NoteLectureSettingActivity");

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }

}
