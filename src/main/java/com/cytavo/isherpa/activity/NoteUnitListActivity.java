/*
 * Shows the units of the lecture held in AppSession and lets the user open a unit's note or stream
 * its video. On creation it loads the unit list from the server when a network is present, or
 * otherwise from an encrypted file cache. A server response is stamped with lecture and user
 * details, shown through a TeacherRecyclerAdapter, and then written back to that cache. Touching a
 * row of the RecyclerView records that row's ListView in unitListView, and picking an item there
 * slides in a panel of two buttons that act on the selected unit. Both actions log the access
 * through requestNoteLog before starting a screen, and onResume refreshes the manteau count shown
 * in the title bar.
 */
package com.cytavo.isherpa.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cytavo.isherpa.R;
import com.cytavo.isherpa.adapter.NoteUnitAdapter;
import com.cytavo.isherpa.adapter.TeacherRecyclerAdapter;
import com.cytavo.isherpa.dialog.AlertPopupDialog;
import com.cytavo.isherpa.dialog.LoadingDialogHelper;
import com.cytavo.isherpa.dialog.ManteauListDialog;
import com.alrelix.constant.AppSession;
import com.alrelix.constant.LoginManager;
import com.alrelix.database.BadgeStore;
import com.alrelix.database.FileCodec;
import com.alrelix.database.NoteDatabase;
import com.alrelix.log.FileStore;
import com.alrelix.log.Logger;
import com.alrelix.log.NetworkUtil;
import com.alrelix.protocol.ServerApi;
import com.alrelix.vo.HeaderInfo;
import com.alrelix.vo.MangToListVO;
import com.alrelix.vo.NoteLectureInfo;
import com.alrelix.vo.NoteUnitInfo;
import com.alrelix.vo.NoteUnitInfoRes;
import com.alrelix.vo.NoteUnitItemVo;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression covers the anonymous Handler subclasses in this class, which are created
 * inline and keep a reference to the activity through their callbacks.
 */
@SuppressLint("HandlerLeak")
public class NoteUnitListActivity extends BaseActivity {
    private Button backButton;
    private Button manteauButton;
    private ImageButton noteListButton;
    private ImageButton streamingButton;
    private RecyclerView unitRecyclerView;
    private ListView unitListView;
    /**
     * Declared but never assigned in this class; the lists get their NoteUnitAdapter instances
     * from TeacherRecyclerAdapter.
     */
    private NoteUnitAdapter listAdapter = null;
    /**
     * Replaced with a new adapter each time showUnitList runs with a loaded response.
     */
    private TeacherRecyclerAdapter unitAdapter;

    private TextView manteauCountText;
    private TextView commentText;
    private TextView subjectNameText;
    private TextView publisherNameText;
    /**
     * Holds the note and streaming buttons. It is hidden at start and is shown or hidden by
     * itemClickListener as an item is selected or deselected.
     */
    private View selectPanel = null;

    /**
     * Copied from the session in onCreate and used to build the cache path. It stays empty if the
     * session has no lecture info.
     */
    private String lectureId = "";
    private String subjectName = "";
    private String publisherName = "";
    private TextView emptyText;

    /**
     * Shared by the back, note, streaming and manteau buttons. Each branch compares v to one
     * field, so a click runs only the branch for its own button.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v == backButton) {
                onBackPressed();
            }

            // Opens the note of the unit selected in the last touched list.
            if(v == noteListButton){

                if(unitListView==null) return;
                // unitListView is the list the user last touched, set in the touch listener in
                // showUnitList; it stays null until a row has been touched.
                int pos= ((NoteUnitAdapter) unitListView.getAdapter()).getSelectedPosition();
                // The units are read again from unitResponse on every click, so they always
                // reflect the most recent server or cache load.
                unitItems = unitResponse.getData().getUnit();
                if (pos < 0 || unitItems.size() <= pos) return;

                // The selected position indexes the filtered list built here, not the full unit
                // list.
                List<NoteUnitItemVo> unitItemsTemp = new ArrayList<>();

                // Keeps only the units whose teacher code equals the touched list's tag. For
                // example, units [A(t1), B(t2), C(t1)] with tag t1 give [A, C], and a selected
                // position of 1 picks C.
                for(int i = 0; i < unitItems.size(); i++){
                    if(unitItems.get(i).getTeacher_code().equals(unitListView.getTag())){
                        unitItemsTemp.add(unitItems.get(i));
                    }
                }

                NoteUnitItemVo item = unitItemsTemp.get(pos);
                if (null == item) return;
                // The unit's local root path is the lecture's directory, the same one that holds
                // the unit list cache.
                item.local_rootpath = getLectureDirPath(NoteUnitListActivity.this, lectureId, item.grade_code);
                openNoteUnit(item);

            }
            // Streams the selected unit's video, using the same selection and filtering as the
            // note button.
            if(v == streamingButton){


                if(unitListView==null) return;
                int pos= ((NoteUnitAdapter) unitListView.getAdapter()).getSelectedPosition();
                unitItems = unitResponse.getData().getUnit();
                if (pos < 0 || unitItems.size() <= pos) return;

                List<NoteUnitItemVo> unitItemsTemp = new ArrayList<NoteUnitItemVo>();

                for(int i = 0; i < unitItems.size(); i++){
                    if(unitItems.get(i).getTeacher_code().equals(unitListView.getTag())){
                        unitItemsTemp.add(unitItems.get(i));
                    }
                }

                final NoteUnitItemVo item = unitItemsTemp.get(pos);

                // Only URIs that start with the player app's scheme prefix are handled. A missing,
                // empty or other URI makes the click do nothing.
                if(item.getStreaming_uri() == null || item.getStreaming_uri().equals("") || !item.getStreaming_uri().startsWith("starplayer://")) return;

                // send the user to the store when the player app is missing
                if(!BaseActivity.isPackageInstalled(NoteUnitListActivity.this, "com.axissoft.starplayer")){
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.axissoft.starplayer"));
                    startActivity(intent);
                    return;
                }

                final String subjectCode = AppSession.getInstance().getLectureInfo().subject_code;
                final String lectureId = AppSession.getInstance().getLectureInfo().lecture_id;
                final String publisherCode = AppSession.getInstance().getLectureInfo().publisher_code;
                final String unitId = item.getUnit_id();
                // Unit type "4" is sent with the streaming log request, while openNoteUnit sends
                // "1" for a note.
                String unitType = "4";
                // With isSample false, openStreamingContent takes its view-intent branch and opens
                // the URI after a successful log response.
                boolean isSample = false;
                String streamingUri = item.getStreaming_uri();

                openStreamingContent(subjectCode,lectureId,publisherCode,unitId,unitType,isSample,streamingUri);

            }


            // The manteau history needs a network connection and a logged-in user. A guest gets a
            // dialog whose OK button opens the login page.
            if (v == manteauButton) { // 망토 내역 버튼
                Logger.log("망토 버튼");


                if (!NetworkUtil.isConnected(NoteUnitListActivity.this)) {
                    Toast.makeText(NoteUnitListActivity.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!LoginManager.getInstance().isLoggedIn()) { // 비회원
                    final AlertPopupDialog dialog = new AlertPopupDialog(
                            NoteUnitListActivity.this,
                            "", getString(R.string.login_request_dialog), getString(R.string.login), null
                    );
                    // The OK button dismisses the dialog before starting WebViewActivity with the
                    // login URL, the "login" type and the title extras.
                    dialog.okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            Intent intent = new Intent(NoteUnitListActivity.this, WebViewActivity.class);
                            intent.putExtra("intro_page", ServerApi.memberLoginUrl);
                            intent.putExtra("type", "login");
                            intent.putExtra("title", getString(R.string.login));
                            startActivity(intent);

                        }
                    });
                    dialog.show();
                } else {

                    // With no user info, a logged-in click does nothing.
                    if (LoginManager.getInstance().getUserInfo() != null) {

                        Logger.log("이번 달 나의 망토내역 호출 시 USER ID : " + LoginManager.getInstance().getUserInfo().userid);

                        ServerApi.getInstance().requestMangtoList(LoginManager.getInstance().getUserInfo().userid, new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                try {
                                    Logger.log("reqAttendMangTo msg : " + msg);
                                    // The raw response is parsed by MangToListVO into the list
                                    // shown in ManteauListDialog. Any exception here is printed
                                    // and no dialog appears.
                                    String receiveMsg = msg.obj.toString();
                                    MangToListVO mangToListVO = new MangToListVO();

                                    ArrayList<MangToListVO> mangToList = mangToListVO.setMangToList(receiveMsg);

                                    ManteauListDialog dialog = new ManteauListDialog(NoteUnitListActivity.this, mangToList);
                                    dialog.show();


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                    }
                }

            }
        }
    };

    /**
     * The new intent is passed only to super and is not stored, so getIntent keeps returning the
     * intent that created the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Set on whichever ListView was touched last, from the touch listener in showUnitList. It
     * toggles that list's selection and the button panel.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Tapping the item that is already selected deselects it by setting the position to
            // -1, and slides the panel down and out.
            if( ((NoteUnitAdapter) unitListView.getAdapter()).getSelectedPosition() == position ){
                // tapping the selected unit again deselects it and hides the buttons
                ((NoteUnitAdapter)unitListView.getAdapter()).setSelectedPosition(-1);
                Animation animDown = AnimationUtils.loadAnimation(NoteUnitListActivity.this, R.anim.bottom_down);
                selectPanel.startAnimation(animDown);
                selectPanel.setVisibility(View.GONE);
                view.setBackgroundResource(0);
                view.setSelected(false);

            }else{
                ((NoteUnitAdapter)unitListView.getAdapter()).setSelectedPosition(position);
                // When another item is picked while the panel is already showing, only the
                // selected position moves and the slide-in animation is not replayed.
                if (selectPanel.getVisibility() == View.VISIBLE) {

                    return;
                }

                Animation animTop = AnimationUtils.loadAnimation(NoteUnitListActivity.this, R.anim.top_in);
                selectPanel.startAnimation(animTop);
                selectPanel.setVisibility(View.VISIBLE);
                view.setSelected(true);

            }

        }
    };

    public ArrayList<NoteUnitInfo> noteUnits= null;

    /**
     * Filled from unitResponse when a button is clicked.
     */
    private List<NoteUnitItemVo> unitItems = null;
    /**
     * The parsed unit response from the server or from the cache. It stays null until a load
     * succeeds, and showUnitList and the button handlers read from it.
     */
    private NoteUnitInfoRes unitResponse = null;

    /**
     * Passed to TeacherRecyclerAdapter. When one list's adapter reports an update, every other
     * list clears its selection, so at most one item across all teacher lists stays selected. Only
     * the child views the RecyclerView currently holds are reached.
     */
    NoteUnitAdapter.NoteUnitListener adapterCallback = new NoteUnitAdapter.NoteUnitListener() {
        @Override
        public void onAdapterUpdated(BaseAdapter adapter) {

            // clear the selection in every other list and refresh all of them
            for (int i = 0; i < unitRecyclerView.getChildCount(); i++){
                // Each child row of the RecyclerView holds its own ListView with the id lv_List.
                ListView unitListView = (ListView) unitRecyclerView.getChildAt(i).findViewById(R.id.lv_List);
                NoteUnitAdapter tempAdapter = ((NoteUnitAdapter) unitListView.getAdapter());
                if(tempAdapter != null){
                    if(tempAdapter != adapter){
                        tempAdapter.clearSelection();
                    }

                    tempAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Finds the views, wires the click listener and keeps the panel and the RecyclerView hidden
     * until data arrives. It then picks the data source by network type.
     */
    public void initViews(Bundle savedInstanceState) {
        manteauButton = (Button) findViewById(R.id.icon_manteau);
        manteauButton.setOnClickListener(clickListener);
        manteauCountText = (TextView)findViewById(R.id.tv_manteau);
        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(clickListener);
        emptyText=(TextView)findViewById(R.id.tv_empty);
        commentText = (TextView)findViewById(R.id.tv_comment);
        subjectNameText = (TextView)findViewById(R.id.tv_title_subjectname);
        publisherNameText = (TextView)findViewById(R.id.tv_title_publisher_name);

        selectPanel = (View)findViewById(R.id.view_note_select_btn);
        noteListButton = (ImageButton)findViewById(R.id.btn_note_note_list);
        noteListButton.setOnClickListener(clickListener);
        streamingButton = (ImageButton)findViewById(R.id.btn_streaming_note_list);
        streamingButton.setOnClickListener(clickListener);
        selectPanel.setVisibility(View.GONE);

        unitRecyclerView=(RecyclerView)findViewById(R.id.recyclerView);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        unitRecyclerView.setLayoutManager(layoutManager);
        unitRecyclerView.setVisibility(View.GONE);

        backButton = (Button)findViewById(R.id.btn_back);
        // offline: load the cached unit list
        if(NetworkUtil.getNetworkType(this) < 1){
            loadCachedUnitList();
        }else
            requestUnitList(AppSession.getInstance().getLectureInfo().lecture_id);
    }

    // network call methods
    public void openNoteUnit(NoteUnitItemVo item) {
        // A unit with a note already in the database is updated and can be opened offline. A unit
        // without one needs a connection before the request is made.
        final NoteDatabase db = NoteDatabase.getInstance(NoteUnitListActivity.this);

        final boolean exists = db.hasUnitNote(item);

        // The unit is stored in AppSession before the request. The started screen gets only the
        // SAMPLE_NOTE and CALL_PATH extras, not the unit itself.
        AppSession.getInstance().setNoteUnitItem(item);


        if(exists)
            db.updateUnitNote(item);
        else {
            if (!NetworkUtil.isConnected(NoteUnitListActivity.this)) {
                showAlert(this, getString(R.string.network_error));
                return;
            }
        }

        final String subjectCode = AppSession.getInstance().getLectureInfo().subject_code;
        final String lectureId = AppSession.getInstance().getLectureInfo().lecture_id;
        final String publisherCode = AppSession.getInstance().getLectureInfo().publisher_code;
        final String unitId = item.getUnit_id();
        String unitType = "1";



        // The loading dialog is shown before the request and dismissed first thing in the handler,
        // whatever the response.
        LoadingDialogHelper.showLoading(this, null);
        ServerApi.getInstance().requestNoteLog(LoginManager.getInstance().getUserInfo(), subjectCode, lectureId, publisherCode, unitId, unitType, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                LoadingDialogHelper.dismissLoading();
                // For a unit already stored locally, the note screen opens whatever the log
                // response says.
                if(exists){
                    Intent  i = new Intent(NoteUnitListActivity.this, NoteUnitSubActivity.class);
                    i.putExtra("SAMPLE_NOTE", false);
                    i.putExtra("CALL_PATH", "PATH_NOTE_LIST");
                    startActivity(i);
                }else{ // 서버에 통신
                    // For a new unit, the screen opens only if the response is non-empty and its
                    // result code is "200". Otherwise the server's result message is shown, or the
                    // file_not_open string when that message is empty. A JSON parse error is
                    // printed and nothing opens.
                    if (msg != null && !msg.obj.toString().equals("")) {
                        HeaderInfo headerInfo = new HeaderInfo();
                        JSONObject jsonBase;
                        try {
                            jsonBase = new JSONObject(msg.obj.toString());
                            HeaderInfo info = headerInfo.getHeaderInfo(msg.obj.toString());

                            if (info.result_code.equals("200")) {
                                // result data JSONObject
                                JSONObject jsonData = new JSONObject(jsonBase.getString("data"));

                                Intent  i = new Intent(NoteUnitListActivity.this, NoteUnitSubActivity.class);
                                i.putExtra("SAMPLE_NOTE", false);
                                i.putExtra("CALL_PATH", "PATH_NOTE_LIST");
                                startActivity(i);

                            } else {
                                String errorMessage = info.result_msg;
                                if (info == null || errorMessage.equals(""))
                                    errorMessage = getString(R.string.file_not_open);
                                showAlert(NoteUnitListActivity.this, errorMessage);
                            }

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                }



            }
        });

    }


    /**
     * Loads the unit list for the given lecture id. An empty response falls back to the cache.
     */
    public void requestUnitList(String lectureId){

        LoadingDialogHelper.showLoading(this,null);

        ServerApi.getInstance().requestUnitList(LoginManager.getInstance().getUserInfo(), lectureId, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                LoadingDialogHelper.dismissLoading();
                Log.e("a111111111111",""+msg.obj.toString());
                if(msg!=null && !msg.obj.toString().equals("")){
                    Gson gson = new Gson();
                    // Gson maps the whole response into NoteUnitInfoRes, and the units are read
                    // from its data section.
                    unitResponse=gson.fromJson(msg.obj.toString(), NoteUnitInfoRes.class);
                    List<NoteUnitItemVo> list=unitResponse.getData().getUnit();

                    NoteLectureInfo info= AppSession.getInstance().getLectureInfo();
                    // Every unit is stamped with the current lecture, user, subject, publisher and
                    // grade. loadCachedUnitList stamps cached units the same way, so both
                    // sources give items with the same fields.
                    for (int i = 0; i < list.size(); i++) {
                        list.get(i).lecture_id = info.lecture_id;
                        list.get(i).userID=LoginManager.getInstance().getUserInfo().userid;
                        list.get(i).subjectName=info.subject_name;
                        list.get(i).publisherName=info.publisher_name;
                        list.get(i).publisherCode=info.publisher_code;
                        list.get(i).subjectCode = info.subject_code;
                        list.get(i).grade_code = info.grade_code;
                    }

                    // The list is shown before the cache is written, so a failure while caching
                    // does not affect what is displayed.
                    showUnitList();
                    // cache the encrypted response for offline use
                    try {
                        String state = Environment.getExternalStorageState();
                        // When external storage is not mounted, the handler returns here and the
                        // response is not cached.
                        if (!Environment.MEDIA_MOUNTED.equals(state)) return;
                        String orgData = msg.obj.toString();
                        // The cache is encrypted with the session's sessionKey, and
                        // loadCachedUnitList decrypts it with the same key.
                        String encrypted = FileCodec.encryptWithKey(AppSession.getInstance().sessionKey, orgData);
                        // loadCachedUnitList rebuilds this location from the same lecture id and
                        // user grade code, and adds a ".p" suffix. Change both places together.
                        FileStore.writeFile(getLectureDirPath(NoteUnitListActivity.this, NoteUnitListActivity.this.lectureId, LoginManager.getInstance().getUserInfo().grade_code), "f" + NoteUnitListActivity.this.lectureId, encrypted);
                    } catch (Exception e) {
                        // Any error while encrypting or writing the cache is printed and ignored.
                        e.printStackTrace();
                    }
                }else{
                    loadCachedUnitList();
                }

            }
        });
    }

    /**
     * Requires a connection. It then logs the access and, on result code "200", opens either the
     * note screen or the streaming URI.
     */
    public void openStreamingContent(final String subjectCode, final String lectureId, final String publisherCode, final String unitId, final String unitType, final boolean isSample, final String streamingUri  ) {
        if (!NetworkUtil.isConnected(NoteUnitListActivity.this)) {
            showAlert(this, getString(R.string.network_error));
            return;
        }

        // loding dialog

        LoadingDialogHelper.showLoading(this, null);

        ServerApi.getInstance().requestNoteLog(LoginManager.getInstance().getUserInfo(), subjectCode, lectureId, publisherCode, unitId, unitType,
                new Handler() {
                    @Override
                    public void handleMessage(Message msg) {

                        LoadingDialogHelper.dismissLoading();


                        // A null or empty response only dismisses the loading dialog. Nothing is
                        // opened and no alert is shown.
                        if (msg != null && !msg.obj.toString().equals("")) {
                            HeaderInfo info = new HeaderInfo();
                            JSONObject jsonBase;
                            try {
                                jsonBase = new JSONObject(msg.obj.toString());
                                info = info.getHeaderInfo(msg.obj.toString());

                                if (info.result_code.equals("200")) {
                                    // result data JSONObject
                                    JSONObject jsonData = new JSONObject(jsonBase.getString("data"));
                                    // A sample request opens the note screen with SAMPLE_NOTE set
                                    // to false. The streaming button always passes false for
                                    // isSample, so it reaches the view-intent branch.
                                    if (isSample) {
                                        Intent i = new Intent(NoteUnitListActivity.this, NoteUnitSubActivity.class);
                                        i.putExtra("SAMPLE_NOTE", false);
                                        i.putExtra("CALL_PATH", "PATH_NOTE_LIST");
                                        startActivity(i);
                                    } else { //동영상 실행
                                        // The streaming URI is handed to the system as a view
                                        // intent, and the player app registered for its scheme
                                        // opens it.
                                        Uri uri = Uri.parse(streamingUri);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                    }

                                } else {
                                    // When the result code is not "200", the server's message is
                                    // shown, or the file_not_open string when the message is
                                    // empty.
                                    String errorMessage = info.result_msg;
                                    if (info == null || errorMessage.equals(""))
                                        errorMessage = getString(R.string.file_not_open);
                                    showAlert(NoteUnitListActivity.this, errorMessage);

                                }

                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                });

    }

    // loads the unit list from the encrypted local cache
    public void loadCachedUnitList() {
        // The path is "<lecture dir>/f<lectureId>.p". It must match the location requestUnitList
        // writes the cache to.
        String filename= getLectureDirPath(this,this.lectureId,LoginManager.getInstance().getUserInfo().grade_code)+ "/f"+this.lectureId+".p";
        if(filename!=null &&!filename.equals("")){
            // A missing or empty cache file leaves unitResponse unchanged and skips showUnitList,
            // so the RecyclerView stays hidden.
            String data = FileStore.readFile(filename);
            if(data!=null &&!data.equals("")) {
                // The cached text is decrypted with the current sessionKey before Gson parses it.
                String decrypted = FileCodec.decryptWithKey(AppSession.getInstance().sessionKey, data);
                Gson gson = new Gson();
                unitResponse = gson.fromJson(decrypted, NoteUnitInfoRes.class);
                NoteLectureInfo lectureInfo= AppSession.getInstance().getLectureInfo();
                // Each cached unit is stamped with the current session's lecture and user values,
                // the same fields requestUnitList sets on server data.
                for (int i = 0; i < this.unitResponse.getData().getUnit().size(); i++) {
                    this.unitResponse.getData().getUnit().get(i).lecture_id = lectureInfo.lecture_id;
                    this.unitResponse.getData().getUnit().get(i).userID = LoginManager.getInstance().getUserInfo().userid;
                    this.unitResponse.getData().getUnit().get(i).subjectName = lectureInfo.subject_name;
                    this.unitResponse.getData().getUnit().get(i).publisherName = lectureInfo.publisher_name;
                    this.unitResponse.getData().getUnit().get(i).publisherCode = lectureInfo.publisher_code;
                    this.unitResponse.getData().getUnit().get(i).subjectCode = lectureInfo.subject_code;
                    this.unitResponse.getData().getUnit().get(i).grade_code = lectureInfo.grade_code;
                }
                showUnitList();
            }
        }
    }

    // shows the loaded unit list
    public void showUnitList() {
        // With no loaded response, a greeting text is shown in the comment view and the list stays
        // hidden.
        if(unitResponse==null){
            commentText.setText(getString(R.string.hello));
            unitRecyclerView.setVisibility(View.GONE);
            return;
        }
        // The title shows the subject name, and the publisher name only when it is non-empty.
        subjectNameText.setText(subjectName);
        if(publisherName!=null && !publisherName.equals("")) {
            publisherNameText.setVisibility(View.VISIBLE);
            publisherNameText.setText(publisherName);
        }else{
            publisherNameText.setVisibility(View.GONE);
        }
        if(unitResponse!=null){
            emptyText.setVisibility(View.GONE);
            unitRecyclerView.setVisibility(View.VISIBLE);

            // The adapter gets adapterCallback so it can keep only one selection across the
            // teacher lists.
            unitAdapter = new TeacherRecyclerAdapter(unitResponse, this,adapterCallback);

            unitRecyclerView.setAdapter(unitAdapter);

            // remember the touched row's list so item clicks go to it
            unitRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {

                @Override
                public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
                    // Runs before the touched ListView handles the event, so unitListView and its
                    // item listener are in place by the time onItemClick fires for that tap.
                    View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    recyclerView.getChildAdapterPosition(childView);
                    if (recyclerView != null && childView != null && recyclerView.getChildViewHolder(childView) != null) {
                        RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(childView);
                            unitListView = (ListView) vh.itemView.findViewById(R.id.lv_List);
                        unitListView.setOnItemClickListener(itemClickListener);
                    }
                    // Returning false never consumes the touch, so scrolling and item clicks
                    // proceed as normal.
                    return false;
                }

                @Override
                public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

                }

                @Override
                public void onTouchEvent(RecyclerView rv, MotionEvent e) {

                }

            });
        }else{
            emptyText.setVisibility(View.VISIBLE);
            unitRecyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_note_unit_list);
        // Without lecture info in the session, the layout is shown but no views are wired and
        // nothing is loaded.
        if(AppSession.getInstance().getLectureInfo()==null) return;
        lectureId = AppSession.getInstance().getLectureInfo().lecture_id;
        subjectName = AppSession.getInstance().getLectureInfo().subject_name;
        publisherName = AppSession.getInstance().getLectureInfo().publisher_name;
        initViews(savedInstanceState);
        Logger.log("NoteUnitListActivity");
    }

    /**
     * Fills the manteau count in the title bar. A guest sees "999+". A logged-in user's count is
     * requested from the server, and on result code "200" it is shown and saved to BadgeStore.
     */
    private void refreshManteauCount(){


        if(!LoginManager.getInstance().isLoggedIn()){ //비회원
            if(manteauCountText!=null)
                manteauCountText.setText("999+");
        }else if(LoginManager.getInstance().getUserInfo() != null){
            Logger.log("나의 망토 개수 구하기 USER ID : " + LoginManager.getInstance().getUserInfo().userid);

            ServerApi.getInstance().requestMangtoMyTotalCount(LoginManager.getInstance().getUserInfo().userid, new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    try {
                        Logger.log("reqMangToMyTotalCount msg : " + msg);
                        HeaderInfo headerInfo=new HeaderInfo().getHeaderInfoMangTo(msg.obj.toString());
                        Logger.log("info_result_MangToCnt : " + headerInfo.result_MangToCnt );

                        if(headerInfo.result_code.equals("200")){
                            if(manteauCountText!=null){
                                manteauCountText.setText(headerInfo.result_MangToCnt);
                                BadgeStore.getInstance().setMangToCount(NoteUnitListActivity.this,headerInfo.result_MangToCnt);
                            }
                        }else{
                            // Any result code other than "200", or a parse failure below, shows
                            // the total_cnt_error toast and leaves the old count in place.
                            Toast.makeText(NoteUnitListActivity.this, getString(R.string.total_cnt_error), Toast.LENGTH_SHORT).show();
                        }

                    }catch (Exception e) {
                        Toast.makeText(NoteUnitListActivity.this, getString(R.string.total_cnt_error), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }

                }
            });
        }

    }

    /**
     * The count is refreshed each time the activity returns to the foreground, so it reflects
     * changes made on other screens.
     */
    @Override
    protected void onResume() {
        refreshManteauCount();
        super.onResume();
    }
}
