/*
 * Shows the FAQ as an expandable list, with each question as a group and its answer text as child
 * rows. setupViews starts a server request. The response handler passes the JSON to loadFaq, which
 * parses it into groups and per-group child lists, binds a new FaqAdapter and saves the same JSON
 * in the local database under faq_data. An empty response falls back to the saved copy, and then
 * to the bundled faq_list.txt file.
 */
package com.cytavo.isherpa.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytavo.isherpa.R;
import com.alrelix.database.NoteDatabase;
import com.alrelix.log.FileStore;
import com.alrelix.log.Logger;
import com.alrelix.protocol.ServerApi;
import com.alrelix.vo.FaqChildVO;
import com.alrelix.vo.FaqGroupVO;
import com.alrelix.vo.FaqInfo;

import java.util.ArrayList;

public class MyMenuGuideFAQActivity extends BaseActivity {

	private ExpandableListView expandableList = null;
	
	/**
	 * groups and childItems run in parallel: childItems.get(i) holds the answers for
	 * groups.get(i), and the adapter indexes both by group position.
	 */
	public ArrayList<FaqGroupVO> groups = null;	
	public ArrayList<ArrayList<FaqChildVO>> childItems = null;
	public FaqInfo faqInfo = new FaqInfo();
	
	/**
	 * Fallback JSON, used only when the server answers with an empty body.
	 */
	public String faqCache = "";
	
	public class FaqAdapter extends BaseExpandableListAdapter {
		private ArrayList<FaqGroupVO> groups = null;
		private ArrayList<ArrayList<FaqChildVO>> children = null;
		private LayoutInflater inflater = null;
		/**
		 * Shared by group and child rendering. Every getChildView or getGroupView call reassigns
		 * it, so it only ever refers to the row currently being bound.
		 */
		private FaqViewHolder holder = null;

		public FaqAdapter(Context context, ArrayList<FaqGroupVO> groups,	ArrayList<ArrayList<FaqChildVO>> children) {
			super();
			this.inflater = LayoutInflater.from(context);
			this.groups = groups;
			this.children = children;
		}

		// 차일드 항목 얻기.
		public FaqChildVO getChildItem(int groupPosition, int childPosition) {
			return children.get(groupPosition).get(childPosition);
		}

		public FaqGroupVO getGroupItem(int groupPosition) {
			return groups.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return getChildItem(groupPosition, childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Requires one child list per group, because the group position is looked up directly.
			// A group with no matching list would put this index out of range.
			return children.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return getGroupItem(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		// 차일드뷰 각각 매개변수는 상위, 차일드뷰위치, 
		// 차일드뷰가 맨 아래일때, 뷰, 부모뷰 
		@Override
		public View getChildView(int groupPosition, int childPosition,	boolean isLastChild, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				// Child rows fill only contentView in their holder. Group rows fill the other
				// three fields.
				holder = new FaqViewHolder();
				v = inflater.inflate(R.layout.row_guide_faq_contents, null);
				
				holder.contentView = (TextView) v.findViewById(R.id.tv_vw_tl);

				v.setTag(holder);
			} else {
				holder = (FaqViewHolder) v.getTag();
			}

			FaqChildVO child = children.get(groupPosition).get(childPosition); 
			
			holder.contentView.setText(child.content);

			return v;
		}

		// 상위뷰 각각 매개변수는 상위뷰위치, 확장모드, 
		// 뷰, 부모뷰
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,	View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				holder = new FaqViewHolder();

				v = inflater.inflate(R.layout.row_guide_faq_title, parent, false);
				holder.titleView = (TextView) v.findViewById(R.id.tv_vw_tl);
				holder.arrowImage = (ImageView) v.findViewById(R.id.iv_next);
				holder.background = (LinearLayout) v.findViewById(R.id.linear_bg);
				v.setTag(holder);
			} else {
				holder = (FaqViewHolder) v.getTag();
			}
			
			// Expanded groups get the accent text colour and the down arrow. Collapsed groups are
			// reset to dark text, the plain arrow and a white background, which also clears
			// whatever a reused row carried.
			if(isExpanded) {
				holder.titleView.setTextColor(Color.parseColor("#53b9ab")); 
				holder.arrowImage.setImageResource(R.drawable.icon_arrow_down_on);
				
				// The first group uses the top background and groups before the last use the
				// middle one. The last group matches neither branch.
				if(groupPosition == 0) {
					holder.background.setBackgroundResource(R.drawable.note_list_selected_bg_top);
				} else if(groupPosition != this.groups.size() - 1) {
					holder.background.setBackgroundResource(R.drawable.note_list_selected_bg_middle);
				}
			} else {
				holder.titleView.setTextColor(Color.parseColor("#323434")); 
				holder.arrowImage.setImageResource(R.drawable.icon_arrow);
				holder.background.setBackgroundColor(Color.WHITE);
			}

			FaqGroupVO parentInfo = groups.get(groupPosition);
			// Questions are numbered from 1, so group position 0 with title "Login" displays as
			// "Q1. Login".
			String content = String.format("Q%d. %s", groupPosition + 1, parentInfo.title);
			holder.titleView.setText(content);
			
			return v;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		class FaqViewHolder {
			public TextView titleView;
			public TextView contentView;
			public ImageView arrowImage;
			public LinearLayout background;
		}
	}
	
	public void setupViews(Bundle savedInstanceState) {
		((TextView) findViewById(R.id.tv_toptitle)).setText("FAQ");
		((ImageButton) findViewById(R.id.icon_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		expandableList = (ExpandableListView)findViewById(R.id.elv_list);
		requestFaqList();
	}
	
	/**
	 * Parses with the current faqInfo and replaces it with the result. A null group list stops
	 * here, leaving the list unbound and nothing saved.
	 */
	public void loadFaq(String message) {
		faqInfo = faqInfo.getJson(message);
		groups = faqInfo.group_info_list;
		if (groups == null) { return; }
		
		childItems = faqInfo.mChildListContent;
		
		FaqAdapter faqAdapter = new FaqAdapter(this, groups, childItems);
		expandableList.setAdapter(faqAdapter);
		
		// Any result other than the empty string takes the update branch, null included. The saved
		// copy therefore follows the last message that parsed into groups.
		String resultStr = NoteDatabase.getInstance(this).getJsonLocalInfo("faq_data");
		// "" 은 표에 줄이 없을 때, null 은 첫 줄에 이 칸만 비었을 때 (그때는 그 줄을 고친다)
		if("".equals(resultStr)) {
			// 처음으로 로컬DB 추가
			NoteDatabase.getInstance(this).insertJsonLocal("faq_data", message);
		} else {
			// 이미 로컬DB 가 있는 경우는 업데이트
			NoteDatabase.getInstance(this).updateJsonLocal("faq_data", message);
		}
	}

	public void requestFaqList() {
		// The no-argument Handler binds to the looper of the thread that creates it, here the UI
		// thread, so handleMessage can touch the list directly.
		Handler responseHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Logger.log("reqFAQList => msg : " + msg.obj.toString());
				// For an empty response the copy stored in the local database is used, and
				// "faq_list.txt" when there is none.
				if(msg == null || msg.obj.toString().equals("")) {
					// 응답이 비어 있으면 저장된 FAQ, 없으면 기본 파일 사용
					faqCache = NoteDatabase.getInstance(MyMenuGuideFAQActivity.this).getJsonLocalInfo("faq_data");
					// Both null and empty mean no saved copy exists, so the bundled asset text is
					// used instead.
					if(faqCache == null || faqCache.equals("")) {
						faqCache = FileStore.readTextFile(MyMenuGuideFAQActivity.this, "faq_list.txt");
					}
					loadFaq(faqCache);
				}
				loadFaq(msg.obj.toString());
			}
		};

		// The list stays unbound until this handler receives a response.
		ServerApi.getInstance().requestFaqList(responseHandler);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.activities.add(this);
		
		// The layout must exist before setupViews looks up the expandable list.
		setContentView(R.layout.act_guide_faq);
		setupViews(savedInstanceState);
		Logger.log("MyMenuGuideFAQActivity");
	}
}
