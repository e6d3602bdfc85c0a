/*
 * Lists MangToListVO rows under a fixed header in a ListView, with one confirm button. The confirm
 * button calls an optional listener with BUTTON_POSITIVE and then dismisses. The list is handed in
 * at construction and bound once; nothing here reloads it.
 */
package com.cytavo.isherpa.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.cytavo.isherpa.R;
import com.cytavo.isherpa.adapter.ManteauListAdapter;
import com.alrelix.vo.MangToListVO;

import java.util.List;

public class ManteauListDialog extends Dialog {

	private ListView listView;
	private Button confirmButton;

	private ManteauListAdapter adapter;

	private List<MangToListVO> manteauList;
	private Context context;

	private DialogInterface.OnClickListener confirmListener;

	public ManteauListDialog(Context context, List<MangToListVO> list) {
		super(context);

		this.context = context;

		manteauList = list;

		//
		// 배경을 투명하게한다.
		//
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		setContentView(R.layout.dialog_manteau_list);

		setupViews();
	}

	private void setupViews() {
		confirmButton = (Button)findViewById(R.id.btn_confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(confirmListener != null) {
					confirmListener.onClick(ManteauListDialog.this, DialogInterface.BUTTON_POSITIVE);
				}
				dismiss();
			}
		});

		listView = (ListView)findViewById(R.id.lv_manteau_list);
		View headerView = getLayoutInflater().inflate(R.layout.header_item_manteau, null, false);
		// The header is added before setAdapter, which older ListView versions require.
		listView.addHeaderView(headerView);
		View emptyView = findViewById(R.id.view_empty_text);
		// The empty view is registered before the early return below. As a result, a missing or
		// empty list leaves the ListView without an adapter, and the empty view is shown instead.
		listView.setEmptyView(emptyView);

		// For a null or empty list, a load-failure toast appears and no adapter is set. The dialog
		// can still be confirmed and dismissed.
		if(manteauList == null || manteauList.size() == 0) {
			Toast.makeText(context, context.getString(R.string.data_load_fail), Toast.LENGTH_SHORT).show();
			return;
		}

		if(context != null) {
			adapter = new ManteauListAdapter(context, manteauList);
			// The adapter is given the list size at build time, for example 5 for a five-element
			// list.
			adapter.setCount(manteauList.size());
			listView.setAdapter(adapter);
		}
	}
}
