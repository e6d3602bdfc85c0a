/*
 * Shows the quiz grid. onCreateView binds the views and calls loadQuizzes, which requests the
 * signed-in user's list and then fills the grid or shows the empty view. Tapping a quiz sends a
 * usage log without waiting for the reply, then opens the quiz URL in the in-app web view with a
 * title and a "quiz" type. The quiz list is a field filled by the server callback and read by
 * position in the click handler.
 */
package com.cytavo.isherpa.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.cytavo.isherpa.R;
import com.cytavo.isherpa.activity.WebViewActivity;
import com.cytavo.isherpa.adapter.QuizGridAdapter;
import com.alrelix.constant.LoginManager;
import com.alrelix.log.Logger;
import com.alrelix.protocol.ServerApi;
import com.alrelix.vo.QuizInfo;

import java.util.ArrayList;

/**
 * 퀴즈 메뉴
 * */
public class QuizFragment extends Fragment {
	private Context context;
	
	private LinearLayout emptyLayout = null;
	private GridView quizGrid;
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Indexed by position in quizzes, the same list the grid adapter was built from.
			QuizInfo item = quizzes.get(position);
			if (item == null)
				return;
			
			// 퀴즈 이용로그를 서버에 전송
			logQuizAccess(item.id, item.subject_code);
			
			Intent intent = new Intent(context, WebViewActivity.class);
			// Appending an empty string turns a null url into the text "null" instead of passing
			// null as the extra.
			intent.putExtra("intro_page", item.url + "");
			intent.putExtra("title", item.subject_name);
			intent.putExtra("type", "quiz");
			QuizFragment.this.context.startActivity(intent);
		}
	};
	
	private ArrayList<QuizInfo> quizzes = null;
	private QuizInfo quizParser = new QuizInfo();

	// 서버에서 과목 리스트 불러오기
	public void loadQuizzes() {
		// When there is no user object, the empty view is shown and no request is sent.
		if (LoginManager.getInstance().getUserInfo() == null) {
			emptyLayout.setVisibility(View.VISIBLE);
			return;
		}
		
		ServerApi.getInstance().requestQuizList(LoginManager.getInstance().getUserInfo(), new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// An empty reply leaves the grid and empty view untouched, whereas a parsed list
				// with no entries shows the empty view.
				if (msg == null || msg.obj.toString().equals("")) {
					return;
				}
				
				quizzes = quizParser.getJson(msg.obj.toString());
				if (quizzes == null || quizzes.size() < 1) {
					emptyLayout.setVisibility(View.VISIBLE);
					return;
				}
				
				emptyLayout.setVisibility(View.GONE);
				quizGrid.setAdapter(new QuizGridAdapter(context, quizzes));
			}
		});
	}
	
	// 퀴즈 이용로그를 서버에 전송
	public void logQuizAccess(String quiz_id, String quiz_code) {
		// Fire-and-forget: the callback only drops empty replies and does nothing further on
		// success.
		ServerApi.getInstance().requestQuizLogSend(LoginManager.getInstance().getUserInfo(), quiz_id, quiz_code, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg == null || msg.obj.toString().equals(""))	{
					return;
				}
				
				// 로그 전송 완료
			}
		});
	}

	// 페이지 생성 시 호출됨
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.log("TipQuizFragment");
		
		context = getActivity();
		View view = inflater.inflate(R.layout.act_secret_quiz, container, false);
		emptyLayout = (LinearLayout) view.findViewById(R.id.linear_no_data);
		
		quizGrid = (GridView) view.findViewById(R.id.grid_note_list);
		quizGrid.setOnItemClickListener(itemClickListener);
		
		// Called only after both views are bound, because the early exit and the callback in
		// loadQuizzes both touch them.
		loadQuizzes();
		return view;
	}
}
