/*
 * Lists notices page by page. setupViews binds a NoticeAdapter to the notices list and requests
 * page 1. Each response replaces notices with the parsed list and hands it to the adapter.
 * Scrolling to the end while lastPage is false schedules the next page one second later, and a tap
 * opens the detail screen with the tapped notice's fields.
 */
package com.cytavo.isherpa.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cytavo.isherpa.R;
import com.cytavo.isherpa.adapter.NoticeAdapter;
import com.cytavo.isherpa.dialog.LoadingDialogHelper;
import com.alrelix.log.Logger;
import com.alrelix.protocol.ServerApi;
import com.alrelix.vo.NoticeInfo;

import java.util.ArrayList;

public class MyMenuGuideNoticeActivity extends BaseActivity {
	
	private ListView listView = null;
	private NoticeAdapter noticeAdapter = null;
	
	// paging
	public int pageNo = 1;
	private int pageSize = 15;
	/**
	 * Starts true, so scrolling before the first reply requests nothing. A reply with total_cnt 40
	 * and 15 notices sets it false; one holding all 40 sets it true.
	 */
	private boolean lastPage = true;
	
	// 공지사항
	public ArrayList<NoticeInfo> notices = new ArrayList<NoticeInfo>();
	private NoticeInfo noticeData = new NoticeInfo();			
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The row id is used as an index into notices, which relies on the adapter's ids being
			// positions in that list.
			NoticeInfo noticeInfo = notices.get((int)id);
			if(noticeInfo == null) { return; }
			
			Intent i = new Intent(MyMenuGuideNoticeActivity.this, MyMenuGuideNoticeDetailActivity.class);
			i.putExtra("title", noticeInfo.title);
			i.putExtra("reg_date", noticeInfo.date);
			i.putExtra("content", noticeInfo.content);
			i.putExtra("url", noticeInfo.url);
			startActivity(i);
		}
	};
	
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {	}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// 목록 끝에 닿으면 다음 페이지 요청
			if(firstVisibleItem >= totalItemCount - visibleItemCount && totalItemCount != 0) {
				if (!lastPage) {
					requestNextPage();
				}
			}
		}
	};
	
	@SuppressLint("HandlerLeak")
	private void requestNotices() {
		Handler responseHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The dialog is dismissed before the reply is checked, so an empty reply still
				// removes it.
				LoadingDialogHelper.dismissLoading();
				if(msg != null && !msg.obj.toString().equals("")) {
					Logger.log("reqNotiInfo req : " + msg);
					noticeData = noticeData.reqJson(msg.obj.toString());
					notices = noticeData.notiList;
					noticeAdapter.setNotices(notices);
					lastPage = (notices == null || noticeData.total_cnt <= notices.size());
				}
			}
		};

		LoadingDialogHelper.showLoading(this, null);
		
		ServerApi.getInstance().requestNotiList(pageNo, pageSize, responseHandler);
	}
	
	private void requestNextPage() {
		// Setting lastPage first stops further scroll events during the one-second delay from
		// queuing more requests. The next reply decides whether paging continues.
		lastPage = true;
		
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// The page number advances only when the delayed request actually runs.
				pageNo = pageNo + 1;
				requestNotices();
			}
		};
		new Handler().postDelayed(runnable, 1000);
	}
	
	public void setupViews(Bundle savedInstanceState) {
		((TextView) findViewById(R.id.tv_toptitle)).setText(getString(R.string.announcement));
		((ImageButton) findViewById(R.id.icon_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		listView = (ListView) findViewById(R.id.lv_list);
		listView.setOnItemClickListener(itemClickListener);
		noticeAdapter = new NoticeAdapter(this, notices);
		listView.setAdapter(noticeAdapter);
		listView.setOnScrollListener(scrollListener);
		
		requestNotices();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.activities.add(this);
		
		setContentView(R.layout.act_guide_notice_list);
		setupViews(savedInstanceState);
		Logger.log("MyMenuGuideNoticeActivity");
	}
}
