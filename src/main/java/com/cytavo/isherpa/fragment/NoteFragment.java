/*
 * Runs the note tab, which shows one of two screens depending on login state. For a signed-in
 * user, onCreateView fills a lecture grid. With no network it reads an encrypted cache file;
 * otherwise it fetches the list from the server, prunes stored unit notes of lectures no longer
 * listed, and rewrites the cache when storage is mounted and the list is non-empty. Tapping a
 * lecture stores it in AppSession and opens its unit list. Guests get grade tabs and a sample-note
 * list loaded per grade, with the same server-or-cache choice. Views, lists and parsers are fields
 * shared by the click handlers and server callbacks, so each load method needs the views of its
 * own screen already bound.
 */
package com.cytavo.isherpa.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.cytavo.isherpa.R;
import com.cytavo.isherpa.adapter.NoteLectureAdapter;
import com.cytavo.isherpa.adapter.SampleNoteAdapter;
import com.cytavo.isherpa.activity.NoteLectureSettingActivity;
import com.cytavo.isherpa.activity.NoteUnitListActivity;
import com.cytavo.isherpa.activity.SiboongApplication;
import com.cytavo.isherpa.dialog.AlertPopupDialog;
import com.cytavo.isherpa.dialog.LoadingDialogHelper;
import com.alrelix.constant.AppSession;
import com.alrelix.constant.GradeCodes;
import com.alrelix.constant.LoginManager;
import com.alrelix.database.FileCodec;
import com.alrelix.database.NoteDatabase;
import com.alrelix.log.FileStore;
import com.alrelix.log.Logger;
import com.alrelix.log.NetworkUtil;
import com.alrelix.protocol.ServerApi;
import com.alrelix.vo.NoteLectureInfo;
import com.alrelix.vo.NoteUnitItemVo;
import com.alrelix.vo.SampleNoteInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 필기 메뉴
 * */
public class NoteFragment extends Fragment {
	private SiboongApplication app;
	private Context context;
	
	private ImageButton settingButton;
	private GridView noteGrid;
	private ImageButton editButton;
	private LinearLayout emptyLayout;
	
	private ImageButton gradeButton1;
	private ImageButton gradeButton2;
	private ImageButton gradeButton3;
	private SampleNoteAdapter sampleAdapter = null;			// 비로그인시 샘플 노트 목록 어댑터
	private NoteLectureAdapter noteAdapter = null;
	
	/**
	 * Created only on the guest screen. Its sample_note_info turns server or cached text into a
	 * list.
	 */
	private SampleNoteInfo sampleParser = null;
	/**
	 * clearSampleList empties this list in place while a grade loads. Each successful load then
	 * replaces it with a freshly parsed list.
	 */
	private ArrayList<SampleNoteInfo> sampleNotes = null;
	private ListView sampleList = null;

	// 각종 버튼의 이벤트를 처리하는 리스너
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The settings and edit buttons open the same lecture setting screen, and both show a
			// toast and stay put when offline.
			if (v == settingButton) {
				if (!NetworkUtil.isConnected(context)) {
					Toast.makeText(context, "네트워크 연결을 확인 해주세요.", Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(context, NoteLectureSettingActivity.class);
					startActivity(intent);
				}
			}
			
			if (v == editButton) {
				if (!NetworkUtil.isConnected(context)) {
					Toast.makeText(context, "네트워크 연결을 확인 해주세요.", Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(context, NoteLectureSettingActivity.class);
					startActivity(intent);
				}
			}
			
			// The grade tabs act as a radio group: one tab is marked, the shown list is emptied at
			// once, then samples for that grade are requested.
			if (v == gradeButton1) {
				gradeButton1.setSelected(true);
				gradeButton2.setSelected(false);
				gradeButton3.setSelected(false);
				
				clearSampleList();
				loadSampleNotes(GradeCodes.GRADE_1);
			}
			if (v == gradeButton2) {
				gradeButton1.setSelected(false);
				gradeButton2.setSelected(true);
				gradeButton3.setSelected(false);
				
				clearSampleList();
				loadSampleNotes(GradeCodes.GRADE_2);
			}
			if (v == gradeButton3) {
				gradeButton1.setSelected(false);
				gradeButton2.setSelected(false);
				gradeButton3.setSelected(true);
				
				clearSampleList();
				loadSampleNotes(GradeCodes.GRADE_3);
			}
		}
	};

	private AdapterView.OnItemClickListener gridItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The lecture is looked up by the row id cast to int, not by position. The ids
			// reported by the grid's adapter therefore have to equal list indexes for the right
			// lecture to open.
			NoteLectureInfo item = lectures.get((int) id);
			if (item == null)
				return;

			// The chosen lecture reaches the next screen through the AppSession singleton, not
			// through intent extras.
			AppSession.getInstance().setSelectedLecture(item);
			Intent intent = new Intent(context, NoteUnitListActivity.class);
			startActivity(intent);
		}
	};

////////////////////////////////////////////////////////////////

	ArrayList<NoteLectureInfo> lectures = null;			// 전체 교재 목록
	/**
	 * Besides returning the list, getJson fills headerInfo on this shared parser; fetchLectures
	 * checks that header after parsing.
	 */
	NoteLectureInfo lectureParser = new NoteLectureInfo();

	private boolean isLoaded = false;

	public String tag = "TAG";

	/**
	 * Holds the last value from NetworkUtil.getNetworkType. Both loaders treat any value below 1
	 * as offline.
	 */
	public int networkType = 0;

	
	// 설치된 패키지인시 확인
	public static boolean isPackageInstalled(Context context, String pkgName) {
		// Scans every installed package and compares names exactly. It returns false when no
		// package matches, including for a null name.
		PackageManager pm = context.getPackageManager();

		List<PackageInfo> apps = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
		for (PackageInfo app : apps) {
			if ((app != null) && (app.packageName != null) && (app.packageName.equals(pkgName))) {
				return true;
			}
		}

		return false;
	}

	// 교재 리스트 로컬로 불러오기
	public void loadLocalLectures() {
		// The cache path is the per-user file name under the grade's subdirectory, with .p
		// appended. fetchLectures writes through FileStore.writeFile using the same directory and
		// name.
		String file_name = "";
		String plain_text = "";
		
		file_name = FileStore.getFileName(LoginManager.getInstance().getUserInfo().userid);
		String file_path = ServerApi.getSubDirPath(context, file_name, LoginManager.getInstance().getUserInfo().grade_code) + "/" + file_name + ".p";
		
		if (file_path != null && !file_path.equals("")) {
			String file_content = FileStore.readFile(file_path);
			// A missing or empty cache file leaves both the grid and the empty-state view
			// unchanged.
			if (file_content != null && !file_content.equals("")) {
				// The file is decrypted with the current session key, the key fetchLectures
				// encrypts with.
				plain_text = FileCodec.decryptWithKey(AppSession.getInstance().sessionKey, file_content);
				
				lectures = lectureParser.getJson(plain_text, LoginManager.getInstance().getUserInfo().grade_code);
				if (lectures == null || lectures.size() < 1) {
					emptyLayout.setVisibility(View.VISIBLE);
				} else {
					emptyLayout.setVisibility(View.GONE);
					
					noteAdapter = new NoteLectureAdapter(context, app, lectures, false);
					noteGrid.setAdapter(noteAdapter);
				}
			}
		}
	}
	
	// 서버에서 교재 리스트 불러오기
	public void fetchLectures(String grade) {
		// The loading dialog is dismissed as the first step of the callback, so it closes on every
		// outcome.
		LoadingDialogHelper.showLoading((Activity) context, null);
		// The no-argument Handler binds to the calling thread's looper. Called from onCreateView,
		// the callback therefore runs on the UI thread and can touch views.
		ServerApi.getInstance().requestLectureList(LoginManager.getInstance().getUserInfo(), new Handler() {
			@Override
			public void handleMessage(Message msg) {
				LoadingDialogHelper.dismissLoading();
				
				// An empty response falls back to the cached list through loadLocalLectures.
				if (msg != null && !msg.obj.toString().equals("")) {
					lectures = lectureParser.getJson(msg.obj.toString(), LoginManager.getInstance().getUserInfo().grade_code);
					// Any result code other than "200" stops here: the grid is left as it was, and
					// neither pruning nor caching happens.
					if (!lectureParser.headerInfo.result_code.equals("200")) {
						return;
					}
					// 목록에 없는 교재의 단원 데이터와 로컬 파일 삭제 (목록을 읽지 못했으면 지우지 않음)
					if (lectures != null) removeStaleUnits(lectures);
					// Without mounted external storage the method returns before the grid is
					// updated, so the fresh list is neither shown nor cached.
					if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
						return;
					}
					
					if (lectures == null || lectures.size() < 1) {
						emptyLayout.setVisibility(View.VISIBLE);
					} else {
						emptyLayout.setVisibility(View.GONE);
						
						noteAdapter = new NoteLectureAdapter(context, app, lectures, false);
						noteGrid.setAdapter(noteAdapter);

						// Caches the raw server text, not the parsed list, encrypted with the
						// session key. An empty encryption result skips the write, and exceptions
						// are only printed.
						try {
							String sub_path = LoginManager.getInstance().getUserInfo().userid;

							String file_name = FileStore.getFileName(sub_path);
							String file_path = ServerApi.getSubDirPath(context, file_name, LoginManager.getInstance().getUserInfo().grade_code);
							String encr_text = FileCodec.encryptWithKey(AppSession.getInstance().sessionKey, msg.obj.toString());
							if (encr_text == null || encr_text.equals(""))
								return;
							FileStore.writeFile(file_path, file_name, encr_text);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					loadLocalLectures();
				}
			}
		});
	}
	
	// 목록에 없는 교재의 단원 데이터와 로컬 파일 삭제
	public void removeStaleUnits(ArrayList<NoteLectureInfo> lectureList) {
		// Loads this user's unit notes for the current grade and checks each note's lecture_id
		// against the fresh list. Every unit whose lecture is missing has the folder holding its
		// image removed.
		ArrayList<NoteUnitItemVo> units = NoteDatabase.getInstance(context).getUnitNotes(LoginManager.getInstance().getUserInfo().userid, "0" , LoginManager.getInstance().getUserInfo().grade_code,"");
		for(int index = 0 ; index < units.size() ; index++) {
			NoteUnitItemVo deleteUnit = units.get(index);
			String lecture_id = deleteUnit.lecture_id;
			if (!containsLecture(lectureList, lecture_id)) {
				File file = new File(deleteUnit.image_localpath);
				// Database rows for the lecture are deleted only after the folder delete reports
				// success. A failed delete keeps the records, and the next fetch tries again.
				if (FileStore.deleteDirectory(new File(file.getParent()))) {
					NoteDatabase.getInstance(context).deleteUnitNoteByLecture(LoginManager.getInstance().getUserInfo().userid,LoginManager.getInstance().getUserInfo().grade_code, lecture_id);
				}
			}
		}
	}
	/**
	 * Linear exact match on lecture_id. Example: for lectures 10 and 12, a unit with lecture 11
	 * gets false and is treated as stale.
	 */
	public boolean containsLecture(ArrayList<NoteLectureInfo> lectureList , String lecture_id) {
		for(int index = 0 ; index < lectureList.size() ; index++) 
			if (lectureList.get(index).lecture_id.equals(lecture_id)) return true;
		return false;
	}

	public void clearSampleList() {
		// Does nothing before the guest screen has created the list. The list is cleared in place,
		// so the attached adapter shows an empty list while the next grade loads.
		if (sampleNotes == null)	return;
		
		sampleNotes.clear();
		if (sampleAdapter == null)	return;
		
		sampleAdapter.setItems(sampleNotes);
		sampleAdapter.notifyDataSetChanged();
	}
	
	// 서버에서 비회원용 샘플 노트 목록 조회
	public void loadSampleNotes(final String grade) {
		// The grade is saved in AppSession before loading, and onCreateView later reloads the
		// guest list from that saved grade.
		AppSession.getInstance().setSampleGrade(grade);

		networkType = NetworkUtil.getNetworkType(context);
		// When offline (type below 1), the cached sample file is read instead of calling the
		// server.
		if (networkType < 1) {
			loadLocalSampleNotes(grade);
		} else {
			LoadingDialogHelper.showLoading((Activity) context, null);
			ServerApi.getInstance().requestNomemberNoteList(grade, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					LoadingDialogHelper.dismissLoading();
					
					if (msg != null && !msg.obj.toString().equals("")) {
						// Each successful response replaces sampleNotes and builds a new adapter
						// rather than updating the old one.
						sampleNotes = sampleParser.sample_note_info(msg.obj.toString());
						if (sampleNotes == null)	return;
						
						sampleAdapter = new SampleNoteAdapter(context, NoteFragment.this, sampleNotes);
						sampleList.setAdapter(sampleAdapter);

						try {
							// Unlike the lecture cache, this check comes after the list is shown,
							// so missing external storage only skips caching.
							if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
								return;
							}

							String file_path = ServerApi.getSampleDirPath(context, grade);
							String encr_text = FileCodec.encryptWithKey(AppSession.getInstance().sessionKey, msg.obj.toString());
							// The text is stored under the grade's sample directory as
							// sample_data; loadLocalSampleNotes reads that name with .p appended.
							FileStore.writeFile(file_path, "sample_data", encr_text);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						loadLocalSampleNotes(grade);
					}
				}
			});
		}
	}

	// 로컬에서 비회원용 샘플 데이터 목록 조회
	public void loadLocalSampleNotes(String grade) {
		String file_path = ServerApi.getSampleDirPath(context, grade) + "/" + "sample_data" + ".p";
		if (file_path == null || file_path.equals(""))	{
			// Configured as a one-button notice: cancel is hidden, and OK only dismisses.
			AlertPopupDialog popup = new AlertPopupDialog(context, "", "샘플노트가 없습니다.", "확인", null);
			popup.cancelButton.setVisibility(View.GONE);
			popup.okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popup.dismiss();
				}
			});
			return;
		}

		// A missing or empty cache leaves the current list as it is.
		String file_content = FileStore.readFile(file_path);
		if (file_content == null || file_content.equals("")) {
			return;
		}

		// Decrypted with the current session key, the same key loadSampleNotes encrypts with.
		String plain_text = FileCodec.decryptWithKey(AppSession.getInstance().sessionKey, file_content);
		sampleNotes = sampleParser.sample_note_info(plain_text);
		if (sampleNotes == null)	return;
		
		sampleAdapter = new SampleNoteAdapter(context, this, sampleNotes);
		sampleList.setAdapter(sampleAdapter);
	}
	
	public void openVideoPlayer(String path) {
		// If the required player package is absent, its store page opens instead and nothing
		// plays. Otherwise the path goes to ACTION_VIEW for the system to resolve.
		if (!isPackageInstalled(context, "com.axissoft.starplayer")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.axissoft.starplayer"));
			context.startActivity(intent);
			return;
		}
		
		Uri uri = Uri.parse(path);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		context.startActivity(intent);
	}
////////////////////////////////////////////////////////////////////////////////////

	// 페이지 생성 시 호출됨
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application object is kept here for the lecture adapters built later.
		app = (SiboongApplication) getActivity().getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.log("TipNoteFragment");
		
		// The host activity serves as the context and is later cast to Activity for the loading
		// dialog, so the fragment must be attached to an Activity.
		context = getActivity();
		View view = null;
		
		// Login state picks the layout and decides which fields get bound. The other screen's
		// views stay null.
		if (LoginManager.getInstance().isLoggedIn()) {
			view = inflater.inflate(R.layout.act_note_main, container, false);
			
			settingButton = (ImageButton) view.findViewById(R.id.btn_notesetting);
			settingButton.setOnClickListener(buttonClickListener);
			
			noteGrid = (GridView) view.findViewById(R.id.grid_note_list);
			noteGrid.setOnItemClickListener(gridItemClickListener);
			
			editButton = (ImageButton) view.findViewById(R.id.btn_note_edit);
			editButton.setOnClickListener(buttonClickListener);
			
			emptyLayout = (LinearLayout) view.findViewById(R.id.linear_no_data);
			
			// A network type below 1 means no network, so the cached lecture list is used.
			networkType = NetworkUtil.getNetworkType(context);
			if (networkType < 1) {
				loadLocalLectures();
			} else {
				fetchLectures("1");
			}
		} else {
			// 샘플 노트 보기를 설정
			sampleParser = new SampleNoteInfo();
			sampleNotes = new ArrayList<SampleNoteInfo>();
			view = inflater.inflate(R.layout.act_no_member_secret_main, container, false);
			
			sampleList = (ListView) view.findViewById(R.id.listview_sample);
			
			gradeButton1 = (ImageButton) view.findViewById(R.id.tab_grade_1);
			// Tab 1 starts out marked, while the list loads the grade saved in AppSession.
			gradeButton1.setSelected(true);
			gradeButton1.setOnClickListener(buttonClickListener);
			
			gradeButton2 = (ImageButton) view.findViewById(R.id.tab_grade_2);
			gradeButton2.setOnClickListener(buttonClickListener);
			
			gradeButton3 = (ImageButton) view.findViewById(R.id.tab_grade_3);
			gradeButton3.setOnClickListener(buttonClickListener);
			
			loadSampleNotes(AppSession.getInstance().getSampleGrade());
		}
		
		return view;
	}
	
}
