/*
 * Shows the guide menu: five fixed labels whose row positions send taps to the notice list, three
 * policy pages or the FAQ, plus a button that opens a mail composer for inquiries. onCreate
 * inflates the layout before calling setupViews, because setupViews looks views up by id.
 * setupViews then fills the adapter in the order that the click listener depends on. The listener
 * branches on position only, so the addItem order and the position tests must change together.
 */
package com.cytavo.isherpa.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cytavo.isherpa.R;
import com.alrelix.database.BadgeStore;
import com.alrelix.log.Logger;
import com.alrelix.log.NetworkUtil;

import java.util.ArrayList;

public class MyMenuGuideActivity extends BaseActivity {

	private ListView listView = null;
	private MenuGuideAdapter adapter = null;

	/**
	 * Recipient read by the mail button at tap time. setupViews fills it from the badge store
	 * before the listener exists, and falls back to a fixed address when the store returns null or
	 * an empty string.
	 */
	private String email = "";

	public void setupViews(Bundle savedInstanceState) {
		((TextView) findViewById(R.id.tv_toptitle)).setText(getString(R.string.guide));
		((ImageButton) findViewById(R.id.icon_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		listView = (ListView) findViewById(R.id.lv_list);
		adapter = new MenuGuideAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		
		// Insertion order fixes each label's row: 0 is notices, 1 to 3 are info pages and 4 is the
		// FAQ, matching the tests in itemClickListener.
		adapter.addItem(getString(R.string.announcement));
		adapter.addItem(getString(R.string.student_policy));
		adapter.addItem(getString(R.string.cape_policy));
		adapter.addItem(getString(R.string.study_notice));
		adapter.addItem(getString(R.string.faq));
		
		email = BadgeStore.getInstance().getInquiryEmail(this);
		// The null test comes first so equals is never called on null.
		if(email == null || email.equals("")) {
			email = "help@support.example";
		}
		
		((Button) findViewById(R.id.btn_email)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// EXTRA_EMAIL takes a String array, so the single address is wrapped in one.
					String[] mailTo = {email};
					Intent mail = new Intent(Intent.ACTION_SEND);
					mail.putExtra(Intent.EXTRA_EMAIL, mailTo);
					mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.question));
					mail.putExtra(Intent.EXTRA_TEXT, buildInquiryText());
					// The message/rfc822 type limits the chooser to apps that handle email
					// messages.
					mail.setType("message/rfc822");
					startActivity(mail);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	} 
	
	/**
	 * Keeps the labels in insertion order and returns each row's position as its id.
	 */
	public class MenuGuideAdapter extends BaseAdapter {
		private ArrayList<String> items = new ArrayList<String>();
		
		public void addItem(String item) {
			items.add(item);
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Context context = parent.getContext(); 
			TextView textView = null;
	        // A recycled row keeps its inflated layout, and only its text is replaced below.
	        if (convertView == null) {
	            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = inflater.inflate(R.layout.row_guide_contents, parent, false);
	        }
	        textView = (TextView) convertView.findViewById(R.id.tv_vw_tl);
        	// Concatenating with an empty string turns a null item into the text "null" instead of
        	// throwing.
        	textView.setText(""+items.get(position));
	        
			return convertView;
		}
	}
	
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// These are separate if statements rather than else-if, but the positions are
			// distinct, so at most one branch runs per tap.
			if (position == 0){
				// Only the notice list checks connectivity. When offline, a short toast appears
				// and no screen opens.
				if(!NetworkUtil.isNetworkAvailable(MyMenuGuideActivity.this)) {
					Toast.makeText(MyMenuGuideActivity.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
					return;
				}
				Intent i = new Intent(MyMenuGuideActivity.this, MyMenuGuideNoticeActivity.class);
				startActivity(i);
			} if(position == 1){
				Intent i = new Intent(MyMenuGuideActivity.this, MyMenuGuideInfoActivity.class);
				// MyMenuGuideInfoActivity chooses its content by comparing this title with the
				// same string resources, so the extra must be the exact resource text.
				i.putExtra("title", getString(R.string.student_policy));
				startActivity(i);
			} if(position == 2){
				Intent i = new Intent(MyMenuGuideActivity.this, MyMenuGuideInfoActivity.class);
				i.putExtra("title", getString(R.string.cape_policy));
				startActivity(i);
			} if(position == 3){
				Intent i = new Intent(MyMenuGuideActivity.this, MyMenuGuideInfoActivity.class);
				i.putExtra("title", getString(R.string.study_notice));
				startActivity(i);
			} if(position == 4){
				Intent i = new Intent(MyMenuGuideActivity.this, MyMenuGuideFAQActivity.class);
				startActivity(i);
			}
		}
	};
	
	/**
	 * Builds the prefilled mail body: an introduction, a blank form with fields for inquiry
	 * content, name, contact and device info between dashed rules, and a three-point note on how
	 * the personal data is handled.
	 */
	private String buildInquiryText() {
		StringBuilder sb = new StringBuilder();
		sb.append("이용 중 문의하실 내용을 남겨주세요.\n");
		sb.append("가입이 잘 안되시는 경우,\n");
		sb.append("밀크T중학에서 학습생가입 후 동일한 아이디로 이용하실 수 있습니다.\n\n");
		sb.append("문의에 대한 답변은 이메일로 발송됩니다. 감사합니다.\n");
		sb.append("----------------------\n");
		sb.append("문의내용 :\n");
		sb.append("이름 :\n");
		sb.append("연락처 :\n");
		sb.append("기기정보 :\n");
		sb.append("----------------------\n");
		sb.append("*개인정보수집방침\n");
		sb.append("1. 고객님께서 제공해 주시는 개인 정보는 문의 답변을 위한 최소한의 필수 정보입니다.\n");
		sb.append("2. 수집된 개인정보는 고객문의 답변 외 다른 어떤 용도로도 활용되지 않습니다.\n");
		sb.append("3. 고객님께서 제공하신 개인정보는 답변 후 1개월 이내 파기됩니다.\n");
		return sb.toString();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.activities.add(this);
		
		// The layout must be set before setupViews runs its findViewById lookups.
		setContentView(R.layout.act_guide);
		setupViews(savedInstanceState);
		Logger.log("MyMenuGuideActivity");
	}
}
