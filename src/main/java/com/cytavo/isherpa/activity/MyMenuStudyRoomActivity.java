/*
 * Shows a two-entry study room menu and opens the screen for the tapped row. initViews builds the
 * entries into menuItems and gives that same list to a MenuAdapter, so the order of the entries
 * there decides what each position in itemClickListener opens. onCreate registers the activity in
 * app.activities, sets the layout and then builds the views.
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cytavo.isherpa.R;
import com.alrelix.constant.MenuItem;
import com.alrelix.log.Logger;
import com.alrelix.log.NetworkUtil;

import java.util.ArrayList;

public class MyMenuStudyRoomActivity extends BaseActivity {

	private ListView listView = null;
	private MenuAdapter adapter = null;
	
	/**
	 * Positions follow the order in which initViews adds entries. Row 0 always opens the note
	 * list. Row 1 opens the ranking only when a network is available; otherwise it shows a toast
	 * and stays here. Any other position does nothing.
	 */
	private AdapterView.OnItemClickListener itemClickListener	= new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(position==0) {
				Intent intent = new Intent(MyMenuStudyRoomActivity.this, MyMenuStudyRoomNoteActivity.class);
				startActivity(intent);
			}
			
			if(position==1) {
				if(!NetworkUtil.isNetworkAvailable(MyMenuStudyRoomActivity.this)) {
					Toast.makeText(MyMenuStudyRoomActivity.this,  getString(R.string.network_error), Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(MyMenuStudyRoomActivity.this,  MyMenuStudyRoomRank.class);
				startActivity(intent);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app.activities.add(this);
		setContentView(R.layout.act_mymenu_studyroom);
		initViews(savedInstanceState);
		Logger.screen("MyMenuStudyRoomActivity");
		
	}
	
	public void initViews(Bundle savedInstanceState) {
		TextView tv_toptitle 	= (TextView) findViewById(R.id.tv_toptitle);
		tv_toptitle.setText(getString(R.string.my_study_room));
		ImageButton icon_back	= (ImageButton) findViewById(R.id.icon_back);
		icon_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		listView 	= (ListView) findViewById(R.id.lv_list);
		listView.setOnItemClickListener(itemClickListener);
		
	    // Each entry reuses the menuItem variable but gets a new object, so the two rows do not
	    // share a title.
	    MenuItem menuItem = new MenuItem();
	    menuItem.setTitle(getString(R.string.my_secret_note));
	    menuItem.setSubtitle(getString(R.string.secret_note_list));
	    menuItems.add(menuItem);
	    
	    menuItem = new MenuItem();
	    menuItem.setTitle(getString(R.string.my_rank_view));
	    menuItem.setSubtitle(getString(R.string.my_secret_rank));
	    menuItems.add(menuItem);
	    
	    // The adapter keeps the menuItems list object itself, so entries added to menuItems later
	    // appear once the list redraws.
	    adapter = new MenuAdapter(menuItems);
	    listView.setAdapter(adapter);
	}
	

	/**
	 * Field initialisers run when the activity object is built, so this list exists before
	 * onCreate calls initViews, even though it is declared below it.
	 */
	private ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
	
	public class MenuAdapter extends BaseAdapter {

		public MenuAdapter(ArrayList<MenuItem> items) {
		    this.items = items;
		}

		private ArrayList<MenuItem> items;

		public MenuItem getMenuItem(int position) {
			return this.items.get(position);
		}

		@Override
		public int getCount() {
		    return items.size();
		}

		@Override
		public Object getItem(int position) {
		    return getMenuItem(position);
		}

		@Override
		public long getItemId(int position) {
		    return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context 	= parent.getContext();
			View rowView 		= convertView;
		    if (rowView == null) {
		        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        // The row is inflated with attachToRoot false because the ListView adds the
		        // returned row itself.
		        rowView = inflater.inflate(R.layout.row_mymenu_studyroom, parent, false);
		        
		        TextView tvTitle = (TextView) rowView.findViewById(R.id.tv_title);
		        TextView tvSubtitle = (TextView) rowView.findViewById(R.id.tv_subtitle);
		        
		        MenuItem menuItem = this.items.get(position);
		        // Appending "" turns a null title into the text "null" rather than passing null to
		        // setText.
		        tvTitle.setText(menuItem.getTitle()+"");
		        tvSubtitle.setText(menuItem.getSubtitle());
		    }
		    return rowView;
		}
	}
}
