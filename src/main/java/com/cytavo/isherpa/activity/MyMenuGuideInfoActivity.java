/*
 * Shows one of three policy texts, chosen by the title extra. onCreate maps the title to a server
 * URL and a type key, and loadGuide reads the bundled text file for that type. When offline, it
 * renders the saved database copy, or the bundled file if there is none, without contacting the
 * server. When online, it requests the URL and renders the reply. renderGuide parses the text into
 * entries, inflates one title and content view per entry into the container, and saves the text
 * under the type key.
 */
package com.cytavo.isherpa.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytavo.isherpa.R;
import com.alrelix.database.NoteDatabase;
import com.alrelix.log.FileStore;
import com.alrelix.log.Logger;
import com.alrelix.log.NetworkUtil;
import com.alrelix.protocol.ServerApi;
import com.alrelix.vo.GuideInfo;

import java.util.ArrayList;

public class MyMenuGuideInfoActivity extends BaseActivity {
	
	private LinearLayout container;
	
	private String title = "";	// 타이틀
	public GuideInfo guideInfo = null;
	private ArrayList<GuideInfo> guideList = null;
	
	/**
	 * Database key for the saved copy. loadGuide sets it before anything reads it.
	 */
	String policyType = "";
	String fileContent = "";
	
	public void setupViews(Bundle savedInstanceState) {
		((TextView) findViewById(R.id.tv_toptitle)).setText(title);
		container = (LinearLayout) findViewById(R.id.linear_parent);
		((ImageButton) findViewById(R.id.icon_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	public void loadGuide(String url, final String type) {
		
		String resultStr;
		
		// Any type other than reward_policy or learning falls to member_policy, matching the else
		// branch in onCreate.
		if(type.equals("reward_policy")){
			policyType = "reward_policy";
			fileContent = FileStore.readTextFile(this, "reward_policy_list.txt");
		} else if(type.equals("learning")){
			policyType = "learning";
			fileContent = FileStore.readTextFile(this, "learning_guide_list.txt");
		} else {
			policyType = "member_policy";
			fileContent = FileStore.readTextFile(this, "member_policy_list.txt");
		}
		
		// The saved copy is read before the connectivity check because only the offline path uses
		// it.
		resultStr = NoteDatabase.getInstance(MyMenuGuideInfoActivity.this).getJsonLocalInfo(policyType);
		
		if(!NetworkUtil.isNetworkAvailable(this)) {
			// Null and empty both mean nothing is saved, so the bundled file content is kept.
			if(resultStr != null && !resultStr.equals("")) {
				fileContent = resultStr;
			}
			renderGuide(type, policyType, fileContent);
			return;
		}
		
		ServerApi.getInstance().requestUrl(url, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Logger.log("reqGuideInfo : " + msg.obj.toString());
				// An empty reply is dropped. Nothing is rendered, and the bundled text loaded
				// above is not shown either.
				if(msg == null || msg.obj.toString().equals("")) {
					return;
				}
				renderGuide(type, policyType, msg.obj.toString());
			}
		});
	}
	
	public void renderGuide(String type, String policyType, String result){
		
		guideInfo = new GuideInfo();
		// A null list stops here: no views are added and the text is not saved.
		guideList = guideInfo.reqJson(type, result);
		if(guideList == null){ return; }
		
		for(int i=0; i < guideList.size(); i++){
			
			GuideInfo gInfo = guideList.get(i);
			
			LayoutInflater li = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View item = li.inflate(R.layout.view_guide, null);
			
			TextView tvTitle = (TextView) item.findViewById(R.id.tv_title);
			tvTitle.setText(gInfo.title);
			
			TextView tvContent = (TextView) item.findViewById(R.id.tv_content);
			tvContent.setText(gInfo.content);
			
			// Views are appended, so each call adds to whatever the container already holds.
			container.addView(item);
		}
		
		// On the offline path, this writes back the text that was just read, whether the saved
		// copy or the bundled file.
		String resultStr = NoteDatabase.getInstance(MyMenuGuideInfoActivity.this).getJsonLocalInfo(policyType);
		// "" 은 표에 줄이 없을 때, null 은 첫 줄에 이 칸만 비었을 때 (그때는 그 줄을 고친다)
		if("".equals(resultStr)) {
			// 처음으로 로컬DB 추가
			NoteDatabase.getInstance(MyMenuGuideInfoActivity.this).insertJsonLocal(policyType, result);
		} else {
			// 이미 로컬DB 가 있는 경우는 업데이트
			NoteDatabase.getInstance(MyMenuGuideInfoActivity.this).updateJsonLocal(policyType, result);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_guide_mangtto);
		
		ActivityStack.activities.add(this);
		
		String url;
		String type;
		
		// The title extra is required: a missing one leaves title null, and the equals call below
		// would throw.
		title = getIntent().getStringExtra("title");
		
		// setupViews shows title in the header, so title must be read first.
		setupViews(savedInstanceState);
		
		if(title.equals(getString(R.string.cape_policy))) {
			// 학생포인트 정책
			url = ServerApi.rewardPolicyListUrl;
			type = "reward_policy";
		} else if(title.equals(getString(R.string.study_notice))){
			// 학습 유의사항
			url = ServerApi.learningGuideListUrl;
			type = "learning";
		} else {
			// 학생회원 약관 및 개인정보
			url = ServerApi.memberPolicyListUrl;
			type = "member_policy";
		}
		
		loadGuide(url, type);
		Logger.log("MyMenuGuideInfoActivity");
	}
}
