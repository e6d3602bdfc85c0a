/*
 * Shows the user's own quiz ranking for a chosen period, plus the full ranking list from the
 * server. periodCode starts at "0". Picking a row in the period dialog stores that row's index as
 * the code and calls loadRanking again. loadRanking hides the result rows, shows a loading dialog
 * and fills the user's row and the list from the reply. initViews must bind every view before its
 * final loadRanking call, because the reply handler writes into those fields.
 */
package com.cytavo.isherpa.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cytavo.isherpa.R;
import com.cytavo.isherpa.adapter.QuizRankAdapter;
import com.cytavo.isherpa.dialog.LoadingDialogHelper;
import com.cytavo.isherpa.dialog.SettingListDialog;
import com.alrelix.constant.LoginManager;
import com.alrelix.layout.CircleImageView;
import com.alrelix.log.Logger;
import com.alrelix.protocol.ServerApi;
import com.alrelix.vo.QuizRankInfo;

import java.util.ArrayList;
import java.util.List;

public class MyMenuStudyRoomRank extends BaseActivity {

	private TextView menuTitle;
	private TextView messageText;
	private LinearLayout rankLayout;
	private ImageButton trophyButton;
	private ListView listView 		= null;
	private View noDataRow;
	private View rankRow;
	private View qnaRow;
	private QuizRankAdapter rankAdapter;
	private TextView rankText;
	private TextView nickText;
	private TextView answerCountText;
	private TextView scoreText;
	private CircleImageView profileImage;
	/**
	 * Sent with every ranking request; "0" matches the first entry of the period dialog.
	 */
	private String periodCode			= "0";

	public SettingListDialog choiceDialog;
	/**
	 * Only the trophy button is given this listener.
	 */
	private View.OnClickListener clickListener			= new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if(v==trophyButton) {
				showPeriodDialog();
			}
		}
	};
	
	private AdapterView.OnItemClickListener periodClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			String title = (String)parent.getAdapter().getItem(position);
			// The chosen period's label replaces the section title.
			menuTitle.setText(title);
			// The row index becomes the period code, e.g. the third row gives "2". The order of
			// items in showPeriodDialog therefore fixes the code sent to the server.
			periodCode = position+"";
			choiceDialog.dismiss();
			// Requests the ranking again with the new period code.
			loadRanking();
		}
	};
	
	public ArrayList<QuizRankInfo> rankList 	= new ArrayList<QuizRankInfo>();
	public QuizRankInfo rankInfo 				= new QuizRankInfo();
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_mymenu_rank);
        app.activities.add(this);
		initViews(savedInstanceState);
		Logger.screen("MyMenuStudyRoomRank");
	}
	
	public void initViews(Bundle savedInstanceState) {
		menuTitle	 	= (TextView) findViewById(R.id.tv_menu_title);
		menuTitle.setText(getString(R.string.my_rank));
		messageText = (TextView) findViewById(R.id.tv_message_rank);
		
		TextView tv_toptitle 	= (TextView) findViewById(R.id.tv_toptitle);
		tv_toptitle.setText(getString(R.string.view_rank));
		
		rankLayout = (LinearLayout) findViewById(R.id.linear_rank);
		trophyButton = (ImageButton) findViewById(R.id.icon_setting);
		// The setting icon slot shows a trophy and opens the period choice.
		trophyButton.setBackgroundResource(R.drawable.icon_trophy);
		trophyButton.setOnClickListener(clickListener);
		noDataRow = (View)findViewById(R.id.row_mymenu_rank_nodata);
		rankRow = (View)findViewById(R.id.row_mymenu_rank);
		qnaRow = (View)findViewById(R.id.row_mymenu_rank_qna);
		
		// The no-data row is shown first, but the loadRanking call at the end hides it again until
		// a reply arrives.
		noDataRow.setVisibility(View.VISIBLE);
		rankRow.setVisibility(View.GONE);
		qnaRow.setVisibility(View.GONE);
		
		ImageButton icon_back	= (ImageButton) findViewById(R.id.icon_back);
		icon_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		profileImage = (CircleImageView) findViewById(R.id.iv_myimage);
		rankText = (TextView) findViewById(R.id.tv_rank);
		nickText = (TextView) findViewById(R.id.tv_nick);
		scoreText = (TextView) findViewById(R.id.tv_score);
		answerCountText = (TextView) findViewById(R.id.tv_answer_count);
		listView 	= (ListView) findViewById(R.id.lv_list);
		
		loadRanking();
	}
	
	// shows the ranking period choices
	public void showPeriodDialog() {
		List<String> items = new ArrayList<String>();
		items.add(getString(R.string.choose_king));
		items.add(getString(R.string.one_month_before));
		items.add(getString(R.string.two_month_before));
		items.add(getString(R.string.three_month_before));
		
		// A new dialog is built on each call and stored in choiceDialog, which periodClickListener
		// dismisses after a pick.
		choiceDialog = new SettingListDialog(MyMenuStudyRoomRank.this, items, "선택");
		choiceDialog.listView.setOnItemClickListener(periodClickListener);
	}
	
	// loads the quiz ranking for the selected period
	public void loadRanking() {
		hideRankViews();
		LoadingDialogHelper.showLoading(this, null);
		ServerApi.getInstance().requestQuizRankingList(
				LoginManager.getInstance().getUserInfo(), periodCode, new Handler() {

					@Override
					public void handleMessage(Message msg) {
					    
						// The loading dialog is dismissed before any branch runs, so it also
						// closes on an empty reply.
						LoadingDialogHelper.dismissLoading();
						// On an empty reply only the no-data row shows and rankLayout is left as it
						// was.
						if(msg==null || msg.obj.toString().equals("")) {
							noDataRow.setVisibility(View.VISIBLE);
							return;
						}
						rankLayout.setVisibility(View.VISIBLE);
						// Each reply is parsed into a new rankInfo that replaces the previous one.
						// myQuizInfo holds the user's own entry and quizRank_list holds the list.
						rankInfo = rankInfo.getJson(msg.obj.toString());
						QuizRankInfo myRank = rankInfo.myQuizInfo;
						// A reply without the user's own entry shows the no-data row instead of
						// the rank row.
						if(myRank==null) {
							noDataRow.setVisibility(View.VISIBLE);
						} else {
							noDataRow.setVisibility(View.GONE);
							rankRow.setVisibility(View.VISIBLE);
							qnaRow.setVisibility(View.GONE);
							rankText.setText(myRank.ranking);
							// ranking is compared as text: "1" gets the pink background, "2" or
							// "3" the mint one, and any other value gray. For example, "10" is
							// gray.
							if(myRank.ranking.equals("1")) 
								rankText.setBackgroundResource(R.drawable.under_rounding_pink);
							else if(myRank.ranking.equals("2")||myRank.ranking.equals("3")) 
								rankText.setBackgroundResource(R.drawable.under_rounding_mint);
							else  
								rankText.setBackgroundResource(R.drawable.under_rounding_gray);
							nickText.setText(myRank.user_name);
							answerCountText.setText(myRank.answer_count);
							scoreText.setText(myRank.score);
						}
						
						rankList = rankInfo.quizRank_list;
						// A null list empties the list, so the previous period's rows do not stay.
						if(rankList!=null) {
						    rankAdapter = new QuizRankAdapter(MyMenuStudyRoomRank.this, rankList);
							listView.setAdapter(rankAdapter);
						} else {
							listView.setAdapter(null);
						}
					}
		});
	}
	
	/**
	 * Hides all three state rows, so every load starts from the same state.
	 */
	public void hideRankViews() {
		noDataRow.setVisibility(View.GONE);
		rankRow.setVisibility(View.GONE);
		qnaRow.setVisibility(View.GONE);
	}
}
