/*
 * Edits the logged-in user's profile: nickname, photo, grade and region. setupViews binds five
 * views to one shared click listener and fills them through loadProfile from LoginManager's user.
 * Choosing a region takes two server round trips: a region list, then the districts of the picked
 * region, each shown in a list dialog; only picking a district commits the region and district
 * together. saveProfile writes the screen values into the shared UserInfo and sends it with the
 * photo. It then restores a copy it took first, and on a "200" result stores the server's user in
 * LoginManager and NoteDatabase.
 */
package com.cytavo.isherpa.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytavo.isherpa.R;
import com.cytavo.isherpa.dialog.AlertPopupDialog;
import com.cytavo.isherpa.dialog.LoadingDialogHelper;
import com.cytavo.isherpa.dialog.SettingListDialog;
import com.alrelix.constant.GradeCodes;
import com.alrelix.constant.LoginManager;
import com.alrelix.database.BadgeStore;
import com.alrelix.database.BitmapLoader;
import com.alrelix.database.NoteDatabase;
import com.alrelix.layout.CircleImageView;
import com.alrelix.log.Logger;
import com.alrelix.protocol.ServerApi;
import com.alrelix.vo.LocalInfo;
import com.alrelix.vo.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class MyMenuProfileActivity extends CommonActivity {
	private TextView titleView;
	public ImageButton backButton;
	private Button completeButton;
	public CircleImageView profileImage;
	private TextView gradeView;
	private TextView localView;
	public ImageView plusButton;
	public EditText nicknameEdit;
	private LinearLayout localLayout;
	private LinearLayout gradeLayout;

	/**
	 * A single field is reused by the grade, region and district dialogs, and each item listener
	 * reads this field, so it always refers to the dialog that was created last.
	 */
	private SettingListDialog listDialog = null;
	public BitmapLoader bitmapLoader = new BitmapLoader();

	/**
	 * Replaced on every region fetch; findLocalCode and saveProfile look region codes up by name
	 * in this list.
	 */
	private ArrayList<LocalInfo> localList = new ArrayList<>();
	/**
	 * Both stay "" until a district is picked, and saveProfile only writes the region when both
	 * are set. They are also passed to the dialogs as the preselected entries.
	 */
	private String selectedLocal = "";
	private String selectedDistrict = "";
	// The region picked in the region dialog, and the district's code looked up when it is picked:
	// both count only once a district of that region is chosen.
	private String pickedLocal = "";
	private String selectedDistrictCode = "";
	/**
	 * Used as a parser for both lists: getJson is called with true for the region list and false
	 * for the district list.
	 */
	private LocalInfo localParser = new LocalInfo();
	private ArrayList<LocalInfo> districtList = new ArrayList<>();

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The listener tells the five views apart by identity, so each view must be the same
			// object that setupViews registered.
			if (view == plusButton) {
				selectProfileImage(profileImage);
			}
			if (view == completeButton) {
				saveProfile();
			}
			if (view == backButton) {
				onBackPressed();
			}
			if (view == gradeLayout) {
				
				// There are five fixed labels. saveProfile maps the shown label back to a grade
				// code by string equality, so the labels must stay distinct; for example, showing
				// the grade_2 label later saves GRADE_2.
				List<String> list = new ArrayList<String>();
				list.add(getString(R.string.grade_1));
				list.add(getString(R.string.grade_2));
				list.add(getString(R.string.grade_3));
				list.add(getString(R.string.high_school_1));
				list.add(getString(R.string.high_school_2));
				// The current grade text is passed in so that the dialog can mark it as selected.
				showGradeDialog(list, getString(R.string.select_grade), gradeView.getText().toString());
				
			}
			if (view == localLayout) {
				// No dialog appears here; the region dialog opens only when the server's reply
				// arrives.
				requestLocalList();
			}
		}
	};

	/**
	 * Linear search of the last fetched local list by name. Returns "" when there is no match or
	 * the list has not been fetched yet. localName must not be null.
	 */
	public String findLocalCode(String localName) {
		for (int i = 0; i < localList.size(); i++) {
			LocalInfo info = localList.get(i);
			if (localName.equals(info.local_a_name)) {
				return info.local_a_code;
			}
		}
		return "";
	}

	public void loadProfile() {
		UserInfo userInfo = LoginManager.getInstance().getUserInfo();
		// With no logged-in user, every view keeps its layout default.
		if (userInfo == null) {
			return;
		}
		
		if (userInfo.profile_img_url != null && !userInfo.profile_img_url.equals("")) {
			Logger.log("MyMenuProfileActivity imageUrl : " + userInfo.profile_img_url);
			// A non-empty photo URL is loaded into the circle view; otherwise the default drawable
			// is set as its background.
			ServerApi.loadImage(userInfo.profile_img_url, profileImage);
		} else {
			profileImage.setBackgroundResource(R.drawable.profile_photo_default_2);
		}
		
		if (userInfo.local_a_name != null && !userInfo.local_a_name.equals("")) {
			String localName = String.format("%s %s", userInfo.local_a_name, userInfo.local_b_name);
			localView.setText(localName);
		}
		
		// A code that matches none of the five constants leaves gradeView's text unchanged.
		if (userInfo.grade_code != null && !userInfo.grade_code.equals("")) {
			if (userInfo.grade_code.equals(GradeCodes.GRADE_1)) {
				gradeView.setText(getString(R.string.grade_1));
			}
			if (userInfo.grade_code.equals(GradeCodes.GRADE_2)) {
				gradeView.setText(getString(R.string.grade_2));
			}
			if (userInfo.grade_code.equals(GradeCodes.GRADE_3)) {
				gradeView.setText(getString(R.string.grade_3));
			}
			if (userInfo.grade_code.equals(GradeCodes.HIGH_SCHOOL_1)) {
				gradeView.setText(getString(R.string.high_school_1));
			}
			if (userInfo.grade_code.equals(GradeCodes.HIGH_SCHOOL_2)) {
				gradeView.setText(getString(R.string.high_school_2));
			}
			Logger.log("MyMenuProfileActivity setProfile gradeCode = " + userInfo.grade_code);
		}
		
		nicknameEdit.setText(userInfo.nick_name);
	}
	
	public void setupViews(Bundle savedInstanceState) {
		// Every view is looked up before loadProfile runs at the end, because loadProfile writes
		// into them.
		profileImage = (CircleImageView) findViewById(R.id.iv_myimage);
		gradeView = (TextView) findViewById(R.id.tv_select_grade);
		localView = (TextView) findViewById(R.id.tv_select_local);
		plusButton = (ImageView) findViewById(R.id.iv_plus);
		plusButton.setOnClickListener(clickListener);
		completeButton = (Button) findViewById(R.id.icon_setting);
		// The top bar's settings button is reused as the save button by giving it the "complete"
		// text.
		completeButton.setText(getString(R.string.complete));
		completeButton.setOnClickListener(clickListener);
		titleView = (TextView) findViewById(R.id.tv_toptitle);
		titleView.setText(getString(R.string.profile_setting));
		backButton = (ImageButton) findViewById(R.id.icon_back);
		backButton.setOnClickListener(clickListener);
		nicknameEdit = (EditText)findViewById(R.id.edit_nickname);
		localLayout = (LinearLayout) findViewById(R.id.linear_select_local);
		localLayout.setOnClickListener(clickListener);
		gradeLayout = (LinearLayout) findViewById(R.id.linear_select_grade);
		gradeLayout.setOnClickListener(clickListener);
		
		loadProfile();
	}

	public void showGradeDialog(List<String> gradeList, String title, String selectedGrade) {
		
		// A null or empty current grade uses the constructor without a preselected entry.
		if (selectedGrade == null || selectedGrade.equals("")) {
			listDialog = new SettingListDialog(this, gradeList, title);
		} else {
			listDialog = new SettingListDialog(this, gradeList, title, selectedGrade);
		}

		listDialog.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Picking a grade only changes gradeView's text; the grade code is worked out from
				// that text in saveProfile.
				String item = (String) parent.getAdapter().getItem(position);
				listDialog.adapter.setSelectedText(item);
				gradeView.setText(item);
				listDialog.dismiss();
			}
		});
	}
	
	/**
	 * This is the district counterpart of findLocalCode. It searches districtList by local_b_name
	 * and returns the first match's local_b_code, or "" if there is none. districtName must not be
	 * null.
	 */
	public String findDistrictCode(String districtName) {
		for (int i = 0; i < districtList.size(); i++) {
			LocalInfo info = districtList.get(i);
			if (districtName.equals(info.local_b_name)) {
				return info.local_b_code;
			}
		}
		return "";
	}

	public void requestLocalList() {
			ServerApi.getInstance().requestLocalAList(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// An empty reply opens no dialog and leaves localList as it was.
					if (msg == null || msg.obj.toString().equals("")) {
						return;
					}
					
					// localList is replaced before the size check, so an empty parse result also
					// clears it for findLocalCode.
					localList = localParser.getJson(msg.obj.toString(), true);
					if (localList != null && localList.size() > 0) {
						List<String> strList = new ArrayList<String>();
						for (int i = 0; i < localList.size(); i++) {
							strList.add(localList.get(i).local_a_name);
						}
						// The committed region is preselected, not the one most recently tapped.
						showLocalDialog(strList, getString(R.string.area_setting), selectedLocal);
					}
				}
			});
	}

	public void showLocalDialog(List<String> localList, String title, String selectedLocal) {
		listDialog = new SettingListDialog(this, localList, title, selectedLocal);

		listDialog.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String item = (String) parent.getAdapter().getItem(position);
				listDialog.adapter.setSelectedText(item);
				listDialog.dismiss();

				// The code is looked up by name before any new district request. selectedLocal
				// and localView only change once a district is picked.
				String localCode = findLocalCode(item);
				MyMenuProfileActivity.this.pickedLocal = item;

				// The picked item came from localList's names, so the lookup finds a code; when
				// names repeat, the first entry's code is sent.
				requestDistrictList(localCode);
			}
		});
	}
	
	public void requestDistrictList(String localCode) {
			ServerApi.getInstance().requestLocalBList(localCode, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg == null || msg.obj.toString().equals("")) {
						return;
					}
					
					// Only the districts of the most recently requested region are kept, and
					// findDistrictCode searches this list.
					districtList = localParser.getJson(msg.obj.toString(), false);
					if (districtList != null && districtList.size() > 0) {
						List<String> strList = new ArrayList<String>();
						for (int i = 0; i < districtList.size(); i++) {
							strList.add(districtList.get(i).local_b_name);
						}
						// The committed district is preselected, even when it belongs to another
						// region.
						showDistrictDialog(strList, getString(R.string.area_setting), selectedDistrict);
					}
				}
			});
	}

	public void showDistrictDialog(List<String> districtList, String title, String selectedDistrict) {
		listDialog = new SettingListDialog(this, districtList, title, selectedDistrict);
		listDialog.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String item = (String) parent.getAdapter().getItem(position);
				listDialog.adapter.setSelectedText(item);
				// The region is committed only together with a district, so the shown and saved
				// pair always match. Example: committed "X Y", the user picks region "Z", then
				// leaves the district dialog; selectedLocal stays "X".
				MyMenuProfileActivity.this.selectedLocal = MyMenuProfileActivity.this.pickedLocal;
				MyMenuProfileActivity.this.selectedDistrict = item;
				// The code is looked up now, while districtList still holds this region's
				// districts, because a later fetch replaces the list.
				MyMenuProfileActivity.this.selectedDistrictCode = findDistrictCode(item);
				localView.setText(String.format("%s %s", MyMenuProfileActivity.this.selectedLocal,
						MyMenuProfileActivity.this.selectedDistrict));
				listDialog.dismiss();
			}
		});
	}

	@SuppressLint("HandlerLeak")
	public void saveProfile() {
		// 화면의 값은 요청에 싣기 위해 로그인 사용자에 먼저 넣고, 서버가 받아들이지 않으면 이 사본으로 되돌린다
		final UserInfo savedUser = UserInfo.getUserInfoJson(LoginManager.getInstance().getUserInfo(), "");
		// The region code is looked up by name at save time in the last fetched region list, and
		// selectedLocal was picked from that list.
		if (!selectedLocal.equals("") && !selectedDistrict.equals("")) {
			String localCode = findLocalCode(selectedLocal);
			LoginManager.getInstance().getUserInfo().local_a_code = localCode;
			LoginManager.getInstance().getUserInfo().local_a_name = selectedLocal;
			LoginManager.getInstance().getUserInfo().local_b_code = selectedDistrictCode;
			LoginManager.getInstance().getUserInfo().local_b_name = selectedDistrict;
		}
		
		// If the shown text matches none of the five labels, for example the layout default,
		// grade_code is left as it is.
		if (gradeView.getText().toString().equals(getString(R.string.grade_1))) {
			LoginManager.getInstance().getUserInfo().grade_code = GradeCodes.GRADE_1;
		}
		if (gradeView.getText().toString().equals(getString(R.string.grade_2))) {
			LoginManager.getInstance().getUserInfo().grade_code = GradeCodes.GRADE_2;
		}
		if (gradeView.getText().toString().equals(getString(R.string.grade_3))) {
			LoginManager.getInstance().getUserInfo().grade_code = GradeCodes.GRADE_3;
		}
		if (gradeView.getText().toString().equals(getString(R.string.high_school_1))) {
			LoginManager.getInstance().getUserInfo().grade_code = GradeCodes.HIGH_SCHOOL_1;
		}
		if (gradeView.getText().toString().equals(getString(R.string.high_school_2))) {
			LoginManager.getInstance().getUserInfo().grade_code = GradeCodes.HIGH_SCHOOL_2;
		}
		
		Logger.log("MyMenuProfileActivity doSaveProfile gradeCode = " + LoginManager.getInstance().getUserInfo().grade_code);
		
		String nickName = nicknameEdit.getText().toString();
		// getText().toString() is never null, and a length below 2 also covers "", so "A" is
		// rejected and "AB" is accepted.
		if (nickName == null || nickName.equals("") || nickName.length() < 2) {
			AlertPopupDialog dialog = new AlertPopupDialog(this, "", getString(R.string.nick_name_dialog), getString(R.string.confirm), null);
			dialog.okButton.setVisibility(View.GONE);
			dialog.cancelButton.setText(getString(R.string.confirm));
			dialog.show();
			// The region and grade were already written into the shared user, so the copy is put
			// back before returning.
			LoginManager.getInstance().setUserInfo(savedUser);
			return;
		} else {
			LoginManager.getInstance().getUserInfo().nick_name = nickName;
		}

		// The handler's first step dismisses this loading dialog, whatever the reply is.
		LoadingDialogHelper.showLoading(this, null);

		ServerApi.getInstance().requestMyProfileUpdate(LoginManager.getInstance().getUserInfo(), getProfileImage(), new Handler() {
			@Override
			public void handleMessage(Message msg) {
				LoadingDialogHelper.dismissLoading();
				// The copy is restored before the reply is read, so a failed update leaves the
				// logged-in user as it was before saving.
				LoginManager.getInstance().setUserInfo(savedUser);

				Logger.log("프로필 사진 : " + msg.obj.toString());

				if (msg == null || msg.obj.toString().equals("")) {
					return;
				}

				String changed = getString(R.string.profile_setting_success);
				// The reply is parsed against the restored user, and only result code "200" counts
				// as success.
				UserInfo user = UserInfo.getUserInfoJson(LoginManager.getInstance().getUserInfo(), msg.obj.toString());
				if (user != null && user.headerInfo.result_code.equals("200")) {
					
					// The stored user row is deleted before the insert, so at most one user row is
					// kept.
					if (NoteDatabase.getInstance(MyMenuProfileActivity.this).hasUser()) {
						NoteDatabase.getInstance(MyMenuProfileActivity.this).deleteUser();
					}
					NoteDatabase.getInstance(MyMenuProfileActivity.this).insertUser(user);
					LoginManager.getInstance().setUserInfo(user);
					// The attendance and market-review flags from the returned user are copied
					// into BadgeStore.
					BadgeStore.getInstance().setAttendanceCheckYN(MyMenuProfileActivity.this, user.mAttendanceCheck);
					BadgeStore.getInstance().setMarketReviewYN(MyMenuProfileActivity.this, user.mMarketReViewCheck);

					final AlertPopupDialog dialog = new AlertPopupDialog(MyMenuProfileActivity.this, "", changed, getString(R.string.confirm), null);
					dialog.cancelButton.setVisibility(View.GONE);
					dialog.okButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialog.dismiss();
							// Only on success does OK also close the profile screen.
							finish();
						}
					});
					dialog.show();
				} else {
					if (user != null && !user.headerInfo.result_msg.equals("")) {
						String resultMsg = user.headerInfo.result_msg;
					}
					// On any failure the fixed profile_setting_fail text is shown, and the screen
					// stays open for another attempt.
					String fail_msg = getString(R.string.profile_setting_fail);
					AlertPopupDialog dialog = new AlertPopupDialog(MyMenuProfileActivity.this, "", fail_msg, getString(R.string.confirm), null);
					dialog.cancelButton.setVisibility(View.GONE);

					dialog.okButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before setupViews, whose findViewById calls read from it.
		setContentView(R.layout.act_mymenu_profile);
		setupViews(savedInstanceState);
		Logger.log("MyMenuProfileActivity");
	}
}
